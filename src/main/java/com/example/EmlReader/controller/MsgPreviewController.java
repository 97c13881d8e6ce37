/*
 * Previews an MSG file through a single endpoint, POST /api/msg/preview, which parses the file
 * named by "filePath" with MsgPreviewService and returns the result. It shares the /api/msg prefix
 * with MsgController, whose only path is /convert.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.MsgPreviewService;

import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/msg")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class MsgPreviewController {

    private final MsgPreviewService msgPreviewService;

    public MsgPreviewController(MsgPreviewService msgPreviewService) {
        this.msgPreviewService = msgPreviewService;
    }

    /**
     * A null or empty filePath gives a 400 with a plain-text message. Any exception from parsing
     * is printed and returns a 500 prefixed with "Corrupted Mail: ", the same format as the EML
     * preview endpoint.
     */
    @PostMapping("/preview")
    public ResponseEntity<?> previewMsg(@RequestBody Map<String, String> payload) {
        try {
            String filePath = payload.get("filePath");

            if (filePath == null || filePath.isEmpty()) {
                return ResponseEntity.badRequest().body("File path is required");
            }

            return ResponseEntity.ok(msgPreviewService.parseMsgByPath(filePath));
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).body("Corrupted Mail: " + e.getMessage());
        }
    }
}
