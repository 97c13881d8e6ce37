// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Element;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** The HTML root part of an MHTML document, its pictures (from the related parts) inlined as data URIs. */
public class Document {
    final org.jsoup.nodes.Document html;
    final Map<Element, Shape> shapes = new HashMap<>();
    private final List<Table> tables = new ArrayList<>();
    private final Section section = new Section();

    /**
     * The stream is always parsed as a MIME message and only its HTML part, or a text/plain part
     * as a pre block, becomes the content, whereas Aspose.Words detects and loads DOC, DOCX, RTF,
     * HTML and other formats.
     */
    public Document(InputStream stream) {
        try {
            MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), stream);
            Map<String, byte[]> related = new HashMap<>();
            String[] root = new String[2];
            collect(mime, related, root);
            html = Jsoup.parse(root[0] != null ? root[0] : "");
            if (root[0] == null && root[1] != null) html.body().appendElement("pre").text(root[1]);
            html.charset(StandardCharsets.UTF_8);
            for (Element img : html.select("img")) shapes.put(img, picture(img, related));
            for (Element t : html.select("table")) tables.add(new Table(t));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the MHTML document: " + e.getMessage(), e);
        }
    }

    public Document(String path) {
        this(open(path));
    }

    /** The whole file, read and closed at once, so that the caller can delete it. */
    private static InputStream open(String path) {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(Path.of(path)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot open " + path, e);
        }
    }

    /** The first text/html part is the root (root[0]), a text/plain one the fallback (root[1]); the other parts by Content-ID and Content-Location. */
    private static void collect(Part part, Map<String, byte[]> related, String[] root) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) collect(mp.getBodyPart(i), related, root);
        } else if (root[0] == null && part.isMimeType("text/html")) {
            root[0] = (String) part.getContent();
        } else if (root[1] == null && part.isMimeType("text/plain")) {
            root[1] = (String) part.getContent();
        } else {
            byte[] data = part.getInputStream().readAllBytes();
            String[] id = part.getHeader("Content-ID");
            if (id != null) related.put("cid:" + id[0].trim().replaceAll("^<|>$", ""), data);
            String[] location = part.getHeader("Content-Location");
            if (location != null) related.put(location[0].trim(), data);
        }
    }

    private static Shape picture(Element img, Map<String, byte[]> related) throws Exception {
        String src = img.attr("src").trim();
        byte[] data = src.startsWith("data:") && src.contains(";base64,")
                ? Base64.getMimeDecoder().decode(src.substring(src.indexOf(',') + 1)) : related.get(src);
        ImageInputStream in = data == null ? null : ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        Iterator<ImageReader> readers = in == null ? Collections.emptyIterator() : ImageIO.getImageReaders(in);
        if (!readers.hasNext()) return new Shape(img, null, false, px(img, "width", 0), px(img, "height", 0));
        ImageReader reader = readers.next();
        reader.setInput(in);
        // Only the size is read, so a JPEG that ImageIO cannot decode (CMYK, say) still counts.
        int width = reader.getWidth(0), height = reader.getHeight(0);
        boolean jpeg = reader.getFormatName().equalsIgnoreCase("jpeg");
        if (!jpeg && !reader.getFormatName().equalsIgnoreCase("png")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(ImageIO.read(new ByteArrayInputStream(data)), "png", png);
            data = png.toByteArray();
        }
        img.attr("src", "data:image/" + (jpeg ? "jpeg" : "png") + ";base64," + Base64.getEncoder().encodeToString(data));
        double w = px(img, "width", 0), h = px(img, "height", 0);
        if (w == 0) w = h == 0 ? width : h * width / height;
        if (h == 0) h = w * height / width;
        // CSS pixels are 1/96 inch, points 1/72.
        return new Shape(img, data, jpeg, w * 0.75, h * 0.75);
    }

    private static double px(Element img, String name, double fallback) {
        String v = img.attr(name).replace("px", "").trim();
        return v.matches("\\d+(\\.\\d+)?") ? Double.parseDouble(v) : fallback;
    }

    /**
     * Only two node types yield anything, every other type gives an empty collection, and the deep
     * flag is ignored, whereas Aspose.Words collects nodes of any type.
     */
    public NodeCollection getChildNodes(int nodeType, boolean deep) {
        List<Node> nodes = new ArrayList<>();
        if (nodeType == 5) nodes.addAll(tables);
        if (nodeType == 18) for (Element img : html.select("img")) nodes.add(shapes.get(img));
        return new NodeCollection(nodes);
    }

    public Section getFirstSection() {
        return section;
    }

    /**
     * Only PDF, DOCX and DOC are written, DOC as RTF, and any other format throws, whereas
     * Aspose.Words saves many more formats.
     */
    public void save(String path, int saveFormat) {
        try (OutputStream out = Files.newOutputStream(Path.of(path))) {
            PageSetup ps = section.getPageSetup();
            if (saveFormat == SaveFormat.PDF) {
                org.jsoup.nodes.Document page = html.clone();
                page.head().appendElement("style").text("@page{size:" + ps.getPageWidth() + "pt " + ps.pageHeight
                        + "pt;margin:" + ps.margin + "pt " + ps.getRightMargin() + "pt " + ps.margin + "pt " + ps.getLeftMargin() + "pt}");
                PdfRendererBuilder pdf = new PdfRendererBuilder();
                pdf.withW3cDocument(new W3CDom().fromJsoup(page), null);
                pdf.toStream(out);
                pdf.run();
            } else if (saveFormat == SaveFormat.DOCX) {
                new DocxWriter(this).write(out);
            } else if (saveFormat == SaveFormat.DOC) {
                new RtfWriter(this).write(out);
            } else {
                throw new IllegalArgumentException("Unsupported save format " + saveFormat);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot save " + path + ": " + e.getMessage(), e);
        }
    }

    /** One self-contained HTML page: the pictures are already data URIs. */
    public void save(OutputStream stream, HtmlSaveOptions options) {
        try {
            // The options are ignored and the same HTML is written whatever they ask, whereas
            // Aspose.Words applies them.
            stream.write(html.outerHtml().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the HTML: " + e.getMessage(), e);
        }
    }
}
