/*
 * Stand-in for the installer host: what a service throws when it fails.
 */
package com.installshield.wizard.service;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
	super(message);
    }
}
