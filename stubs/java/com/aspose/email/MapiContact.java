// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiContact implements IMapiMessageItem {
    public MapiContactNamePropertySet getNameInfo() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactProfessionalPropertySet getProfessionalInfo() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactTelephonePropertySet getTelephones() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactElectronicAddressPropertySet getElectronicAddresses() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactPersonalInfoPropertySet getPersonalInfo() { throw new UnsupportedOperationException("TODO"); }
    public MapiContactPhysicalAddressPropertySet getPhysicalAddresses() { throw new UnsupportedOperationException("TODO"); }
}
