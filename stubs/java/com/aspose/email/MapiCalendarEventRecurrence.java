// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** The recurrence of a calendar item. */
public class MapiCalendarEventRecurrence {
    private final MapiCalendarRecurrencePattern pattern;

    MapiCalendarEventRecurrence(MapiCalendarRecurrencePattern pattern) { this.pattern = pattern; }

    public MapiCalendarRecurrencePattern getRecurrencePattern() { return pattern; }
}
