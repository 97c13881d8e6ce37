// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MessageStore {
    String displayName;

    public void changeDisplayName(String name) { displayName = name; }
}
