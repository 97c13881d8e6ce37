/*
 * Listing data for one message: position, path, name, sender, subject, date, snippet, class and
 * flags.
 */
package com.example.EmlReader.dto;

import lombok.Data;

@Data
public class FileMetadataDTO {
    private int index;
    private String absolutePath;
    private String name;
    private String subject;
    private String from;
    private String date;
    private String snippet;
    private String messageClass;
    private boolean hasAttachments;
    private boolean isunreadRead;
}
