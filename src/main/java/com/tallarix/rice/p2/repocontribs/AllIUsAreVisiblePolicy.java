/*
 * Provides a p2 UI policy whose restart setting prompts the user to restart.
 */
package com.tallarix.rice.p2.repocontribs;

import org.eclipse.equinox.p2.ui.Policy;

public class AllIUsAreVisiblePolicy extends Policy{

	public AllIUsAreVisiblePolicy() {
		setRestartPolicy(RESTART_POLICY_PROMPT);
	}

}
