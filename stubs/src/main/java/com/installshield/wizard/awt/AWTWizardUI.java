/*
 * Stand-in for the installer host: the graphical UI. InstallScript opens its own dialogs, so
 * this only marks the mode.
 */
package com.installshield.wizard.awt;

import com.installshield.wizard.WizardUI;

public class AWTWizardUI implements WizardUI
{
}
