/*
 * Builds the fixtures the repository tests share: throwaway local p2 repositories written as XML,
 * a site p2 knows but cannot read, a contributor that records its bound service, and access to the
 * DS component and its composite files through the plug-in's bundle context. children reads a
 * written file or an in-memory document and returns the location of each child element, so tests
 * compare sets of URIs regardless of order.
 */
package com.tallarix.rice.p2.repocontribs;

import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.p2.ui.sdk.ProvSDKUIActivator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helpers: tiny local p2 repositories, a contributor service, the DS-created service and
 * the children of the written composite.
 */
public class TestRepos {

	/**
	 * A file URI expected not to exist, used as an unreachable candidate.
	 */
	public static final URI MISSING = URI.create("file:/nonexistent/repo/");

	/** A local p2 repository with one feature group in each of the given versions. */
	public static URI repo(String id, String... versions) throws IOException {
		// Each version adds one feature-group unit; with no versions the units list stays empty,
		// as brokenSite uses.
		StringBuilder units = new StringBuilder();
		for (String version : versions) {
			units.append("<unit id='" + id + ".feature.group' version='" + version + "'><properties size='1'>"
					+ "<property name='org.eclipse.equinox.p2.type.group' value='true'/></properties></unit>");
		}
		// A fresh temporary directory on every call, so repeated ids do not collide; the folder's
		// file URI is returned.
		Path dir = Files.createTempDirectory("repo");
		Files.writeString(dir.resolve("content.xml"), "<?metadataRepository version='1.1.0'?><repository name='" + id
				+ "' type='org.eclipse.equinox.internal.p2.metadata.repository.LocalMetadataRepository' version='1'><units>"
				+ units + "</units></repository>");
		Files.writeString(dir.resolve("artifacts.xml"), "<?artifactRepository version='1.1.0'?><repository name='" + id
				+ "' type='org.eclipse.equinox.p2.artifact.repository.simpleRepository' version='1'><artifacts/></repository>");
		return dir.toUri();
	}

	/** A software site known to p2 that is reachable but cannot be read. */
	public static URI brokenSite() throws IOException {
		URI repo = repo("broken");
		// Overwrites the artifacts file with truncated XML, so the folder is reachable but loading
		// it fails; adding it to the tracker makes it a site p2 knows until forget removes it.
		Files.writeString(Path.of(repo).resolve("artifacts.xml"), "<repository");
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.getRepositoryTracker().addRepository(repo, null, ui.getSession());
		return repo;
	}

	public static void forget(URI site) {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		ui.getRepositoryTracker().removeRepositories(new URI[] {site}, ui.getSession());
	}

	/** A contributor that adds its repositories when handed the service and removes them again. */
	public static class Contributor implements ITempRepoContributor {
		private final List<RepoLocationInformation> infos;
		public ITempRepoService service;

		public Contributor(RepoLocationInformation... infos) {
			// List.of copies the array into an immutable list, so the entries are fixed at
			// construction and may not be null.
			this.infos = List.of(infos);
		}

		@Override
		public void setTempRepoService(ITempRepoService tempRepoService) {
			// Public so tests can check which instance DS bound; it is null again after unbinding.
			service = tempRepoService;
			infos.forEach(tempRepoService::addRepository);
		}

		@Override
		public void unsetTempRepoService(ITempRepoService tempRepoService) {
			// Removes the entries in the order they were added, then drops the reference.
			infos.forEach(tempRepoService::removeRepository);
			service = null;
		}
	}

	public static ServiceRegistration<ITempRepoContributor> register(Contributor contributor) {
		// Registered without properties through the plug-in's own bundle context; DS is then
		// expected to bind it to the temp repository service.
		return ProvSDKUIActivator.getContext().registerService(ITempRepoContributor.class, contributor, null);
	}

	/** The DS-created service. */
	public static TempRepoServiceImpl service() {
		BundleContext context = ProvSDKUIActivator.getContext();
		// Looks up the currently registered service each time, so after a reactivation it returns
		// the new instance; it requires the component to be enabled and assumes the DS
		// implementation class.
		return (TempRepoServiceImpl) context.getService(context.getServiceReference(ITempRepoService.class));
	}

	/** Enables or disables the service's DS component, which activates or deactivates it. */
	public static void setServiceEnabled(boolean enabled) throws Exception {
		BundleContext context = ProvSDKUIActivator.getContext();
		ServiceComponentRuntime runtime = context.getService(context.getServiceReference(ServiceComponentRuntime.class));
		// The component is found by its DS name in this bundle; getValue on the returned promise
		// blocks until enabling or disabling has finished, so callers see the new state at once.
		ComponentDescriptionDTO component = runtime.getComponentDescriptionDTO(context.getBundle(), "com.tallarix.rice.p2.tempRepoService");
		(enabled ? runtime.enableComponent(component) : runtime.disableComponent(component)).getValue();
	}

	/** The composite file of the given name in the plug-in's configuration area. */
	public static File composite(String name) throws IOException {
		// Resolves repo/tree under this plug-in's folder in the configuration area, where the
		// service's composite files are expected.
		return new File(IOUtils.getGlobalPluginFileStore("/repo/tree/" + name, ProvSDKUIActivator.getDefault()).toURI());
	}

	public static Set<URI> children(File file) throws Exception {
		// A new parser on each call; a missing or malformed file makes it throw.
		return children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file));
	}

	public static Set<URI> children(Document document) {
		Set<URI> children = new HashSet<URI>();
		NodeList nodes = document.getElementsByTagName("child");
		for (int i = 0; i < nodes.getLength(); i++) {
			// Each child element's location attribute is parsed as a URI, and duplicates collapse
			// in the set.
			children.add(URI.create(((Element) nodes.item(i)).getAttribute("location")));
		}
		return children;
	}

	public static List<URI> knownRepositories() {
		ProvisioningUI ui = ProvisioningUI.getDefaultUI();
		// A snapshot in an immutable list, so later tracker changes do not show in it.
		return List.of(ui.getRepositoryTracker().getKnownRepositories(ui.getSession()));
	}
}
