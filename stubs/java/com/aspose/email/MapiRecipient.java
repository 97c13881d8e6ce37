// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A recipient of a message: its own properties (display name, address, PidTagRecipientType). */
public class MapiRecipient {
    final MapiPropertyCollection props = new MapiPropertyCollection();

    public String getDisplayName() { return props.str(0x3001001FL); }
    public String getEmailAddress() { return props.str(0x3003001FL); }
    public int getRecipientType() { MapiProperty p = props.get_Item(0x0C150003L); return p == null ? 0 : p.getInt32(); }
    public MapiPropertyCollection getProperties() { return props; }
    public String getPropertyString(long tag) { return props.str(tag); }
}
