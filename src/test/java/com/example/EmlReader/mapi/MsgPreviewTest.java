/*
 * Builds one .msg per item type with MsgBuilder, posts it to /api/msg/preview and checks the
 * fields the preview derives for that type. Each test sets only the properties its assertions
 * need, and named properties go through m.named so their tags are mapped before save. email also
 * serves MsgFilesTest as a mail with recipients of each kind, an inline attachment and a regular
 * one.
 */
package com.example.EmlReader.mapi;

import static com.example.EmlReader.mapi.MsgBuilder.APPOINTMENT;
import static com.example.EmlReader.mapi.MsgBuilder.COMMON;
import static com.example.EmlReader.mapi.MsgBuilder.TASK;
import static org.assertj.core.api.Assertions.assertThat;

import com.example.EmlReader.ServiceTestBase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** /api/msg/preview of each item type, on .msg files written with POIFS by MsgBuilder. */
class MsgPreviewTest extends ServiceTestBase {

    /**
     * Image bytes used as the inline chart here and embedded again by MsgFilesTest in the .eml it
     * converts.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** Read mail to two To, one Cc and one Bcc recipient; HTML body showing an inline image; report.txt attached. */
    static Path email(Path file, boolean read) throws Exception {
        // The read parameter becomes flag 1 or 0 in 0x0E070003; the preview test passes false and
        // expects isunreadRead true.
        MsgBuilder m = new MsgBuilder("IPM.Note");
        m.top.str(0x0037001F, "Quarterly figures").str(0x0C1A001F, "Alice Sender").str(0x0C1F001F, "alice@example.com")
                .bin(0x10130102, "<p>See <img src=\"cid:chart1\"></p>".getBytes(StandardCharsets.UTF_8)).str(0x1000001F, "See the chart")
                .i32(0x0E070003, read ? 1 : 0).time(0x00390040, "2024-01-15T10:00:00Z");
        // Recipient types 1, 2 and 3 land in to, cc and bcc; carol has her address as display name
        // and is shown without quotes.
        m.recipient(1, "Bob", "bob@example.com");
        m.recipient(1, "carol@example.com", "carol@example.com");
        m.recipient(2, "Dave", "dave@example.com");
        m.recipient(3, "Erin", "erin@example.com");
        // The chart's content id matches the cid in the HTML body, and the chart is left out of
        // the attachment list, which names only report.txt.
        m.attachment("chart.png", PNG).str(0x3712001F, "chart1").i32(0x37140003, 4).str(0x370E001F, "image/png");
        m.attachment("report.txt", "Figures attached".getBytes(StandardCharsets.UTF_8));
        return m.save(file);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> preview(Path msg) {
        return rest.postForObject("/api/msg/preview", Map.of("filePath", msg.toString()), Map.class);
    }

    @Test
    void emailShowsRecipientsByTypeAttachmentsAndReadState() throws Exception {
        Map<String, Object> p = preview(email(tempDir.resolve("mail.msg"), false));
        assertThat(p).containsEntry("type", "email").containsEntry("subject", "Quarterly figures")
                .containsEntry("from", "\"Alice Sender\" <alice@example.com>")
                .containsEntry("to", "\"Bob\" <bob@example.com>; carol@example.com").containsEntry("cc", "\"Dave\" <dave@example.com>")
                .containsEntry("bcc", "\"Erin\" <erin@example.com>").containsEntry("isunreadRead", true)
                .containsEntry("attachments", List.of("report.txt"));
        // Only the year is asserted, so the check does not depend on how the time is formatted or
        // which zone it is shown in.
        assertThat((String) p.get("date")).contains("2024");
    }

    @Test
    void contact() throws Exception {
        MsgBuilder m = new MsgBuilder("IPM.Contact");
        // 0x3A08 and 0x3A1C appear as Business and Mobile phones; the named ADDRESS street and
        // city form the Business address and 0x3A59 and 0x3A5A the Home one; the 0x8083 address is
        // listed with the 0x8080 display name in parentheses.
        m.top.str(0x3001001F, "Grace Hopper").str(0x3A06001F, "Grace").str(0x3A11001F, "Hopper").str(0x3A16001F, "Navy Labs")
                .str(0x3A17001F, "Rear Admiral").str(0x3A05001F, "Jr.").str(0x3A46001F, "Scientist").str(0x3A08001F, "+1 555 0100").str(0x3A1C001F, "+1 555 0199")
                .str(m.named(MsgBuilder.ADDRESS, 0x8083, 0x1F), "grace@example.com").str(m.named(MsgBuilder.ADDRESS, 0x8080, 0x1F), "Grace (work)")
                .str(m.named(MsgBuilder.ADDRESS, 0x8045, 0x1F), "1 Fleet St").str(m.named(MsgBuilder.ADDRESS, 0x8046, 0x1F), "Arlington")
                .str(0x3A59001F, "New York").str(0x3A5A001F, "USA").time(0x3A420040, "1906-12-09T12:00:00Z");
        // The birthday at noon UTC stays Dec 09 in any zone within twelve hours of UTC.
        Map<String, Object> p = preview(m.save(tempDir.resolve("contact.msg")));
        assertThat(p).containsEntry("type", "contact").containsEntry("contactName", "Grace Hopper").containsEntry("contactFirstName", "Grace")
                .containsEntry("contactLastName", "Hopper").containsEntry("contactCompany", "Navy Labs").containsEntry("contactJobTitle", "Rear Admiral")
                .containsEntry("contactNameSuffix", "Jr.").containsEntry("contactProfession", "Scientist")
                .containsEntry("contactPhones", List.of("Business: +1 555 0100", "Mobile: +1 555 0199"))
                .containsEntry("contactEmails", List.of("grace@example.com (Grace (work))"))
                .containsEntry("contactAddresses", List.of("Business:\n1 Fleet St, Arlington", "Home:\nNew York, USA"))
                .containsEntry("contactBirthday", "Dec 09, 1906");
    }

    @Test
    void meetingRecurringWeeklyForTenOccurrences() throws Exception {
        MsgBuilder m = new MsgBuilder("IPM.Appointment");
        // RecurrencePattern: versions, weekly frequency, Week pattern, period 1, on Tuesdays, end after 10.
        ByteBuffer recur = MsgBuilder.le(54).putShort((short) 0x3004).putShort((short) 0x3004).putShort((short) 0x200B).putShort((short) 1)
                .putShort((short) 0).putInt(0).putInt(1).putInt(0).putInt(0x04).putInt(0x2022).putInt(10).putInt(0).putInt(0).putInt(0);
        // The 14 recurrence values fill 46 of the 54 bytes and the rest stays zero; named 0x8205
        // set to 1 reads as Tentative, and the COMMON flag and minutes as a 15-minute reminder.
        m.top.str(0x0037001F, "Team sync").str(0x0C1A001F, "Alice Sender").str(m.named(APPOINTMENT, 0x8208, 0x1F), "Room 4")
                .time(m.named(APPOINTMENT, 0x820D, 0x40), "2024-01-16T09:00:00Z").time(m.named(APPOINTMENT, 0x820E, 0x40), "2024-01-16T09:30:00Z")
                .i32(m.named(APPOINTMENT, 0x8205, 0x03), 1).bin(m.named(APPOINTMENT, 0x8216, 0x102), recur.array())
                .bool(m.named(COMMON, 0x8503, 0x0B), true).i32(m.named(COMMON, 0x8501, 0x03), 15);
        // The single recipient becomes the attendee list as name (address), and the organizer
        // comes from the sender name.
        m.recipient(1, "Bob", "bob@example.com");
        Map<String, Object> p = preview(m.save(tempDir.resolve("meeting.msg")));
        assertThat(p).containsEntry("type", "calendar").containsEntry("subject", "Team sync").containsEntry("eventLocation", "Room 4")
                .containsEntry("busyStatus", "Tentative").containsEntry("recurrenceType", "Week")
                .containsEntry("recurrencePattern", "Week recurrence, Interval = 1 week, ends after 10 occurrences")
                .containsEntry("reminderSet", true).containsEntry("reminderMinutes", 15).containsEntry("eventOrganizer", "Alice Sender")
                .containsEntry("attendees", List.of("Bob (bob@example.com)"));
        // 09:00 UTC falls on Jan 15 or Jan 16 depending on the zone, and both begin with "Jan 1".
        assertThat((String) p.get("eventStart")).startsWith("Jan 1");
    }

    @Test
    void task() throws Exception {
        MsgBuilder m = new MsgBuilder("IPM.Task");
        // Named 0x8101 = 1 reads as In Progress, 0.5 as 50%, and 0x00170003 = 2 as High priority;
        // no completed date is set, so that entry is null.
        m.top.str(0x0037001F, "File the report").i32(m.named(TASK, 0x8101, 0x03), 1).dbl(m.named(TASK, 0x8102, 0x05), 0.5)
                .time(m.named(TASK, 0x8105, 0x40), "2024-02-01T12:00:00Z").i32(0x00170003, 2);
        Map<String, Object> p = preview(m.save(tempDir.resolve("task.msg")));
        assertThat(p).containsEntry("type", "task").containsEntry("taskStatus", "In Progress").containsEntry("taskPercentComplete", "50%")
                .containsEntry("priority", "High").containsEntry("taskCompletedDate", null);
        assertThat((String) p.get("taskDueDate")).contains("2024");
    }

    @Test
    void stickyNote() throws Exception {
        MsgBuilder m = new MsgBuilder("IPM.StickyNote");
        // Colour value 1 in the NOTE set reads as Green.
        m.top.str(0x0037001F, "Call Bob").str(0x1000001F, "Call Bob about the figures").i32(m.named(MsgBuilder.NOTE, 0x8B00, 0x03), 1);
        Map<String, Object> p = preview(m.save(tempDir.resolve("note.msg")));
        assertThat(p).containsEntry("type", "sticky Note").containsEntry("color", "Green").containsEntry("body", "Call Bob about the figures");
    }

    @Test
    void journalEntry() throws Exception {
        MsgBuilder m = new MsgBuilder("IPM.Activity");
        m.top.str(0x0037001F, "Phone call").str(0x1000001F, "Talked <figures>")
                .time(m.named(MsgBuilder.LOG, 0x8706, 0x40), "2024-01-16T09:00:00Z").time(m.named(MsgBuilder.LOG, 0x8708, 0x40), "2024-01-16T09:45:00Z");
        // Start and end 45 minutes apart give duration 45.0, and the body's angle brackets come
        // back HTML-escaped.
        Map<String, Object> p = preview(m.save(tempDir.resolve("journal.msg")));
        assertThat(p).containsEntry("type", "Activity").containsEntry("subject", "Phone call").containsEntry("duration", 45.0);
        assertThat((String) p.get("body")).contains("Talked &lt;figures&gt;");
    }
}
