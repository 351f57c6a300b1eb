/*
 * Stand-in for the installer host: the context that every event handler is given. It declares
 * only the members that InstallScript calls.
 */
package com.installshield.event;

import com.installshield.wizard.service.file.FileService;

public interface ISContext
{
    String resolveString(String text);

    HostServices getServices();

    FileService getFileService();
}
