/*
 * Converts mail to MHT through POST /api/mht/convert, which forwards query parameters and an
 * optional JSON list of allowed paths to MhtService. The resulting BackupReport is returned under
 * "report" with success true, and any exception becomes a 500 map with success false.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.MhtService;
import com.example.EmlReader.dto.BackupReport;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mht")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class MhtController {

    @Autowired
    private MhtService mhtService;

    /**
     * selectedFolder and both dates are optional and may reach the service as null, as may
     * allowedPaths when no body is sent. Flags default to includeReport=true and
     * isIncludeAttachment=false. String.valueOf keeps a null exception message from making Map.of
     * throw.
     */
    @PostMapping("/convert")
    public ResponseEntity<?> convertToMht(
            @RequestParam String inputPath,
            @RequestParam String outputDir,
            @RequestParam(required = false) String selectedFolder,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            @RequestParam(required = false, defaultValue = "true") boolean includeReport,
            @RequestParam(required = false, defaultValue = "false") boolean isIncludeAttachment,
            @RequestBody(required = false) List<String> allowedPaths) {
        try {
            BackupReport report = mhtService.convertToMht(inputPath, outputDir, selectedFolder, startDate, endDate,
                    includeReport, isIncludeAttachment, allowedPaths);
            return ResponseEntity.ok(Map.of("success", true, "report", report));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(Map.of("success", false, "message", String.valueOf(e.getMessage())));
        }
    }
}
