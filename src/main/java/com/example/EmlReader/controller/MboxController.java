/*
 * Converts mail to MBOX and tests whether a path holds MBOX data, through endpoints under
 * /api/mbox backed by MboxService. Conversion follows the other format controllers, except that
 * selectedFolder is required. Of the two checks, is-mbox-file first requires an existing regular
 * file, while has-mbox passes any non-null path straight to the service.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.MboxService;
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
@RequestMapping("/api/mbox")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class MboxController {

    @Autowired
    private MboxService mboxService;

    /**
     * Because selectedFolder is required here, Spring rejects a request without it with 400 before
     * the method runs. Omitted flags default to includeReport=true and isIncludeAttachment=false,
     * and allowedPaths comes from the optional body. On failure, String.valueOf keeps a null
     * message from making Map.of throw.
     */
    @PostMapping("/convert")
    public ResponseEntity<?> convertToMbox(

            @RequestParam String inputPath,
            @RequestParam String outputDir,
            @RequestParam String selectedFolder,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            @RequestParam(required = false, defaultValue = "true") boolean includeReport,
            @RequestParam(required = false, defaultValue = "false") boolean isIncludeAttachment,
            @RequestBody(required = false) List<String> allowedPaths) {
        try {
            BackupReport report = mboxService.convertToMbox(inputPath, outputDir, selectedFolder, startDate, endDate,
                    includeReport, isIncludeAttachment, allowedPaths);
            return ResponseEntity.ok(Map.of("success", true, "report", report));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(Map.of("success", false, "message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Only a null path gets a 400; an empty string is passed to hasMboxFile as is. There is no try
     * here, so an exception from the service is left to Spring's default error handling.
     */
    @PostMapping("/has-mbox")
    public ResponseEntity<?> hasMbox(@RequestBody Map<String, String> payload) {
        String path = payload.get("path");
        if (path == null)
            return ResponseEntity.badRequest().body("Path is required");
        return ResponseEntity.ok(Map.of("hasMbox", mboxService.hasMboxFile(path)));
    }

    /**
     * Directories and paths that don't exist answer false without calling the service; only an
     * existing non-directory is checked with hasMboxFile.
     */
    @PostMapping("/is-mbox-file")
    public ResponseEntity<?> isMboxFile(@RequestBody Map<String, String> payload) {
        String path = payload.get("path");
        if (path == null)
            return ResponseEntity.badRequest().body("Path is required");
        java.io.File file = new java.io.File(path);
        if (file.exists() && !file.isDirectory()) {
            return ResponseEntity.ok(Map.of("isMboxFile", mboxService.hasMboxFile(path)));
        }
        return ResponseEntity.ok(Map.of("isMboxFile", false));
    }
}
