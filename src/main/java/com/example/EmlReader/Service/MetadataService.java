/*
 * Builds FileMetadataDTO summaries for the mail files directly inside one directory, and counts
 * the unread ones. Each listing filters by extension (.eml, .emlx and .msg by default, or the
 * caller's list) and loads each file as a MapiMessage (.msg) or a MailMessage (everything else).
 * The matching populateMetadata overload then fills in subject, sender, date, snippet, attachment
 * flag and read state. getMetadataList returns one page as a list, while streamMetadataList writes
 * the same page as newline-separated JSON; both page by offset and limit over matched items. For
 * MAPI senders, getResolvedFrom, resolveSmtp and extractSmtp turn Exchange DN strings into plain
 * SMTP addresses.
 */
package com.example.EmlReader.Service;

import com.aspose.email.AlternateView;
import com.aspose.email.Appointment;
import com.aspose.email.Attachment;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiCalendar;
import com.aspose.email.MapiContact;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiTask;
import com.example.EmlReader.dto.FileMetadataDTO;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class MetadataService {

    /** Maximum number of files to consider when counting unread messages */
    private static final int UNREAD_FILE_SCAN_LIMIT = 5000;

    /**
     * Caps the loop in both listing methods. With a search term every file in the scan is parsed,
     * so this bounds how many messages a single request can load.
     */
    private static final int METADATA_SEARCH_LIMIT = 50000; // Max files to scan

    /**
     * Extracts a clean SMTP email address from an Exchange DN string.
     * Exchange DNs look like: /o=Organization/ou=.../cn=Recipients/cn=user@domain
     * We extract the SMTP address contained in that pattern.
     */
    private String extractSmtp(String email) {
        // Null goes straight back as null, so callers must still check the result.
        if (email == null) return null;
        // The lowercased copy is used only to detect DN markers; matching runs on the original
        // string, so the returned address keeps its case.
        String lower = email.toLowerCase();
        // If it looks like an Exchange DN (contains /o= or /cn=), extract the SMTP address
        if (lower.contains("/o=") || lower.contains("/cn=")) {
            // The pattern is compiled on every call that sees a DN marker. A DN with no @ in it,
            // such as /o=Org/cn=jsmith, yields no match and falls through to be returned whole.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("([\\w._%+\\-]+@[\\w.\\-]+\\.[a-zA-Z]{2,})");
            java.util.regex.Matcher matcher = pattern.matcher(email);
            // find() takes the first address-shaped run, so if a DN holds several, the leftmost
            // one wins.
            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        }
        // Non-DN strings and DNs without an address come back unchanged, whether or not they look
        // like an address.
        return email;
    }

    /**
     * Counts the number of unread messages in the selected folder.
     * Each matching file is loaded to read its unread flag or header.
     *
     * @param dirPath           absolute folder path
     * @param allowedExtensions if non-null, only files with these extensions are counted
     * @return the number of unread messages found
     */
    public int getUnreadCount(String dirPath, List<String> allowedExtensions) {
        // Only the directory's direct children are examined; subfolders are not descended into.
        int unread = 0;
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            // A null extension list means the default three types, and an empty list matches
            // nothing, giving 0. Both sides are lowercased, so a list entry "EML" matches "a.eml".
            File[] allFiles = dir.listFiles((d, name) -> {
                String lower = name.toLowerCase();
                if (allowedExtensions != null) {
                    if (allowedExtensions.isEmpty()) return false;
                    return allowedExtensions.stream()
                        .anyMatch(ext -> lower.endsWith("." + ext.toLowerCase()));
                }
                return lower.endsWith(".eml") || lower.endsWith(".msg") || lower.endsWith(".emlx");
            });
            // listFiles returns null on an I/O error, which reports 0 unread.
            if (allFiles == null) return unread;
            int scanned = 0;
            for (File f : allFiles) {
                // The listing is not sorted here and listFiles guarantees no order, so above the
                // cap the count covers whichever 5000 files come first.
                if (scanned >= UNREAD_FILE_SCAN_LIMIT) break;
                try {
                    if (f.getName().toLowerCase().endsWith(".msg")) {
                        MapiMessage mapi = MapiMessage.load(f.getAbsolutePath());
                        // A .msg counts as unread when bit 0x1 of its flags is clear: flags 0x0
                        // counts, flags 0x1 does not.
                        if (mapi != null && (mapi.getFlags() & 0x00000001) == 0) {
                            unread++;
                        }
                        if(mapi != null) mapi.dispose();
                    } else {
                        // Anything that is not .msg, including .emlx and extra allowed extensions,
                        // carries no MAPI flags. Only an X-Unread header of "1" or "true" (any
                        // case) counts; a missing header means read.
                        MailMessage msg = MailMessage.load(f.getAbsolutePath());
                        String unreadHeader = msg.getHeaders().get_Item("X-Unread");
                        if ("1".equals(unreadHeader) || "true".equalsIgnoreCase(unreadHeader)) {
                            unread++;
                        }
                        msg.dispose();
                    }
                } catch (Exception ignored) {}
                // The increment sits after the catch, so files that fail to load still use up the
                // scan limit.
                scanned++;
            }
        }
        return unread;
    }

    /**
     * Tries the listed tags in order and returns the first value that, after extractSmtp, contains
     * an @; otherwise it falls back to the sender address field, which may still be a DN or null.
     */
    private String resolveSmtp(MapiMessage mapi) {
        // Candidate property tags, tried in order
        int[] tags = {
            0x5D01001F,  // PidTagSenderSmtpAddress (Unicode)
            0x5D01001E,  // PidTagSenderSmtpAddress (ANSI)
            0x39FE001F,  // PidTagSmtpAddress (Unicode)
            0x39FE001E,  // PidTagSmtpAddress (ANSI)
            0x800F001F,  // named property (Unicode)
            0x0C1F001F,  // PidTagSenderEmailAddress (Unicode)
            0x0C1F001E,  // PidTagSenderEmailAddress (ANSI)
        };
        for (int tag : tags) {
            try {
                // Masking with 0xFFFFFFFFL widens the tag as unsigned. 0x800F001F is negative as
                // an int and would sign-extend, but the mask keeps it as the positive long
                // 0x800F001F.
                MapiProperty prop = mapi.getProperties().get_Item(tag & 0xFFFFFFFFL);
                // Absent properties and read errors are swallowed per tag, so lookup just moves on
                // to the next candidate.
                if (prop != null && prop.getString() != null) {
                    String s = extractSmtp(prop.getString());
                    if (s != null && s.contains("@")) return s;
                }
            } catch (Exception ignored) {}
        }
        // If all else fails, try extracting SMTP from SenderEmailAddress (which may be an Exchange X.500 DN)
        return extractSmtp(mapi.getSenderEmailAddress());
    }

    /**
     * Keeps currentFrom when it is non-blank and not DN-like. Otherwise it builds a sender from
     * the MAPI sender name and resolveSmtp, and falls back to the name alone, then to currentFrom,
     * then to "".
     */
    private String getResolvedFrom(MapiMessage mapi, String currentFrom) {
        // Null becomes "" so the DN checks below cannot throw.
        String lowerFrom = currentFrom != null ? currentFrom.toLowerCase() : "";

        // Check if currentFrom is already usable (non-empty and not an Exchange DN)
        if (currentFrom != null && !currentFrom.trim().isEmpty()
                && !lowerFrom.contains("/o=")
                && !lowerFrom.contains("/cn=")) {
            // Values set by the item-type branches of populateMetadata, such as a contact display
            // name, pass through here untouched.
            return currentFrom; // already clean
        }

        // Resolve display name and SMTP address
        String name = mapi.getSenderName();
        // Reached only when currentFrom is null, blank or contains a DN marker.
        String email = resolveSmtp(mapi);

        if (email != null && !email.trim().isEmpty()) {
            // Only use "Display Name" <email> format if name is meaningful and different from email
            if (name != null && !name.trim().isEmpty() && !name.equalsIgnoreCase(email)) {
                // With name "Sales Team" and a resolved address E, the result is "Sales Team" <E>
                // with the name in quotes; when the name equals the address ignoring case, only E
                // is returned.
                return "\"" + name + "\" <" + email + ">";
            }
            return email; // Just return the clean SMTP address
        }

        // Fall back to just the display name if no email resolved
        if (name != null && !name.trim().isEmpty()) return name;

        // Last resort: return currentFrom as is
        return currentFrom != null ? currentFrom : "";
    }

    /**
     * The message class selects the sender and subject rules. Contacts, appointments or meetings,
     * and tasks take them from the typed item; sticky notes and journal entries get fixed sender
     * labels; all other classes keep the resolved From header.
     */
    public void populateMetadata(FileMetadataDTO item, MapiMessage mapi) {
        String subject = mapi.getSubject();
        // A missing From header gives null, which getResolvedFrom replaces with sender properties.
        String from = mapi.getHeaders() != null ? mapi.getHeaders().get_Item("From") : null;

        from = getResolvedFrom(mapi, from);

        // The contact test uses a case-sensitive prefix match, while the calendar, task, note and
        // journal tests below use exact, case-insensitive equality.
        if (mapi.getMessageClass() != null && mapi.getMessageClass().startsWith("IPM.Contact")) {
           // The cast relies on toMapiMessageItem returning a contact for this class; any
           // exception propagates, and the listing methods turn it into an "Error loading details"
           // entry.
           MapiContact contact = (MapiContact) mapi.toMapiMessageItem();
           if (contact.getNameInfo() != null && contact.getNameInfo().getDisplayName() != null && !contact.getNameInfo().getDisplayName().trim().isEmpty()) {
               // Clearing the subject makes the final fallback show "(no subject)" for contacts
               // that have a display name.
               subject = "";
               from = contact.getNameInfo().getDisplayName();
           }
           // A display name has no DN markers, so this call changes from only when it is still
           // blank or DN-like.
           from = getResolvedFrom(mapi, from);
        // ---- Calendar Appointment ----
        } else if (mapi.getMessageClass() != null 
                && (mapi.getMessageClass().equalsIgnoreCase("IPM.Appointment") || mapi.getMessageClass().equalsIgnoreCase("IPM.Schedule.Meeting"))) {
           MapiCalendar calendar = (MapiCalendar) mapi.toMapiMessageItem();
           if (calendar.getSubject() != null && !calendar.getSubject().trim().isEmpty()) {
               subject = calendar.getSubject();
               String organizer = calendar.getOrganizer() != null ? calendar.getOrganizer().getDisplayName() : null;
               // Uses the organizer's display name, or the subject itself when there is no
               // organizer name.
               from = (organizer != null && !organizer.isEmpty()) ? organizer : calendar.getSubject();
           }
           from = getResolvedFrom(mapi, from);
        // ---- Task ----
        } else if (mapi.getMessageClass() != null && mapi.getMessageClass().equalsIgnoreCase("IPM.Task")) {
           MapiTask task = (MapiTask) mapi.toMapiMessageItem();
           if (task.getSubject() != null && !task.getSubject().trim().isEmpty()) {
               subject = task.getSubject();
               // Task owner property
               MapiProperty ownerProp = task.getProperties().get_Item(0x00620003L); 
               // A blank or missing owner value falls back to the task subject as the sender text.
               String owner = (ownerProp != null) ? ownerProp.getString() : null;
               from = (owner != null && !owner.trim().isEmpty()) ? owner : task.getSubject();
           }
           from = getResolvedFrom(mapi, from);
        // ---- Sticky Notes & Journal Entries (Notes) ----
        } else if (mapi.getMessageClass() != null && mapi.getMessageClass().equalsIgnoreCase("IPM.StickyNote")) {
           // Sticky note: from name should be "Sticky Note"
           if (mapi.getSubject() != null && !mapi.getSubject().trim().isEmpty()) {
               subject = mapi.getSubject();
           }
           // Sticky notes always show this label; the From header and getResolvedFrom are not
           // consulted.
           from = "Sticky Note";
        } else if (mapi.getMessageClass() != null && mapi.getMessageClass().equalsIgnoreCase("IPM.Activity")) {
           // Journal entry: from name should be "Journal Entry"
           if (mapi.getSubject() != null && !mapi.getSubject().trim().isEmpty()) {
               subject = mapi.getSubject();
           }
           // Journal entries likewise always get a fixed label.
           from = "Journal Entry";
        } 
        
        // Fallbacks for null or blank values
        item.setSubject(subject != null && !subject.trim().isEmpty() ? subject : "(no subject)");
        // A blank sender becomes an empty string, not a placeholder.
        item.setFrom(from != null && !from.trim().isEmpty() ? from : "");

        String date = null;
        String mc = mapi.getMessageClass() != null ? mapi.getMessageClass() : "";
        // This uses case-sensitive prefixes, which is broader than the exact tests above. A class
        // such as IPM.Task.X takes the non-email date path here even though it skipped the task
        // branch.
        boolean isNonEmailItem = mc.startsWith("IPM.Contact") || mc.startsWith("IPM.Activity") ||
            mc.startsWith("IPM.Task") || mc.startsWith("IPM.StickyNote") ||
            mc.startsWith("IPM.Appointment") || mc.startsWith("IPM.Schedule.Meeting");

        // The US locale fixes English day and month names whatever the default locale is; Z
        // renders a numeric offset such as +0200.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US);
        // The candidates are tried in order (creation time, last modification, client submit,
        // delivery), and the first non-null wins. Any exception leaves date null, which becomes
        // "No date".
        if (isNonEmailItem) {
            // Use proper date properties for non-email items
            try {
                // 0x30070040 = PidTagCreationTime
                // 0x30080040 = PidTagLastModificationTime
                java.util.Date d = mapi.getPropertyDateTime(0x30070040L);
                if (d == null) d = mapi.getPropertyDateTime(0x30080040L);
                if (d == null) d = mapi.getClientSubmitTime();
                if (d == null) d = mapi.getDeliveryTime();
                if (d != null) {
                    date = sdf.format(d);
                }
            } catch (Exception ignored) {}
        } else if (mapi.getClientSubmitTime() != null) {
            // For ordinary mail the submit time takes precedence over the delivery time.
            date = sdf.format(mapi.getClientSubmitTime());
        } else if (mapi.getDeliveryTime() != null) {
            date = sdf.format(mapi.getDeliveryTime());
        }
        
        item.setDate(date != null ? date : "No date");

        String body = mapi.getBody();
        if (body != null) {
            // The body is cut to 100 characters before trimming, so the snippet may be shorter: a
            // 250-character body keeps characters 0–99 trimmed, while a 40-character body is kept
            // whole.
            item.setSnippet(body.substring(0, Math.min(body.length(), 100)).trim());
        }

        item.setMessageClass(mapi.getMessageClass());
        item.setHasAttachments(mapi.getAttachments() != null && mapi.getAttachments().size() > 0);
        // isunreadRead is true when bit 0x1 of the flags is clear, the same test getUnreadCount
        // applies.
        item.setIsunreadRead((mapi.getFlags() & 0x00000001) == 0);
    }

    /**
     * Used for .eml, .emlx and other non-.msg files. Calendar messages may get their summary as
     * subject; every other field comes from headers and the parsed message.
     */
    public void populateMetadata(FileMetadataDTO item, MailMessage msg) {
        String subject = msg.getSubject();
        
        if (subject == null || subject.trim().isEmpty()) {
            // A blank parsed subject falls back to the raw Subject header.
            subject = msg.getHeaders() != null ? msg.getHeaders().get_Item("Subject") : null;
        }

        String from = msg.getFrom() != null ? msg.getFrom().toString() : "";

        boolean isCalendar = false;
        // A message counts as calendar when Content-Class contains "calendar", or else when any
        // attachment or alternate view has a media type containing text/calendar.
        String contentClass = msg.getHeaders().get_Item("Content-Class");
        if (contentClass != null && contentClass.toLowerCase().contains("calendar")) {
            isCalendar = true;
        } else {
            for (Attachment att : msg.getAttachments()) {
                if (att.getContentType() != null &&
                    att.getContentType().getMediaType().toLowerCase().contains("text/calendar")) {
                    isCalendar = true;
                    break;
                }
            }
            if (!isCalendar && msg.getAlternateViews() != null) {
                for (AlternateView view : msg.getAlternateViews()) {
                    if (view.getContentType() != null && view.getContentType().getMediaType().toLowerCase().contains("text/calendar")) {
                        isCalendar = true;
                        break;
                    }
                }
            }
        }

        if (isCalendar) {
            // The message is saved to EML in memory and reloaded as an Appointment to read its
            // summary; on any failure the subject found so far is kept.
            try (java.io.ByteArrayOutputStream tempStream = new java.io.ByteArrayOutputStream()) {
                msg.save(tempStream, com.aspose.email.SaveOptions.getDefaultEml());
                try (java.io.ByteArrayInputStream tempInput = new java.io.ByteArrayInputStream(tempStream.toByteArray())) {
                    Appointment app = Appointment.load(tempInput);
                    String calendarSummary = app != null ? app.getSummary() : null;
                    if (calendarSummary != null && !calendarSummary.trim().isEmpty()) {
                        subject = calendarSummary;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Every message loaded this way is labelled IPM.Note, including calendar ones.
        item.setMessageClass("IPM.Note");
        item.setIsunreadRead(false);
        // Same X-Unread rule as getUnreadCount; without the header the item stays marked read.
        String unreadHeader = msg.getHeaders().get_Item("X-Unread");
        if ("1".equals(unreadHeader) || "true".equalsIgnoreCase(unreadHeader)) {
            item.setIsunreadRead(true);
        }

        item.setSubject(subject != null && !subject.trim().isEmpty() ? subject : "(no subject)");
        item.setFrom(from != null && !from.trim().isEmpty() ? from : "");
        
        // The Date header is used as the raw string without reformatting. The Sent header comes
        // next, and only then is the parsed date formatted with the pattern used for MAPI items.
        String date = msg.getHeaders().get_Item("Date");
        if (date == null || date.trim().isEmpty()) date = msg.getHeaders().get_Item("Sent");
        if ((date == null || date.trim().isEmpty()) && msg.getDate() != null) {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US);
            date = sdf.format(msg.getDate());
        }
        item.setDate(date != null ? date : "No date");

        String body = msg.getBody();
        if (body != null) {
            item.setSnippet(body.substring(0, Math.min(body.length(), 100)).trim());
        }

        item.setHasAttachments(msg.getAttachments() != null && msg.getAttachments().size() > 0);
    }

    /**
     * Returns the slice [offset, offset+limit) of matching files in lowercase-name order. Without
     * a search every file matches and only files inside the page are parsed; with a search every
     * file up to the scan limit is parsed so its content can be matched.
     */
    public List<FileMetadataDTO> getMetadataList(String dirPath, int offset, int limit, List<String> allowedExtensions, String searchTerm) {
        // The empty list is returned when the directory is missing, the listing fails, or offset
        // lies past the last match.
        List<FileMetadataDTO> list = new ArrayList<>();
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] allFiles = dir.listFiles((d, name) -> {
                String lower = name.toLowerCase();
                if (allowedExtensions != null) {
                    if (allowedExtensions.isEmpty()) return false;
                    return allowedExtensions.stream().anyMatch(ext -> lower.endsWith("." + ext.toLowerCase()));
                }
                return lower.endsWith(".eml") || lower.endsWith(".emlx") || lower.endsWith(".msg");
            });
            if (allFiles == null) return list;
            
            // Sorting by lowercase name keeps page contents consistent between calls for an
            // unchanged folder.
            Arrays.sort(allFiles, (a, b) -> a.getName().toLowerCase().compareTo(b.getName().toLowerCase()));
            
            List<FileMetadataDTO> matchedItems = new ArrayList<>();
            
            // The term is trimmed and lowercased, so a whitespace-only term means no search.
            String searchLower = (searchTerm != null) ? searchTerm.toLowerCase().trim() : "";
            int scanned = 0;

            for (File file : allFiles) {
                if (scanned >= METADATA_SEARCH_LIMIT) break;
                // Trigger GC periodically to limit memory use on large folders
                if (scanned > 0 && scanned % 50 == 0) {
                    System.gc(); 
                }

                boolean matches = false;
                FileMetadataDTO item = new FileMetadataDTO();
                item.setAbsolutePath(file.getAbsolutePath());
                item.setName(file.getName());

                // Match by file name first
                if (searchLower.isEmpty() || file.getName().toLowerCase().contains(searchLower)) {
                    // A file-name hit is enough; content is checked only when the name does not
                    // match.
                    matches = true;
                }
                
                // Content is loaded when searching (to match subject/from/snippet)
                // or, without a search, only for items that fall on the requested page
                if (!searchLower.isEmpty() || matchedItems.size() >= offset && matchedItems.size() < offset + limit) {
                    try {
                        long fileSize = file.length();
                        // 50 × 1024 × 1024 = 52,428,800 bytes. Larger files are not parsed and get
                        // placeholder fields instead.
                        if (fileSize > 50 * 1024 * 1024) {
                            item.setSubject(file.getName());
                            item.setFrom("File too large");
                            item.setSnippet(file.getAbsolutePath());
                        } else {
                            String longPath = PathUtils.getLongPath(file);
                            if (file.getName().toLowerCase().endsWith(".msg")) {
                                // Both the stream and the MapiMessage are closed by
                                // try-with-resources once metadata is copied.
                                try (InputStream stream = new java.io.FileInputStream(longPath);
                                     MapiMessage mapi = MapiMessage.load(stream)) {
                                    populateMetadata(item, mapi);
                                }
                            } else {
                                MailMessage msg;
                                // The stream closes right after loading; the message itself is
                                // disposed in the finally block below even if populateMetadata
                                // throws.
                                try (InputStream stream = new java.io.FileInputStream(longPath)) {
                                    msg = MailMessage.load(stream);
                                }
                                try {
                                    populateMetadata(item, msg);
                                } finally {
                                    msg.dispose();
                                }
                            }
                            
                            // Advanced search match (subject/from/snippet)
                            if (!searchLower.isEmpty() && !matches) {
                                if ((item.getSubject() != null && item.getSubject().toLowerCase().contains(searchLower)) ||
                                    (item.getFrom() != null && item.getFrom().toLowerCase().contains(searchLower)) ||
                                    (item.getSnippet() != null && item.getSnippet().toLowerCase().contains(searchLower))) {
                                    matches = true;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps an out-of-memory error on one file from ending
                        // the listing. The item still gets placeholder fields, but during a search
                        // it is kept only if its name matched.
                        if (t instanceof OutOfMemoryError) {
                            System.gc();
                        }
                        item.setSubject(file.getName());
                        item.setFrom("Error loading details");
                    }
                }
                
                if (matches) {
                    matchedItems.add(item);
                    // Optimization: If we're not searching but have reached our limit for the current page, 
                    // we can break out of the entire loop to save scanning the rest of the folder.
                    if (searchLower.isEmpty() && matchedItems.size() >= offset + limit) {
                        // Without a search, no later file can land on the requested page, so the
                        // rest of the folder is skipped.
                        break;
                    }
                }
                scanned++;
            }

            // A negative offset is treated as 0 for slicing. The returned subList is a view backed
            // by matchedItems.
            int start = Math.max(0, offset);
            int end = Math.min(start + limit, matchedItems.size());
            if (start < matchedItems.size()) {
                return matchedItems.subList(start, end);
            }
        }
        return list;
    }

    /**
     * Applies the same filtering, matching and paging as getMetadataList, but writes each
     * in-window item as one JSON object per line to out instead of collecting a list. Out is
     * flushed but not closed; the caller owns it.
     */
    public void streamMetadataList(String dirPath, int offset, int limit, List<String> allowedExtensions, String searchTerm, java.io.OutputStream out) {
        File dir = new File(dirPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] allFiles = dir.listFiles((d, name) -> {
                String lower = name.toLowerCase();
                if (allowedExtensions != null) {
                    if (allowedExtensions.isEmpty()) return false;
                    return allowedExtensions.stream().anyMatch(ext -> lower.endsWith("." + ext.toLowerCase()));
                }
                return lower.endsWith(".eml") || lower.endsWith(".emlx") || lower.endsWith(".msg");
            });
            if (allFiles == null) return;
            
            Arrays.sort(allFiles, (a, b) -> a.getName().toLowerCase().compareTo(b.getName().toLowerCase()));
            
            String searchLower = (searchTerm != null) ? searchTerm.toLowerCase().trim() : "";
            // One ObjectMapper is created per call and reused for every line written.
            com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
            
            // totalViewable is the count of matches so far, which is each matched item's position
            // in the full result.
            int totalViewable = 0;
            int scanned = 0;

            for (File file : allFiles) {
                if (scanned >= METADATA_SEARCH_LIMIT) break;
                if (scanned > 0 && scanned % 50 == 0) {
                    System.gc(); 
                }

                boolean matches = false;
                FileMetadataDTO item = new FileMetadataDTO();
                item.setAbsolutePath(file.getAbsolutePath());
                item.setName(file.getName());

                if (searchLower.isEmpty() || file.getName().toLowerCase().contains(searchLower)) {
                    matches = true;
                }
                
                // Same window rule as getMetadataList, keyed on totalViewable: without a search,
                // only positions offset to offset+limit-1 are parsed.
                if (!searchLower.isEmpty() || totalViewable >= offset && totalViewable < offset + limit) {
                    try {
                        long fileSize = file.length();
                        if (fileSize > 50 * 1024 * 1024) {
                            item.setSubject(file.getName());
                            // The placeholder sender here includes the file name, unlike the list
                            // method's text.
                            item.setFrom("(File Size is Too Large) " + file.getName());
                            item.setSnippet(file.getAbsolutePath());
                        } else {
                            String longPath = PathUtils.getLongPath(file);
                            if (file.getName().toLowerCase().endsWith(".msg")) {
                                try (InputStream stream = new java.io.FileInputStream(longPath);
                                     MapiMessage mapi = MapiMessage.load(stream)) {
                                    populateMetadata(item, mapi);
                                }
                            } else {
                                MailMessage msg;
                                try (InputStream stream = new java.io.FileInputStream(longPath)) {
                                    msg = MailMessage.load(stream);
                                }
                                try {
                                    populateMetadata(item, msg);
                                } finally {
                                    msg.dispose();
                                }
                            }
                            
                            if (!searchLower.isEmpty() && !matches) {
                                if ((item.getSubject() != null && item.getSubject().toLowerCase().contains(searchLower)) ||
                                    (item.getFrom() != null && item.getFrom().toLowerCase().contains(searchLower)) ||
                                    (item.getSnippet() != null && item.getSnippet().toLowerCase().contains(searchLower))) {
                                    matches = true;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        if (t instanceof OutOfMemoryError) {
                            System.gc();
                        }
                        item.setSubject(file.getName());
                        item.setFrom("Error loading details");
                    }
                }
                
                if (matches) {
                    // Matches before offset are only counted; only those inside the window are
                    // serialized.
                    if (totalViewable >= offset && totalViewable < offset + limit) {
                        try {
                            // Each record is flushed as soon as it is written, so a reader can
                            // consume the newline-delimited JSON as it arrives; a write failure
                            // ends the loop.
                            byte[] jsonBytes = mapper.writeValueAsBytes(item);
                            out.write(jsonBytes);
                            out.write('\n'); // Newline separator
                            out.flush();
                        } catch (Exception e) {
                            // Stop streaming when the output can no longer be written
                            break;
                        }
                    }
                    totalViewable++;
                    // As in the list method, without a search the loop stops once the last
                    // requested position has been written.
                    if (searchLower.isEmpty() && totalViewable >= offset + limit) {
                        break;
                    }
                }
                scanned++;
            }
        }
    }
}
