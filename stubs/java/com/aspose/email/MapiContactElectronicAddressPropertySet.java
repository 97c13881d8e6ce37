// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactElectronicAddressPropertySet {
    public MapiContactElectronicAddress getEmail1() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactElectronicAddress getEmail2() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactElectronicAddress getEmail3() { throw new UnsupportedOperationException("TODO"); }
}
