/*
 * Holds one repository location with its name, equipment type and version, plus a one-shot skip
 * flag. Equality compares URI, equipment type and version but not the name, and the hash uses only
 * the URI, so equal objects always hash alike. The URI must be non-null for either method to work.
 */
package com.tallarix.rice.p2.repocontribs;

import java.net.URI;

public class RepoLocationInformation {

    private String name;
    private String equipmentType;
    private String repoVersion;
    private URI repoURI;
    private boolean skipCheck = false;

    public RepoLocationInformation(String name, String equipmentType, String repoVersion, URI repoURI) {
        this.name = name;
        this.equipmentType = equipmentType;
        this.repoVersion = repoVersion;
        this.repoURI = repoURI;

    }

    /**
     * Reads and resets the skip flag in one step. A true result means the caller should pass over
     * this entry once, and the next call returns false.
     */
    public boolean clearSkipCheck() {
        boolean oldVal = skipCheck;
        skipCheck = false;
        return oldVal;
    }

    public void skipCheck() {
        this.skipCheck = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEquipmentType() {
        return equipmentType;
    }


    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getRepoVersion() {
        return repoVersion;
    }


    public void setRepoVersion(String repoVersion) {
        this.repoVersion = repoVersion;
    }


    public URI getRepoURI() {
        return repoURI;
    }


    public void setRepoURI(URI repoURI) {
        this.repoURI = repoURI;
    }

    /**
     * Changing the URI while the object sits in a hash-based collection changes its hash there.
     */
    @Override
    public int hashCode() {
        return repoURI.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RepoLocationInformation)) {
            return false;
        }
        RepoLocationInformation repo2 = (RepoLocationInformation)obj;
        if (!this.getRepoURI().equals(repo2.getRepoURI())) {
            return false;
        }
        if (!stringsEqualsNullSafe(this.getEquipmentType(), repo2.getEquipmentType())) {
            return false;
        }
        if (!stringsEqualsNullSafe(this.getRepoVersion(), repo2.getRepoVersion())) {
            return false;
        }
        return true;
    }

    /**
     * Two nulls are equal through the identity check, and one null against a value is unequal.
     * Otherwise String.equals decides.
     */
    private boolean stringsEqualsNullSafe(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }
        if (str1 == null && str2 != null) {
            return false;
        }
        if (str1 != null && str2 == null) {
            return false;
        }
        if (str1 != null && !str1.equals(str2)) {
            return false;
        }
        if (str2 != null && !str2.equals(str1)) {
            return false;
        }
        return true;
    }



}
