// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactElectronicAddress {
    public String getEmailAddress() { throw new UnsupportedOperationException("TODO"); }
    public String getOriginalDisplayName() { throw new UnsupportedOperationException("TODO"); }
    public String getDisplayName() { throw new UnsupportedOperationException("TODO"); }
}
