/*
 * JSON body of a batch conversion request, naming inputs, output folder, format, date range and
 * allowed subfolders.
 */
package com.example.EmlReader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class BatchRequest {
    private List<String> inputPaths;
    private String outputDir;
    private String selectedFolder;
    private String format;
    private String startDate;
    private String endDate;
    private List<String> allowedPaths;
    /**
     * True when the key is absent, so a body without it asks for the summary report.
     */
    private boolean includeReport = true;

    /**
     * Keeps the JSON key isIncludeAttachment, as PstRequest does.
     */
    @JsonProperty("isIncludeAttachment")
    private boolean isIncludeAttachment = false;
}
