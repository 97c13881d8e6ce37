/*
 * Accepts an attachment-extraction request as query parameters plus an optional JSON list of
 * allowed paths, and delegates it to AttachmentService. The include and exclude parameters are
 * first turned into lists of bare, lowercased extensions. The service's BackupReport is wrapped as
 * success true, and any exception becomes a 500 response with success false and the exception
 * message.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.AttachmentService;
import com.example.EmlReader.dto.BackupReport;

import java.util.Arrays;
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
@RequestMapping("/api/attachments")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class AttachmentExtractController {

    @Autowired
    private AttachmentService service;

    @PostMapping("/extract")
    public ResponseEntity<?> extractAttachments(
            @RequestParam String inputPath,
            @RequestParam String outputDir,
            @RequestParam(required = false) String selectedFolder,
            @RequestParam(defaultValue = "") String include,
            @RequestParam(defaultValue = "") String exclude,
            @RequestParam(required = false, defaultValue = "true") boolean includeReport,
            @RequestParam(required = false, defaultValue = "true") boolean isIncludeAttachment,
            @RequestParam(required = false, defaultValue = "") String startDate,
            @RequestParam(required = false, defaultValue = "") String endDate,
            @RequestBody(required = false) List<String> allowedPaths) {
        // Turns a comma list such as " .PDF, docx,," into [pdf, docx]. It is lowercased, split on
        // commas (trailing empty pieces vanish), trimmed, and every dot is removed, so "tar.gz"
        // becomes "targz". Blank entries are then dropped. An empty parameter short-circuits to an
        // empty list instead of a list holding one empty string.
        List<String> includeList = include.isEmpty() ? List.of() : Arrays.stream(include.toLowerCase().split(","))
                .map(s -> s.trim().replace(".", ""))
                .filter(s -> !s.isEmpty())
                .toList();
        // Exclude filters go through exactly the same normalization as the include filters, so
        // both compare in the same form.
        List<String> excludeList = exclude.isEmpty() ? List.of() : Arrays.stream(exclude.toLowerCase().split(","))
                .map(s -> s.trim().replace(".", ""))
                .filter(s -> !s.isEmpty())
                .toList();
        try {
            BackupReport report = service.extractAttachments(inputPath, outputDir, selectedFolder, includeList,
                    excludeList, includeReport, isIncludeAttachment, startDate, endDate, allowedPaths);
            return ResponseEntity.ok(Map.of("success", true, "report", report));
        } catch (Exception e) {
            // String.valueOf keeps a null exception message from reaching Map.of, which rejects
            // null values. A null message is sent as the text "null".
            return ResponseEntity.internalServerError().body(Map.of("success", false, "message", String.valueOf(e.getMessage())));
        }
    }
}
