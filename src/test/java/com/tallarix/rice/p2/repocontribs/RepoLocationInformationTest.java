/*
 * Checks the value rules of RepoLocationInformation: equality and hash code ignore the display
 * name but compare type, version (null included) and URI, and the skip-check flag reads as
 * one-shot.
 */
package com.tallarix.rice.p2.repocontribs;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;

import org.junit.jupiter.api.Test;

class RepoLocationInformationTest {

	private static final URI URI_R = URI.create("file:/r/");

	@Test
	void equalityIgnoresTheNameAndComparesNullTypeAndVersion() {
		RepoLocationInformation info = new RepoLocationInformation("One", "cam", null, URI_R);
		assertEquals(info, new RepoLocationInformation("Two", "cam", null, URI_R));
		assertEquals(info.hashCode(), new RepoLocationInformation("Two", "cam", null, URI_R).hashCode());
		assertNotEquals(info, new RepoLocationInformation("One", "cam", "1.0", URI_R));
		assertNotEquals(info, new RepoLocationInformation("One", null, null, URI_R));
		assertNotEquals(info, new RepoLocationInformation("One", "cam", null, URI.create("file:/s/")));
	}

	@Test
	void skipCheckIsClearedByItsFirstRead() {
		RepoLocationInformation info = new RepoLocationInformation("One", "cam", "1.0", URI_R);
		// A fresh entry has no flag set; after skipCheck the first clearSkipCheck answers true and
		// resets it, so the second answers false.
		assertFalse(info.clearSkipCheck());
		info.skipCheck();
		assertTrue(info.clearSkipCheck());
		assertFalse(info.clearSkipCheck());
	}
}
