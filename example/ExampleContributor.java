package com.tallarix.rice.p2.example;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import com.tallarix.rice.p2.repocontribs.ITempRepoContributor;
import com.tallarix.rice.p2.repocontribs.ITempRepoService;
import com.tallarix.rice.p2.repocontribs.RepoLocationInformation;

/**
 * Example contributor. It adds the repositories that the start command's arguments name (the
 * system property com.tallarix.rice.p2.example.repos, one name,type,version,uri a line; an empty
 * type or version stands for null) and removes them again when the service is withdrawn.
 */
public class ExampleContributor implements ITempRepoContributor {

	private final List<RepoLocationInformation> repos = new ArrayList<RepoLocationInformation>();

	public ExampleContributor() {
		for (String line : System.getProperty("com.tallarix.rice.p2.example.repos", "").split("\n")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			String[] fields = line.split(",", 4); //$NON-NLS-1$
			if (fields.length == 4) {
				repos.add(new RepoLocationInformation(fields[0], emptyToNull(fields[1]), emptyToNull(fields[2]), URI.create(fields[3])));
			}
		}
	}

	private static String emptyToNull(String value) {
		return value.isEmpty() ? null : value;
	}

	@Override
	public void setTempRepoService(ITempRepoService tempRepoService) {
		repos.forEach(tempRepoService::addRepository);
	}

	@Override
	public void unsetTempRepoService(ITempRepoService tempRepoService) {
		repos.forEach(tempRepoService::removeRepository);
	}
}
