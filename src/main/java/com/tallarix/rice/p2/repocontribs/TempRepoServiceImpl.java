/*
 * Tracks repository locations grouped by equipment type and version, and writes a p2 composite
 * repository that names one reachable member of each group. It registers that composite with the
 * default UI's repository tracker. addRepository and removeRepository keep a deduplicating set and
 * a key-to-group map in step and raise the shared updateNeeded flag. updateRepo consumes the flag
 * and calls writeCompositeRepository, which builds both XML documents in createXMLDocuments.
 * refreshRepos refreshes each group's head, rotates a failing head to the back, then forces a
 * rewrite and refreshes the composite. activate and deactivate wipe the files on disk and the
 * temporary tracker entries.
 */
package com.tallarix.rice.p2.repocontribs;

import com.tallarix.rice.fileaccess.utils.IOUtils;
import com.tallarix.rice.p2.ui.sdk.ProvSDKUIActivator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.equinox.internal.p2.ui.ProvUI;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.RepositoryTracker;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A helper class which allows us to dynamically create a composite repository of other dynamic
 * repositories, and keep that composite repository up to date.
 *
 */
public class TempRepoServiceImpl implements ITempRepoService {



	/**
	 * Starts true so the first unforced updateRepo writes. It is volatile because isUpdateNeeded
	 * reads it without the lock that the synchronized setters take.
	 */
	private volatile boolean updateNeeded = true;

	/**
	 * Copy-on-write, so the deactivate loop walks a snapshot and a contributor that removes itself
	 * during unset does not disturb the iteration. Duplicates are allowed.
	 */
	private Collection<ITempRepoContributor> contributors = new CopyOnWriteArrayList<ITempRepoContributor>();

	/**
	 * Deduplicates by RepoLocationInformation.equals. Its add and remove results decide whether
	 * the group map is touched, so an equal second add or a remove of an unknown entry changes
	 * nothing.
	 */
	private Collection<RepoLocationInformation> repoURIs = Collections.synchronizedSet(new HashSet<RepoLocationInformation>());

	// need to do concurrent collection manipulation on this.
	private Map<String, Set<RepoLocationInformation>> repoURIMap = new ConcurrentHashMap<String, Set<RepoLocationInformation>>();

	public TempRepoServiceImpl() {
	}

	/*
	 * OSGI Service Component lifecycle method
	 */
	public synchronized void activate() {
		// Removes composite files and temporary jar repositories left by an earlier run before any
		// contributor adds repositories.
		clearAll();
	}

	/**
	 * Each step has its own try so one failure does not stop the rest. Files are deleted before
	 * their folders. Tracker entries removed are the composite files, their folder (the registered
	 * composite), plus any jar:file URI containing "temp" or "tmp", matched case-insensitively.
	 */
	protected void clearAll() {
	    // forcibly clear the old composite repository files and any known temporary jar repositories.
        Collection<URI> urisToRemove = new LinkedList<URI>();
        // Each URI is recorded before its store is deleted, so the tracker entry is still removed
        // below even if the delete throws and is swallowed.
        try {
            IFileStore metaStore = IOUtils.getGlobalPluginFileStore("/repo/tree/compositeContent.xml", ProvSDKUIActivator.getDefault());
            if (metaStore != null) {
                urisToRemove.add(metaStore.toURI());

                metaStore.delete(EFS.NONE, new NullProgressMonitor());
            }
        }catch (Exception ex) {

        }
        try {
            IFileStore artStore = IOUtils.getGlobalPluginFileStore("/repo/tree/compositeArtifacts.xml", ProvSDKUIActivator.getDefault());

            if (artStore != null) {
                urisToRemove.add(artStore.toURI());
                artStore.delete(EFS.NONE, new NullProgressMonitor());
            }
        }catch (Exception ex) {

        }

        try {
            IFileStore folderStore = IOUtils.getGlobalPluginFileStore("/repo/tree", ProvSDKUIActivator.getDefault());
            if (folderStore != null) {
                urisToRemove.add(folderStore.toURI());
                folderStore.delete(EFS.NONE, new NullProgressMonitor());
            }


            // The parent /repo folder is deleted but not put on the tracker removal list; only
            // /repo/tree is registered, by updateRepo.
            folderStore = IOUtils.getGlobalPluginFileStore("/repo", ProvSDKUIActivator.getDefault());
            if (folderStore != null) {
                folderStore.delete(EFS.NONE, new NullProgressMonitor());
            }
        }catch (Exception ex) {

        }

        try {
            // Removal is batched into one tracker call, which runs even when only the composite
            // entries were collected. It is skipped entirely if the tracker or its
            // known-repository list is null.
            RepositoryTracker tracker = ProvisioningUI.getDefaultUI().getRepositoryTracker();
            if (tracker != null) {
                URI[] uris = tracker.getKnownRepositories(ProvisioningUI.getDefaultUI().getSession());
                if (uris != null) {
                    for (URI uri : uris) {
                        // Lower-casing makes both the scheme test and the substring test
                        // case-insensitive. For example, jar:file:/Tmp/repo.jar!/ becomes
                        // jar:file:/tmp/repo.jar!/ and matches on tmp.
                        String uriStr = uri.toASCIIString().toLowerCase();
                        if (uriStr.startsWith("jar:file:")) {
                            if (uriStr.contains("temp") || uriStr.contains("tmp")) {
                                urisToRemove.add(uri);
                            }
                        }
                    }
                    if (!urisToRemove.isEmpty()) {
                        tracker.removeRepositories(urisToRemove.toArray(new URI[urisToRemove.size()]), ProvisioningUI.getDefaultUI().getSession());
                    }
                }

            }
        }catch (Exception ex) {

        }

	}

	/*
	 * OSGI Service Component lifecycle method
	 */
	public synchronized void deactivate() {

		// Each contributor is told to drop the service before the list is emptied and the files
		// are cleared. A contributor listed twice is unset twice.
		for (ITempRepoContributor contrib : contributors) {
			contrib.unsetTempRepoService(this);
		}
		contributors.clear();
		clearAll();
	}

	/**
	 * Null is ignored. No duplicate check is made, so the same contributor can be listed, and
	 * handed the service, more than once.
	 */
	public void addTempRepoContributor(ITempRepoContributor contrib) {
	    if (contrib != null) {
	        this.contributors.add(contrib);
	        contrib.setTempRepoService(this);
	    }
	}

	/**
	 * Removes one listed occurrence and unsets any non-null contributor, even one that was never
	 * listed.
	 */
	public void removeTempRepoContributor(ITempRepoContributor contrib) {
	    if (contrib != null) {
            this.contributors.remove(contrib);
            contrib.unsetTempRepoService(this);
        }


	}

    /* (non-Javadoc)
     * @see com.tallarix.rice.p2.repocontribs.ITempRepoService#addRepository(com.tallarix.rice.p2.repocontribs.RepoLocationInformation)
     */
	@Override
    public void addRepository(RepoLocationInformation info) {
	    // This local shadows the field and becomes true only when the info opens a new key. An
	    // info joining an existing group therefore does not mark an update.
	    boolean updateNeeded = false;
	    // False for an equal info already held, so a repeated add does nothing.
	    if (repoURIs.add(info)) {
	        Set<RepoLocationInformation> set = null;
	        // Get-then-put and the add under the map lock, so two concurrent adds with the same key
	        // share one set and a concurrent remove cannot drop the set before the info is in it.
	        synchronized (repoURIMap) {
	            set = repoURIMap.get(infoToIDString(info));
                if (set == null) {
                    set = new LinkedHashSet<RepoLocationInformation>();
                    repoURIMap.put(infoToIDString(info), set);
                    updateNeeded = true;
                }
	            // Each set has its own lock because removeRepository, createXMLDocuments and
	            // refreshRepos read or change it while holding that lock.
	            synchronized(set) {
	                set.add(info);
	            }
            }
        }
	    if (updateNeeded) {
	        this.markUpdateNeeded();
	    }
    }

	 /* (non-Javadoc)
    * @see com.tallarix.rice.p2.repocontribs.ITempRepoService#removeRepository(com.tallarix.rice.p2.repocontribs.RepoLocationInformation)
    */
	@Override
    public void removeRepository(RepoLocationInformation info) {
	    boolean updateNeeded = false;
        // Only an info held in repoURIs reaches the group map. An update is marked only when the
        // info was actually in its group's set.
        if (repoURIs.remove(info)) {
            Set<RepoLocationInformation> set = null;
            synchronized (repoURIMap) {
                // The set is fetched under the map lock but changed under its own lock, so an add
                // can slip in between. The emptiness test is therefore repeated under the map lock
                // before the key is dropped.
                set = repoURIMap.get(infoToIDString(info));
            }
            if (set != null) {
                synchronized(set) {
                    if (set.remove(info)) {
                        updateNeeded = true;
                    }
                }
                if (set.isEmpty()) {
                    synchronized (repoURIMap) {
                        // check again in case two removes happen at the same time
                        if (set.isEmpty()) {
                            repoURIMap.remove(infoToIDString(info));
                        }
                    }
                }
            }
        }
        if (updateNeeded) {
            this.markUpdateNeeded();
        }
    }

	private String infoToIDString(RepoLocationInformation info) {
	    if (info == null) {
	        return null;
	    }
	    String equipType = info.getEquipmentType();
        String equipVer = info.getRepoVersion();
        if (equipType == null) {
            equipType = info.getRepoURI().toString();
        }
        if (equipVer == null) {
            equipVer = "0.0.0";
        }
        return equipType + ":" + equipVer;
	}


	protected boolean isUpdateNeeded() {
		return updateNeeded;
	}

	/**
	 * Setting and clearing are synchronized with each other. The field's volatility lets the
	 * unsynchronized read in isUpdateNeeded see both.
	 */
	protected synchronized void markUpdateNeeded() {
		this.updateNeeded = true;
	}

	protected synchronized void markUpdateComplete() {
		this.updateNeeded = false;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.p2.repocontribs.ITempRepoService#updateRepo(boolean)
	 */
	@Override
    public URI updateRepo(boolean force) throws IOException {
		// Without force and with nothing changed, no file is written. The existing /repo/tree
		// folder URI is returned if the folder exists, otherwise null.
		if (!force && !isUpdateNeeded()) {
		    IFileStore store = IOUtils.getGlobalPluginFileStore("/repo/tree/", ProvSDKUIActivator.getDefault());
			if (store != null && store.fetchInfo().exists()) {
				return store.toURI();
			}

			return null;
		}
		// Cleared before the write, so a change made while it runs marks a rewrite again. A failed
		// write or registration marks it again, so the next call writes.
		markUpdateComplete();
		boolean complete = false;
		try {
			URI repoLocation = writeCompositeRepository();

			RepositoryTracker repoTracker = ProvisioningUI.getDefaultUI().getRepositoryTracker();
			if (repoTracker != null) {
			    // The composite folder is added under a fixed nickname on every successful write,
			    // whenever a tracker is available.
			    repoTracker.addRepository(repoLocation, "Product Tree Repository", ProvisioningUI.getDefaultUI().getSession());
			}
			complete = true;
			return repoLocation;
		} catch (ParserConfigurationException e) {
			return null;
		} finally {
			if (!complete) {
				markUpdateNeeded();
			}
		}
	}

	/**
	 * Writes the content document to compositeContent.xml and the artifact document to
	 * compositeArtifacts.xml, pairing stores and documents by index. Returns the URI of their
	 * shared parent folder.
	 */
	public URI writeCompositeRepository() throws ParserConfigurationException, IOException {
	    IFileStore metaStore = IOUtils.getGlobalPluginFileStore("/repo/tree/compositeContent.xml", ProvSDKUIActivator.getDefault());
        IFileStore artStore = IOUtils.getGlobalPluginFileStore("/repo/tree/compositeArtifacts.xml", ProvSDKUIActivator.getDefault());
        IFileStore[] stores = new IFileStore[] {metaStore, artStore};
        int docIdx = 0;
        Document[] documents = createXMLDocuments();

        // write both documents to the URI locations
        for (IFileStore store : stores) {
            OutputStream outStream = null;
            try {
                outStream = IOUtils.openOutputStreamSafe(store,  EFS.NONE, new NullProgressMonitor());

                // Output uses CRLF line ends, five-space indenting and UTF-8. It drops comments
                // and keeps the XML 1.0 declaration.
                OutputFormat format    = new OutputFormat (documents[docIdx]);
                format.setLineSeparator("\r\n");
                format.setIndenting(true);
                format.setIndent(5);
                format.setEncoding("UTF-8");
                format.setMediaType("text/xml");
                format.setOmitComments(true);
                format.setOmitXMLDeclaration(false);
                format.setVersion("1.0");

                XMLSerializer serializer = new XMLSerializer(outStream, format);
                serializer.asDOMSerializer();

                serializer.serialize(documents[docIdx]);
                // Closing here lets a close error surface as an IOException, and nulling the
                // stream stops the finally block from closing it twice. If serialization throws,
                // finally closes quietly, the exception propagates and the remaining file is not
                // written.
                outStream.close();
                outStream = null;
                docIdx++;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    }catch (Exception e) {

                    }
                }
            }
        }
        // The parent of .../repo/tree/compositeContent.xml is the repo/tree folder, which is the
        // location handed to the tracker.
        return metaStore.getParent().toURI();
	}

	/**
	 * Both documents carry one shared p2.timestamp. Each group then contributes one child
	 * location, chosen from its members in iteration order.
	 */
	protected Document[] createXMLDocuments() throws ParserConfigurationException {
	    String timestamp = String.valueOf(System.currentTimeMillis());
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document metaDocument = builder.newDocument();
        metaDocument.appendChild(metaDocument.createProcessingInstruction("compositeMetadataRepository", "version=\"1.0.0\""));
        Element metaRoot = metaDocument.createElement("repository");
        metaRoot.setAttribute("name", "Product Tree Composite Repository");
        metaRoot.setAttribute("type", "org.eclipse.equinox.internal.p2.metadata.repository.CompositeMetadataRepository");
        metaRoot.setAttribute("version","1.0.0");
        metaDocument.appendChild(metaRoot);

        Element element = metaDocument.createElement("properties");
        metaRoot.appendChild(element);
        // size counts the property entries, here the single timestamp.
        element.setAttribute("size", "1");
        element = (Element) element.appendChild(metaDocument.createElement("property"));
        element.setAttribute("name", "p2.timestamp");
        element.setAttribute("value", timestamp);

        Element metaChildRoot = metaDocument.createElement("children");


        Document artifactDocument = builder.newDocument();
        artifactDocument.appendChild(artifactDocument.createProcessingInstruction("compositeArtifactRepository", "version=\"1.0.0\""));
        Element artRoot = artifactDocument.createElement("repository");
        artRoot.setAttribute("name", "Product Tree Composite Repository");
        artRoot.setAttribute("type", "org.eclipse.equinox.internal.p2.artifact.repository.CompositeArtifactRepository");
        artRoot.setAttribute("version","1.0.0");
        artifactDocument.appendChild(artRoot);

        element = artifactDocument.createElement("properties");
        artRoot.appendChild(element);
        element.setAttribute("size", "1");
        element = (Element) element.appendChild(artifactDocument.createElement("property"));
        element.setAttribute("name", "p2.timestamp");
        element.setAttribute("value", timestamp);

        Element artChildRoot = artifactDocument.createElement("children");

        // lock the map and each set while reading them
        synchronized (repoURIMap) {
            for (Set<RepoLocationInformation> set : repoURIMap.values()) {
                if (set != null) {
                    synchronized(set) {
                        for (RepoLocationInformation info : set) {
                            // clearSkipCheck both tests and resets the flag. An entry flagged
                            // during refresh is passed over in this write only, and the next
                            // member of its group is tried.
                            if (info == null || info.clearSkipCheck()) {
                                continue;
                            }
                            // make sure the URL is active.
                            boolean add = true;
                            try {
                                URL url = info.getRepoURI().toURL();

                                add = false;

                                URLConnection c = url.openConnection();
                                // The five-second limit applies to connecting only; nothing is
                                // read after connect.
                                c.setConnectTimeout(5000);
                                c.connect();
                                add = true;
                            } catch (MalformedURLException ex) {

                            } catch (IOException ex) {

                            }
                            if (add) {

                                Element childElement = metaDocument.createElement("child");
                                childElement.setAttribute("location", info.getRepoURI().toString());
                                metaChildRoot.appendChild(childElement);

                                childElement = artifactDocument.createElement("child");
                                childElement.setAttribute("location", info.getRepoURI().toString());
                                artChildRoot.appendChild(childElement);
                                break; // only the first reachable repository of each set is used
                            }
                        }
                    }
                }
            }
        }
        // Each children element gets a size equal to its child count; for example, three reachable
        // groups give size 3. With no reachable group the element is left out and the repository
        // lists no children.
        if (artChildRoot.hasChildNodes()) {
            artChildRoot.setAttribute("size", String.valueOf(artChildRoot.getChildNodes().getLength()));
            artRoot.appendChild(artChildRoot);
        }

        if (metaChildRoot.hasChildNodes()) {
            metaChildRoot.setAttribute("size", String.valueOf(metaChildRoot.getChildNodes().getLength()));
            metaRoot.appendChild(metaChildRoot);
        }




        // Index 0 is the content document and index 1 the artifact document, matching the store
        // order in writeCompositeRepository.
        return new Document[] {metaDocument, artifactDocument};
	}

	/* (non-Javadoc)
	 * @see com.tallarix.rice.p2.repocontribs.ITempRepoService#refreshRepos(org.eclipse.equinox.p2.operations.ProvisioningSession, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
    public void refreshRepos(ProvisioningSession session, boolean forceUpdate, IProgressMonitor monitor) throws IOException{
		// A null monitor is replaced so the progress calls below need no null checks.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// The map lock is held across every per-repository refresh, so concurrent adds and removes
		// wait until the loop finishes.
		synchronized (repoURIMap) {
            Collection<Set<RepoLocationInformation>> valueCol = repoURIMap.values();

            // With 3 groups, beginTask receives 80 units, and each refresh below consumes a
            // 10-unit share.
            monitor.beginTask("Refreshing repositories", (valueCol.size()*20) + 20); //20 per repository and 20 for the tree as a whole

            for (Set<RepoLocationInformation> set : valueCol) {
                if (monitor.isCanceled()) {
                    break;
                }
                if (set != null) {
                    synchronized (set) {
                        RepoLocationInformation info = null;
                        if (set.isEmpty()) {
                            continue;
                        } else {
                            // Only the head of each set is refreshed: the earliest-inserted
                            // member, or the one that has waited longest since its last rotation.
                            info = set.iterator().next();
                        }

                        if (info == null) {
                            continue;
                        }
                        try {
                            IProgressMonitor subMon = new SubProgressMonitor(monitor, 10);
                            monitor.subTask("Refreshing " + info.getName());
                            ProvUI.getArtifactRepositoryManager(session).refreshRepository(info.getRepoURI(), subMon);
                            // refresh is on a per-repo basis.
                            if (subMon.isCanceled()) {
                                monitor.setCanceled(true);
                            }
                            if (!monitor.isCanceled()) {
                                subMon = new SubProgressMonitor(monitor, 10);
                                ProvUI.getMetadataRepositoryManager(session).refreshRepository(info.getRepoURI(), subMon);
                                if (subMon.isCanceled()) {
                                    monitor.setCanceled(true);
                                }
                            }

                            // Removing and re-adding an element moves it to the end of a
                            // LinkedHashSet's order. The next refresh and the next composite write
                            // then start from the following member.
                            if (monitor.isCanceled() && set.size() > 1) {
                                // move to the back of the list
                                set.remove(info);
                                set.add(info);
                                this.markUpdateNeeded();
                            }
                        } catch (Exception ex) {
                            // A cancellation also rotates. A ProvisionException with status code
                            // REPOSITORY_NOT_FOUND keeps the head in place, and any other failure
                            // rotates it. A sole member is instead flagged to be skipped once.
                            boolean shuffleRepo = true;
                            if (ex instanceof OperationCanceledException) {
                                monitor.setCanceled(true);
                            }
                            if (ex instanceof ProvisionException) {
                                IStatus stat = ((ProvisionException)ex).getStatus();
                                if (stat != null) {
                                    shuffleRepo = stat.getCode() != ProvisionException.REPOSITORY_NOT_FOUND;
                                }
                                // Only this path reports the group's full 20 units, on top of any
                                // the sub-monitors already consumed.
                                monitor.worked(20);  // just keep on moving
                            }
                            if (shuffleRepo) {
                                // move to the back of the list
                                if (set.size() > 1) {
                                    set.remove(info);
                                    set.add(info);
                                } else {
                                    // A sole member cannot be rotated, so its flag makes the next
                                    // createXMLDocuments leave the group out of that one write.
                                    info.skipCheck();
                                }
                                this.markUpdateNeeded();
                            }

                        }
                    }
                }
            }
        }
		if (!monitor.isCanceled()) {
		    // The rewrite is forced because rotations and skip flags can change which member each
		    // group contributes. An IOException from it propagates without monitor.done being
		    // called.
		    URI repoLocation = updateRepo(true);
		    if (repoLocation != null) {
                try {
                    monitor.subTask("Refreshing product tree repository");
                    IProgressMonitor subMon = new SubProgressMonitor(monitor, 10);
                    ProvUI.getArtifactRepositoryManager(session).refreshRepository(repoLocation, subMon);
                    if (subMon.isCanceled()) {
                        monitor.setCanceled(true);
                    }
                    if (!monitor.isCanceled()) {
                        subMon = new SubProgressMonitor(monitor, 10);
                        ProvUI.getMetadataRepositoryManager(session).refreshRepository(repoLocation, subMon);
                        if (subMon.isCanceled()) {
                            monitor.setCanceled(true);
                        }
                    }
                } catch (OperationCanceledException e) {
                    // leave monitor in canceled state but don't throw the exception.
                    monitor.setCanceled(true);
                    return;
                } catch (Exception ex) {
                    // do nothing.

                }
            }
		}
		// Reached after normal completion, after a cancel detected between steps, or after any
		// non-cancel failure in the composite refresh.
		monitor.done();
	}

}
