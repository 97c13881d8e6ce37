// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** PidTagDisplayName, PidLidFileUnder, PidTagGivenName, PidTagMiddleName, PidTagSurname. */
public class MapiContactNamePropertySet {
    private final MapiItem c;

    MapiContactNamePropertySet(MapiItem c) { this.c = c; }

    public String getDisplayName() { return c.str(0x3001001FL); }
    public String getFileUnder() { return c.str(MapiItem.PSETID_ADDRESS, 0x8005); }
    public String getGivenName() { return c.str(0x3A06001FL); }
    public String getMiddleName() { return c.str(0x3A44001FL); }
    public String getSurname() { return c.str(0x3A11001FL); }
}
