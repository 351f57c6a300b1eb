/*
 * Stand-in for the installer host: file operations on the disk, each throwing ServiceException
 * when it fails.
 */
package com.installshield.wizard.service.file;

import com.installshield.wizard.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileService
{
    public boolean isDirectory(String path) throws ServiceException
    {
	return new File(path).isDirectory();
    }

    public void deleteFile(String path) throws ServiceException
    {
	if (!new File(path).delete())
	    throw new ServiceException("could not delete " + path);
    }

    /* Deletes the directory with all it holds; the stand-in takes no notice of the two flags. */
    public void deleteDirectory(String path, boolean firstFlag, boolean secondFlag) throws ServiceException
    {
	try (Stream<Path> tree = Files.walk(Paths.get(path)))
	{
	    // Deepest paths first, so that each directory is empty when its turn comes.
	    List<Path> paths = tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList());

	    for (Path entry : paths)
		Files.delete(entry);
	}
	catch (IOException e)
	{
	    throw new ServiceException("could not delete " + path + ": " + e);
	}
    }
}
