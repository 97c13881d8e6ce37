/*
 * Sticky note preview: shared preview fields plus colour and size; equality covers inherited
 * fields.
 */
package com.example.EmlReader.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class StickyNotesDto extends PreviewDTO {
    private String color;
    private int width;
    private int height;
}
