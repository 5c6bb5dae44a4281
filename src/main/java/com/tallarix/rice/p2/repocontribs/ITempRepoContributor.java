/*
 * Receives the temporary repository service when registered and gives it up on removal or
 * deactivation.
 */
package com.tallarix.rice.p2.repocontribs;

public interface ITempRepoContributor {

    void setTempRepoService(ITempRepoService tempRepoService);
    void unsetTempRepoService(ITempRepoService tempRepoService);

}
