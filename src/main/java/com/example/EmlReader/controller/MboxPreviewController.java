/*
 * Lets a client browse one MBOX file, named by the "mboxPath" field, through endpoints under
 * /api/mbox: a paged list, a streamed NDJSON list, one message by index, the total message count
 * and the unread count. Each endpoint passes its fields straight to MboxPreviewService. Paging
 * defaults to offset 0 and limit 20, as in the email metadata endpoints.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.MboxPreviewService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Shares the /api/mbox prefix with MboxController, so these paths must stay distinct from convert,
 * has-mbox and is-mbox-file there. Otherwise Spring reports an ambiguous mapping at startup.
 */
@RestController
@RequestMapping("/api/mbox")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class MboxPreviewController {

    @Autowired
    private MboxPreviewService mboxPreviewService;

    /**
     * The key is "mboxPath", not "path" as in the email endpoints. offset and limit must arrive as
     * JSON integers for the Integer cast to succeed, and a failure in any step becomes a 500
     * carrying the message.
     */
    @PostMapping("/list")
    public ResponseEntity<?> getList(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("mboxPath");
            int offset = payload.get("offset") != null ? (Integer) payload.get("offset") : 0;
            int limit = payload.get("limit") != null ? (Integer) payload.get("limit") : 20;
            String searchTerm = (String) payload.get("searchTerm");
            return ResponseEntity.ok(mboxPreviewService.getEmailList(path, offset, limit, searchTerm));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }

    @PostMapping(value = "/stream-list", produces = MediaType.APPLICATION_NDJSON_VALUE)
    public ResponseEntity<StreamingResponseBody> streamList(@RequestBody Map<String, Object> payload) {
        // The fields are read before the stream is created, so the lambda captures fixed values
        // and a bad cast fails before any output is written. The service writes to the response
        // stream itself when Spring runs the body.
        String path = (String) payload.get("mboxPath");
        int offset = payload.get("offset") != null ? (Integer) payload.get("offset") : 0;
        int limit = payload.get("limit") != null ? (Integer) payload.get("limit") : 20;
        String searchTerm = (String) payload.get("searchTerm");

        StreamingResponseBody stream = out -> {
            try {
                // Rethrowing as IOException lets any exception pass out of writeTo, whose
                // signature allows only IOException.
                mboxPreviewService.streamEmailList(path, offset, limit, searchTerm, out);
            } catch (Exception e) {
                // The client sees the stream end in an error rather than a complete list
                throw new java.io.IOException(e);
            }
        };

        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_NDJSON)
                .body(stream);
    }

    /**
     * index has no default. A missing index unboxes null and throws, and the catch turns that into
     * a 500 prefixed with "Corrupted Mail: ", the same text as a real parse failure.
     */
    @PostMapping("/detail")
    public ResponseEntity<?> getDetail(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("mboxPath");
            int index = (Integer) payload.get("index");
            return ResponseEntity.ok(mboxPreviewService.getEmailByIndex(path, index));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body("Corrupted Mail: " + e.getMessage());
        }
    }

    /**
     * Wraps the service's total as {"count": n}.
     */
    @PostMapping("/count")
    public ResponseEntity<?> getCount(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("mboxPath");
            return ResponseEntity.ok(Map.of("count", mboxPreviewService.getMessageCount(path)));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }

    /**
     * Wraps the result as {"unreadCount": n}, the same key as the email unread-count endpoint.
     */
    @PostMapping("/unread-count")
    public ResponseEntity<?> getUnreadCount(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("mboxPath");
            return ResponseEntity.ok(Map.of("unreadCount", mboxPreviewService.getUnreadCount(path)));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }
}
