// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiRecipient {
    public String getDisplayName() { throw new UnsupportedOperationException("TODO"); }
    public String getEmailAddress() { throw new UnsupportedOperationException("TODO"); }
    public int getRecipientType() { throw new UnsupportedOperationException("TODO"); }
    public MapiPropertyCollection getProperties() { throw new UnsupportedOperationException("TODO"); }
    public String getPropertyString(long tag) { throw new UnsupportedOperationException("TODO"); }
}
