/*
 * Parses email files and lists mailbox metadata through HTTP endpoints under /api/email, each
 * taking a JSON map body and handing its fields to EmlService, EmlxService or MetadataService. The
 * preview endpoint picks the EMLX or EML parser by the path's extension. The two metadata-list
 * endpoints share the same paging defaults, 20 items from offset 0: one returns a whole page at
 * once and the other streams NDJSON while the service writes it. Each endpoint turns failures into
 * an error response itself, except the streaming one, where an error during writing ends the
 * response stream.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.EmlService;
import com.example.EmlReader.Service.EmlxService;
import com.example.EmlReader.Service.MetadataService;
import com.example.EmlReader.dto.PreviewDTO;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/email")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class EML_EMLX_PreviewController {

    @Autowired
    private EmlService emlService;

    @Autowired
    private EmlxService emlxService;

    @Autowired
    private MetadataService metadataService;

    /**
     * Returns 400 when path is missing or empty, and otherwise a PreviewDTO from one of the two
     * parsers. Any exception becomes a 500 with "Corrupted Mail: " plus the message, including a
     * ClassCastException when path is not a JSON string.
     */
    @PostMapping("/preview-path")
    public ResponseEntity<?> previewEmailByPath(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("path");
            if (path == null || path.isEmpty()) return ResponseEntity.badRequest().body("Path is empty");

            // sanitize defaults to false. A Boolean is used as is, and a String counts as true
            // only when it equals "true" ignoring case, so "TRUE" gives true and "yes" gives
            // false. A value of any other type leaves sanitize false.
            boolean sanitize = false;
            if (payload.containsKey("sanitize")) {
                Object s = payload.get("sanitize");
                if (s instanceof Boolean) sanitize = (Boolean) s;
                else if (s instanceof String) sanitize = "true".equalsIgnoreCase((String) s);
            }

            // Only this lower-cased copy is used for the extension test, so "Mail.EMLX" reaches
            // the EMLX parser while the path is passed on with its original case. Anything not
            // ending in .emlx, including a file with no extension, goes to the EML parser.
            String lowerPath = path.toLowerCase();
            PreviewDTO response;

            if (lowerPath.endsWith(".emlx")) {
                response = emlxService.parseEmlxByPath(path, sanitize);
            } else {
                response = emlService.parseEmlByPath(path, sanitize);
            }

            return ResponseEntity.ok(response);
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseEntity.status(500).body("Corrupted Mail: " + e.getMessage());
        }
    }

    /**
     * limit defaults to 20 and offset to 0 when absent. A present value must deserialize as an
     * Integer for the cast to succeed; otherwise the catch returns 500 with the exception message.
     * searchTerm and allowedExtensions may be null and are passed through unchanged.
     */
    @PostMapping("/metadata-list")
    public ResponseEntity<?> getMetadataList(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("path");
            int limit = payload.get("limit") != null ? (Integer) payload.get("limit") : 20;
            int offset = payload.get("offset") != null ? (Integer) payload.get("offset") : 0;
            String searchTerm = (String) payload.get("searchTerm");
            java.util.List<String> allowedExtensions = (java.util.List<String>) payload.get("allowedExtensions");
            return ResponseEntity.ok(metadataService.getMetadataList(path, offset, limit, allowedExtensions, searchTerm));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }

    @PostMapping(value = "/metadata-stream", produces = "application/x-ndjson")
    public ResponseEntity<org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody> streamMetadataList(@RequestBody Map<String, Object> payload) {
        // The fields are read before the stream is built, so a bad cast fails here, before any
        // output is written and outside the lambda's try. The lambda captures these values and
        // runs later, when Spring writes the response body.
        String path = (String) payload.get("path");
        int limit = payload.get("limit") != null ? (Integer) payload.get("limit") : 20;
        int offset = payload.get("offset") != null ? (Integer) payload.get("offset") : 0;
        String searchTerm = (String) payload.get("searchTerm");
        java.util.List<String> allowedExtensions = (java.util.List<String>) payload.get("allowedExtensions");

        org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody stream = out -> {
            try {
                // The service writes directly to the response output stream. Wrapping the
                // exception in IOException lets any failure leave writeTo, which can only throw
                // IOException.
                metadataService.streamMetadataList(path, offset, limit, allowedExtensions, searchTerm, out);
            } catch (Exception e) {
                // The client sees the stream end in an error rather than a complete list
                throw new java.io.IOException(e);
            }
        };

        return ResponseEntity.ok()
                .contentType(org.springframework.http.MediaType.APPLICATION_NDJSON)
                .body(stream);
    }

    /**
     * Responds with {"unreadCount": n}. path and allowedExtensions are passed on as received, and
     * any failure gives a 500 with the exception message.
     */
    @PostMapping("/unread-count")
    public ResponseEntity<?> getUnreadCount(@RequestBody Map<String, Object> payload) {
        try {
            String path = (String) payload.get("path");
            java.util.List<String> allowedExtensions = (java.util.List<String>) payload.get("allowedExtensions");
            int unread = metadataService.getUnreadCount(path, allowedExtensions);
            return ResponseEntity.ok(java.util.Map.of("unreadCount", unread));
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }
}
