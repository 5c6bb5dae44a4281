package com.tallarix.rice.p2.ui.sdk;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.ui.LoadMetadataRepositoryJob;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.ui.PlatformUI;

/**
 * A handler that loads the metadata repositories before it does its work, either waiting for
 * the load or letting it run in the background.
 */
public abstract class PreloadingRepositoryHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		doExecuteAndLoad();
		return null;
	}

	/**
	 * Loads the repositories, then calls doExecute on the UI thread unless the load was canceled.
	 * Without waiting, the load is scheduled in the background and doExecute follows at once.
	 */
	void doExecuteAndLoad() {
		final LoadMetadataRepositoryJob loadJob = new LoadMetadataRepositoryJob(getProvisioningUI());
		setLoadJobProperties(loadJob);
		if (waitForPreload()) {
			loadJob.setName(getProgressTaskName());
			loadJob.addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void done(IJobChangeEvent event) {
					if (event.getResult().getSeverity() != IStatus.CANCEL) {
						PlatformUI.getWorkbench().getDisplay().asyncExec(() -> doExecute(loadJob));
					}
				}
			});
			loadJob.setUser(true);
			loadJob.schedule();
		} else {
			loadJob.setSystem(true);
			loadJob.schedule();
			doExecute(loadJob);
		}
	}

	protected ProvisioningUI getProvisioningUI() {
		return ProvisioningUI.getDefaultUI();
	}

	/**
	 * Load errors are gathered so the opened wizard can report them.
	 */
	protected void setLoadJobProperties(Job loadJob) {
		loadJob.setProperty(LoadMetadataRepositoryJob.ACCUMULATE_LOAD_ERRORS, Boolean.toString(true));
	}

	protected boolean waitForPreload() {
		return true;
	}

	protected String getProgressTaskName() {
		return ProvSDKMessages.InstallNewSoftwareHandler_ProgressTaskName;
	}

	protected abstract void doExecute(LoadMetadataRepositoryJob job);
}
