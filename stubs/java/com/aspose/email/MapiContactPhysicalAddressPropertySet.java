// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** Work (PidLidWorkAddress...), home (PidTagHomeAddress...) and other (PidTagOtherAddress...) addresses. */
public class MapiContactPhysicalAddressPropertySet {
    private final MapiItem c;

    MapiContactPhysicalAddressPropertySet(MapiItem c) { this.c = c; }

    public MapiContactPhysicalAddress getWorkAddress() {
        String g = MapiItem.PSETID_ADDRESS;
        return new MapiContactPhysicalAddress(c.str(g, 0x8045), c.str(g, 0x8046), c.str(g, 0x8047), c.str(g, 0x8048), c.str(g, 0x8049));
    }

    public MapiContactPhysicalAddress getHomeAddress() {
        return new MapiContactPhysicalAddress(c.str(0x3A5D001FL), c.str(0x3A59001FL), c.str(0x3A5C001FL), c.str(0x3A5B001FL), c.str(0x3A5A001FL));
    }

    public MapiContactPhysicalAddress getOtherAddress() {
        return new MapiContactPhysicalAddress(c.str(0x3A63001FL), c.str(0x3A5F001FL), c.str(0x3A62001FL), c.str(0x3A61001FL), c.str(0x3A60001FL));
    }
}
