package com.tallarix.rice.p2.ui.sdk;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.core.helpers.LogHelper;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.IDialogSettings;

/**
 * One implementation of an install new software handler.  It tries to preload
 * the metadata repositories before opening the dialog.  This gives the user a chance
 * to see the available content immediately when the operation proceeds.
 * 
 */
public class InstallWaitNewSoftwareHandler extends PreloadingRepositoryHandlerWithTemp {

	/**
	 * Created lazily by getProvisioningUI and reused afterwards. It stays null while no agent is
	 * found.
	 */
	private ProvisioningUI provUI;

	/**
	 * Open the wizard on the default profile and repositories.
	 * @param job the loading and validation job, preloaded if possible.
	 */
	protected void doExecute(LoadMetadataRepositoryJob job) {
		// Without an agent there is nothing to query, so only an error is logged and no wizard
		// opens.
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(ProvSDKUIActivator.getContext(), IProvisioningAgent.SERVICE_NAME);
		if (agent == null) {
			LogHelper.log(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.ui.sdk", "No provisioning agent found.  This application is not set up for updates."));  //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		IMetadataRepositoryManager metadataManager = (IMetadataRepositoryManager) agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
		//get everything
		IQueryResult<IInstallableUnit> result = metadataManager.query(QueryUtil.createLatestIUQuery(), new NullProgressMonitor());
		// The latest version of every unit known to the metadata manager becomes the initial
		// selection. Null means no prepared install operation.
		getProvisioningUI().openInstallWizard(result.toSet(), null, job);
	}

	protected ProvisioningUI getProvisioningUI() {
		// While no agent exists, each call falls back to the superclass UI without caching it, so
		// a later call can still build this one.
		if (provUI == null) {
			IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper.getService(ProvSDKUIActivator.getContext(), IProvisioningAgent.SERVICE_NAME);
			if (agent == null) {
				LogHelper.log(new Status(IStatus.ERROR, "org.eclipse.equinox.p2.ui.sdk", "No provisioning agent found.  This application is not set up for updates."));  //$NON-NLS-1$ //$NON-NLS-2$
				return super.getProvisioningUI();
			}
			// Takes the policy below instead of the default, which shapes how the install wizard
			// lists units.
			provUI = new ProvisioningUI(new ProvisioningSession(agent), "_SELF_", new AllIUsAreVisiblePolicy()); //$NON-NLS-1$
		}
		return provUI;
	}

	/**
	 * Always true, so the check in setLoadJobProperties never adds the suppression properties.
	 */
	protected boolean waitForPreload() {
		return true;
	}

	protected void setLoadJobProperties(Job loadJob) {
		super.setLoadJobProperties(loadJob);
		// When not waiting for the preload, suppress authentication prompts
		// and repository events while the job runs in the background.
		if (!waitForPreload()) {
			loadJob.setProperty(LoadMetadataRepositoryJob.SUPPRESS_AUTHENTICATION_JOB_MARKER, Boolean.toString(true));
			loadJob.setProperty(LoadMetadataRepositoryJob.SUPPRESS_REPOSITORY_EVENTS, Boolean.toString(true));
		}
	}

	protected String getProgressTaskName() {
		return ProvSDKMessages.InstallNewSoftwareHandler_ProgressTaskName;
	}

	/**
	 * Flat list without categories, no repository selector, and only the newest version of each
	 * unit.
	 */
	public class AllIUsAreVisiblePolicy extends Policy {
		private static final String DIALOG_SETTINGS_SECTION = "AvailableIUsPage"; //$NON-NLS-1$
		private static final String HIDE_INSTALLED_IUS = "HideInstalledContent";
		
		public AllIUsAreVisiblePolicy() {
			// we turn on all IU's (provided per metadata repository) no matter what UI policy is
			// in place
			setRestartPolicy(RESTART_POLICY_PROMPT);
			setGroupByCategory(false);
			setRepositoriesVisible(false);
			setShowLatestVersionsOnly(true);

			// Writes into the shared p2 UI dialog settings. Each construction turns hiding of
			// installed content back on, replacing the stored choice.
			IDialogSettings pluginSettings = ProvUIActivator.getDefault().getDialogSettings();
			IDialogSettings settings = pluginSettings.getSection(DIALOG_SETTINGS_SECTION);
			// The section is missing until settings were first saved, so create it here.
			if (settings == null)
				settings = pluginSettings.addNewSection(DIALOG_SETTINGS_SECTION);
			settings.put(HIDE_INSTALLED_IUS, true);
		}
	}
}
