/*
 * Stand-in for the installer host: the context of a wizard action, with its UI and services.
 */
package com.installshield.event.wizard;

import com.installshield.event.ISContext;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.service.ServiceException;

public interface WizardActionContext extends ISContext
{
    /* Null in silent mode, which has no UI. */
    WizardUI getWizardUI();

    Object getService(String name) throws ServiceException;
}
