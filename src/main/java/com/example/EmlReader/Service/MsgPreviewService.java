/*
 * Turns an Outlook .msg file on disk into a preview DTO for display. parseMsgByPath loads the
 * message and picks a DTO subtype from the message class prefix. For plain messages it first runs
 * a chain of calendar checks. It then fills shared header fields through populateBaseFields and
 * hands type-specific fields to the injected contact, calendar, task, journal or sticky-note
 * services. Only items typed "email" get their body rendered to self-contained HTML, every type
 * gets a list of non-inline attachment names, and the loaded MapiMessage is disposed in finally
 * when the call ends.
 */
package com.example.EmlReader.Service;

import com.aspose.email.AlternateView;
import com.aspose.email.Appointment;
import com.aspose.email.Attachment;
import com.aspose.email.IMapiMessageItem;
import com.aspose.email.MailAddress;
import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiRecipient;
import com.aspose.email.MapiRecipientCollection;
import com.aspose.email.MhtSaveOptions;
import com.aspose.words.Document;
import com.aspose.words.HtmlSaveOptions;
import com.example.EmlReader.dto.CalendarPreviewDTO;
import com.example.EmlReader.dto.ContactPreviewDTO;
import com.example.EmlReader.dto.JournalDTO;
import com.example.EmlReader.dto.PreviewDTO;
import com.example.EmlReader.dto.StickyNotesDto;
import com.example.EmlReader.dto.TaskPreviewDTO;
import com.example.EmlReader.utility.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsgPreviewService {

    @Autowired
    private ContactPreviewService contactService;
    
    @Autowired
    private CalendarPreviewService calendarService;

    @Autowired
    private TaskPreviewService taskService;

    @Autowired
    private JournalPreviewService journalService;
    
    @Autowired
    private StickyNotePreviewService stickyNoteService;

    /**
     * Returns a filled PreviewDTO or throws a RuntimeException whose message starts with "Failed
     * to parse MSG file: "; any exception raised inside, including the not-found check, is caught
     * below and rewrapped that way.
     */
    public PreviewDTO parseMsgByPath(String path) {
        // Declared outside the try so the finally block can dispose it even when loading or
        // parsing fails; it stays null if the file check throws.
        MapiMessage msg = null;
        try {
        	File msgFile = new File(path);
	        // Rejects missing paths and directories; e.g. a folder path throws here, and the outer
	        // catch turns it into "Failed to parse MSG file: MSG file not found at: <path>".
	        if (!msgFile.exists() || !msgFile.isFile()) {
	            throw new RuntimeException("MSG file not found at: " + path);
	        }
	
	        String longPath = PathUtils.getLongPath(msgFile);
	        // The stream is closed as soon as load returns; all later reads go through msg.
	        try (InputStream stream = new java.io.FileInputStream(longPath)) {
	            msg = MapiMessage.load(stream);
	        }

            PreviewDTO dto;
            // The message class picks the DTO subtype by prefix match, checked in this order; a
            // null class skips every branch and falls through to the generic path.
            String messageClass = msg.getMessageClass();

            if (messageClass != null && messageClass.startsWith("IPM.Contact")) {
                ContactPreviewDTO contactDto = new ContactPreviewDTO();
                dto = contactDto;
                // populateBaseFields runs before setType and the type service, so those later
                // calls can overwrite any base field.
                populateBaseFields(dto, msg, path);
                dto.setType("contact");
                // The subject set by populateBaseFields is cleared for contacts.
                dto.setSubject(""); 
                contactService.populateContactData(contactDto, msg);

            } else if (messageClass != null && (messageClass.startsWith("IPM.Appointment") || messageClass.startsWith("IPM.Schedule.Meeting"))) {
                CalendarPreviewDTO calendarDto = new CalendarPreviewDTO();
                dto = calendarDto;
                populateBaseFields(dto, msg, path);
                dto.setType("calendar");
                calendarService.populateCalendarData(calendarDto, msg);
            } else if (messageClass != null && messageClass.startsWith("IPM.Task")) {
                TaskPreviewDTO taskDto = new TaskPreviewDTO();
                dto = taskDto;
                populateBaseFields(dto, msg, path);
                dto.setType("task");
                taskService.populateTaskData(taskDto, msg);
                
            } else if (messageClass != null && messageClass.startsWith("IPM.Activity")) {
                JournalDTO journalDTO = new JournalDTO();
                dto = journalDTO;
                populateBaseFields(dto, msg, path);
                dto.setType("Activity");
                journalService.populateJournalData(journalDTO, msg);
                
            } else if (messageClass != null && messageClass.startsWith("IPM.StickyNote")) {
                StickyNotesDto stickyDto = new StickyNotesDto();
                dto = stickyDto;
                populateBaseFields(dto, msg, path);
                dto.setType("sticky Note");
                stickyNoteService.populateStickyNoteData(stickyDto, msg);
                
            }  else {
                // Generic items may still hold calendar content; four checks run in order, each
                // only while nothing has matched yet, and a failure in any of them is swallowed so
                // the item can still fall back to email.
                IMapiMessageItem mapiItem = null;
                boolean isDeepCalendar = false;
                String extractedCalendarInfo = null;
                try {
                    // Kept so that a real MapiCalendar item can later go to the full calendar
                    // service; if conversion throws, it stays null.
                    mapiItem = msg.toMapiMessageItem();

                    // Look for a property holding calendar text (e.g. forwarded event summaries)
                    for (MapiProperty prop : msg.getProperties().getValues()) {
                        String val = prop.toString();
                        // Both markers must be present; the matching property text is kept and
                        // later parsed by hand for start, end and timezone.
                        if (val != null && val.contains("calendar_today") && val.contains("GMT")) {
                            isDeepCalendar = true;
                            extractedCalendarInfo = val;
                            break; 
                        }
                    }


                    if (!isDeepCalendar) {
                        try {
                            // Tries to read the same file as an appointment; a load failure just
                            // means this check did not match, and a blank summary also counts as
                            // no match.
                            Appointment app = Appointment.load(path);
                            if (app != null && app.getSummary() != null && !app.getSummary().trim().isEmpty()) {
                                isDeepCalendar = true; 
                            }
                        } catch (Exception e) {

                        }
                    }


                    if (!isDeepCalendar) {
                        for (MapiAttachment att : msg.getAttachments()) {
                            String fileName = att.getLongFileName();
                            // The extension match is case-insensitive, so "Invite.ICS" counts.
                            if (fileName != null && fileName.toLowerCase().endsWith(".ics")) {
                                isDeepCalendar = true;
                                break;
                            }
                        }
                    }


                    if (!isDeepCalendar) {
                        try {
                            // Converted to a MailMessage only to inspect its alternate views for a
                            // text/calendar part.
                            MailMessage mailMsg = msg.toMailMessage(new MailConversionOptions());
                            for (AlternateView view : mailMsg.getAlternateViews()) {
                                if (view.getContentType().getMediaType().equalsIgnoreCase("text/calendar")) {
                                    isDeepCalendar = true;
                                    break;
                                }
                            }
                            mailMsg.dispose();
                        } catch (Exception e) { }
                    }

                } catch (Exception e) {
                }

                if (isDeepCalendar) {
                    CalendarPreviewDTO calendarDto = new CalendarPreviewDTO();
                    dto = calendarDto;
                    populateBaseFields(dto, msg, path);
                    calendarDto.setType("calendar");


                    // A real calendar item gets the full calendar service; otherwise property text
                    // found by the first check is parsed here, and any other match also goes to
                    // the calendar service.
                    if (mapiItem instanceof MapiCalendar) {
                        calendarService.populateCalendarData(calendarDto, msg);
                    } else if (extractedCalendarInfo != null) {
                        try {
                            // Removes every bracketed segment non-greedily, so "[x] a [y] b"
                            // becomes "a  b"; the first remaining line is taken as the time range
                            // and the second as the timezone.
                            String clean = extractedCalendarInfo.replaceAll("\\[.*?\\]", "").trim();
                            String[] lines = clean.split("\n");

                            if (lines.length >= 1) {
                                String timeRange = lines[0].trim();
                                // The spaced en dash is tried before the spaced hyphen; e.g.
                                // "10:00 – 11:00" gives start "10:00" and end "11:00", and a line
                                // with neither keeps the whole line as the start with no end.
                                if (timeRange.contains(" – ")) {
                                    String[] parts = timeRange.split(" – ");
                                    calendarDto.setEventStart(parts[0].trim());
                                    calendarDto.setEventEnd(parts[1].trim());
                                } else if (timeRange.contains(" - ")) {
                                    String[] parts = timeRange.split(" - ");
                                    calendarDto.setEventStart(parts[0].trim());
                                    calendarDto.setEventEnd(parts[1].trim());
                                } else {
                                    calendarDto.setEventStart(timeRange);
                                }
                            }

                            if (lines.length >= 2) {
                                calendarDto.setEventTimezone(lines[1].trim());
                            }

                            calendarDto.setEventOrganizer(msg.getSenderName());
                            calendarDto.setBody(msg.getBody());
                        } catch (Exception e) {
                            calendarDto.setBody(extractedCalendarInfo);
                        }
                    } else {
                        calendarService.populateCalendarData(calendarDto, msg);
                    }
                } else {
                    dto = new PreviewDTO();
                    populateBaseFields(dto, msg, path);
                    dto.setType("email");
                }
            }

            // Only the generic non-calendar path sets exactly "email", so other types keep
            // whatever body their service set; renaming a type label above changes which items are
            // rendered here.
            if (dto.getType().equals("email")) {
                // Rendering takes two stages: Aspose.Email writes the message as MHTML into
                // memory, then Aspose.Words reads that MHTML back and writes HTML.
                try (ByteArrayOutputStream mhtmlStream = new ByteArrayOutputStream()) {
                    MhtSaveOptions options = new MhtSaveOptions();
                    options.setMhtFormatOptions(16); 

                    // Header and attachment edits below are made on this converted MailMessage,
                    // which is closed when the block ends; the attachment name list further down
                    // reads msg.
                    try (MailMessage tempMail = msg.toMailMessage(new MailConversionOptions())) {
                        
                        // Puts the sender resolved by populateBaseFields into the rendered header;
                        // if that string cannot be parsed as an address, it is set as a raw From
                        // header instead.
                        if (dto.getFrom() != null && !dto.getFrom().isEmpty()) {
                            try {
                                tempMail.setFrom(MailAddress.to_MailAddress(dto.getFrom()));
                            } catch (Exception e) {
                                tempMail.getHeaders().set_Item("From", dto.getFrom());
                            }
                        }

                        // Keep only inline attachments so embedded images render in the preview
                        java.util.List<Attachment> toRemove = new java.util.ArrayList<>();
                        // An attachment stays when it has a non-blank Content-ID and either no
                        // disposition or one other than "attachment", or when its disposition is
                        // marked inline; e.g. an image with a Content-ID and no disposition stays,
                        // while a file with disposition "attachment" and no inline flag is
                        // removed.
                        for (Attachment att : tempMail.getAttachments()) {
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
                                toRemove.add(att);
                            }
                        }
                        // Removal happens in a second pass so the collection is not changed while
                        // it is being iterated.
                        for (Attachment att : toRemove) {
                            tempMail.getAttachments().removeItem(att);
                        }

                        tempMail.save(mhtmlStream, options);
                    }

                    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(mhtmlStream.toByteArray())) {
                        Document doc = new Document(inputStream);

                        HtmlSaveOptions saveOptions = new HtmlSaveOptions();
                        // Images and fonts are embedded as base64 so the resulting HTML string
                        // needs no external files.
                        saveOptions.setExportImagesAsBase64(true);
                        saveOptions.setExportFontsAsBase64(true);
                        saveOptions.setCssStyleSheetType(1);
                        saveOptions.setExportRelativeFontSize(true);

                        ByteArrayOutputStream htmlStream = new ByteArrayOutputStream();
                        doc.save(htmlStream, saveOptions);

                        dto.setBody(htmlStream.toString("UTF-8"));
                    }
                } catch (Exception e) {
                    // On any rendering failure the HTML body is used if present, else the plain
                    // text body.
                    dto.setBody(msg.getBodyHtml() != null ? msg.getBodyHtml() : msg.getBody());
                }
            }
            
            java.util.List<String> attachments = new java.util.ArrayList<>();
            // Builds attachment names for every DTO type; each attachment is judged inline from
            // two properties in its own property set, and inline ones are left out.
            for (MapiAttachment att : msg.getAttachments()) {
                boolean isInline = false;


                MapiProperty flagsProp = att.getProperties().get_Item(0x37140003L); 
                // The bit with value 4 set in the first property, or the second property equal to
                // 6, marks the attachment inline; e.g. a value of 5 has that bit set and is
                // skipped.
                if (flagsProp != null && (flagsProp.getLong() & 4) != 0) isInline = true;

                MapiProperty methodProp = att.getProperties().get_Item(0x37050003L); 
                if (methodProp != null && methodProp.getLong() == 6) isInline = true;

                if (!isInline) {
                    String fileName = att.getLongFileName();
                    // The name falls back from long file name to display name to the literal
                    // "attachment"; repeated names are kept as separate entries.
                    if (fileName == null) fileName = att.getDisplayName();
                    if (fileName == null) fileName = "attachment";
                    attachments.add(fileName);
                }
            }
            dto.setAttachments(attachments);

            return dto;

        } catch (Exception e) {
            // The original exception is printed here, and only its message is carried into the
            // rethrown exception, which is built without a cause.
            e.printStackTrace();
            throw new RuntimeException("Failed to parse MSG file: " + e.getMessage());
        } finally {
            // Runs on every exit, including after the return above has built the DTO.
            if (msg != null) msg.dispose();
        }
    }
    
    private String extractSmtp(String email) {
    	if (email == null) return null;
    	String lower = email.toLowerCase();
    	if (lower.contains("/o=") || lower.contains("/cn=")) {
    		java.util.regex.Pattern p = java.util.regex.Pattern.compile("([\\w._%+\\-]+@[\\w.\\-]+\\.[a-zA-Z]{2,})");
    		java.util.regex.Matcher m = p.matcher(email);
    		if (m.find()) return m.group(1).trim();
    	}
    	return email;
    }

    private String resolveSmtp(MapiMessage mapi) {
    	// Candidate sender properties are tried in array order, and the first whose string, after
    	// extractSmtp, contains "@" wins; masking with 0xFFFFFFFFL turns the int tag into an
    	// unsigned long key, so 0x800F001F, negative as an int, becomes 2148466719.
    	int[] tags = { 0x5D01001F, 0x5D01001E, 0x39FE001F, 0x39FE001E, 0x800F001F, 0x0C1F001F, 0x0C1F001E };
    	for (int tag : tags) {
    		try {
    			MapiProperty prop = mapi.getProperties().get_Item(tag & 0xFFFFFFFFL);
    			if (prop != null && prop.getString() != null) {
    				String s = extractSmtp(prop.getString());
    				if (s != null && s.contains("@")) return s;
    			}
    		} catch (Exception e) { }
    	}
    	// When no property yields an address, the plain sender address is used, still passed
    	// through extractSmtp.
    	return extractSmtp(mapi.getSenderEmailAddress());
    }

    /**
     * Joins recipients of one type with "; ", writing each as "Name" <email> when both are known
     * and differ, the email alone when the name is blank or equals it, or the name alone when no
     * usable email remains; e.g. name Ann with an SMTP email gives "Ann" <email>.
     */
    private String resolveRecipients(MapiRecipientCollection recipients, int type) {
    	if (recipients == null || recipients.size() == 0) return "";
    	StringBuilder sb = new StringBuilder();
    	for (MapiRecipient rec : recipients) {
    		if (rec.getRecipientType() != type) continue;
    		if (sb.length() > 0) sb.append("; ");
    		String name = rec.getDisplayName();
    		String email = rec.getEmailAddress();
    		// Exchange-style addresses prefer the recipient's own property value when it contains
    		// "@", else go through extractSmtp; a result still holding "/o=" is dropped in favour
    		// of the display name.
    		if (email != null && (email.toLowerCase().contains("/o=") || email.toLowerCase().contains("/cn="))) {
    			MapiProperty prop = rec.getProperties().get_Item(0x39FE001FL);
    			if (prop != null && prop.getString() != null && prop.getString().contains("@")) {
    				email = prop.getString();
    			} else {
    				email = extractSmtp(email);
    			}
    		}
    		if (email == null || email.trim().isEmpty() || email.toLowerCase().contains("/o=")) {
    			if (name != null) sb.append(name);
    		} else {
    			if (name != null && !name.trim().isEmpty() && !name.equalsIgnoreCase(email)) {
    				sb.append("\"").append(name).append("\" <").append(email).append(">");
    			} else {
    				sb.append(email);
    			}
    		}
    	}
    	return sb.toString();
    }

    /**
     * Fills the fields shared by every DTO type; callers set the type afterwards.
     */
    private void populateBaseFields(PreviewDTO dto, MapiMessage msg, String path) {
        dto.setSubject(msg.getSubject());

        // The From header is kept as is unless it is missing, blank or Exchange-style, in which
        // case it is rebuilt from the sender name and resolveSmtp.
        String from = msg.getHeaders().contains("From") ? msg.getHeaders().get_Item("From") : null;
        String fromLower = from != null ? from.toLowerCase() : "";
        if (from == null || from.trim().isEmpty() || fromLower.contains("/o=") || fromLower.contains("/cn=")) {
            String name = msg.getSenderName();
            String email = resolveSmtp(msg);
            // An address that is still Exchange-style is discarded, so the sender falls back to
            // the name or to "Unknown Sender".
            if (email != null && (email.toLowerCase().contains("/o=") || email.toLowerCase().contains("/cn="))) email = null;
            if (email != null && !email.trim().isEmpty()) {
                if (name != null && !name.trim().isEmpty() && !name.equalsIgnoreCase(email)) {
                    from = "\"" + name + "\" <" + email + ">";
                } else {
                    from = email;
                }
            } else {
                from = (name != null && !name.trim().isEmpty()) ? name : "Unknown Sender";
            }
        }
        dto.setFrom(from != null ? from : "");

        // Recipient types 1, 2 and 3 fill To, Cc and Bcc respectively.
        dto.setTo(resolveRecipients(msg.getRecipients(), 1));
        dto.setCc(resolveRecipients(msg.getRecipients(), 2));
        dto.setBcc(resolveRecipients(msg.getRecipients(), 3));

        String dateStr = "";
        // Submit time is preferred over delivery time; with neither, the date is the empty string.
        if (msg.getClientSubmitTime() != null) {
            dateStr = msg.getClientSubmitTime().toString();
        } else if (msg.getDeliveryTime() != null) {
            dateStr = msg.getDeliveryTime().toString();
        }
        dto.setDate(dateStr);

        dto.setPriority(msg.getHeaders().contains("Importance") ? msg.getHeaders().get_Item("Importance") : "Normal");

        // The bit with value 1 clear in the message flags means unread; e.g. flags 0 gives true
        // and flags 1 gives false.
        boolean isUnread = (msg.getFlags() & 1) == 0;
        dto.setIsunreadRead(isUnread);

        // The file path is used as the file id.
        dto.setFileId(path); 
    }
}
