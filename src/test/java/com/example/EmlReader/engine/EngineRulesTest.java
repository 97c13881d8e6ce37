/*
 * Checks the engine's conversion rules end to end through the query-parameter endpoints, each test
 * building its own input under the temp folder and reading back the written files and the report.
 * Together they cover the date filter, folder mirroring, allowed paths, the per-folder cap, single
 * mbox messages, attachments and the summary report.
 */
package com.example.EmlReader.engine;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The engine's rules: filters, folder walk, demo cap, mbox items, attachments and the report. */
class EngineRulesTest extends EngineTestBase {

    @Test
    void dateFilterKeepsOnlyMailInRange() throws Exception {
        Path in = tempDir.resolve("in");
        write(in.resolve("old.eml"), eml("Old", "Wed, 01 Jan 2020 10:00:00 +0000"));
        write(in.resolve("mid.eml"), eml("Mid", "Tue, 15 Jun 2021 10:00:00 +0000"));
        write(in.resolve("new.eml"), eml("New", "Sun, 01 Jan 2023 10:00:00 +0000"));
        // Only the June 2021 mail falls in 2021-01-01 to 2021-12-31; mail dropped by the filter is
        // not counted, so total is 1, not 3.
        Map<?, ?> answer = convert("/api/csv/convert", in, Map.of("startDate", "2021-01-01", "endDate", "2021-12-31"), null);
        assertThat(files(outputPath(answer), ".csv")).containsExactly("Mid.csv");
        assertThat(report(answer)).containsEntry("total", 1).containsEntry("success", 1);
    }

    @Test
    void subfoldersMirroredAndLimitedToAllowedPaths() throws Exception {
        Path in = tempDir.resolve("in");
        write(in.resolve("top.eml"), eml("Top"));
        write(in.resolve("Work/Deep/w.eml"), eml("Deep work"));
        write(in.resolve("Home/h.eml"), eml("Home"));
        write(in.resolve("Work/Lists.mbox"), mbox(eml("Listed")));
        // Without allowedPaths, every subfolder and the mbox get their own output folder,
        // mirroring the input tree.
        assertThat(files(outputPath(convert("/api/csv/convert", in, Map.of(), null)), ".csv"))
                .containsExactly("Home/Home.csv", "Top.csv", "Work/Deep/Deep work.csv", "Work/Lists/Listed.csv");
        // Allowing Work/Deep also admits its ancestor Work, so Work's Lists.mbox is read; Home is
        // neither, so skipped, while top-level files are written regardless.
        Map<?, ?> answer = convert("/api/csv/convert", in, Map.of(), List.of(in.resolve("Work").resolve("Deep").toString()));
        assertThat(files(outputPath(answer), ".csv")).containsExactly("Top.csv", "Work/Deep/Deep work.csv", "Work/Lists/Listed.csv");
    }

    @Test
    void demoModeCapsEachFolderAt25() throws Exception {
        Path in = tempDir.resolve("in");
        // 30 loose mails and 30 in one mbox, each above the cap of 25.
        String[] boxed = new String[30];
        for (int i = 0; i < 30; i++) {
            write(in.resolve("m" + i + ".eml"), eml("Mail " + i));
            boxed[i] = eml("Boxed " + i);
        }
        write(in.resolve("Sub/s.eml"), eml("Sub mail"));
        write(in.resolve("Big.mbox"), mbox(boxed));
        Map<?, ?> answer = convert("/api/csv/convert", in, Map.of(), null);
        Path out = outputPath(answer);
        // Names without a slash are the top folder's own files; the cap counts per folder or mbox,
        // so each gets its own 25.
        assertThat(files(out, ".csv")).filteredOn(f -> !f.contains("/")).hasSize(25);
        assertThat(files(out.resolve("Big"), ".csv")).hasSize(25);
        assertThat(files(out.resolve("Sub"), ".csv")).containsExactly("Sub mail.csv");
        // 25 + 25 + 1 = 51; mails skipped by the cap count neither as success nor as failed.
        assertThat(report(answer)).containsEntry("success", 51).containsEntry("failed", 0);
    }

    @Test
    void oneMessageOfAnMbox() throws Exception {
        Path box = write(tempDir.resolve("Box.mbox"), mbox(eml("First"), eml("Second"), eml("Third")));
        // box + ":1" names no real file and ends in digits, so it is read as the mbox message at
        // zero-based index 1, Second.
        Map<?, ?> answer = convert("/api/eml/convert", Path.of(box + ":1"), Map.of("format", "eml"), null);
        assertThat(files(outputPath(answer), ".eml")).containsExactly("Second.eml");
        assertThat(report(answer)).containsEntry("total", 1).containsEntry("success", 1);
    }

    @Test
    void attachmentsDroppedOrKept() throws Exception {
        Path eml = write(tempDir.resolve("att.eml"), emlWithAttachment("With note"));
        // Without isIncludeAttachment the EML keeps the body text but loses note.txt.
        Path dropped = outputPath(convert("/api/eml/convert", eml, Map.of("format", "eml"), null));
        assertThat(Files.readString(dropped.resolve("With note.eml"))).contains("See the note.").doesNotContain("note.txt");
        Path kept = outputPath(convert("/api/eml/convert", eml, Map.of("format", "eml", "isIncludeAttachment", true), null));
        assertThat(Files.readString(kept.resolve("With note.eml"))).contains("note.txt");
        // JSON output saves the attachment beside the file when it is included.
        Path json = outputPath(convert("/api/json/convert", eml, Map.of("isIncludeAttachment", true), null));
        assertThat(Files.readString(json.resolve("Attachment/With note/note.txt"))).contains("attached words");
        json = outputPath(convert("/api/json/convert", eml, Map.of(), null));
        // No Attachment folder is made when attachments are left out.
        assertThat(json.resolve("Attachment")).doesNotExist();
    }

    @Test
    void summaryReportCountsFailuresAndCanBeLeftOut() throws Exception {
        Path in = tempDir.resolve("in");
        write(in.resolve("a.eml"), eml("One"));
        write(in.resolve("b.eml"), eml("Two"));
        // Not a compound file, so loading it as .msg fails; it still counts in total and failed.
        write(in.resolve("broken.msg"), "not a compound file");
        Map<?, ?> answer = convert("/api/csv/convert", in, Map.of(), null);
        assertThat(report(answer)).containsEntry("total", 3).containsEntry("success", 2).containsEntry("failed", 1);
        assertThat(Files.readString(outputPath(answer).resolve("Summary_Report.txt")))
                .contains("Format:           CSV", "Total Items:      3", "Success:          2", "Failed:           1");
        // With includeReport false the two good mails are still written, but no
        // Summary_Report.txt.
        answer = convert("/api/csv/convert", in, Map.of("includeReport", false), null);
        assertThat(files(outputPath(answer), ".csv")).hasSize(2);
        assertThat(outputPath(answer).resolve("Summary_Report.txt")).doesNotExist();
    }
}
