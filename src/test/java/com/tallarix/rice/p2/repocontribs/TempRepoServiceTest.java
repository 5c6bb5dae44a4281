/*
 * Exercises the temporary repository service through its DS-registered instance and through
 * instances built directly. Contributors registered as OSGi services are bound and unbound by DS,
 * which makes them add and remove their entries. Entries with the same type and version form a
 * group whose candidates are tried in order, and the written composite is expected to list one
 * reachable candidate per group. Tests that touch the shared service or the p2 repository tracker
 * unregister contributors and forget broken sites in finally blocks, so later tests start from the
 * same state.
 */
package com.tallarix.rice.p2.repocontribs;

import static com.tallarix.rice.p2.repocontribs.TestRepos.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;
import org.w3c.dom.Document;

class TempRepoServiceTest {

	@Test
	void contributorBoundByDsAddsAndRemovesItsRepositories() throws Exception {
		URI alpha = repo("alpha", "1.0.0");
		URI beta = repo("beta", "1.0.0");
		// Missing and Alpha share type cam and version 2.1, so they form one group; the two Beta
		// entries differ only in name and are therefore equal, so beta is expected once.
		Contributor contributor = new Contributor(new RepoLocationInformation("Missing", "cam", "2.1", MISSING),
				new RepoLocationInformation("Alpha", "cam", "2.1", alpha), new RepoLocationInformation("Beta", "mill", "1.0", beta),
				new RepoLocationInformation("Beta again", "mill", "1.0", beta));
		ServiceRegistration<?> registration = register(contributor);
		try {
			// Registering the contributor is enough: DS binds it to the shared service, the same
			// instance TestRepos.service returns.
			assertSame(service(), contributor.service);
			// Only the first reachable candidate of each group is listed, so the missing folder
			// gives way to alpha.
			assertEquals(Set.of(alpha, beta), children(service().createXMLDocuments()[0]));
		} finally {
			registration.unregister();
		}
		// Unregistering makes DS call unsetTempRepoService, which removes every entry and leaves
		// an empty composite.
		assertNull(contributor.service);
		assertEquals(Set.of(), children(service().createXMLDocuments()[0]));
	}

	@Test
	void updateRepoWritesTheFirstReachableCandidateOfEachGroup() throws Exception {
		URI alpha = repo("alpha", "1.0.0");
		URI beta = repo("beta", "1.0.0");
		ServiceRegistration<?> registration = register(new Contributor(new RepoLocationInformation("Missing", "cam", "2.1", MISSING),
				new RepoLocationInformation("Alpha", "cam", "2.1", alpha), new RepoLocationInformation("Beta", "mill", "1.0", beta)));
		try {
			// updateRepo(true) writes both composite files and returns their folder, which is also
			// expected among the repositories the p2 tracker knows.
			URI folder = service().updateRepo(true);
			assertEquals(Set.of(alpha, beta), children(new File(new File(folder), "compositeContent.xml")));
			assertEquals(Set.of(alpha, beta), children(new File(new File(folder), "compositeArtifacts.xml")));
			assertTrue(knownRepositories().contains(folder), knownRepositories().toString());
		} finally {
			registration.unregister();
		}
	}

	@Test
	void refreshReposRotatesAFailingHeadAndRewritesTheComposite() throws Exception {
		// The broken site exists and is known to p2, but its artifacts file cannot be parsed.
		URI broken = brokenSite();
		URI alpha = repo("alpha", "1.0.0");
		URI beta = repo("beta", "1.0.0");
		ServiceRegistration<?> registration = register(new Contributor(new RepoLocationInformation("Broken", "cam", "2.1", broken),
				new RepoLocationInformation("Alpha", "cam", "2.1", alpha), new RepoLocationInformation("Beta", "mill", "1.0", beta),
				new RepoLocationInformation("Missing", "mill", "1.0", MISSING)));
		try {
			// Before a refresh the broken site still heads the cam group in the document, while
			// the missing mill entry sits behind beta.
			assertEquals(Set.of(broken, beta), children(service().createXMLDocuments()[0]));
			int[] work = new int[2];
			service().refreshRepos(ProvisioningUI.getDefaultUI().getSession(), true, new NullProgressMonitor() {
				@Override
				public void beginTask(String name, int totalWork) {
					work[0] = totalWork;
				}

				@Override
				public void done() {
					work[1]++;
				}
			});
			// The monitor is expected to be started once with a total of 60 work units and to be
			// finished exactly once.
			assertEquals(2 * 20 + 20, work[0]);
			assertEquals(1, work[1]);
			// After the refresh the failing head has been rotated behind alpha, so the rewritten
			// composite lists alpha and beta.
			assertEquals(Set.of(alpha, beta), children(composite("compositeContent.xml")));
		} finally {
			registration.unregister();
			// Removes the broken site from the shared p2 tracker so it does not show up in later
			// tests.
			forget(broken);
		}
	}

	@Test
	void dsActivationClearsLeftoversAndDeactivationReleasesContributors() throws Exception {
		Contributor contributor = new Contributor(new RepoLocationInformation("Missing", "cam", "2.1", MISSING),
				new RepoLocationInformation("Alpha", "cam", "2.1", repo("alpha", "1.0.0")),
				new RepoLocationInformation("Beta", "mill", "1.0", repo("beta", "1.0.0")));
		ServiceRegistration<?> registration = register(contributor);
		try {
			// The composite is written first so that deactivation has a folder to delete.
			File folder = new File(service().updateRepo(true));
			// Disabling the DS component deactivates the service; the test expects the contributor
			// unbound and the composite folder deleted.
			setServiceEnabled(false);
			assertNull(contributor.service);
			assertFalse(folder.exists());

			// Recreates leftovers by hand, a stale composite file and a jar: repository in the
			// tracker, to check that the next activation removes both.
			folder.mkdirs();
			File stale = new File(folder, "compositeContent.xml");
			Files.writeString(stale.toPath(), "<repository/>");
			URI tempJar = URI.create("jar:file:/tmp/update-temp.jar!/");
			ProvisioningUI.getDefaultUI().getRepositoryTracker().addRepository(tempJar, "temp", ProvisioningUI.getDefaultUI().getSession());
			assertTrue(knownRepositories().contains(tempJar));
			setServiceEnabled(true);
			assertFalse(stale.exists());
			assertFalse(knownRepositories().contains(tempJar));
			// Activation also rebinds the still-registered contributor to the new service
			// instance.
			assertSame(service(), contributor.service);
		} finally {
			// Re-enabling here restores the shared component even when an assertion above fails.
			setServiceEnabled(true);
			registration.unregister();
		}
	}

	@Test
	void duplicatesAndUnknownEntriesChangeNoGroup() throws Exception {
		// Built directly, outside DS, so its state belongs to this test alone.
		TempRepoServiceImpl service = new TempRepoServiceImpl();
		URI alpha = repo("alpha", "1.0.0");
		URI other = repo("other", "1.0.0");
		service.addRepository(new RepoLocationInformation("Alpha", "cam", "2.1", alpha));
		// Clears the update-needed flag so the following steps show whether they set it again.
		service.markUpdateComplete();
		// The second alpha entry equals the first, Other joins the cam 2.1 group behind alpha, and
		// removing an entry never added finds nothing; none of these changes the group's head, so
		// no update is needed.
		service.addRepository(new RepoLocationInformation("Alpha again", "cam", "2.1", alpha));
		service.addRepository(new RepoLocationInformation("Other", "cam", "2.1", other));
		service.removeRepository(new RepoLocationInformation("Never added", "cam", "2.1", MISSING));
		assertFalse(service.isUpdateNeeded());
		assertEquals(Set.of(alpha), children(service.createXMLDocuments()[0]));

		// Removing the head makes Other the group's first candidate, which needs an update.
		service.removeRepository(new RepoLocationInformation("Alpha", "cam", "2.1", alpha));
		assertTrue(service.isUpdateNeeded());
		assertEquals(Set.of(other), children(service.createXMLDocuments()[0]));
	}

	@Test
	void entriesWithoutTypeAreGroupedByTheirUri() throws Exception {
		TempRepoServiceImpl service = new TempRepoServiceImpl();
		URI alpha = repo("alpha", "1.0.0");
		URI beta = repo("beta", "1.0.0");
		// With no type and no version the two entries would fall into one group by type and
		// version alone; grouping them by URI keeps each as its own group, so both are listed.
		service.addRepository(new RepoLocationInformation("Alpha", null, null, alpha));
		service.addRepository(new RepoLocationInformation("Beta", null, null, beta));
		assertEquals(Set.of(alpha, beta), children(service.createXMLDocuments()[0]));
	}

	@Test
	void updateRepoWithoutChangesReturnsTheWrittenFolder() throws Exception {
		TempRepoServiceImpl service = new TempRepoServiceImpl();
		service.addRepository(new RepoLocationInformation("Alpha", "cam", "2.1", repo("alpha", "1.0.0")));
		URI folder = service.updateRepo(true);
		String written = Files.readString(composite("compositeContent.xml").toPath());
		Thread.sleep(5);
		// With nothing changed, updateRepo(false) is expected to return the same folder and leave
		// the file content as it was.
		assertEquals(folder, service.updateRepo(false));
		assertEquals(written, Files.readString(composite("compositeContent.xml").toPath()));

		service.addRepository(new RepoLocationInformation("Beta", "mill", "1.0", repo("beta", "1.0.0")));
		// A new group means an update is needed, so updateRepo(false) rewrites the file.
		service.updateRepo(false);
		assertNotEquals(written, Files.readString(composite("compositeContent.xml").toPath()));

		URI gamma = repo("gamma", "1.0.0");
		// Adds gamma after the documents were built, so the first write misses it; the next
		// updateRepo(false) must still notice the change and write gamma, while the repeated add
		// inside that call is a duplicate and changes nothing.
		TempRepoServiceImpl changedWhileWriting = new TempRepoServiceImpl() {
			@Override
			protected Document[] createXMLDocuments() throws ParserConfigurationException {
				Document[] documents = super.createXMLDocuments();
				addRepository(new RepoLocationInformation("Gamma", "drill", "1.0", gamma));
				return documents;
			}
		};
		changedWhileWriting.updateRepo(true);
		changedWhileWriting.updateRepo(false);
		assertEquals(Set.of(gamma), children(composite("compositeContent.xml")));
	}

	@Test
	void refreshSkipsAFailingSoleCandidateOnceAndWritesNothingWhenCanceled() throws Exception {
		TempRepoServiceImpl service = new TempRepoServiceImpl();
		URI broken = brokenSite();
		URI beta = repo("beta", "1.0.0");
		// Broken is the only drill candidate, so there is nothing to rotate it behind.
		service.addRepository(new RepoLocationInformation("Broken", "drill", "1.0", broken));
		service.addRepository(new RepoLocationInformation("Beta", "mill", "1.0", beta));
		NullProgressMonitor canceled = new NullProgressMonitor();
		canceled.setCanceled(true);
		// A canceled monitor stops the refresh before anything is written, so the update stays
		// pending.
		service.refreshRepos(ProvisioningUI.getDefaultUI().getSession(), true, canceled);
		assertTrue(service.isUpdateNeeded());

		// A null monitor is accepted; the failing sole candidate is left out of this one written
		// composite, yet createXMLDocuments still lists it afterwards, so it is skipped once and
		// not removed.
		service.refreshRepos(ProvisioningUI.getDefaultUI().getSession(), true, null);
		forget(broken);
		assertFalse(service.isUpdateNeeded());
		assertEquals(Set.of(beta), children(composite("compositeContent.xml")));
		assertEquals(Set.of(broken, beta), children(service.createXMLDocuments()[0]));
	}
}
