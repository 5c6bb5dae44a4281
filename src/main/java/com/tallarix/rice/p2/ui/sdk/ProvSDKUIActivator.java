/*
 * Holds the started plug-in instance and its bundle context in static fields for other code to
 * reach; both are null before start and again after stop.
 */
package com.tallarix.rice.p2.ui.sdk;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. It keeps the plug-in instance and its bundle context while started.
 */
public class ProvSDKUIActivator extends AbstractUIPlugin {

	private static ProvSDKUIActivator plugin;
	private static BundleContext context;

	public static ProvSDKUIActivator getDefault() {
		return plugin;
	}

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// Assigned only after super.start returns, and cleared in stop before super.stop runs.
		plugin = this;
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}
}
