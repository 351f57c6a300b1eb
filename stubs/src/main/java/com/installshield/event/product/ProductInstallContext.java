/*
 * Stand-in for the installer host: the context of a product install event.
 */
package com.installshield.event.product;

import com.installshield.event.HostServices;

public interface ProductInstallContext
{
    HostProduct getProduct();

    HostServices getServices();
}
