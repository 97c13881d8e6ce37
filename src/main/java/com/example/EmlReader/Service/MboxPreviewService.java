/*
 * Reads MBOX mailboxes through Aspose.Email's MboxStorageReader sequentially, so every lookup by
 * position rereads the file from the first message. A message's position in that read order is its
 * index: the list methods assign it and the by-index methods use it to find a message again.
 * Listing and streaming filter by a case-insensitive substring of the subject, sender or snippet
 * that MetadataService fills in, then page over the matches with offset and limit. The count
 * methods accept either a file or a directory, whose direct child files are each read as a
 * mailbox.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.MboxLoadOptions;
import com.aspose.email.MboxStorageReader;
import com.example.EmlReader.dto.FileMetadataDTO;
import com.example.EmlReader.utility.MapiHtmlUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MboxPreviewService {

    @Autowired
    private MetadataService metadataService;

    /**
     * Only the first 10000 messages of each file are inspected, so unread counts for larger files
     * cover just that prefix.
     */
    private static final int UNREAD_SCAN_LIMIT = 10000;

    /**
     * offset counts matches, not raw positions. Example: offset 2, limit 3, matches at positions
     * 0, 4, 5, 9 and 12 skips 0 and 4, returns 5, 9 and 12, and stops reading.
     */
    public List<FileMetadataDTO> getEmailList(String mboxPath, int offset, int limit, String searchTerm) {
        MboxStorageReader reader = null;
        try {
            List<FileMetadataDTO> list = new ArrayList<>();
            // An empty or null term matches every message. Only the term is trimmed; the field
            // values are used as they are.
            String searchLower = searchTerm != null ? searchTerm.toLowerCase().trim() : "";

            MboxLoadOptions options = new MboxLoadOptions();
            options.setLeaveOpen(false);
            reader = MboxStorageReader.createReader(mboxPath, options);

            MailMessage message;
            int matchedCount = 0;
            int currentIndex = 0;

            while ((message = reader.readNextMessage()) != null) {
                FileMetadataDTO item = new FileMetadataDTO();
                // Set before filtering, so it is the raw position in the file that getEmailByIndex
                // and getMailMessageByIndex expect.
                item.setIndex(currentIndex);
                item.setAbsolutePath(mboxPath);

                try {
                    metadataService.populateMetadata(item, message);

                    boolean matches = searchLower.isEmpty() ||
                            (item.getSubject() != null && item.getSubject().toLowerCase().contains(searchLower)) ||
                            (item.getFrom() != null && item.getFrom().toLowerCase().contains(searchLower)) ||
                            (item.getSnippet() != null && item.getSnippet().toLowerCase().contains(searchLower));

                    if (matches) {
                        if (matchedCount >= offset) {
                            list.add(item);
                            // The size check follows the add, so a limit of 0 or less still
                            // returns the first match past the offset.
                            if (list.size() >= limit)
                                break;
                        }
                        // Incremented after the offset test, so it counts the matches before the
                        // current one.
                        matchedCount++;
                    }
                } finally {
                    // Runs on break and when populateMetadata throws, so every message that is
                    // read is disposed.
                    message.dispose();
                }
                currentIndex++;
            }
            return list;
        } catch (Exception e) {
            // The original exception is replaced by one carrying only its message text.
            throw new RuntimeException("Preview failed: " + e.getMessage());
        } finally {
            if (reader != null) reader.dispose();
        }
    }

    /**
     * Writes newline-delimited JSON, one object per matching message. It flushes after each one so
     * the reader sees items as they are produced. Errors are logged and rethrown to the caller.
     */
    public void streamEmailList(String mboxPath, int offset, int limit, String searchTerm,
            OutputStream out) {
        MboxStorageReader reader = null;
        try {
            String searchLower = searchTerm != null ? searchTerm.toLowerCase().trim() : "";

            MboxLoadOptions options = new MboxLoadOptions();
            options.setLeaveOpen(false);
            reader = MboxStorageReader.createReader(mboxPath, options);

            MailMessage message;
            // A fresh ObjectMapper per call serialises each item with default settings.
            ObjectMapper mapper = new ObjectMapper();

            int matchedCount = 0;
            int currentIndex = 0;

            while ((message = reader.readNextMessage()) != null) {
                FileMetadataDTO item = new FileMetadataDTO();
                item.setIndex(currentIndex);
                item.setAbsolutePath(mboxPath);

                try {
                    metadataService.populateMetadata(item, message);

                    boolean matches = searchLower.isEmpty() ||
                            (item.getSubject() != null
                                    && item.getSubject().toLowerCase().contains(searchLower))
                            ||
                            (item.getFrom() != null && item.getFrom().toLowerCase().contains(searchLower)) ||
                            (item.getSnippet() != null
                                    && item.getSnippet().toLowerCase().contains(searchLower));

                    if (matches) {
                        if (matchedCount >= offset) {
                            try {
                                // Each match becomes one JSON line, and the flush sends it out
                                // before the next message is read.
                                byte[] jsonBytes = mapper.writeValueAsBytes(item);
                                out.write(jsonBytes);
                                out.write('\n');
                                out.flush();
                            } catch (Exception e) {
                                // Stop streaming once writing fails
                                break;
                            }

                            // matchedCount - offset + 1 is how many items have been written. With
                            // offset 10 and limit 5, the first write happens at matchedCount 10
                            // and the loop stops after the write at 14.
                            if ((matchedCount - offset + 1) >= limit)
                                break;
                        }
                        matchedCount++;
                    }
                } finally {
                    message.dispose();
                }
                currentIndex++;
            }
        } catch (Exception e) {
            System.err.println("MBOX Stream Preview failed: " + e.getMessage());
            throw new RuntimeException("Preview failed: " + e.getMessage());
        } finally {
            if (reader != null) reader.dispose();
        }
    }

    /**
     * Returns a map with subject, from, to, cc, date, body, type, fileId and attachments for the
     * message at the raw position. An index past the end throws "Preview failed: Email not found".
     */
    public Map<String, Object> getEmailByIndex(String mboxPath, int targetIndex) {
        MboxStorageReader reader = null;
        try {
            reader = MboxStorageReader.createReader(mboxPath, new MboxLoadOptions());
            MailMessage message;
            int count = 0;
            while ((message = reader.readNextMessage()) != null) {
                if (count == targetIndex) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("subject", message.getSubject());

                    // The raw From header is preferred, and the parsed sender address is used only
                    // when the header is missing or blank.
                    String from = message.getHeaders().get_Item("From");
                    if (from == null || from.trim().isEmpty()) {
                        from = message.getFrom() != null ? message.getFrom().toString() : "";
                    }
                    result.put("from", from != null ? from : "");

                    result.put("to", message.getTo() != null ? message.getTo().toString() : "");
                    result.put("cc", message.getCC() != null ? message.getCC().toString() : "");

                    // The date is taken from the Date header, then the Sent header, then the
                    // parsed date formatted in an RFC 2822 style pattern with a US locale so day
                    // and month names are English.
                    String date = message.getHeaders().get_Item("Date");
                    if (date == null || date.trim().isEmpty()) {
                        date = message.getHeaders().get_Item("Sent");
                    }
                    if ((date == null || date.trim().isEmpty()) && message.getDate() != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                        date = sdf.format(message.getDate());
                    }
                    result.put("date", date != null ? date : "");

                    List<String> attachmentList = new ArrayList<>();

                    try {
                        // Prefers the enriched HTML from MapiHtmlUtils. A null conversion or any
                        // exception falls back to the HTML body, or the plain body if there is no
                        // HTML.
                        MapiMessage mapiMsg = MapiMessage.fromMailMessage(message);
                        if (mapiMsg != null) {
                            result.put("body", MapiHtmlUtils.getEnrichedHtmlBody(mapiMsg));
                            mapiMsg.dispose();
                        } else {
                            result.put("body", message.getHtmlBody() != null ? message.getHtmlBody() : message.getBody());
                        }
                    } catch (Exception e) {
                        result.put("body", message.getHtmlBody() != null ? message.getHtmlBody() : message.getBody());
                    }

                    result.put("type", "email");

                    // The separator avoids confusion with a drive letter. "C:\x.mbox" at index 3
                    // has its first colon at 1 and gives "C:\x.mbox:3", while "/d/a:b.mbox" has it
                    // at 6 and gives "/d/a:b.mbox|3".
                    String fileId = mboxPath + (mboxPath.contains(":") && mboxPath.indexOf(":") > 1 ? "|" : ":")
                            + targetIndex;
                    result.put("fileId", fileId);

                    // Only attachment names are collected; no attachment content is read.
                    for (int i = 0; i < message.getAttachments().size(); i++) {
                        attachmentList.add(message.getAttachments().get_Item(i).getName());
                    }

                    result.put("attachments", attachmentList);

                    // The scan stops here, so messages after the target are never read.
                    message.dispose();
                    return result;
                }
                message.dispose();
                count++;
            }
            throw new RuntimeException("Email not found");
        } catch (Exception e) {
            throw new RuntimeException("Preview failed: " + e.getMessage());
        } finally {
            if (reader != null) reader.dispose();
        }
    }

    /**
     * A missing path logs and returns 0. For a directory only direct child files are summed and
     * subdirectories are skipped.
     */
    public int getMessageCount(String mboxPath) {
        File file = new File(mboxPath);
        if (!file.exists()) {
            System.err.println("Failed to get count for " + mboxPath + ": File not found");
            return 0;
        }
        if (file.isDirectory()) {
            int total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) {
                        total += countSingleMboxFile(child.getAbsolutePath());
                    }
                }
            }
            return total;
        }
        return countSingleMboxFile(mboxPath);
    }

    /**
     * Uses the reader's total when it is positive and otherwise counts messages by reading them
     * all. Any error counts the file as 0, so one unreadable file does not fail a directory sum.
     */
    private int countSingleMboxFile(String mboxPath) {
        try (MboxStorageReader reader = MboxStorageReader.createReader(mboxPath, new MboxLoadOptions())) {
            int count = reader.getTotalItemsCount();
            if (count > 0)
                return count;

            int total = 0;
            while (reader.readNextMessage() != null) {
                total++;
            }
            return total;
        } catch (Exception e) {
            System.err.println("Failed to get count for " + mboxPath + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Same file-or-directory handling as getMessageCount, but a missing path returns 0 without
     * logging.
     */
    public int getUnreadCount(String mboxPath) {
        File file = new File(mboxPath);
        if (!file.exists())
            return 0;
        if (file.isDirectory()) {
            int total = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) {
                        total += countSingleMboxUnread(child.getAbsolutePath());
                    }
                }
            }
            return total;
        }
        return countSingleMboxUnread(mboxPath);
    }

    private int countSingleMboxUnread(String mboxPath) {
        try (MboxStorageReader reader = MboxStorageReader.createReader(mboxPath, new MboxLoadOptions())) {
            int unread = 0;
            int scanned = 0;
            MailMessage msg;
            while (scanned < UNREAD_SCAN_LIMIT && (msg = reader.readNextMessage()) != null) {
                scanned++;
                try {
                    // A message whose conversion fails or returns null is not counted as unread.
                    MapiMessage mapi = MapiMessage.fromMailMessage(msg);
                    if (mapi != null) {
                        // Bit 1 is the read flag
                        if ((mapi.getFlags() & 1L) == 0L)
                            unread++;
                        mapi.dispose();
                    }
                } catch (Exception ignored) {
                } finally {
                    msg.dispose();
                }
            }
            return unread;
        } catch (Exception e) {
            // An unreadable file counts as 0 unread.
            return 0;
        }
    }

    /**
     * Returns the message at the raw position without disposing it, so disposing it is left to the
     * caller. Returns null when the index is past the end, and disposes the reader before
     * returning.
     */
    public MailMessage getMailMessageByIndex(String mboxPath, int targetIndex) {
        MboxStorageReader reader = null;
        try {
            reader = MboxStorageReader.createReader(mboxPath, new MboxLoadOptions());
            MailMessage message;
            int count = 0;
            while ((message = reader.readNextMessage()) != null) {
                if (count == targetIndex)
                    return message;
                message.dispose();
                count++;
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException("Fetch failed: " + e.getMessage());
        } finally {
            if (reader != null) reader.dispose();
        }
    }
}
