/*
 * Drives the install command through the workbench and checks the wizard it opens. openWizard runs
 * the command on the UI thread, carries any exception back to the test thread, then waits for a
 * shell whose data is a WizardDialog; waitFor polls on the UI thread because SWT widgets may only
 * be touched there. The first test expects the preload to have refreshed the composite and
 * preselected only the newest unit of each feature; the second expects the wizard to open even
 * while the temp repository service is disabled.
 */
package com.tallarix.rice.p2.ui.sdk;

import static com.tallarix.rice.p2.repocontribs.TestRepos.*;
import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.rice.p2.repocontribs.RepoLocationInformation;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.equinox.internal.p2.ui.ProvUIActivator;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;

class InstallWaitNewSoftwareHandlerTest {

	@Test
	void installNewSoftwareRefreshesAndOpensTheWizardWithTheLatestUnits() throws Exception {
		// alpha carries two versions, so the test can check that only 2.0.0 is preselected.
		URI alpha = repo("alpha", "1.0.0", "2.0.0");
		URI beta = repo("beta", "1.0.0");
		ServiceRegistration<?> registration = register(new Contributor(new RepoLocationInformation("Missing", "cam", "2.1", MISSING),
				new RepoLocationInformation("Alpha", "cam", "2.1", alpha), new RepoLocationInformation("Beta", "mill", "1.0", beta)));
		WizardDialog dialog = null;
		try {
			dialog = openWizard();
			assertEquals(Set.of(alpha, beta), children(composite("compositeContent.xml")));
			// initialSelections is a private field of the wizard page, so it is read by
			// reflection.
			Field selections = dialog.getCurrentPage().getClass().getDeclaredField("initialSelections");
			selections.setAccessible(true);
			String selected = Arrays.toString((Object[]) selections.get(dialog.getCurrentPage()));
			assertTrue(selected.contains("alpha.feature.group 2.0.0") && selected.contains("beta.feature.group 1.0.0"), selected);
			assertFalse(selected.contains("alpha.feature.group 1.0.0"), selected);
			Control page = dialog.getCurrentPage().getControl();
			// The tree may fill after the page opens, so the check is polled; answering null means
			// not yet.
			waitFor(() -> {
				List<String> names = new ArrayList<String>();
				for (TreeItem item : find((Composite) page).getItems()) {
					names.add(item.getText());
				}
				return names.containsAll(List.of("alpha.feature.group", "beta.feature.group")) ? names : null;
			});
			// The page setting that hides already installed content is also expected to be on.
			assertTrue(ProvUIActivator.getDefault().getDialogSettings().getSection("AvailableIUsPage").getBoolean("HideInstalledContent"));
		} finally {
			close(dialog);
			registration.unregister();
		}
	}

	@Test
	void installNewSoftwareWithoutTempRepoServiceStillOpensTheWizard() throws Exception {
		// Disabling the component leaves no ITempRepoService registered while the command runs.
		setServiceEnabled(false);
		try {
			close(openWizard());
		} finally {
			setServiceEnabled(true);
		}
	}

	private static WizardDialog openWizard() throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// A Runnable cannot throw checked exceptions out of syncExec, so the failure is stored and
		// rethrown on this thread.
		display.syncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.tallarix.rice.p2.ui.sdk.install", null);
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return waitFor(() -> {
			// Any shell whose data is a WizardDialog counts; which wizard it holds is not checked.
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof WizardDialog) {
					return (WizardDialog) shell.getData();
				}
			}
			return null;
		});
	}

	private static Tree find(Composite composite) {
		for (Control child : composite.getChildren()) {
			// Depth-first search returning the first Tree found, or null when the subtree holds
			// none.
			Tree tree = child instanceof Tree ? (Tree) child : child instanceof Composite ? find((Composite) child) : null;
			if (tree != null) {
				return tree;
			}
		}
		return null;
	}

	/** Polls the supplier on the UI thread until it answers, for at most a minute. */
	private static <T> T waitFor(Supplier<T> supplier) throws InterruptedException {
		AtomicReference<T> result = new AtomicReference<T>();
		// 300 tries with 200 ms sleeps give the one-minute bound (300 × 200 ms = 60 s); a null
		// answer means keep waiting, so suppliers signal not ready with null.
		for (int i = 0; i < 300 && result.get() == null; i++) {
			Thread.sleep(200);
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> result.set(supplier.get()));
		}
		assertNotNull(result.get(), "timed out");
		return result.get();
	}

	private static void close(WizardDialog dialog) {
		if (dialog != null) {
			// Closes on the UI thread; a null dialog, as when openWizard failed, is ignored.
			PlatformUI.getWorkbench().getDisplay().syncExec(dialog::close);
		}
	}
}
