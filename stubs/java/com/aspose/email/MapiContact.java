// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A contact (MS-OXOCNTC): its properties in groups. */
public class MapiContact extends MapiItem {
    MapiContact(MapiMessage msg) { super(msg); }

    public MapiContactNamePropertySet getNameInfo() { return new MapiContactNamePropertySet(this); }
    public MapiContactProfessionalPropertySet getProfessionalInfo() { return new MapiContactProfessionalPropertySet(this); }
    public MapiContactTelephonePropertySet getTelephones() { return new MapiContactTelephonePropertySet(this); }
    public MapiContactElectronicAddressPropertySet getElectronicAddresses() { return new MapiContactElectronicAddressPropertySet(this); }
    public MapiContactPersonalInfoPropertySet getPersonalInfo() { return new MapiContactPersonalInfoPropertySet(this); }
    public MapiContactPhysicalAddressPropertySet getPhysicalAddresses() { return new MapiContactPhysicalAddressPropertySet(this); }
}
