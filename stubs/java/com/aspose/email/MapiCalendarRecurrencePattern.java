// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RecurrencePattern structure that starts an appointment's or a task's recurrence blob
 * (MS-OXOCAL 2.2.1.44.1): frequency, pattern type, period, its pattern-specific part, end type and
 * occurrence count.
 */
public class MapiCalendarRecurrencePattern {
    private final int patternType, occurrenceCount;
    private final long period;
    private final String endType;

    MapiCalendarRecurrencePattern(byte[] blob) {
        ByteBuffer b = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        b.position(4);
        int frequency = b.getShort() & 0xFFFF, type = b.getShort();
        b.position(14);
        long p = b.getInt() & 0xFFFFFFFFL;
        b.getInt();
        b.position(b.position() + (type == 0 ? 0 : type == 3 || type == 0xB ? 8 : 4));
        int end = b.getInt();
        occurrenceCount = b.getInt();
        patternType = frequency - 0x200A;
        // A daily pattern counts its period in minutes, a yearly one in months.
        period = frequency == 0x200A && type == 0 ? p / 1440 : frequency == 0x200D ? p / 12 : p;
        endType = end == 0x2021 ? "EndAfterDate" : end == 0x2022 ? "EndAfterNOccurrences" : "NeverEnd";
    }

    /** 0 Day, 1 Week, 2 Month, 3 Year. */
    public int getPatternType() { return patternType; }
    public long getPeriod() { return period; }
    public String getEndType() { return endType; }
    public int getOccurrenceCount() { return occurrenceCount; }
}
