// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContactPhysicalAddress {
    public String getStreet() { throw new UnsupportedOperationException("TODO"); }
    public String getCity() { throw new UnsupportedOperationException("TODO"); }
    public String getStateOrProvince() { throw new UnsupportedOperationException("TODO"); }
    public String getPostalCode() { throw new UnsupportedOperationException("TODO"); }
    public String getCountry() { throw new UnsupportedOperationException("TODO"); }
}
