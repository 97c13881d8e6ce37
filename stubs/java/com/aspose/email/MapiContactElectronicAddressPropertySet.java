// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** E-mail 1 to 3: PidLidEmail{1,2,3}DisplayName, EmailAddress and OriginalDisplayName. */
public class MapiContactElectronicAddressPropertySet {
    private final MapiItem c;

    MapiContactElectronicAddressPropertySet(MapiItem c) { this.c = c; }

    private MapiContactElectronicAddress email(int base) {
        return new MapiContactElectronicAddress(c.str(MapiItem.PSETID_ADDRESS, base), c.str(MapiItem.PSETID_ADDRESS, base + 3),
                c.str(MapiItem.PSETID_ADDRESS, base + 4));
    }

    public MapiContactElectronicAddress getEmail1() { return email(0x8080); }
    public MapiContactElectronicAddress getEmail2() { return email(0x8090); }
    public MapiContactElectronicAddress getEmail3() { return email(0x80A0); }
}
