/*
 * Stand-in for the installer host: the services object that contexts and products hand out. It
 * resolves $V, $P and $N references from one table of values, logs events and holds that table.
 */
package com.installshield.event;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostServices
{
    /* $V(name) and $P(name) are read from the table; $N(path) gives the path in native form. */
    private static final Pattern REFERENCE = Pattern.compile("\\$([VPN])\\(([^)]*)\\)");

    private final VariableTable database = new VariableTable();

    public VariableTable getISDatabase()
    {
	return database;
    }

    public String resolveString(String text)
    {
	Matcher reference = REFERENCE.matcher(text);
	StringBuffer resolved = new StringBuffer();

	while (reference.find())
	{
	    String value;

	    if (reference.group(1).equals("N"))
		value = reference.group(2).replace('/', File.separatorChar).replace('\\', File.separatorChar);
	    else
		value = database.getVariableValue(reference.group(2));
	    reference.appendReplacement(resolved, Matcher.quoteReplacement(value));
	}
	reference.appendTail(resolved);
	return resolved.toString();
    }

    public void logEvent(Object source, String type, String message)
    {
	System.out.println("[log " + type + "] " + message);
    }
}
