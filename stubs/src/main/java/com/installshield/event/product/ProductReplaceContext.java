/*
 * Stand-in for the installer host: the context of a product replace event.
 */
package com.installshield.event.product;

public interface ProductReplaceContext
{
    HostProduct getNewProduct();
}
