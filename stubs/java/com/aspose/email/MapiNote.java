// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A sticky note (MS-OXONOTE). */
public class MapiNote extends MapiItem {
    MapiNote(MapiMessage msg) { super(msg); }

    public String getBody() { return msg.getBody(); }
    public String getSubject() { return msg.getSubject(); }
    /** PidLidNoteColor: 0 blue, 1 green, 2 pink, 3 yellow, 4 white. */
    public int getColor() { return int32(PSETID_NOTE, 0x8B00, 3); }
}
