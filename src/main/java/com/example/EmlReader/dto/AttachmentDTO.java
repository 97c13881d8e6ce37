/*
 * Carries an attachment's file name, index and include/exclude flags; Lombok generates accessors,
 * equality and both constructors.
 */
package com.example.EmlReader.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttachmentDTO {
    private String fileName;
    private int index;
    private boolean isIncludeAttachment;
    private boolean isExcludeAttachment;
}
