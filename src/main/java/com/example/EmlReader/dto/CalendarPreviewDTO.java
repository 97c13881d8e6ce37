package com.example.EmlReader.dto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class CalendarPreviewDTO extends PreviewDTO {

    // Core event details
    private String eventLocation;
    private String eventStart;           // Start date-time
    private String eventEnd;             // End date-time
    private String eventOrganizer;
    private String eventTimezone;        // Event timezone

    // Recurrence
    private String recurrenceType;
    private String recurrencePattern;

    // Busy status and attendees
    private String busyStatus;
    private List<String> attendees;

    // Reminder
    private boolean reminderSet;         // Whether reminder is set
    private int reminderMinutes;         // Minutes before event to remind
}
