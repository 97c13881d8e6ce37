/*
 * Writes mail files into the temporary folder and checks what the preview, metadata-list,
 * metadata-stream and unread-count endpoints report on them: header fields, priority, attachment
 * names, body HTML, paging, search and a subject taken from a calendar part. Each test builds its
 * input with the MimeTestBase builders and writes it before any request, since the endpoints read
 * the files from disk paths.
 */
package com.example.EmlReader.mime;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Preview of .eml and .emlx files and the metadata of a folder of mail files. */
class ReadingTest extends MimeTestBase {

    @Test
    void previewOfAMultipartEml() throws Exception {
        Path eml = write(tempDir.resolve("report.eml"), multipart("Quarterly report"));
        // Both sanitize settings must keep the formatted HTML and the cid reference to the inline
        // image.
        for (boolean sanitize : new boolean[] {false, true}) {
            Map<String, Object> dto = post("/api/email/preview-path", Map.of("path", eml.toString(), "sanitize", sanitize));
            // Only notes.txt and report.pdf count as attachments, not the inline image in the
            // related part; X-Priority 1 maps to High.
            assertThat(dto).containsEntry("type", "email").containsEntry("subject", "Quarterly report").containsEntry("priority", "High")
                    .containsEntry("attachments", List.of("notes.txt", "report.pdf"));
            assertThat((String) dto.get("body")).contains("See the <b>chart</b>", "cid:chart1");
            assertThat((String) dto.get("from")).contains("alice@example.com");
            assertThat((String) dto.get("to")).contains("Bob <bob@example.com>", "carol@example.com");
            // Cc is compared exactly, while To is checked only by containment, so the separator
            // between its two recipients is left open.
            assertThat((String) dto.get("cc")).isEqualTo("dave@example.com");
            assertThat((String) dto.get("date")).contains("15 Jan 2024");
        }
    }

    @Test
    void previewOfAPlainEmlxEscapesTheBodyAndReadsTheUnreadHeader() throws Exception {
        // The body holds < and &, so the expected text shows the plain body being HTML-escaped
        // inside a pre element.
        Path emlx = write(tempDir.resolve("note.emlx"), emlx(plain("Plain note", "erin@example.com", "if a < b & c", true)));
        Map<String, Object> dto = preview(emlx);
        // With no X-Priority header the priority is Normal, and X-Unread 1 gives isunreadRead
        // true.
        assertThat(dto).containsEntry("subject", "Plain note").containsEntry("priority", "Normal")
                .containsEntry("attachments", List.of()).containsEntry("isunreadRead", true);
        assertThat((String) dto.get("body")).startsWith("<pre").contains("if a &lt; b &amp; c");
    }

    @Test
    void metadataOfAFolderPagedAndSearched() throws Exception {
        write(tempDir.resolve("a.eml"), multipart("Quarterly report"));
        write(tempDir.resolve("b.eml"), plain("Lunch", "erin@example.com", "Pizza on Friday", true));
        write(tempDir.resolve("c.emlx"), emlx(plain("Minutes", "frank@example.com", "Notes of the meeting", false)));
        String dir = tempDir.toString();

        // offset 1 and limit 1 return the second file; with a.eml, b.eml and c.emlx that is b.eml,
        // so the list is expected in name order.
        List<?> page = rest.postForObject("/api/email/metadata-list", Map.of("path", dir, "offset", 1, "limit", 1), List.class);
        assertThat(page).hasSize(1);
        assertThat((Map<String, Object>) page.get(0)).containsEntry("name", "b.eml").containsEntry("subject", "Lunch")
                .containsEntry("isunreadRead", true).containsEntry("hasAttachments", false).containsEntry("snippet", "Pizza on Friday");
        // Without paging the first entry is a.eml, the multipart mail, which has attachments and
        // keeps the display name in its From value.
        Map<?, ?> first = (Map<?, ?>) rest.postForObject("/api/email/metadata-list", Map.of("path", dir), List.class).get(0);
        assertThat(List.of(first.get("hasAttachments"), first.get("from"))).containsExactly(true, "Alice Sender <alice@example.com>");

        // Each term must match c.emlx alone: one in the subject, where lower-case minutes matches
        // Minutes, one in the sender and one in the body.
        for (String term : new String[] {"minutes", "frank@", "of the meeting"}) {
            String stream = rest.postForObject("/api/email/metadata-stream", Map.of("path", dir, "searchTerm", term), String.class);
            // The stream is read as one JSON object per line, and exactly one line must remain.
            assertThat(stream.trim().split("\n")).singleElement().asString().contains("\"name\":\"c.emlx\"");
        }
        // Only b.eml carries X-Unread, so the count is 1.
        assertThat(post("/api/email/unread-count", Map.of("path", dir))).containsEntry("unreadCount", 1);
    }

    @Test
    void aMailWithACalendarViewIsListedUnderItsEventSummary() throws Exception {
        // The multipart/alternative has a text part and a text/calendar part whose VEVENT SUMMARY
        // is Planning meeting.
        write(tempDir.resolve("invite.eml"), "From: erin@example.com\nSubject: Invitation\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/alternative; boundary=\"ALT\"\n\n--ALT\nContent-Type: text/plain\n\nPlease come\n"
                + "--ALT\nContent-Type: text/calendar; method=REQUEST\n\nBEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\n"
                + "BEGIN:VEVENT\nUID:1@example.com\nDTSTAMP:20240115T100000Z\nDTSTART:20240120T100000Z\nSUMMARY:Planning meeting\n"
                + "END:VEVENT\nEND:VCALENDAR\n--ALT--\n");
        List<?> list = rest.postForObject("/api/email/metadata-list", Map.of("path", tempDir.toString()), List.class);
        // The listed subject is the event summary, not the Subject header Invitation.
        assertThat(((Map<?, ?>) list.get(0)).get("subject")).isEqualTo("Planning meeting");
    }
}
