// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A task (MS-OXOTASK): its PSETID_Task named properties. */
public class MapiTask extends MapiItem {
    MapiTask(MapiMessage msg) { super(msg); }

    public String getSubject() { return msg.getSubject(); }
    public MapiPropertyCollection getProperties() { return msg.props; }
    public int getStatus() { return int32(PSETID_TASK, 0x8101, 0); }
    public java.util.Date getDueDate() { return date(PSETID_TASK, 0x8105); }

    public int getPercentComplete() {
        MapiProperty p = prop(PSETID_TASK, 0x8102, 0x05);
        return p == null ? 0 : (int) Math.round(p.getDouble() * 100);
    }

    /** PidTagImportance: 0 low, 1 normal, 2 high. */
    public int getPriority() {
        MapiProperty p = msg.props.get_Item(0x00170003L);
        return p == null ? 1 : p.getInt32();
    }

    /** From PidLidTaskRecurrence; null for a task that does not recur. */
    public MapiCalendarRecurrencePattern getRecurrence() { return pattern(PSETID_TASK, 0x8116); }
    public java.util.Date getDateCompleted() { return date(PSETID_TASK, 0x810F); }
}
