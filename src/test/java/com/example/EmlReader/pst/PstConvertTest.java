/*
 * Posts folders of .eml and .vcf files to the PST convert endpoint and checks both the report
 * counts and the files written. Each .pst is read back as a ZIP whose entries are folders,
 * numbered .msg items and a store.txt. convert builds the request and asserts success before
 * returning the report, and read loads every ZIP entry into a map keyed by name. One test checks
 * folder mirroring, the date filter and where contacts are filed; the other forces the output into
 * numbered parts.
 */
package com.example.EmlReader.pst;

import static org.assertj.core.api.Assertions.assertThat;

import com.aspose.email.MapiMessage;
import com.example.EmlReader.ServiceTestBase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;

/** POST /api/pst/convert, its output read back from the PST stand-in's ZIP form. */
class PstConvertTest extends ServiceTestBase {

    @Test
    void onePstMirrorsFoldersFiltersByDateAndFilesContactsInTheirFolder() throws Exception {
        Path in = tempDir.resolve("in");
        write(in.resolve("Inbox/a.eml"), eml("a", "2024", "hello"));
        write(in.resolve("Inbox/Sub/b.eml"), eml("b", "2024", "world"));
        // Dated 2001, before the 2020-01-01 start date, so it is left out of the store.
        write(in.resolve("old.eml"), eml("old", "2001", "too old"));
        write(in.resolve("ann.vcf"), "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nN:Lee;Ann;;;\r\nEMAIL:ann@example.com\r\nEND:VCARD\r\n");

        // Four input files are counted; old.eml is filtered out without counting as a failure, so
        // success is 3 and failed 0.
        Map<String, Object> report = convert(in, 0, "2020-01-01");
        assertThat(report).containsEntry("total", 4).containsEntry("success", 3).containsEntry("failed", 0)
                .containsEntry("pstParts", 1);

        List<Path> psts = found(tempDir.resolve("out"), ".pst");
        assertThat(psts).extracting(p -> p.getFileName().toString()).containsExactly("mail.pst");
        Map<String, byte[]> entries = read(psts.get(0));
        // Items are numbered per folder, so Inbox and Inbox/Sub each hold a 1.msg; the vCard from
        // the input root goes into a Contacts folder.
        assertThat(entries.keySet()).containsExactlyInAnyOrder("Inbox/", "Inbox/1.msg", "Inbox/Sub/", "Inbox/Sub/1.msg",
                "Contacts/", "Contacts/1.msg", "store.txt");
        // store.txt lists the display name, then each folder's path and container class separated
        // by a tab.
        assertThat(new String(entries.get("store.txt"))).contains("display name\tmail", "Inbox/\tIPF.Note",
                "Contacts/\tIPF.Contact");
        // Loading the entries as MAPI messages shows that the subject and the contact message
        // class survive conversion.
        assertThat(MapiMessage.load(new ByteArrayInputStream(entries.get("Inbox/Sub/1.msg"))).getSubject()).isEqualTo("b");
        assertThat(MapiMessage.load(new ByteArrayInputStream(entries.get("Contacts/1.msg"))).getMessageClass())
                .isEqualTo("IPM.Contact");
    }

    @Test
    void splitPstWritesNumberedPartsAndCountsThem() throws Exception {
        Path in = tempDir.resolve("in");
        // A fixed seed makes the random bodies the same on every run.
        Random random = new Random(1);
        for (int i = 1; i <= 3; i++) {
            // 700,000 random bytes become about 0.93 MB of Base64 text per mail that barely
            // compresses, so three mails push the output past a single part.
            byte[] noise = new byte[700_000];
            random.nextBytes(noise);
            write(in.resolve(i + ".eml"), eml("big " + i, "2024", Base64.getMimeEncoder().encodeToString(noise)));
        }

        Map<String, Object> report = convert(in, 1, null);
        assertThat(report).containsEntry("total", 3).containsEntry("success", 3);

        List<Path> psts = found(tempDir.resolve("out"), ".pst");
        // More than one part must be written, and their number must equal the report's pstParts.
        assertThat(psts.size()).isGreaterThan(1).isEqualTo(report.get("pstParts"));
        int items = 0;
        for (int i = 0; i < psts.size(); i++) {
            // Parts are named mail_part_1.pst, mail_part_2.pst and so on, in the order found
            // returns them.
            assertThat(psts.get(i).getFileName().toString()).isEqualTo("mail_part_" + (i + 1) + ".pst");
            items += read(psts.get(i)).keySet().stream().filter(n -> n.endsWith(".msg")).count();
        }
        // Splitting must neither lose nor repeat items: the three mails appear once across all
        // parts.
        assertThat(items).isEqualTo(3);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> convert(Path in, int splitPst, String startDate) {
        // Map.of rejects null values, so startDate is put into the HashMap afterwards; the split
        // test sends it as null.
        Map<String, Object> request = new HashMap<>(Map.of("inputPaths", List.of(in.toString()),
                "outputDir", tempDir.resolve("out").toString(), "selectedFolder", "mail", "splitPst", splitPst));
        request.put("startDate", startDate);
        Map<String, Object> body = rest.postForObject("/api/pst/convert", request, Map.class);
        // A failed conversion stops the test here, before the report is read.
        assertThat(body).containsEntry("success", true);
        return (Map<String, Object>) body.get("report");
    }

    static String eml(String subject, String year, String body) {
        // Only the year of the Date changes between mails, which is what the date filter needs;
        // all lines end in CRLF.
        return "From: Al <al@example.com>\r\nTo: bo@example.com\r\nSubject: " + subject + "\r\nDate: Mon, 1 Jan "
                + year + " 10:00:00 +0000\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body + "\r\n";
    }

    static Map<String, byte[]> read(Path zip) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // ZipInputStream yields one entry's bytes at a time, so each entry is read fully
            // before the next; folder entries come out as empty arrays.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }
}
