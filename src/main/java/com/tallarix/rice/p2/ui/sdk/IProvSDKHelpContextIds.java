package com.tallarix.rice.p2.ui.sdk;

public interface IProvSDKHelpContextIds {

	//########  p2 UI help context ids  ########\\
	// SDK preference pages
	String PREFIX = "org.eclipse.equinox.p2.ui.sdk."; //$NON-NLS-1$
	/**
	 * Built from PREFIX, so a change to PREFIX changes this id too.
	 */
	String PROVISIONING_PREFERENCE_PAGE = PREFIX + "provisioning_preference_page_context"; //$NON-NLS-1$

}
