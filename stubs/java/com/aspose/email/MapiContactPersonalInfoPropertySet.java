// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** The contact's personal data: home page, IM address, spouse, children, hobbies, gender. */
public class MapiContactPersonalInfoPropertySet {
    private final MapiItem c;

    MapiContactPersonalInfoPropertySet(MapiItem c) { this.c = c; }

    public String getPersonalHomePage() { return c.str(0x3A50001FL); }
    public String getInstantMessagingAddress() { return c.str(MapiItem.PSETID_ADDRESS, 0x8062); }
    public String getSpouseName() { return c.str(0x3A48001FL); }

    /** PidTagChildrensNames, a multi-valued string. */
    public String[] getChildren() {
        MapiProperty p = c.msg.props.get_Item(0x3A58101FL);
        if (p == null) p = c.msg.props.get_Item(0x3A58101EL);
        return p == null ? null : p.getStrings();
    }

    public String[] getHobbies() {
        String h = c.str(0x3A43001FL);
        return h == null ? null : new String[] {h};
    }

    /** PidTagGender: 1 female, 2 male. */
    public int getGender() {
        MapiProperty p = c.msg.props.get_Item(0x3A4D0002L);
        return p == null ? 0 : p.getInt32();
    }
}
