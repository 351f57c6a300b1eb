/*
 * Stand-in for the installer host: the console UI and its TTY.
 */
package com.installshield.wizard.console;

import com.installshield.util.TTYDisplay;
import com.installshield.wizard.WizardUI;

public class ConsoleWizardUI implements WizardUI
{
    private final TTYDisplay tty = new TTYDisplay();

    public TTYDisplay getTTY()
    {
	return tty;
    }
}
