/*
 * Task-specific preview fields layered on PreviewDTO. Lombok generates the accessors, and
 * equals/hashCode include the parent's fields. toString lists only these fields because it does
 * not call the superclass.
 */
package com.example.EmlReader.dto;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class TaskPreviewDTO extends PreviewDTO {
    private String taskStatus;
    private String taskDueDate;
    private String taskCompletedDate;
    private String taskPercentComplete;
    private Date startDate;

    private String priority;
    private Date remainderDate;
    private String recurrenceType;
    private String recurrencePattern;
}
