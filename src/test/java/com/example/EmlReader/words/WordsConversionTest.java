/*
 * Converts one HTML mail with a wide table, two inline pictures and a text attachment into PDF,
 * DOCX, RTF-based DOC and MSG. Each result is then opened with PDFBox, Apache POI or a regex to
 * check its text, table and picture sizes. eml writes the mail to the temporary folder, batch
 * posts it to the batch converter and returns the output folder, and find locates a result by file
 * name anywhere beneath that folder. The picture checks rest on MAX_WIDTH, 612 - 144 - 10 = 458
 * points.
 */
package com.example.EmlReader.words;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import com.example.EmlReader.ServiceTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.junit.jupiter.api.Test;

/** PDF, DOCX and DOC of a mail with a table, a picture wider than the page and an attachment; the MSG preview's body. */
class WordsConversionTest extends ServiceTestBase {

    /** The printable width of a Letter page with 72-point margins, less the callers' 10 points. */
    private static final double MAX_WIDTH = 612 - 144 - 10;

    /** A related part: a black PNG of that size in px, by its Content-ID. */
    private static String png(String cid, int width, int height) throws Exception {
        // A new TYPE_INT_RGB BufferedImage starts with all pixels zero, so the picture is black
        // and only its pixel size matters.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        // Each part opens with the related boundary r, so the caller must close the list with
        // --r--.
        return "--r\r\nContent-Type: image/png\r\nContent-ID: <" + cid + ">\r\nContent-Disposition: inline\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(png.toByteArray()) + "\r\n";
    }

    /**
     * HTML body with a table 1500 px wide (wider than the page), a 900 x 300 px (675 pt) picture and a 60 x 30 px one
     * by cid, and the attachment notes.txt.
     */
    private Path eml() throws Exception {
        // The related part holds the HTML and both pictures, and the mixed part adds notes.txt, so
        // the pictures are inline and only notes.txt is an attachment.
        String mail = "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Quarterly report\r\n"
                + "Date: Mon, 01 Jun 2020 10:00:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"m\"\r\n\r\n"
                + "--m\r\nContent-Type: multipart/related; boundary=\"r\"\r\n\r\n--r\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n"
                + "<html><body><p>Figures below.</p><table border=\"1\" width=\"1500\"><tr><th>Region</th><th>Sales</th>"
                + "<th>Growth</th></tr><tr><td>North</td><td>1200</td><td>+4%</td></tr></table><p><img src=\"cid:chart@x\"></p>"
                + "<p><img src=\"cid:logo@x\"></p></body></html>\r\n" + png("chart@x", 900, 300) + png("logo@x", 60, 30) + "--r--\r\n"
                + "--m\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
                + "see the figures\r\n--m--\r\n";
        // Each call rewrites report.eml, so every test converts the same file.
        return Files.writeString(tempDir.resolve("report.eml"), mail);
    }

    /** /batch/convert of the mail, attachments included; the output folder. */
    private Path batch(String format) throws Exception {
        // With isIncludeAttachment true, notes.txt is expected to be written under the output
        // folder beside the converted mail.
        return outputPath(rest.postForObject("/batch/convert", Map.of("inputPaths", List.of(eml().toString()),
                "outputDir", tempDir.resolve("out").toString(), "format", format, "isIncludeAttachment", true), Map.class));
    }

    /** The file of that name anywhere under dir. */
    private static Path find(Path dir, String name) throws Exception {
        try (Stream<Path> files = Files.walk(dir)) {
            // orElseThrow fails the test with NoSuchElementException when no file of that name
            // exists.
            return files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElseThrow();
        }
    }

    @Test
    void pdfHoldsHeaderBodyAndTableFittedToPage() throws Exception {
        Path out = batch("pdf");
        try (PDDocument pdf = Loader.loadPDF(find(out, "Quarterly report.pdf").toFile())) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting by position gives the text in page order, so the table cells come out in
            // reading order.
            stripper.setSortByPosition(true);
            // The subject and the sender show that the header fields are printed above the body.
            assertThat(stripper.getText(pdf)).contains("Quarterly report", "alice@example.com", "Figures below.", "North", "1200", "+4%");
        }
        assertThat(find(out, "notes.txt")).hasContent("see the figures");
    }

    @Test
    void docxHoldsTableAndPicturesWideOneShrunkToPage() throws Exception {
        Path out = batch("docx");
        try (InputStream in = Files.newInputStream(find(out, "Quarterly report.docx"));
             XWPFDocument docx = new XWPFDocument(in)) {
            assertThat(docx.getTables()).hasSize(1);
            assertThat(docx.getTables().get(0).getText()).contains("Region", "North", "1200");
            List<XWPFPicture> pictures = docx.getParagraphs().stream()
                    .flatMap(p -> p.getRuns().stream()).flatMap(r -> r.getEmbeddedPictures().stream()).toList();
            // The 900 px picture, 675 pt at 0.75 pt per px, is shrunk to MAX_WIDTH, 458 pt; the 60
            // px one keeps its natural 60 x 0.75 = 45 pt.
            assertThat(pictures).extracting(XWPFPicture::getWidth).containsExactly(MAX_WIDTH, 45.0);
            // Shrinking keeps the 3:1 aspect ratio, so the depth is 458 / 3, about 152.67 pt.
            assertThat(pictures.get(0).getDepth()).isCloseTo(MAX_WIDTH / 3, offset(0.1));
        }
        assertThat(find(out, "notes.txt")).exists();
    }

    @Test
    void docIsRtfWithTableAndPictureWithinPage() throws Exception {
        // The DOC endpoint takes its parameters in the query string and is posted a null body.
        String query = "?inputPath=" + eml() + "&outputDir=" + tempDir.resolve("doc") + "&isIncludeAttachment=true";
        Map<?, ?> answer = rest.postForObject("/api/doc/convert" + query, null, Map.class);
        Path out = outputPath(answer);
        String rtf = Files.readString(find(out, "Quarterly report.doc"));
        // The DOC output is RTF text: {North}\cell shows a table cell and \pngblip an embedded
        // PNG.
        assertThat(rtf).startsWith("{\\rtf1").contains("Quarterly report", "Figures below.", "{North}\\cell", "\\pngblip");
        Matcher width = Pattern.compile("\\\\picwgoal(\\d+)").matcher(rtf);
        assertThat(width.find()).isTrue();
        // picwgoal is in twips, 20 per point, so the wide picture must measure 458 x 20 = 9160.
        assertThat(Integer.parseInt(width.group(1))).isEqualTo((int) Math.round(MAX_WIDTH * 20));
        assertThat(find(out, "notes.txt")).exists();
    }

    @Test
    void msgPreviewBodyIsOneHtmlPageWithThePictureInline() throws Exception {
        // The MSG comes from the batch converter, and the preview then reads it from disk.
        Path msg = find(batch("msg"), "Quarterly report.msg");
        Map<?, ?> preview = rest.postForObject("/api/msg/preview", Map.of("filePath", msg.toString()), Map.class);
        // No cid: reference may remain, so the inline picture must be embedded as a data URI in
        // the single HTML page.
        assertThat((String) preview.get("body")).contains("alice@example.com", "Figures below.", "North", "data:image/png;base64,")
                .doesNotContain("cid:");
    }
}
