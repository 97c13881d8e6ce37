// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** Base of the items toMapiMessageItem() makes: the message they read their properties from. */
abstract class MapiItem implements IMapiMessageItem {
    static final String PSETID_ADDRESS = "{00062004-0000-0000-C000-000000000046}";
    static final String PSETID_APPOINTMENT = "{00062002-0000-0000-C000-000000000046}";
    static final String PSETID_TASK = "{00062003-0000-0000-C000-000000000046}";
    static final String PSETID_COMMON = "{00062008-0000-0000-C000-000000000046}";
    static final String PSETID_NOTE = "{0006200E-0000-0000-C000-000000000046}";
    static final String PSETID_LOG = "{0006200A-0000-0000-C000-000000000046}";

    final MapiMessage msg;

    MapiItem(MapiMessage msg) { this.msg = msg; }

    String str(long tag) { return msg.props.str(tag); }

    String str(String guid, int lid) { return msg.props.str(msg.namedTag(guid, lid, 0x1F)); }

    MapiProperty prop(String guid, int lid, int type) { return msg.props.get_Item(msg.namedTag(guid, lid, type)); }

    java.util.Date date(String guid, int lid) {
        MapiProperty p = prop(guid, lid, 0x40);
        return p == null ? null : p.getDate();
    }

    int int32(String guid, int lid, int absent) {
        MapiProperty p = prop(guid, lid, 0x03);
        return p == null ? absent : p.getInt32();
    }

    MapiCalendarRecurrencePattern pattern(String guid, int lid) {
        MapiProperty p = prop(guid, lid, 0x102);
        return p == null || p.data.length < 30 ? null : new MapiCalendarRecurrencePattern(p.data);
    }
}
