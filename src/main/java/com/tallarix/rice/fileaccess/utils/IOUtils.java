package com.tallarix.rice.fileaccess.utils;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * File helpers for a plug-in's own files in the global (configuration) area.
 */
public class IOUtils {

	/**
	 * Returns the local store for path under the plug-in's folder in the configuration area
	 * (configuration location / bundle symbolic name / path), or null when plugin is null.
	 */
	public static IFileStore getGlobalPluginFileStore(String path, Plugin plugin) throws IOException {
		if (plugin == null) {
			return null;
		}
		Location location = Platform.getConfigurationLocation();
		if (location == null || location.getURL() == null) {
			throw new IOException("No configuration location"); //$NON-NLS-1$
		}
		IPath folder = IPath.fromOSString(location.getURL().getPath()).append(plugin.getBundle().getSymbolicName());
		return EFS.getLocalFileSystem().getStore(folder.append(path));
	}

	/**
	 * Creates the missing parent folders of store, then opens its output stream.
	 */
	public static OutputStream openOutputStreamSafe(IFileStore store, int options, IProgressMonitor monitor) throws IOException {
		try {
			store.getParent().mkdir(EFS.NONE, monitor);
			return store.openOutputStream(options, monitor);
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}
}
