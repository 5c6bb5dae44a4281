package com.tallarix.rice.p2.repocontribs;

import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.p2.operations.ProvisioningSession;

/**
 * A service for writing a temporary composite repository to a temporary location on the file system
 *
 */
public interface ITempRepoService {

    /**
     * Update the repository
     * @param force if true, update regardless of whether writing a new version is necessary
     * @return the URI to the updated repo (null if no repo could be written)
     * @throws IOException
     */
    URI updateRepo(boolean force) throws IOException;

    /**
     * Refresh and load the repos into the cache.
     * @param session
     * @param forceUpdate force an update of the temp repos
     * @param monitor a progress monitor
     * @throws IOException
     */
    void refreshRepos(ProvisioningSession session, boolean forceUpdate, IProgressMonitor monitor) throws IOException;

    /**
     * Repositories are matched by RepoLocationInformation.equals (URI, equipment type and
     * version). Adding one that is already registered has no effect.
     */
    void addRepository(RepoLocationInformation info);

    /**
     * Removing a repository that was never added, or was already removed, has no effect.
     */
    void removeRepository(RepoLocationInformation info);

}
