/*
 * Refreshes temporary repositories through an ITempRepoService taken from the OSGi registry before
 * the inherited preload-and-open flow runs. The refresh runs in a cancellable progress dialog.
 * Only a cancelled refresh stops the handler; otherwise, including when no context or service
 * exists, it continues to super.doExecuteAndLoad().
 */
package com.tallarix.rice.p2.ui.sdk;

import com.tallarix.rice.p2.repocontribs.ITempRepoService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class PreloadingRepositoryHandlerWithTemp
		extends PreloadingRepositoryHandler {

	@Override
	void doExecuteAndLoad() {
		final BundleContext ctx = ProvSDKUIActivator.getContext();
		if (ctx != null) {
			final ServiceReference ref = ctx.getServiceReference(ITempRepoService.class.getName());
			if (ref != null) {
				final ITempRepoService service = (ITempRepoService) ctx.getService(ref);
				final ProvisioningSession provSession = getProvisioningUI().getSession();
				
				if (service != null) {
					ProgressMonitorDialog pmd = new ProgressMonitorDialog(Display.getCurrent().getActiveShell());
					try {
						// The first two arguments fork the refresh off the UI thread and let the
						// user cancel it.
						pmd.run(true, true, new IRunnableWithProgress() {
							
							@Override
							public void run(final IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								try {
									// An IOException is ignored, so a failed refresh still goes on
									// to the normal load.
									service.refreshRepos(provSession, true, monitor);
								} catch (IOException io) {
									//nothing to do here
								}
							}
						});
					} catch (InvocationTargetException ite) {
						// Only a user cancel aborts; other failures fall through to the normal
						// load.
						if (pmd.getProgressMonitor().isCanceled()) {
							return;
						}
					} catch (InterruptedException ie) {
						if (pmd.getProgressMonitor().isCanceled()) {
							return;
						}
					} finally {
						// Runs even on the early returns, so the service is always released.
						ctx.ungetService(ref);
					}
				}
			}
		}
		super.doExecuteAndLoad();
	}
}
