/*
 * Stand-in for the installer host: the kind of user interface the wizard runs under.
 */
package com.installshield.wizard;

public interface WizardUI
{
}
