// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A journal entry (MS-OXOJRNL): PidLidLogStart and PidLidLogEnd. */
public class MapiJournal extends MapiItem {
    MapiJournal(MapiMessage msg) { super(msg); }

    public java.util.Date getStartTime() { return date(PSETID_LOG, 0x8706); }
    public java.util.Date getEndTime() { return date(PSETID_LOG, 0x8708); }
}
