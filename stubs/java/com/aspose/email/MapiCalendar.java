// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiCalendar implements IMapiMessageItem {
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public MapiRecipient getOrganizer() { throw new UnsupportedOperationException("TODO"); }
    public String getLocation() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getStartDate() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getEndDate() { throw new UnsupportedOperationException("TODO"); }
    public int getBusyStatus() { throw new UnsupportedOperationException("TODO"); }
    public boolean getReminderSet() { throw new UnsupportedOperationException("TODO"); }
    public int getReminderDelta() { throw new UnsupportedOperationException("TODO"); }
    public MapiCalendarEventRecurrence getRecurrence() { throw new UnsupportedOperationException("TODO"); }
}
