/*
 * Builds the MIME mail texts that the tests in this package write to disk, and wraps REST calls to
 * the service. post sends a JSON body and reads a map back. convert merges the caller's extra
 * parameters with the input and output paths before handing them to postQuery. preview always asks
 * for the unsanitized preview of one file. mbox3 joins multipart and plain messages behind From_
 * separator lines, so all three builders share one header layout.
 */
package com.example.EmlReader.mime;

import com.example.EmlReader.ServiceTestBase;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The test mails, and callers for the endpoints that take query parameters. */
abstract class MimeTestBase extends ServiceTestBase {

    /**
     * Base64 text of the PNG that the related part with Content-ID chart1 carries; the HTML body
     * refers to it as cid:chart1.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /** HTML body with an inline image (multipart/related), then notes.txt and report.pdf attached. */
    static String multipart(String subject) {
        // The related part sits inside the mixed one, so the HTML body and its inline image form
        // one unit and only notes.txt and report.pdf carry attachment dispositions; X-Priority 1
        // is what ReadingTest expects to see as priority High.
        return "From: Alice Sender <alice@example.com>\nTo: Bob <bob@example.com>, carol@example.com\nCc: dave@example.com\n"
                + "Subject: " + subject + "\nDate: Mon, 15 Jan 2024 10:00:00 +0000\nX-Priority: 1\nMIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"MIX\"\n\n--MIX\nContent-Type: multipart/related; boundary=\"REL\"\n\n"
                + "--REL\nContent-Type: text/html; charset=utf-8\n\n<html><body><p>See the <b>chart</b>:</p><img src=\"cid:chart1\"></body></html>\n"
                + "--REL\nContent-Type: image/png\nContent-ID: <chart1>\nContent-Transfer-Encoding: base64\n\n" + PNG + "\n--REL--\n"
                + "--MIX\nContent-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n\nAttached notes\n"
                + "--MIX\nContent-Type: application/pdf; name=\"report.pdf\"\nContent-Disposition: attachment; filename=\"report.pdf\"\n"
                + "Content-Transfer-Encoding: base64\n\nJVBERi0xLjQK\n--MIX--\n";
    }

    static String plain(String subject, String from, String body, boolean unread) {
        // The X-Unread line is added only when unread is true; the body starts after the blank
        // line that follows Content-Type.
        return "From: " + from + "\nTo: bob@example.com\nSubject: " + subject + "\nDate: Tue, 16 Jan 2024 09:30:00 +0000\n"
                + (unread ? "X-Unread: 1\n" : "") + "MIME-Version: 1.0\nContent-Type: text/plain; charset=utf-8\n\n" + body + "\n";
    }

    /** Three messages; the second has the body line "From the archive, ...", quoted in the mbox as ">From ". */
    static String mbox3() {
        // Each message is preceded by an mbox From_ line, and a blank line separates one message
        // from the next.
        return "From alice@example.com Mon Jan 15 10:00:00 2024\n" + multipart("Boxed report")
                + "\nFrom erin@example.com Tue Jan 16 09:30:00 2024\n"
                + plain("Boxed quote", "Erin <erin@example.com>", "Line one\n>From the archive, line two", true)
                + "\nFrom frank@example.com Tue Jan 16 09:30:00 2024\n" + plain("Boxed plain", "frank@example.com", "Third body", false) + "\n";
    }

    /**
     * The raw Map class makes the returned map unchecked, hence the suppression.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> post(String url, Object body) {
        return rest.postForObject(url, body, Map.class);
    }

    Map<String, Object> convert(String endpoint, Path input, Path out, Map<String, ?> more) {
        // A LinkedHashMap keeps the caller's entries first, in their order; inputPath and
        // outputDir then override any same keys in more, while selectedFolder defaults to Out only
        // when more lacks it.
        Map<String, Object> all = new LinkedHashMap<>(more);
        all.put("inputPath", input.toString());
        all.put("outputDir", out.toString());
        all.putIfAbsent("selectedFolder", "Out");
        return postQuery(endpoint, all, null);
    }

    Map<String, Object> preview(Path file) {
        // sanitize is fixed at false, so callers always get the body as the service renders it
        // without sanitizing.
        return post("/api/email/preview-path", Map.of("path", file.toString(), "sanitize", false));
    }
}
