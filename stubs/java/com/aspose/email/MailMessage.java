// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * A MIME message (RFC 5322/2045) held as a Jakarta Mail MimeMessage. The bodies are the first
 * text/plain and text/html parts that are not attachments; the other parts of a
 * multipart/alternative are its alternate views; the parts of a multipart/related beside its root
 * are resources of the HTML body (inline images); every other leaf part is an attachment.
 */
public class MailMessage implements AutoCloseable {
    static final Session SESSION;
    static {
        Properties p = new Properties();
        p.setProperty("mail.mime.address.strict", "false");
        p.setProperty("mail.mime.allowutf8", "true");
        SESSION = Session.getInstance(p);
    }

    private final MimeMessage mime;
    private Part textPart, htmlPart;
    private final AttachmentCollection attachments = new AttachmentCollection();
    private final AlternateViewCollection views = new AlternateViewCollection();
    private final List<Part> resources = new ArrayList<>();
    boolean changed;

    /** Wraps a parsed MIME message (package contract with MapiMessage). */
    MailMessage(MimeMessage mime) {
        this.mime = mime;
        try {
            walk(mime);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable MIME structure: " + e.getMessage(), e);
        }
    }

    private void walk(Part p) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            boolean alt = p.isMimeType("multipart/alternative"), rel = p.isMimeType("multipart/related");
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart c = mp.getBodyPart(i);
                if (rel && i > 0) resources.add(c);
                else if (alt && !c.isMimeType("multipart/*") && !c.isMimeType("text/plain") && !c.isMimeType("text/html"))
                    views.add(new AlternateView(c));
                else walk(c);
            }
            return;
        }
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
        if (!attached && textPart == null && p.isMimeType("text/plain")) textPart = p;
        else if (!attached && htmlPart == null && p.isMimeType("text/html")) htmlPart = p;
        else attachments.list.add(new Attachment(this, p));
    }

    /** The message as MIME, reflecting every change made through this object. */
    MimeMessage toMimeMessage() {
        try {
            if (changed) mime.saveChanges();
            changed = false;
            return mime;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MailMessage load(String path) throws Exception {
        try (InputStream in = new java.io.FileInputStream(path)) {
            return load(in);
        }
    }

    /** Reads an EML, or an EMLX when the first line is the message's byte count. */
    public static MailMessage load(InputStream stream) throws Exception {
        BufferedInputStream in = new BufferedInputStream(stream);
        in.mark(32);
        String first = new String(in.readNBytes(20), StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0].trim();
        in.reset();
        if (!first.isEmpty() && first.chars().allMatch(Character::isDigit)) {
            for (int c = in.read(); c != '\n' && c != -1; c = in.read()) { }
            byte[] body = in.readNBytes(Integer.parseInt(first));
            MimeMessage m = parse(new ByteArrayInputStream(body));
            // The plist's flags: bit 0 is the read state.
            String plist = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            java.util.regex.Matcher f = java.util.regex.Pattern.compile("<key>flags</key>\\s*<integer>(\\d+)</integer>").matcher(plist);
            if (f.find() && (Long.parseLong(f.group(1)) & 1) == 0 && m.getHeader("X-Unread") == null) m.setHeader("X-Unread", "1");
            return new MailMessage(m);
        }
        return new MailMessage(parse(in));
    }

    public static MailMessage load(String path, LoadOptions options) throws Exception {
        // The options are ignored here, so loading with options is the same as load(path);
        // Aspose.Email applies the given LoadOptions when it reads the message.
        return load(path);
    }

    static MimeMessage parse(InputStream in) throws Exception {
        return new MimeMessage(SESSION, in) {
            @Override
            protected void updateMessageID() throws jakarta.mail.MessagingException {
                if (getHeader("Message-ID") == null) super.updateMessageID();
            }
        };
    }

    public String getSubject() {
        try {
            String s = mime.getSubject();
            return s == null ? "" : s;
        } catch (Exception e) {
            return "";
        }
    }

    public HeaderCollection getHeaders() { return new HeaderCollection(mime); }

    public MailAddress getFrom() {
        MailAddressCollection from = addresses("From");
        return from.isEmpty() ? null : from.get(0);
    }

    public void setFrom(MailAddress from) throws Exception { mime.setFrom(from.address); }

    public MailAddressCollection getTo() { return addresses("To"); }
    public MailAddressCollection getCC() { return addresses("Cc"); }
    public MailAddressCollection getCc() { return getCC(); }
    public MailAddressCollection getBcc() { return addresses("Bcc"); }

    private MailAddressCollection addresses(String header) {
        MailAddressCollection list = new MailAddressCollection();
        try {
            String value = mime.getHeader(header, ",");
            if (value != null)
                for (InternetAddress a : InternetAddress.parseHeader(value, false)) list.add(new MailAddress(a));
        } catch (Exception ignored) {
        }
        return list;
    }

    public java.util.Date getDate() {
        try {
            return mime.getSentDate();
        } catch (Exception e) {
            return null;
        }
    }

    /** High, Normal or Low, from X-Priority, Importance or Priority. */
    public String getPriority() {
        HeaderCollection h = getHeaders();
        String v = h.get_Item("X-Priority");
        if (v == null) v = h.get_Item("Importance");
        if (v == null) v = h.get_Item("Priority");
        if (v == null) return "Normal";
        v = v.trim().toLowerCase();
        if (v.startsWith("1") || v.startsWith("2") || v.startsWith("high") || v.startsWith("urgent")) return "High";
        if (v.startsWith("4") || v.startsWith("5") || v.startsWith("low") || v.startsWith("non-urgent")) return "Low";
        return "Normal";
    }

    public String getHtmlBody() { return htmlPart == null ? null : text(htmlPart); }

    /** The plain body, or the text of the HTML body when there is no plain one. */
    public String getBody() {
        if (textPart != null) return text(textPart);
        return htmlPart == null ? "" : Jsoup.parse(text(htmlPart)).wholeText().trim();
    }

    static String text(Part p) {
        try {
            Object o = p.getContent();
            return o instanceof String ? (String) o : new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.UnsupportedEncodingException e) {
            try {
                return new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            } catch (Exception ex) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public AttachmentCollection getAttachments() { return attachments; }

    public AlternateViewCollection getAlternateViews() { return views; }

    public void save(OutputStream stream, SaveOptions options) throws Exception {
        if (options instanceof MhtSaveOptions) {
            mhtml().writeTo(stream);
        } else if (options instanceof HtmlSaveOptions) {
            stream.write(page(true).html().getBytes(StandardCharsets.UTF_8));
        } else if (options.emlx) {
            ByteArrayOutputStream eml = new ByteArrayOutputStream();
            toMimeMessage().writeTo(eml);
            String unread = getHeaders().get_Item("X-Unread");
            int flags = "1".equals(unread) || "true".equalsIgnoreCase(unread) ? 0 : 1;
            stream.write((eml.size() + "\n").getBytes(StandardCharsets.US_ASCII));
            eml.writeTo(stream);
            stream.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                    + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n\t<key>flags</key>\n\t<integer>"
                    + flags + "</integer>\n</dict>\n</plist>\n").getBytes(StandardCharsets.UTF_8));
        } else {
            toMimeMessage().writeTo(stream);
        }
    }

    public void save(String path, SaveOptions options) throws Exception {
        try (OutputStream out = new java.io.FileOutputStream(path)) {
            save(out, options);
        }
    }

    /** The leaf parts an HTML rendering may refer to: the body's resources and the remaining attachments. */
    private List<Part> related() {
        List<Part> parts = new ArrayList<>(resources);
        for (Attachment a : attachments) parts.add(a.part);
        return parts;
    }

    /**
     * The rendered page: the header fields above the body (the HTML body, or the plain body
     * escaped). With inlineImages, cid: and Content-Location references become data: URIs.
     */
    private Document page(boolean inlineImages) throws Exception {
        Document doc;
        if (htmlPart != null) {
            doc = Jsoup.parse(text(htmlPart));
        } else {
            doc = Jsoup.parse("<html><head></head><body></body></html>");
            doc.body().appendElement("pre").attr("style", "font-family: inherit; white-space: pre-wrap;").text(getBody());
        }
        doc.charset(StandardCharsets.UTF_8);
        if (doc.title().isEmpty()) doc.title(getSubject());
        Element block = new Element("div").attr("style", "font-family: Arial, sans-serif; font-size: 10pt;");
        String sent = getDate() == null ? null
                : new java.text.SimpleDateFormat("EEEE, MMMM d, yyyy h:mm a", java.util.Locale.US).format(getDate());
        String[][] fields = {{"From", getFrom() == null ? null : getFrom().toString()}, {"Sent", sent},
                {"To", getTo().toString()}, {"Cc", getCC().toString()}, {"Subject", getSubject()}};
        for (String[] f : fields) {
            if (f[1] == null || f[1].isEmpty()) continue;
            Element line = block.appendElement("div");
            line.appendElement("b").text(f[0] + ": ");
            line.appendText(f[1]);
        }
        block.appendElement("hr");
        doc.body().prependChild(block);
        if (inlineImages) {
            for (Part p : related()) {
                String[] ids = p.getHeader("Content-ID");
                String[] loc = p.getHeader("Content-Location");
                String data = "data:" + new ContentType(p).getMediaType() + ";base64,"
                        + java.util.Base64.getEncoder().encodeToString(p.getInputStream().readAllBytes());
                for (Element img : doc.select("[src]")) {
                    String src = img.attr("src");
                    if ((ids != null && src.equalsIgnoreCase("cid:" + ids[0].replaceAll("^\\s*<|>\\s*$", "")))
                            || (loc != null && src.equals(loc[0].trim()))) img.attr("src", data);
                }
            }
        }
        return doc;
    }

    /** MHTML (RFC 2557): multipart/related, the page as text/html root, the images as its related parts. */
    private MimeMessage mhtml() throws Exception {
        MimeMessage out = new MimeMessage(SESSION);
        for (String h : new String[] {"From", "To", "Cc", "Subject", "Date"}) {
            String v = mime.getHeader(h, ",");
            if (v != null) out.setHeader(h, v);
        }
        MimeMultipart related = new MimeMultipart("related");
        MimeBodyPart root = new MimeBodyPart();
        root.setText(page(false).html(), "UTF-8", "html");
        related.addBodyPart(root);
        for (Part p : related()) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            p.writeTo(copy);
            related.addBodyPart(new MimeBodyPart(new ByteArrayInputStream(copy.toByteArray())));
        }
        out.setContent(related);
        out.saveChanges();
        return out;
    }

    public void dispose() { }

    @Override
    public void close() { dispose(); }
}
