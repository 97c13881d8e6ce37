// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** One of a contact's e-mail addresses. */
public class MapiContactElectronicAddress {
    private final String displayName, emailAddress, originalDisplayName;

    MapiContactElectronicAddress(String displayName, String emailAddress, String originalDisplayName) {
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.originalDisplayName = originalDisplayName;
    }

    public String getEmailAddress() { return emailAddress; }
    public String getOriginalDisplayName() { return originalDisplayName; }
    public String getDisplayName() { return displayName; }
}
