/*
 * Exercises the mbox reading endpoints and the attachment open, save and extract endpoints on
 * fixtures from MimeTestBase. A message inside an mbox is addressed as the mbox path, a colon and
 * its zero-based index, the same fileId the detail endpoint returns, and that id works wherever an
 * .eml path does.
 */
package com.example.EmlReader.mime;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The mbox reading endpoints, and opening, saving and extracting attachments. */
class MboxAndAttachmentsTest extends MimeTestBase {

    @Test
    void mboxListDetailAndCounts() throws Exception {
        Path box = write(tempDir.resolve("box/Inbox.mbox"), mbox3());
        String p = box.toString();
        // offset 1 with limit 5 on three messages returns the last two, in file order.
        List<?> list = rest.postForObject("/api/mbox/list", Map.of("mboxPath", p, "offset", 1, "limit", 5), List.class);
        assertThat(list.stream().map(m -> (Object) ((Map<?, ?>) m).get("subject")).toList()).containsExactly("Boxed quote", "Boxed plain");
        String stream = rest.postForObject("/api/mbox/stream-list", Map.of("mboxPath", p, "searchTerm", "erin"), String.class);
        // stream-list answers one JSON object per line; only the message from erin matches, at
        // index 1.
        assertThat(stream.trim().split("\n")).singleElement().asString().contains("\"index\":1", "Boxed quote");

        Map<String, Object> detail = post("/api/mbox/detail", Map.of("mboxPath", p, "index", 1));
        assertThat(detail).containsEntry("subject", "Boxed quote").containsEntry("fileId", p + ":1");
        assertThat((String) detail.get("body")).contains("Line one\nFrom the archive, line two");
        assertThat(post("/api/mbox/detail", Map.of("mboxPath", p, "index", 0))).containsEntry("attachments", List.of("notes.txt", "report.pdf"));

        assertThat(post("/api/mbox/count", Map.of("mboxPath", p))).containsEntry("count", 3);
        // Given the folder instead of the file, the count covers the mbox inside it.
        assertThat(post("/api/mbox/count", Map.of("mboxPath", box.getParent().toString()))).containsEntry("count", 3);
        assertThat(post("/api/mbox/unread-count", Map.of("mboxPath", p))).containsEntry("unreadCount", 1);
    }

    @Test
    void mboxIsToldFromAnEmlByItsFirstLine() throws Exception {
        Path eml = write(tempDir.resolve("one/a.eml"), plain("Loose", "erin@example.com", "From here on", false));
        // The mbox has no extension, so detection rests on content; the .eml has a body line
        // starting with "From " but not as its first line.
        Path box = write(tempDir.resolve("two/archive"), mbox3());
        assertThat(post("/api/mbox/is-mbox-file", Map.of("path", box.toString()))).containsEntry("isMboxFile", true);
        assertThat(post("/api/mbox/is-mbox-file", Map.of("path", eml.toString()))).containsEntry("isMboxFile", false);
        assertThat(post("/api/mbox/has-mbox", Map.of("path", box.getParent().toString()))).containsEntry("hasMbox", true);
        assertThat(post("/api/mbox/has-mbox", Map.of("path", eml.getParent().toString()))).containsEntry("hasMbox", false);
    }

    @Test
    void openAndSaveAnAttachmentOfAnEmlAndOfAnMboxMessage() throws Exception {
        Path eml = write(tempDir.resolve("r.eml"), multipart("Quarterly report"));
        Path box = write(tempDir.resolve("Inbox.mbox"), mbox3());
        for (String fileId : new String[] {eml.toString(), box + ":0"}) {
            // Index 1 is report.pdf and index 0 notes.txt both for the .eml and for message 0 of
            // the mbox.
            Map<?, ?> opened = rest.getForObject("/api/attachment/open?fileId={f}&index=1", Map.class, fileId);
            assertThat(opened.get("message")).isEqualTo("Opening report.pdf");
            assertThat(Files.readString(Path.of((String) opened.get("tempPath")))).isEqualTo("%PDF-1.4\n");

            Path target = Files.createTempDirectory(tempDir, "save");
            Map<String, Object> saved = postQuery("/api/attachment/save", Map.of("fileId", fileId, "index", 0, "targetPath", target.toString()), null);
            assertThat(saved).containsEntry("message", "Saved notes.txt");
            assertThat(Files.readString(target.resolve("notes.txt"))).isEqualTo("Attached notes");
        }
        // The .eml has two attachments, so index 2 is out of range and answers 400.
        assertThat(rest.getForEntity("/api/attachment/open?fileId={f}&index=2", String.class, eml.toString()).getStatusCode().value()).isEqualTo(400);
        List<String> openFiles = new ArrayList<>();
        // On Linux each entry of /proc/self/fd links to a file this process holds open, which
        // shows whether the mbox stayed open after the requests.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            // An entry can disappear between listing and reading, including the one for this
            // directory stream, so those failures are skipped.
            for (Path fd : fds) try { openFiles.add(Files.readSymbolicLink(fd).toString()); } catch (IOException closedMeanwhile) { }
        }
        assertThat(openFiles).as("the mbox is closed after the lookup").doesNotContain(box.toString());
    }

    @Test
    void extractFromAnMboxAFolderAFileAndAnMboxMessage() throws Exception {
        Path in = tempDir.resolve("in");
        Path box = write(in.resolve("Inbox.mbox"), mbox3());
        Path eml = write(in.resolve("sub/r.eml"), multipart("Loose report"));
        // Each case is input, include, exclude and expected file count; message 0 with include
        // "pdf,.txt" and exclude txt gives 1, so exclude wins and a leading dot is accepted.
        Object[][] cases = {{box, "", "", 2}, {in, "", "pdf", 2}, {eml, "txt", "", 1}, {box + ":0", "pdf,.txt", "txt", 1}};
        for (Object[] c : cases) {
            Path out = Files.createTempDirectory(tempDir, "out");
            Map<String, Object> answer = postQuery("/api/attachments/extract",
                    Map.of("inputPath", c[0].toString(), "outputDir", out.toString(), "include", c[1], "exclude", c[2]), null);
            assertThat(answer).containsEntry("success", true);
            List<String> names = found(out, "").stream().map(f -> f.getFileName().toString())
                    .filter(n -> !n.equals("Summary_Report.txt")).toList();
            assertThat(names).as("%s", c[0]).hasSize((Integer) c[3]).doesNotContain("chart1", "image.png");
            if (!c[2].toString().isEmpty()) assertThat(names).allMatch(n -> !n.endsWith("." + c[2]));
        }
        Map<String, Object> filteredOut = postQuery("/api/attachments/extract",
                Map.of("inputPath", box + ":0", "outputDir", tempDir.resolve("none").toString(), "startDate", "2025-01-01"), null);
        assertThat(report(filteredOut)).containsEntry("total", 0);

        // 200 Cyrillic letters take 400 bytes, more than a file name may hold, so that attachment can't be saved
        String longName = "*=UTF-8''" + "%D0%96".repeat(200) + ".txt";
        // The plain name parameter is replaced by an RFC 2231 encoded one, name*=UTF-8''...,
        // carrying the long name.
        write(tempDir.resolve("long/l.eml"), multipart("Long name").replace("name=\"notes.txt\"", "name" + longName));
        Map<String, Object> lost = postQuery("/api/attachments/extract",
                Map.of("inputPath", tempDir.resolve("long").toString(), "outputDir", tempDir.resolve("lost").toString()), null);
        // The report counts the unsavable attachment as failed and nothing as saved.
        assertThat(report(lost)).containsEntry("success", 0).containsEntry("failed", 1);
    }
}
