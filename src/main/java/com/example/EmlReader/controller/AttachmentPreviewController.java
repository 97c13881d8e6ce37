/*
 * Opens or saves a single attachment of a mail message named by fileId. fileId is either a path to
 * an .eml or .msg file or a "path:index" reference to one message inside an mbox. Both endpoints
 * go through processAttachmentAction, which loads the message and hands it to handleMapiMessage or
 * handleMailMessage. Those handlers count only non-inline attachments to find the requested index,
 * so the index refers to a list without embedded parts. With no targetPath the attachment is
 * written to the system temp directory and launched with the desktop's default opener; otherwise
 * it is written under targetPath. resolveInside keeps the written file within the chosen
 * directory.
 */
package com.example.EmlReader.controller;

import com.aspose.email.Attachment;
import com.aspose.email.ContentDisposition;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.example.EmlReader.Service.EmlService;
import com.example.EmlReader.Service.MboxPreviewService;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class AttachmentPreviewController {

    @Autowired
    MboxPreviewService mboxPreviewService;
    @Autowired
    EmlService emlService;

    /**
     * Preview mode passes a null targetPath, which makes the handlers write to the temp directory
     * and launch the file. Any failure becomes a 500 with an error field.
     */
    @GetMapping("/attachment/open")
    public ResponseEntity<?> openAttachment(
            @RequestParam("fileId") String fileId,
            @RequestParam("index") int index) {
        try {
            return processAttachmentAction(fileId, index, null);
        } catch (Exception e) {
            return ResponseEntity.status(500).body(Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Save mode writes the attachment under targetPath, and the response reports the absolute path
     * that was written.
     */
    @PostMapping("/attachment/save")
    public ResponseEntity<?> saveAttachment(
            @RequestParam("fileId") String fileId,
            @RequestParam("index") int index,
            @RequestParam("targetPath") String targetPath) {
        try {
            return processAttachmentAction(fileId, index, targetPath);
        } catch (Exception e) {
            return ResponseEntity.status(500).body(Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private ResponseEntity<?> processAttachmentAction(String fileId, int index, String targetPath) throws Exception {
        // 1. Check if fileId is a virtual MBOX message ID (path:index)
        int lastColonIndex = fileId.lastIndexOf(':');
        // Ensure it's not a drive letter like C:
        if (lastColonIndex > 1 && !fileId.toLowerCase().endsWith(".mbox") && !fileId.toLowerCase().endsWith(".eml") && !fileId.toLowerCase().endsWith(".msg")) {
            // For "D:\mail\box.mbox:3" the split at the last colon gives mboxPath
            // "D:\mail\box.mbox" and mboxIndex 3. A non-numeric suffix makes parseInt throw
            // NumberFormatException, which the endpoint turns into a 500.
            String mboxPath = fileId.substring(0, lastColonIndex);
            int mboxIndex = Integer.parseInt(fileId.substring(lastColonIndex + 1));
            
            MailMessage msg = null;
            try {
                msg = mboxPreviewService.getMailMessageByIndex(mboxPath, mboxIndex);
                // If the mbox service returns null, control falls through to the file branch below
                // with the whole fileId used as a path.
                if (msg != null) {
                    return handleMailMessage(msg, index, targetPath);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                throw e;
            } finally {
                // The finally disposes the message whether handling returned normally or threw.
                if (msg != null) msg.dispose();
            }
        }

        // 2. Otherwise a .eml or .msg file
        String longPath = PathUtils.getLongPath(new File(fileId));
        
        // Only a .msg suffix, in any case, selects the MAPI loader; every other name, including an
        // .mbox path without an index, goes to the EML loader.
        if (fileId.toLowerCase().endsWith(".msg")) {
            MapiMessage mapi;
            // try-with-resources closes the stream as soon as load returns, so the message is
            // fully read before the handler runs.
            try (InputStream stream = new FileInputStream(longPath)) {
                mapi = MapiMessage.load(stream);
            }
            return handleMapiMessage(mapi, index, targetPath);
        } else {
            // EML
            MailMessage msg = emlService.getMailMessage(longPath, true);
            return handleMailMessage(msg, index, targetPath);
        }
    }

    /**
     * Picks the index-th attachment that is not inline. Inline means the flags property has bit 4
     * set or the method property equals 6. For example, with [logo (inline), report.pdf, chart
     * (inline), data.xlsx] and index 1, report.pdf takes count 0 and data.xlsx matches count 1. A
     * negative index or null message falls to the 400 response.
     */
    private ResponseEntity<?> handleMapiMessage(MapiMessage mapi, int index, String targetPath) throws IOException {
        try {
            if (mapi != null && index >= 0) {
                MapiAttachment mapiAtt = null;
                
                int nonInlineCount = 0;
                for (int i = 0; i < mapi.getAttachments().size(); i++) {
                    MapiAttachment att = mapi.getAttachments().get_Item(i);
                    
                    boolean isInline = false;
                    
                    // 1. Check PidTagAttachFlags (Property 0x37140003)
                    MapiProperty flagsProp = att.getProperties().get_Item(924057603);
                    if (flagsProp != null) {
                        long flagsValue = flagsProp.getLong();
                        // The test is a bit mask: a flags value of 5 gives 5 & 4 = 4 and counts as
                        // inline, while 1 or 2 gives 0 and does not.
                        if ((flagsValue & 4) != 0) {
                            isInline = true;
                        }
                    }

                    // 2. Check PidTagAttachMethod (Property 0x37050003)
                    MapiProperty methodProp = att.getProperties().get_Item(923074563);
                    if (methodProp != null && methodProp.getLong() == 6) {
                        isInline = true;
                    }

                    if (!isInline) {
                        // The counter advances only for non-inline attachments, so index 0 means
                        // the first attachment that is not inline.
                        if (nonInlineCount == index) {
                            mapiAtt = att;
                            break;
                        }
                        nonInlineCount++;
                    }
                }

                if (mapiAtt == null) {
                    if (mapi != null) mapi.dispose();
                    return ResponseEntity.badRequest().body(Map.of("error", "Invalid index or message"));
                }

                // The name falls back from the long file name to the display name, then to
                // attachment_<index>. Only null triggers a fallback here. An empty name therefore
                // reaches resolveInside, which rejects it because the path equals the base
                // directory.
                String fileName = mapiAtt.getLongFileName();
                if (fileName == null) fileName = mapiAtt.getDisplayName();
                if (fileName == null) fileName = "attachment_" + index;
                
                if (targetPath == null) {
                    // Temp files are named after the attachment, so opening two attachments with
                    // the same name writes to the same temp path.
                    String tempDir = System.getProperty("java.io.tmpdir");
                    File tempFile = resolveInside(tempDir, fileName);
                    mapiAtt.save(tempFile.getAbsolutePath());
                    return launchFile(tempFile, fileName);
                } else {
                    File outputFile = resolveInside(targetPath, fileName);
                    mapiAtt.save(outputFile.getAbsolutePath());
                    return ResponseEntity.ok().body(Map.of("message", "Saved " + fileName, "path", outputFile.getAbsolutePath()));
                }
            }
            if (mapi != null) mapi.dispose();
            return ResponseEntity.badRequest().body(Map.of("error", "Invalid index or message"));
        } finally {
            // This finally disposes the MapiMessage on every exit, including after the file has
            // been saved or launched.
            if (mapi != null) mapi.dispose();
        }
    }

    /**
     * Applies the same non-inline selection to a MIME message, judging each part from its
     * Content-ID and Content-Disposition headers. A part with a Content-ID and an "attachment"
     * disposition is counted. A part with a Content-ID and no disposition is skipped.
     */
    private ResponseEntity<?> handleMailMessage(MailMessage msg, int index, String targetPath) throws IOException {
        try {
            if (msg != null && index >= 0) {
                Attachment att = null;
                
                int nonInlineCount = 0;
                for (Attachment a : msg.getAttachments()) {
            boolean isInline = false;
            
            // A content id marks an inline part unless it is explicitly disposed as an attachment
            if (a.getContentId() != null && !a.getContentId().trim().isEmpty()) {
                ContentDisposition disp = a.getContentDisposition();
                if (disp == null || !"attachment".equalsIgnoreCase(disp.getDispositionType())) {
                    isInline = true;
                }
            }
            
            // An explicit inline disposition marks the part inline even when it has no content id.
            if (a.getContentDisposition() != null && a.getContentDisposition().getInline()) {
                isInline = true;
            }

            if (isInline) {
                continue;
            }

            if (nonInlineCount == index) {
                att = a;
                break;
            }
            nonInlineCount++;
        }
        
        if (att == null) {
            if (msg != null) msg.dispose();
            return ResponseEntity.badRequest().body(Map.of("error", "Invalid index or message"));
        }
        
        String fileName = att.getName();
        // Null or blank names fall back to attachment_<index>, where index is the requested
        // non-inline position rather than the part's place in the full list.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = "attachment_" + index;
        }

        if (targetPath == null) {
            // Mode 1: Preview (Open with system default app)
            String tempDir = System.getProperty("java.io.tmpdir");
            File tempFile = resolveInside(tempDir, fileName);
            att.save(tempFile.getAbsolutePath());
            return launchFile(tempFile, fileName);
        } else {
            // Mode 2: Save (Write to local disk at specified target path)
            File outputFile = resolveInside(targetPath, fileName);
            att.save(outputFile.getAbsolutePath());
            return ResponseEntity.ok().body(Map.of(
                    "message", "Saved " + fileName,
                    "path", outputFile.getAbsolutePath()));
        }
            }
            if (msg != null) msg.dispose();
            return ResponseEntity.badRequest().body(Map.of("error", "Invalid index or message"));
        } finally {
            if (msg != null) msg.dispose();
        }
    }

    /**
     * Resolves fileName against baseDir, normalizes it, and throws IOException unless the result
     * lies strictly inside baseDir. With base /tmp, "../etc/x" normalizes to /etc/x, which is
     * outside and throws, while "a/b.txt" becomes /tmp/a/b.txt and passes. Path.startsWith
     * compares whole name elements, so /tmpx does not count as inside /tmp.
     */
    private static File resolveInside(String baseDir, String fileName) throws IOException {
        // Appending "." and normalizing puts the base into the same absolute, normalized form as
        // the resolved path, so the prefix check compares like with like.
        Path base = new File(baseDir, ".").toPath().toAbsolutePath().normalize();
        Path resolved = new File(baseDir, fileName).toPath().toAbsolutePath().normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid attachment file name: " + fileName);
        }
        return resolved.toFile();
    }

    /**
     * Starts the platform opener without waiting for it: rundll32 with FileProtocolHandler on
     * Windows, open on macOS, and xdg-open otherwise. The response is returned once the process
     * has started, not once the file is shown.
     */
    private ResponseEntity<?> launchFile(File tempFile, String fileName) throws IOException {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", tempFile.getAbsolutePath()).start();
        } else if (os.contains("mac")) {
            new ProcessBuilder("open", tempFile.getAbsolutePath()).start();
        } else {
            new ProcessBuilder("xdg-open", tempFile.getAbsolutePath()).start();
        }
        return ResponseEntity.ok().body(Map.of("message", "Opening " + fileName, "tempPath", tempFile.getAbsolutePath()));
    }
}
