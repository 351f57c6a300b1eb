/*
 * Stand-in for the installer host: the install log, one line a message on standard output.
 */
package com.installshield.wizard.service.log;

public class LogService
{
    public void writeToOutput(String text)
    {
	System.out.println("[log] " + text);
    }
}
