/*
 * Stand-in for the installer host: the product being installed, with its display name and the
 * services that hold its variables.
 */
package com.installshield.event.product;

import com.installshield.event.HostServices;

public class HostProduct
{
    private final String displayName;
    private final HostServices services;

    public HostProduct(String displayName, HostServices services)
    {
	this.displayName = displayName;
	this.services = services;
    }

    public String getDisplayName()
    {
	return displayName;
    }

    public HostServices getServices()
    {
	return services;
    }
}
