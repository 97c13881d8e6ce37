/*
 * Journal preview: the shared preview fields plus time span, duration, event type and document
 * flag.
 */
package com.example.EmlReader.dto;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper, equality and hashing also compare the inherited preview fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class JournalDTO extends PreviewDTO {
    private Date startTime;
    private Date endTime;
    private double duration;
    private String eventType;
    private boolean document;
}
