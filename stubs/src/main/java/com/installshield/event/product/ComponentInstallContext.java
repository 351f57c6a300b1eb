/*
 * Stand-in for the installer host: the context of a component event, handed on where an
 * ISContext is taken.
 */
package com.installshield.event.product;

import com.installshield.event.ISContext;

public interface ComponentInstallContext extends ISContext
{
}
