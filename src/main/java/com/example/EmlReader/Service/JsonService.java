/*
 * Exports one MailMessage as a pretty-printed UTF-8 JSON file, as the "json" format of
 * BaseBackupService's conversion. processMailMessage converts the message to MAPI to read its
 * class and builds the matching DTO. populateBaseFields fills the shared fields and the same
 * preview services EmlService uses fill the type-specific ones, before the DTO is serialized and
 * attachments are optionally saved. Unlike EmlService, base fields come from parsed values, so
 * addresses are not resolved, the body is plain text and inline attachments are listed.
 */
package com.example.EmlReader.Service;

import com.aspose.email.Attachment;
import com.aspose.email.MailMessage;
import com.aspose.email.system.collections.generic.IGenericEnumerator;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JsonService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    @Autowired
    private ContactPreviewService contactPreviewService;

    @Autowired
    private CalendarPreviewService calendarPreviewService;
    @Autowired
    private TaskPreviewService taskPreviewService;
    @Autowired
    private JournalPreviewService journalPreviewService;
    @Autowired
    private StickyNotePreviewService stickyNotePreviewService;

    /**
     * One mapper is reused for every export; no configuration is applied, so serialization follows
     * Jackson defaults.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public BackupReport convertToJson(String inputPath, String outputDir, String selectedFolder,
                                      String startDate, String endDate,
                                      boolean includeReport, boolean isIncludeAttachment,
                                      List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate,
                       "json", includeReport, isIncludeAttachment, allowedPaths);
    }

    /**
     * Returns the JSON path. Attachments are saved only after the JSON file is written, so an
     * attachment error propagates while the JSON file stays on disk.
     */
    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        String subject = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(message.getSubject());
        String filePath = getUniqueOutputPath(outputDir, subject, ".json");

        com.example.EmlReader.dto.PreviewDTO dto;
        com.aspose.email.MapiMessage mapi = null;
        String msgClass = "";

        // A failed conversion leaves mapi null and the class empty, which routes the message to
        // the plain email branch.
        try {
            mapi = com.aspose.email.MapiMessage.fromMailMessage(message);
            msgClass = mapi.getMessageClass();
        } catch (Exception e) {
        }

        // A null class is treated like an empty one, so it also falls to the email branch.
        if (msgClass == null) msgClass = "";

        if (msgClass.startsWith("IPM.Contact")) {
            com.example.EmlReader.dto.ContactPreviewDTO contactDto = new com.example.EmlReader.dto.ContactPreviewDTO();
            // Base fields go in first, then the type and an empty subject, then the contact
            // service, which may overwrite any of them.
            populateBaseFields(contactDto, message, mapi);
            contactDto.setType("contact");
            contactDto.setSubject(""); 
            if (mapi != null) {
                // Errors from a preview service are dropped, so the JSON still holds at least the
                // base fields.
                try { contactPreviewService.populateContactData(contactDto, mapi); } catch (Exception e) {}
            }
            dto = contactDto;
        } else if (msgClass.startsWith("IPM.Appointment") || msgClass.startsWith("IPM.Schedule")) {
            com.example.EmlReader.dto.CalendarPreviewDTO calendarDto = new com.example.EmlReader.dto.CalendarPreviewDTO();
            populateBaseFields(calendarDto, message, mapi);
            calendarDto.setType("calendar");
            if (mapi != null) {
                try { calendarPreviewService.populateCalendarData(calendarDto, mapi); } catch (Exception e) {}
            }
            dto = calendarDto;
        } else if (msgClass.startsWith("IPM.Task")) {
            com.example.EmlReader.dto.TaskPreviewDTO taskDto = new com.example.EmlReader.dto.TaskPreviewDTO();
            populateBaseFields(taskDto, message, mapi);
            taskDto.setType("task");
            if (mapi != null) {
                try { taskPreviewService.populateTaskData(taskDto, mapi); } catch (Exception e) {}
            }
            dto = taskDto;
        } else if (msgClass.startsWith("IPM.Activity")) {
            com.example.EmlReader.dto.JournalDTO journalDto = new com.example.EmlReader.dto.JournalDTO();
            populateBaseFields(journalDto, message, mapi);
            journalDto.setType("Activity");
            if (mapi != null) {
                try { journalPreviewService.populateJournalData(journalDto, mapi); } catch (Exception e) {}
            }
            dto = journalDto;
        } else if (msgClass.startsWith("IPM.StickyNote")) {
            com.example.EmlReader.dto.StickyNotesDto stickyDto = new com.example.EmlReader.dto.StickyNotesDto();
            populateBaseFields(stickyDto, message, mapi);
            stickyDto.setType("sticky Note");
            if (mapi != null) {
                try { stickyNotePreviewService.populateStickyNoteData(stickyDto, mapi); } catch (Exception e) {}
            }
            dto = stickyDto;
        } else {
            dto = new com.example.EmlReader.dto.PreviewDTO();
            populateBaseFields(dto, message, mapi);
            dto.setType("email");
        }

        // Disposed before the file is written; nothing after this point reads the MAPI message.
        if (mapi != null) mapi.dispose();

        try (java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(com.example.EmlReader.utility.PathUtils.ensureLongPath(filePath)), java.nio.charset.StandardCharsets.UTF_8)) {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(writer, dto);
        }

        // Save attachments if requested
        if (attachmentDTO != null && attachmentDTO.isIncludeAttachment()) {
            attachmentService.saveAttachments(message, outputDir, 1, List.of(), List.of(), new BackupReport(), true);
        }

        return filePath;
    }

    /**
     * Fills the fields every item type shares from the parsed message. The date uses
     * Date.toString, and the priority comes from the MAPI Importance header or defaults to
     * "Normal". The read flag is false whenever MAPI conversion failed, otherwise true when the
     * lowest flag bit is clear. The body is plain text and falls back to the MAPI body when the
     * parsed one is blank.
     */
    private void populateBaseFields(com.example.EmlReader.dto.PreviewDTO dto, MailMessage message, com.aspose.email.MapiMessage mapi) {
        dto.setSubject(message.getSubject() != null ? message.getSubject() : "");
        dto.setFrom(message.getFrom() != null ? message.getFrom().toString() : "");
        dto.setTo(message.getTo() != null ? message.getTo().toString() : "");
        dto.setCc(message.getCc() != null ? message.getCc().toString() : "");
        dto.setBcc(message.getBcc() != null ? message.getBcc().toString() : "");
        dto.setDate(message.getDate() != null ? message.getDate().toString() : "");
        dto.setPriority(mapi != null && mapi.getHeaders().contains("Importance") ? mapi.getHeaders().get_Item("Importance") : "Normal");
        dto.setIsunreadRead(mapi != null && (mapi.getFlags() & 1) == 0);

        String body = message.getBody();
        if ((body == null || body.trim().isEmpty()) && mapi != null) {
            body = mapi.getBody();
        }
        dto.setBody(body != null ? body : "");

        List<String> attachmentNames = new ArrayList<>();
        if (message.getAttachments() != null) {
            IGenericEnumerator<Attachment> enumerator = message.getAttachments().iterator();
            while (enumerator.hasNext()) {
                Attachment att = enumerator.next();
                // Include both standard attachments and inline images
                attachmentNames.add(att.getName());
            }
        }
        dto.setAttachments(attachmentNames);
    }
}
