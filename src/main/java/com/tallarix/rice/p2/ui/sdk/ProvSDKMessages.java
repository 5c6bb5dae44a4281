package com.tallarix.rice.p2.ui.sdk;

import org.eclipse.osgi.util.NLS;

/**
 * Translatable strings of the ui.sdk package, read from messages.properties.
 */
public class ProvSDKMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tallarix.rice.p2.ui.sdk.messages"; //$NON-NLS-1$

	public static String InstallNewSoftwareHandler_ProgressTaskName;

	static {
		NLS.initializeMessages(BUNDLE_NAME, ProvSDKMessages.class);
	}
}
