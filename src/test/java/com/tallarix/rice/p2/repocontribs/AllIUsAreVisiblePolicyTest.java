/*
 * Checks that the default provisioning UI uses an AllIUsAreVisiblePolicy and that this policy
 * prompts the user before a restart.
 */
package com.tallarix.rice.p2.repocontribs;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.junit.jupiter.api.Test;

class AllIUsAreVisiblePolicyTest {

	@Test
	void defaultUiTakesThePolicyService() {
		Policy policy = ProvisioningUI.getDefaultUI().getPolicy();
		assertInstanceOf(AllIUsAreVisiblePolicy.class, policy);
		assertEquals(Policy.RESTART_POLICY_PROMPT, policy.getRestartPolicy());
	}
}
