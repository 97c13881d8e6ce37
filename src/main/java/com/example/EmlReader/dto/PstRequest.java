/*
 * Request body with input paths, output directory, folder, split, date range and report and
 * attachment flags.
 */
package com.example.EmlReader.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class PstRequest {
    private List<String> inputPaths;
    private String outputDir;
    private String selectedFolder;
    private int splitPst;
    private String startDate;
    private String endDate;
    private boolean includeReport = true;

    /**
     * Keeps the JSON key isIncludeAttachment, since Lombok's setter drops the "is" prefix.
     */
    @JsonProperty("isIncludeAttachment")
    private boolean isIncludeAttachment = false;
}
