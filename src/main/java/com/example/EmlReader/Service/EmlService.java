/*
 * Turns one EML or EMLX file on disk into a PreviewDTO for display. getMailMessage loads the
 * message and can retry on a copy whose attachment-name header lines sanitizeEmlFile has
 * rewritten. parseEmlByPath then converts the message to MAPI to pick a contact, calendar, task,
 * journal or sticky-note DTO, which the matching injected service fills, and it sets the shared
 * header, body and attachment fields itself. When a call without forceSanitize fails to load, the
 * error text ends with NEEDS_SANITIZATION, and only a second call with forceSanitize true runs the
 * sanitized retry.
 */
package com.example.EmlReader.Service;

import com.aspose.email.EmlLoadOptions;
import com.aspose.email.EmlxLoadOptions;
import com.aspose.email.LoadOptions;
import com.aspose.email.system.collections.generic.IGenericEnumerator;
import com.example.EmlReader.dto.CalendarPreviewDTO;
import com.example.EmlReader.dto.ContactPreviewDTO;
import com.example.EmlReader.dto.JournalDTO;
import com.example.EmlReader.dto.PreviewDTO;
import com.example.EmlReader.dto.StickyNotesDto;
import com.example.EmlReader.dto.TaskPreviewDTO;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmlService {

    @Autowired
    private CalendarPreviewService calendarService;

    @Autowired
    private ContactPreviewService contactService;

    @Autowired
    private TaskPreviewService taskService;

    @Autowired
    private JournalPreviewService journalService;

    @Autowired
    private StickyNotePreviewService stickyNoteService;

    /**
     * Defaults to no sanitizing, so an unreadable file fails with the NEEDS_SANITIZATION marker
     * instead of being rewritten.
     */
    public PreviewDTO parseEmlByPath(String path) {
        return parseEmlByPath(path, false);
    }

    /**
     * A missing path or a directory fails before any parsing. With forceSanitize false, a load
     * failure becomes a RuntimeException whose message is exactly NEEDS_SANITIZATION. With true,
     * the load is retried once on a sanitized temporary copy. parseEmlByPath disposes the returned
     * message.
     */
    public com.aspose.email.MailMessage getMailMessage(String path, boolean forceSanitize) {
        File emlFile = new File(path);
        if (!emlFile.exists() || !emlFile.isFile()) {
            throw new RuntimeException("EML file not found at: " + path);
        }
        
        // The converted path, not the raw argument, is what gets checked for its extension and
        // then loaded.
        String longPath = PathUtils.getLongPath(emlFile);
        LoadOptions loadOptions;
        // The lowercase check makes "Mail.EMLX" load as EMLX too; every other extension, including
        // none, gets EML options.
        if (longPath.toLowerCase().endsWith(".emlx")) {
            loadOptions = new EmlxLoadOptions();
        } else {
            loadOptions = new EmlLoadOptions();
        }
        loadOptions.setPreserveEmbeddedMessageFormat(true);
        
        try {
            return com.aspose.email.MailMessage.load(longPath, loadOptions);
        } catch (Exception e) {
            // The original load exception is dropped here; only the marker text reaches the
            // caller.
            if (!forceSanitize) {
                throw new RuntimeException("NEEDS_SANITIZATION");
            }
            
            File sanitizedFile = null;
            try {
                // The copy gets the same load options, so an .emlx source is still parsed as EMLX
                // even though the temporary file ends in .eml.
                sanitizedFile = sanitizeEmlFile(new File(longPath));
                return com.aspose.email.MailMessage.load(sanitizedFile.getAbsolutePath(), loadOptions);
            } catch (Exception ex) {
                throw new RuntimeException("Failed to parse EML: " + ex.getMessage());
            } finally {
                // Runs whether the retry loads or fails, so no sanitized copy is left in the temp
                // directory.
                if (sanitizedFile != null) sanitizedFile.delete();
            }
        }
    }

    /**
     * Any failure, including the NEEDS_SANITIZATION marker from getMailMessage, is rethrown as
     * "Failed to parse local EML file: " followed by the inner message, so the marker stays at the
     * end of the text.
     */
    public PreviewDTO parseEmlByPath(String path, boolean forceSanitize) {
        try {
            com.aspose.email.MailMessage msg = getMailMessage(path, forceSanitize);
            try {
                PreviewDTO dto = new PreviewDTO();
                com.aspose.email.MapiMessage mapi = null;

                try {
                    mapi = com.aspose.email.MapiMessage.fromMailMessage(msg);
                    // Only the class prefix is matched, so a class such as IPM.Contact.Custom
                    // still becomes a contact; classes matching none of the prefixes, such as
                    // IPM.Note, keep the plain PreviewDTO with no type.
                    if (mapi != null && mapi.getMessageClass() != null) {
                        String msgClass = mapi.getMessageClass();
                        if (msgClass.startsWith("IPM.Contact")) {
                            ContactPreviewDTO contactDto = new ContactPreviewDTO();
                            dto = contactDto;
                            dto.setType("contact");
                            contactService.populateContactData(contactDto, mapi);
                        } else if (msgClass.startsWith("IPM.Appointment") || msgClass.startsWith("IPM.Schedule")) {
                            CalendarPreviewDTO calendarDto = new CalendarPreviewDTO();
                            dto = calendarDto;
                            dto.setType("calendar");
                            calendarService.populateCalendarData(calendarDto, mapi);
                        } else if (msgClass.startsWith("IPM.Task")) {
                            TaskPreviewDTO taskDto = new TaskPreviewDTO();
                            dto = taskDto;
                            dto.setType("task");
                            taskService.populateTaskData(taskDto, mapi);
                        } else if (msgClass.startsWith("IPM.Activity")) {
                            JournalDTO journalDto = new JournalDTO();
                            dto = journalDto;
                            // These type strings differ in case and spacing and are written as
                            // shown; JsonService sets the same strings.
                            dto.setType("Activity");
                            journalService.populateJournalData(journalDto, mapi);
                        } else if (msgClass.startsWith("IPM.StickyNote")) {
                            StickyNotesDto stickyDto = new StickyNotesDto();
                            dto = stickyDto;
                            dto.setType("sticky Note");
                            stickyNoteService.populateStickyNoteData(stickyDto, mapi);
                        }
                    }
                    // Set for every class, including email, true when the lowest bit of the MAPI
                    // flags is clear. An exception anywhere in this block, including inside a
                    // populate service, is swallowed and keeps whatever type and fields were
                    // already set.
                    if (mapi != null) {
                        dto.setIsunreadRead((mapi.getFlags() & 0x00000001) == 0);
                    }
                } catch (Exception e) {
                } finally {
                    // Disposed in its own try, so a disposal error cannot replace the DTO already
                    // built.
                    if (mapi != null) {
                        try { mapi.dispose(); } catch (Exception e) {}
                    }
                }

                // Reached with a null type when MAPI conversion failed or the class matched no
                // prefix.
                if (dto.getType() == null) dto.setType("email");

                dto.setSubject(msg.getSubject());
                
                // The raw From header is preferred, so /o=.../cn=... values reach resolveAddress
                // intact; the parsed sender is only a fallback.
                String fromStr = msg.getHeaders().get_Item("From");
                if (fromStr == null || fromStr.trim().isEmpty()) {
                    fromStr = (msg.getFrom() != null) ? msg.getFrom().toString() : "";
                }
                dto.setFrom(resolveAddress(fromStr != null ? fromStr : ""));
                
                dto.setTo(resolveAddress(msg.getTo() != null ? msg.getTo().toString() : ""));
                dto.setCc(resolveAddress(msg.getCC() != null ? msg.getCC().toString() : ""));
                dto.setBcc(resolveAddress(msg.getBcc() != null ? msg.getBcc().toString() : ""));
                
                // Header text is kept verbatim. Only when both Date and Sent are blank is the
                // parsed date formatted, using the RFC 2822-style pattern, the US locale and the
                // JVM default time zone.
                String dateStr = msg.getHeaders().get_Item("Date");
                if (dateStr == null || dateStr.trim().isEmpty()) {
                    dateStr = msg.getHeaders().get_Item("Sent");
                }
                if ((dateStr == null || dateStr.trim().isEmpty()) && msg.getDate() != null) {
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US);
                    dateStr = sdf.format(msg.getDate());
                }
                dto.setDate(dateStr != null ? dateStr : "");
                // A missing priority becomes the text "Normal".
                dto.setPriority(msg.getPriority() != null ? msg.getPriority().toString() : "Normal");
                dto.setFileId(path);

                // Only plain emails get a body here; typed items rely on their populate service
                // for any body text.
                if (dto.getType().equals("email")) {
                    String htmlBody = msg.getHtmlBody();
                    if (htmlBody == null || htmlBody.trim().isEmpty()) {
                        String plainBody = msg.getBody();
                        if (plainBody != null) {
                            // Plain text is escaped and wrapped in a pre block with pre-wrap, so
                            // line breaks survive in HTML; a body "a<b" becomes "a&lt;b" inside
                            // the pre.
                            dto.setBody("<pre style=\"font-family: inherit; white-space: pre-wrap;\">" + escapeHtml(plainBody) + "</pre>");
                        } else {
                            dto.setBody("");
                        }
                    } else {
                        dto.setBody(htmlBody);
                    }
                }
                
                java.util.List<String> attachmentNames = new java.util.ArrayList<>();
                IGenericEnumerator<com.aspose.email.Attachment> enumAtt = msg.getAttachments().iterator();
                while (enumAtt.hasNext()) {
                    com.aspose.email.Attachment att = enumAtt.next();
                    
                    // An attachment counts as inline when it has a non-blank Content-ID and no
                    // explicit "attachment" disposition, or when its disposition is flagged
                    // inline; only the other names are listed, so embedded images are not shown as
                    // attachments.
                    boolean isInline = false;
                    if (att.getContentId() != null && !att.getContentId().trim().isEmpty()) {
                        if (att.getContentDisposition() == null || 
                            !"attachment".equalsIgnoreCase(att.getContentDisposition().getDispositionType())) {
                            isInline = true;
                        }
                    }
                    if (att.getContentDisposition() != null && att.getContentDisposition().getInline()) {
                        isInline = true;
                    }
                    if (!isInline) {
                        attachmentNames.add(att.getName());
                    }
                }
                dto.setAttachments(attachmentNames);

                return dto;
            } finally {
                // Runs after the DTO is built and also on failure, so the loaded message is always
                // released.
                msg.dispose();
            }
        } catch (Exception e) {
            // The stack trace goes to standard error first, since the rethrown exception keeps
            // only the message text.
            e.printStackTrace();
            throw new RuntimeException("Failed to parse local EML file: " + e.getMessage());
        }
    }

    /**
     * Reduces an X.500-style address to its last cn= value; null, empty and other addresses come
     * back unchanged. The trigger check is case-sensitive while the segment match ignores case.
     * Example: "/o=Org/ou=Site/cn=Recipients/cn=0123456789abcdef0123-user" is scanned from the
     * end, and the last segment yields "0123456789abcdef0123-user", which has 25 characters and a
     * hyphen, so "user" is returned; "/o=Org/cn=Sales" returns "Sales".
     */
    public String resolveAddress(String addr) {
        if (addr == null || addr.isEmpty()) return addr;
        if (addr.contains("/o=") || addr.contains("/ou=") || addr.contains("/cn=")) {
            String[] parts = addr.split("/");
            for (int i = parts.length - 1; i >= 0; i--) {
                String p = parts[i].trim();
                if (p.toLowerCase().startsWith("cn=")) {
                    String val = p.substring(3);
                    // Only the text after the last hyphen is kept, so any value over 20 characters
                    // that contains a hyphen is shortened this way.
                    if (val.length() > 20 && val.contains("-")) {
                        String[] subParts = val.split("-");
                        if (subParts.length > 1) return subParts[subParts.length - 1];
                    }
                    return val;
                }
            }
        }
        return addr;
    }

    /**
     * Replaces the five HTML-special characters with entities; every other character passes
     * through. A null argument would throw, which parseEmlByPath avoids by checking the body
     * first.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Copies the file line by line into a new temp file with CRLF endings. On header lines
     * containing a name parameter, each character outside printable ASCII and tab becomes an
     * underscore, so "name=\"résumé.pdf\"" turns into "name=\"r_sum_.pdf\"". The reader decodes
     * with the platform default charset. The caller deletes the returned file.
     */
    private File sanitizeEmlFile(File originalEml) throws Exception {
        File tempFile = File.createTempFile("sanitized_", ".eml");
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(originalEml));
             java.io.BufferedWriter writer = new java.io.BufferedWriter(new java.io.FileWriter(tempFile))) {
            String line;
            boolean inHeader = true;
            // A blank line ends a header block and a line starting with "--" opens a new one,
            // which is how MIME part headers follow a boundary line.
            while ((line = reader.readLine()) != null) {
                // Detect end of header (empty line followed by content or next boundary)
                if (line.trim().isEmpty()) {
                    inHeader = false;
                } else if (line.startsWith("--")) {
                    inHeader = true; // Reset for each mime part
                }

                if (inHeader) {
                    // Matching is case-insensitive, so Name= and filename= parameters are both
                    // caught.
                    if (line.toLowerCase().contains("name=") || line.toLowerCase().contains("filename=")) {
                        StringBuilder sb = new StringBuilder();
                        for (char c : line.toCharArray()) {
                            if ((c >= 32 && c <= 126) || c == 9) sb.append(c);
                            else sb.append('_'); 
                        }
                        line = sb.toString();
                    }
                }
                // Every line, changed or not, is written with CRLF whatever its original line
                // ending.
                writer.write(line);
                writer.write("\r\n");
            }
        }
        return tempFile;
    }
}
