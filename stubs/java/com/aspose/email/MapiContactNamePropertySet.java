// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactNamePropertySet {
    public String getDisplayName() { throw new UnsupportedOperationException("TODO"); }
    public String getFileUnder() { throw new UnsupportedOperationException("TODO"); }
    public String getGivenName() { throw new UnsupportedOperationException("TODO"); }
    public String getMiddleName() { throw new UnsupportedOperationException("TODO"); }
    public String getSurname() { throw new UnsupportedOperationException("TODO"); }
}
