/*
 * Stand-in for the installer host: keeps the exit code that the installer ends with.
 */
package com.installshield.wizard.service.exitcode;

public class ExitCodeService
{
    private int exitCode = 0;

    public void setExitCode(int exitCode)
    {
	this.exitCode = exitCode;
    }

    public int getExitCode()
    {
	return exitCode;
    }
}
