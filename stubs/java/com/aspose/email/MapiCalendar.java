// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A calendar item (MS-OXOCAL): its PSETID_Appointment and PSETID_Common named properties. */
public class MapiCalendar extends MapiItem {
    MapiCalendar(MapiMessage msg) { super(msg); }

    public String getSubject() { return msg.getSubject(); }

    /** The recipient flagged as organizer (recipOrganizer in PidTagRecipientFlags), else the sender. */
    public MapiRecipient getOrganizer() {
        for (MapiRecipient r : msg.recipients) {
            MapiProperty f = r.props.get_Item(0x5FFD0003L);
            if (f != null && (f.getLong() & 2) != 0) return r;
        }
        if (msg.getSenderName() == null && msg.getSenderEmailAddress() == null) return null;
        MapiRecipient r = new MapiRecipient();
        r.props.putString(MapiMessage.DISPLAY_NAME, msg.getSenderName());
        r.props.putString(MapiMessage.EMAIL, msg.getSenderEmailAddress());
        return r;
    }

    public String getLocation() { return str(PSETID_APPOINTMENT, 0x8208); }

    public java.util.Date getStartDate() {
        java.util.Date d = date(PSETID_APPOINTMENT, 0x820D);
        return d != null ? d : msg.getPropertyDateTime(0x00600040L);
    }

    public java.util.Date getEndDate() {
        java.util.Date d = date(PSETID_APPOINTMENT, 0x820E);
        return d != null ? d : msg.getPropertyDateTime(0x00610040L);
    }

    public int getBusyStatus() { return int32(PSETID_APPOINTMENT, 0x8205, 2); }

    public boolean getReminderSet() {
        MapiProperty p = prop(PSETID_COMMON, 0x8503, 0x0B);
        return p != null && p.getBoolean();
    }

    public int getReminderDelta() { return int32(PSETID_COMMON, 0x8501, 0); }

    /** From PidLidAppointmentRecur; null for a single event. */
    public MapiCalendarEventRecurrence getRecurrence() {
        MapiCalendarRecurrencePattern p = pattern(PSETID_APPOINTMENT, 0x8216);
        return p == null ? null : new MapiCalendarEventRecurrence(p);
    }
}
