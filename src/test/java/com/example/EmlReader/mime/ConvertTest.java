/*
 * Converts fixtures from MimeTestBase through the mbox, eml/emlx, HTML and MHT endpoints, then
 * reads the outputs back through the service's own preview and mbox endpoints or with Jakarta
 * Mail. Round trips compare each output's preview with the input's preview field by field.
 */
package com.example.EmlReader.mime;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The MBOX, HTML and MHT conversions, and EML, EMLX and MBOX outputs opened again in the preview. */
class ConvertTest extends MimeTestBase {

    @Test
    void mboxOfAFolderIsOneFileTheReaderOpensAgain() throws Exception {
        // The input is the folder holding Inbox.mbox, so three messages read from a folder are
        // written back as a single mbox.
        Path in = write(tempDir.resolve("in/Inbox.mbox"), mbox3()).getParent();
        Map<String, Object> answer = convert("/api/mbox/convert", in, tempDir.resolve("out"), Map.of("isIncludeAttachment", true));
        assertThat(report(answer)).containsEntry("success", 3);
        List<Path> boxes = found(tempDir.resolve("out"), ".mbox");
        assertThat(boxes).hasSize(1);
        String written = Files.readString(boxes.get(0));
        // A body line starting with "From " is written with a leading ">" so it can't be read as a
        // message separator, and the detail below returns it without the ">".
        assertThat(written).startsWith("From alice@example.com ").contains("\n>From the archive");
        String p = boxes.get(0).toString();
        assertThat(post("/api/mbox/count", Map.of("mboxPath", p))).containsEntry("count", 3);
        Map<String, Object> quote = post("/api/mbox/detail", Map.of("mboxPath", p, "index", 1));
        assertThat(quote).containsEntry("subject", "Boxed quote").containsEntry("from", "Erin <erin@example.com>");
        assertThat((String) quote.get("body")).contains("Line one\nFrom the archive, line two");
        assertThat(post("/api/mbox/detail", Map.of("mboxPath", p, "index", 0))).containsEntry("attachments", List.of("notes.txt", "report.pdf"));
    }

    @Test
    void emlAndEmlxOutputsOpenAgainWithTheSameContent() throws Exception {
        Path eml = write(tempDir.resolve("r.eml"), multipart("Quarterly report"));
        Map<String, Object> before = preview(eml);
        // Both formats must give the same preview values for these keys as the source; the date is
        // not among them.
        for (String format : new String[] {"eml", "emlx"}) {
            Path out = tempDir.resolve("out-" + format);
            convert("/api/eml/convert", eml, out, Map.of("format", format, "isIncludeAttachment", true));
            Map<String, Object> after = preview(found(out, "." + format).get(0));
            for (String key : new String[] {"subject", "from", "to", "cc", "body", "attachments", "priority"})
                assertThat(after.get(key)).as(format + " " + key).isEqualTo(before.get(key));
        }
        // Without isIncludeAttachment the attachments are dropped and the body stays as before.
        convert("/api/eml/convert", eml, tempDir.resolve("bare"), Map.of("format", "eml"));
        Map<String, Object> bare = preview(found(tempDir.resolve("bare"), ".eml").get(0));
        assertThat(bare).containsEntry("attachments", List.of()).containsEntry("body", before.get("body"));
    }

    @Test
    void htmlIsOnePageWithTheHeaderFieldsAndTheImageInline() throws Exception {
        Path eml = write(tempDir.resolve("r.eml"), multipart("Quarterly report"));
        convert("/api/html/convert", eml, tempDir.resolve("out"), Map.of("isIncludeAttachment", true));
        Path page = found(tempDir.resolve("out"), ".html").get(0);
        // Header values are HTML-escaped, so angle brackets in addresses appear as &lt; and &gt;,
        // and the related image is inlined as a data URI.
        assertThat(Files.readString(page)).contains("<b>From: </b>Alice Sender &lt;alice@example.com&gt;", "<b>Sent: </b>",
                "<b>To: </b>Bob &lt;bob@example.com&gt;, carol@example.com", "<b>Cc: </b>dave@example.com",
                "<b>Subject: </b>Quarterly report", "See the <b>chart</b>", "src=\"data:image/png;base64," + PNG);
        // The PDF attachment is written as its own file beside the page.
        assertThat(found(tempDir.resolve("out"), ".pdf")).extracting(f -> f.getFileName().toString()).containsExactly("report.pdf");
    }

    @Test
    void mhtIsMultipartRelatedWithTheImageAsAPart() throws Exception {
        Path plainMail = write(tempDir.resolve("in/p.eml"), plain("Plain <one>", "erin@example.com", "a < b", false));
        write(tempDir.resolve("in/r.eml"), multipart("Quarterly report"));
        // The input folder holds both messages, so one run writes two .mht files.
        convert("/api/mht/convert", plainMail.getParent(), tempDir.resolve("out"), Map.of());
        Session session = Session.getInstance(new Properties());
        for (Path mht : found(tempDir.resolve("out"), ".mht")) {
            try (InputStream in = Files.newInputStream(mht)) {
                MimeMessage m = new MimeMessage(session, in);
                assertThat(m.isMimeType("multipart/related")).isTrue();
                Multipart parts = (Multipart) m.getContent();
                Part root = parts.getBodyPart(0);
                assertThat(root.isMimeType("text/html")).isTrue();
                String html = (String) root.getContent();
                // Outputs are told apart by file name, which for the plain mail begins with its
                // subject.
                if (mht.getFileName().toString().startsWith("Plain")) {
                    assertThat(html).contains("<b>From: </b>erin@example.com", "<b>Subject: </b>Plain &lt;one&gt;", "a &lt; b");
                    assertThat(parts.getCount()).isEqualTo(1);
                } else {
                    // The related image stays a separate part, referenced from the HTML by cid and
                    // carrying the matching Content-ID.
                    assertThat(html).contains("<b>Cc: </b>dave@example.com", "src=\"cid:chart1\"");
                    assertThat(parts.getCount()).isEqualTo(2);
                    assertThat(parts.getBodyPart(1).getHeader("Content-ID")).containsExactly("<chart1>");
                }
            }
        }
        // Without this count the loop would pass on an empty output folder.
        assertThat(found(tempDir.resolve("out"), ".mht")).hasSize(2);
    }
}
