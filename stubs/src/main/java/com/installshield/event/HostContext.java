/*
 * Stand-in for the installer host: one context class for every context type that InstallScript's
 * handlers take. It holds the UI (null in silent mode), the services with their variables, the
 * product and the exit code, log and file services.
 */
package com.installshield.event;

import com.installshield.event.product.ComponentInstallContext;
import com.installshield.event.product.ComponentReplaceContext;
import com.installshield.event.product.HostProduct;
import com.installshield.event.product.ProductInstallContext;
import com.installshield.event.product.ProductReplaceContext;
import com.installshield.event.wizard.WizardActionContext;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.exitcode.ExitCodeService;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.log.LogService;

public class HostContext implements WizardActionContext, ComponentInstallContext, ComponentReplaceContext, ProductInstallContext, ProductReplaceContext
{
    private final WizardUI wizardUI;
    private final HostServices services = new HostServices();
    private final HostProduct product;
    private final FileService fileService = new FileService();
    private final ExitCodeService exitCodeService = new ExitCodeService();
    private final LogService logService = new LogService();

    public HostContext(WizardUI wizardUI, String productDisplayName)
    {
	this.wizardUI = wizardUI;
	product = new HostProduct(productDisplayName, services);
    }

    public String resolveString(String text)
    {
	return services.resolveString(text);
    }

    public HostServices getServices()
    {
	return services;
    }

    public FileService getFileService()
    {
	return fileService;
    }

    public WizardUI getWizardUI()
    {
	return wizardUI;
    }

    public Object getService(String name) throws ServiceException
    {
	if (name.equals("exitCodeService"))
	    return exitCodeService;
	if (name.equals("logService"))
	    return logService;
	throw new ServiceException("no service named " + name);
    }

    public HostProduct getProduct()
    {
	return product;
    }

    /* The example host installs one product, so the new product is that same one. */
    public HostProduct getNewProduct()
    {
	return product;
    }
}
