/*
 * Stand-in for the installer host: the variable database. Every $V(name) and $P(name) reads it,
 * so a value set here is read back by a later resolveString.
 */
package com.installshield.event;

import java.util.Map;
import java.util.TreeMap;

public class VariableTable
{
    private final Map<String, String> values = new TreeMap<String, String>();

    public void setVariableValue(String name, String value)
    {
	values.put(name, value);
    }

    /* An unknown name gives "", so that resolved text never holds null. */
    public String getVariableValue(String name)
    {
	String value = values.get(name);

	return value == null ? "" : value;
    }

    public Map<String, String> getValues()
    {
	return values;
    }
}
