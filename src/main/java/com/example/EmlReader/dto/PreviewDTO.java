/*
 * Common fields for previewing one item; JournalDTO and StickyNotesDto extend it with their own.
 */
package com.example.EmlReader.dto;

import java.util.List;

import lombok.Data;

@Data
public class PreviewDTO {
    private String type;
    private String subject;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String date;
    private String priority;
    private String fileId;
    private String body;
    private List<String> attachments;
    private boolean isunreadRead;
}
