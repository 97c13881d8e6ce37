// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactPhysicalAddressPropertySet {
    public MapiContactPhysicalAddress getWorkAddress() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactPhysicalAddress getHomeAddress() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactPhysicalAddress getOtherAddress() { throw new UnsupportedOperationException("TODO"); }
}
