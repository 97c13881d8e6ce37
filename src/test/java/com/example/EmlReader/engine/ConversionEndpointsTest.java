/*
 * Writes small mails under the temp folder, sends each to one conversion endpoint, and checks the
 * files written in the reported output folder and the report counts. The single-input cases go
 * through convert, which sends query parameters; the batch cases post a JSON body instead.
 */
package com.example.EmlReader.engine;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** One conversion per endpoint, run through the engine on mail the test writes. */
class ConversionEndpointsTest extends EngineTestBase {

    @Test
    void csvOfAFolder() throws Exception {
        Path in = tempDir.resolve("in");
        write(in.resolve("a.eml"), eml("Quarterly numbers"));
        Map<?, ?> answer = convert("/api/csv/convert", in, Map.of(), null);
        Path out = outputPath(answer);
        // The CSV is named after the message subject, not the input file a.eml.
        assertThat(files(out, ".csv")).containsExactly("Quarterly numbers.csv");
        assertThat(Files.readString(out.resolve("Quarterly numbers.csv")))
                .startsWith("Subject,From,To,Date").contains("\"Quarterly numbers\"", "alice@example.com", "bob@example.com");
        // Counts come back as JSON numbers, read into the map as Integer, so they compare with
        // plain int values.
        assertThat(report(answer)).containsEntry("total", 1).containsEntry("success", 1).containsEntry("failed", 0);
    }

    @Test
    void jsonOfAnEml() throws Exception {
        Path eml = write(tempDir.resolve("b.eml"), eml("Team lunch"));
        // A single .eml input is written straight into the export folder, not a subfolder.
        Path out = outputPath(convert("/api/json/convert", eml, Map.of(), null));
        String json = Files.readString(out.resolve("Team lunch.json"));
        assertThat(json).contains("\"subject\" : \"Team lunch\"", "alice@example.com", "Body of Team lunch", "\"type\" : \"email\"");
    }

    @Test
    void emlAndEmlx() throws Exception {
        Path eml = write(tempDir.resolve("c.eml"), eml("Plain one"));
        // The format parameter picks eml or emlx output on the same endpoint.
        Path out = outputPath(convert("/api/eml/convert", eml, Map.of("format", "eml"), null));
        assertThat(Files.readString(out.resolve("Plain one.eml"))).contains("Subject: Plain one", "Body of Plain one");

        Path emlx = write(tempDir.resolve("d.emlx"), emlx(eml("Apple one")));
        out = outputPath(convert("/api/eml/convert", emlx, Map.of("format", "emlx"), null));
        List<String> lines = Files.readAllLines(out.resolve("Apple one.emlx"));
        // An emlx starts with the message's byte count on its own line, then the message, then a
        // plist.
        assertThat(lines.get(0)).matches("\\d+\\s*");
        assertThat(String.join("\n", lines)).contains("Subject: Apple one", "Body of Apple one", "plist");
    }

    @Test
    void batchOfAFileAndAnMbox() throws Exception {
        Path eml = write(tempDir.resolve("e.eml"), eml("Loose mail"));
        Path box = write(tempDir.resolve("Archive.mbox"), mbox(eml("Boxed one"), eml("Boxed two")));
        Path outDir = Files.createTempDirectory(tempDir, "out");
        Map<?, ?> answer = rest.postForObject("/batch/convert", Map.of("inputPaths", List.of(eml.toString(), box.toString()),
                "outputDir", outDir.toString(), "selectedFolder", "Mine", "format", "eml"), Map.class);
        // The mbox's messages go into a subfolder named after it without .mbox, the loose file
        // beside it, and one report counts both inputs: 1 + 2 = 3.
        assertThat(files(outputPath(answer), ".eml")).containsExactly("Archive/Boxed one.eml", "Archive/Boxed two.eml", "Loose mail.eml");
        // The export folder name begins with selectedFolder and a space; what follows is not
        // pinned down.
        assertThat(outputPath(answer).getFileName().toString()).startsWith("Mine ");
        assertThat(report(answer)).containsEntry("total", 3).containsEntry("success", 3);
    }

    @Test
    void batchRefusesUnknownFormatAndNoInput() {
        // An unknown format is refused with 400 and a message before any conversion.
        ResponseEntity<Map> unknown = rest.postForEntity("/batch/convert",
                Map.of("inputPaths", List.of(tempDir.toString()), "outputDir", tempDir.toString(), "format", "xyz"), Map.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(unknown.getBody().get("message")).isEqualTo("Unsupported format: xyz");
        ResponseEntity<Map> none = rest.postForEntity("/batch/convert",
                Map.of("inputPaths", List.of(), "outputDir", tempDir.toString(), "format", "eml"), Map.class);
        assertThat(none.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(none.getBody().get("message")).isEqualTo("No input paths provided");
    }
}
