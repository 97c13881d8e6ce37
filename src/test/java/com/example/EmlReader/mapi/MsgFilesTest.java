/*
 * Runs .msg files built by MsgPreviewTest.email through the folder listing, unread count,
 * attachment save and attachment extract endpoints. It also converts an .eml to .msg and reads the
 * result back through /api/msg/preview and directly with POIFS. The files helper finds outputs
 * whose names the service chooses.
 */
package com.example.EmlReader.mapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.EmlReader.ServiceTestBase;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

/** .msg files in the folder listing, the attachment jobs, and .msg written by /api/msg/convert. */
class MsgFilesTest extends ServiceTestBase {

    static List<Path> files(Path dir, String suffix) throws Exception {
        // Files.walk holds directory handles, so the stream is closed by try-with-resources;
        // sorting gives a stable order for get(0).
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void msgFilesAreListedAndCountedUnread() throws Exception {
        MsgPreviewTest.email(tempDir.resolve("box/a.msg"), true);
        MsgPreviewTest.email(tempDir.resolve("box/b.msg"), false);
        String dir = tempDir.resolve("box").toString();
        List<Map<String, Object>> list = rest.postForObject("/api/email/metadata-list", Map.of("path", dir), List.class);
        assertThat(list).extracting(m -> m.get("name")).containsExactlyInAnyOrder("a.msg", "b.msg");
        // Both files share subject, sender, snippet and attachments, so every entry must match
        // them; the sender comes back with its display name quoted.
        assertThat(list).allSatisfy(m -> assertThat(m).containsEntry("subject", "Quarterly figures").containsEntry("hasAttachments", true)
                .containsEntry("from", "\"Alice Sender\" <alice@example.com>").containsEntry("snippet", "See the chart"));
        // a.msg carries read flag 1 and b.msg flag 0, so one entry shows isunreadRead false and
        // the other true, and the unread count is 1.
        assertThat(list).extracting(m -> m.get("isunreadRead")).containsExactlyInAnyOrder(true, false);
        assertThat(rest.postForObject("/api/email/unread-count", Map.of("path", dir), Map.class)).containsEntry("unreadCount", 1);
    }

    @Test
    void attachmentOfMsgIsSavedAndExtracted() throws Exception {
        Path msg = MsgPreviewTest.email(tempDir.resolve("mail.msg"), true);
        Path target = Files.createDirectories(tempDir.resolve("saved"));
        // Index 0 names report.txt although chart.png was attached first, since the inline chart
        // is not counted among the attachments.
        rest.postForObject("/api/attachment/save?fileId={f}&index=0&targetPath={t}", null, Map.class, msg.toString(), target.toString());
        assertThat(target.resolve("report.txt")).hasContent("Figures attached");

        Path out = tempDir.resolve("extracted");
        // exclude=png drops image files by extension, while the report.txt check shows the other
        // attachment is still written.
        rest.postForObject("/api/attachments/extract?inputPath={i}&outputDir={o}&exclude=png", null, Map.class, msg.toString(), out.toString());
        assertThat(files(out, ".txt")).extracting(p -> p.getFileName().toString()).contains("report.txt");
        assertThat(files(out, ".png")).isEmpty();
    }

    @Test
    @SuppressWarnings("unchecked")
    void emlConvertedToMsgOpensWithTheSameFields() throws Exception {
        // The PNG goes in base64 into a multipart/related part referenced by cid:c1, with
        // notes.txt as a separate attachment.
        String png = java.util.Base64.getEncoder().encodeToString(MsgPreviewTest.PNG);
        Path eml = Files.writeString(tempDir.resolve("mail.eml"), "From: Alice Sender <alice@example.com>\n"
                + "To: Bob <bob@example.com>, carol@example.com\nCc: Dave <dave@example.com>\nSubject: Converted figures\n"
                + "Date: Mon, 15 Jan 2024 10:00:00 +0000\nX-Unread: 1\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"M\"\n\n"
                + "--M\nContent-Type: multipart/related; boundary=\"R\"\n\n--R\nContent-Type: text/html; charset=utf-8\n\n"
                + "<p>Chart: <img src=\"cid:c1\"></p>\n--R\nContent-Type: image/png\nContent-ID: <c1>\nContent-Transfer-Encoding: base64\n\n"
                + png + "\n--R--\n--M\nContent-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n\n"
                + "Some notes\n--M--\n");
        Path out = Files.createDirectories(tempDir.resolve("out"));
        // A mutable HashMap, because the body is changed and posted again for the conversion
        // without attachments.
        Map<String, Object> body = new HashMap<>(Map.of("inputPath", eml.toString(), "outputDir", out.toString(),
                "selectedFolder", "Inbox", "isIncludeAttachment", true));
        rest.postForObject("/api/msg/convert", body, Map.class);
        // The service picks the output name, so the single .msg is found by suffix.
        Path msg = files(out, ".msg").get(0);

        Map<String, Object> p = rest.postForObject("/api/msg/preview", Map.of("filePath", msg.toString()), Map.class);
        // Recipients come out grouped by header as in the source; "to" keeps the display name
        // quoted while "from" does not, and X-Unread: 1 gives isunreadRead true.
        assertThat(p).containsEntry("type", "email").containsEntry("subject", "Converted figures")
                .containsEntry("from", "Alice Sender <alice@example.com>").containsEntry("to", "\"Bob\" <bob@example.com>; carol@example.com")
                .containsEntry("cc", "\"Dave\" <dave@example.com>").containsEntry("bcc", "")
                .containsEntry("attachments", List.of("notes.txt")).containsEntry("isunreadRead", true);
        // The cid reference is replaced by a data URI, so the image shows in the body while the
        // attachment list names only notes.txt.
        assertThat((String) p.get("body")).contains("Chart:").contains("data:image/png;base64,");
        // Another reader of the compound file finds the subject where MS-OXMSG puts it.
        try (POIFSFileSystem fs = new POIFSFileSystem(msg.toFile());
                DocumentInputStream in = fs.createDocumentInputStream("__substg1.0_0037001F")) {
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_16LE)).isEqualTo("Converted figures");
        }

        // The second run goes to a fresh folder, so get(0) can't pick the first .msg.
        body.put("isIncludeAttachment", false);
        body.put("outputDir", Files.createDirectories(tempDir.resolve("bare")).toString());
        rest.postForObject("/api/msg/convert", body, Map.class);
        Path bare = files(tempDir.resolve("bare"), ".msg").get(0);
        assertThat(rest.postForObject("/api/msg/preview", Map.of("filePath", bare.toString()), Map.class)).containsEntry("attachments", List.of());
    }
}
