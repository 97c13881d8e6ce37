package com.example.EmlReader.engine;

import com.example.EmlReader.ServiceTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Tiny mail builders and a caller for the query-parameter conversion endpoints. */
abstract class EngineTestBase extends ServiceTestBase {

    static String eml(String subject, String date) {
        return "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: " + subject
                + "\r\nDate: " + date + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nBody of "
                + subject + "\r\n";
    }

    static String eml(String subject) {
        return eml(subject, "Mon, 01 Jun 2020 10:00:00 +0000");
    }

    /** A mail with a text body and one attachment, note.txt. */
    static String emlWithAttachment(String subject) {
        return "From: alice@example.com\r\nTo: bob@example.com\r\nSubject: " + subject
                + "\r\nDate: Mon, 01 Jun 2020 10:00:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee the note.\r\n"
                + "--b1\r\nContent-Type: text/plain; name=\"note.txt\"\r\nContent-Disposition: attachment; filename=\"note.txt\"\r\n\r\n"
                + "attached words\r\n--b1--\r\n";
    }

    static String mbox(String... messages) {
        StringBuilder sb = new StringBuilder();
        for (String m : messages) sb.append("From alice@example.com Mon Jun  1 10:00:00 2020\n").append(m.replace("\r\n", "\n")).append('\n');
        return sb.toString();
    }

    /** POSTs endpoint with the given query parameters (and allowedPaths as body) and returns the answer. */
    Map<?, ?> convert(String endpoint, Path input, Map<String, ?> params, List<String> allowedPaths) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>(params);
        all.put("inputPath", input.toString());
        all.put("outputDir", Files.createTempDirectory(tempDir, "out").toString());
        return postQuery(endpoint, all, allowedPaths);
    }

    /** Files under dir whose names end with ext, as paths relative to dir. */
    static List<String> files(Path dir, String ext) throws IOException {
        if (!Files.exists(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(ext)).map(p -> dir.relativize(p).toString().replace('\\', '/')).sorted().toList();
        }
    }
}
