// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.util.LinkedHashMap;
import java.util.Map;

/** The properties of a message, recipient or attachment, by tag. */
public class MapiPropertyCollection {
    final Map<Long, MapiProperty> map = new LinkedHashMap<>();

    public MapiProperty get_Item(long tag) { return map.get(tag & 0xFFFFFFFFL); }

    public java.util.Collection<MapiProperty> getValues() { return map.values(); }

    void add(MapiProperty p) { map.put(p.tag, p); }

    /** A string property by tag, taking either string type (PtypString or PtypString8). */
    String str(long tag) {
        MapiProperty p = get_Item(tag);
        if (p == null && (tag & 0xFFFE) == 0x1E) p = get_Item(tag ^ 1);
        return p == null ? null : p.getString();
    }

    void putString(long tag, String s) { if (s != null) add(MapiProperty.ofString(tag, s)); }

    void putLong(long tag, long v) { add(MapiProperty.ofLong(tag, v)); }
}
