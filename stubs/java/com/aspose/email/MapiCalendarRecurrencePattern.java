// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiCalendarRecurrencePattern {
    public int getPatternType() { throw new UnsupportedOperationException("TODO"); }
    public long getPeriod() { throw new UnsupportedOperationException("TODO"); }
    public String getEndType() { throw new UnsupportedOperationException("TODO"); }
    public int getOccurrenceCount() { throw new UnsupportedOperationException("TODO"); }
}
