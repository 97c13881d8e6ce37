// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiTask implements IMapiMessageItem {
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public MapiPropertyCollection getProperties() { throw new UnsupportedOperationException("TODO"); }
    public int getStatus() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getDueDate() { throw new UnsupportedOperationException("TODO"); }
    public int getPercentComplete() { throw new UnsupportedOperationException("TODO"); }
    public int getPriority() { throw new UnsupportedOperationException("TODO"); }
    public MapiCalendarRecurrencePattern getRecurrence() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getDateCompleted() { throw new UnsupportedOperationException("TODO"); }
}
