// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Header;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.InternetHeaders;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * An Outlook item as MAPI properties (MS-OXPROPS tags), with its recipients and attachments; read
 * from and saved to a .msg file (MsgFile), and turned from and into a MIME message.
 */
public class MapiMessage implements AutoCloseable {
    static final long SUBJECT = 0x0037001FL, MESSAGE_CLASS = 0x001A001FL, FLAGS = 0x0E070003L, BODY = 0x1000001FL,
            HTML = 0x10130102L, HEADERS = 0x007D001FL, SUBMIT_TIME = 0x00390040L, DELIVERY_TIME = 0x0E060040L,
            SENDER_NAME = 0x0C1A001FL, SENDER_EMAIL = 0x0C1F001FL, SENDER_SMTP = 0x5D01001FL, CODEPAGE = 0x3FDE0003L,
            MESSAGE_ID = 0x1035001FL, DISPLAY_NAME = 0x3001001FL, EMAIL = 0x3003001FL, SMTP = 0x39FE001FL,
            RECIPIENT_TYPE = 0x0C150003L, ATTACH_FLAGS = 0x37140003L, CONTENT_ID = 0x3712001FL;

    final MapiPropertyCollection props = new MapiPropertyCollection();
    final MapiRecipientCollection recipients = new MapiRecipientCollection();
    final MapiAttachmentCollection attachments = new MapiAttachmentCollection();
    /** Named properties of the file: property id to "{guid}#lid" or "{guid}/name". */
    final Map<Integer, String> names;

    MapiMessage(Map<Integer, String> names) { this.names = names; }

    /** The message an item of toMapiMessageItem() was made from (package contract with FolderInfo). */
    static MapiMessage fromItem(IMapiMessageItem item) { return ((MapiItem) item).msg; }

    public static MapiMessage load(InputStream stream) {
        try {
            return MsgFile.read(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MapiMessage load(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(java.io.OutputStream stream) {
        try {
            MsgFile.write(this, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The tag of a named property in this file, or 0 when the file names no such property. */
    long namedTag(String guid, int lid, int type) {
        String key = guid + "#" + Integer.toHexString(lid);
        for (Map.Entry<Integer, String> e : names.entrySet())
            if (e.getValue().equalsIgnoreCase(key)) return ((long) e.getKey() << 16) | type;
        return 0;
    }

    public IMapiMessageItem toMapiMessageItem() {
        String c = getMessageClass() == null ? "" : getMessageClass().toUpperCase();
        if (c.startsWith("IPM.CONTACT")) return new MapiContact(this);
        if (c.startsWith("IPM.APPOINTMENT") || c.startsWith("IPM.SCHEDULE.MEETING")) return new MapiCalendar(this);
        if (c.startsWith("IPM.TASK")) return new MapiTask(this);
        if (c.startsWith("IPM.STICKYNOTE")) return new MapiNote(this);
        if (c.startsWith("IPM.ACTIVITY")) return new MapiJournal(this);
        return null;
    }

    public String getMessageClass() { return props.str(MESSAGE_CLASS); }
    public void setMessageClass(String messageClass) { props.putString(MESSAGE_CLASS, messageClass); }

    public long getFlags() {
        MapiProperty p = props.get_Item(FLAGS);
        return p == null ? 0 : p.getLong() & 0xFFFFFFFFL;
    }

    /** The header fields of PidTagTransportMessageHeaders; none when the item has none. */
    public HeaderCollection getHeaders() { return new HeaderCollection(headers()); }

    private InternetHeaders headers() {
        String h = props.str(HEADERS);
        try {
            return new InternetHeaders(new ByteArrayInputStream((h == null ? "" : h).getBytes(StandardCharsets.UTF_8)));
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public MapiPropertyCollection getProperties() { return props; }
    public void setProperty(MapiProperty property) { props.add(property); }
    public String getPropertyString(long tag) { return props.str(tag); }

    public java.util.Date getPropertyDateTime(long tag) {
        MapiProperty p = props.get_Item(tag);
        return p == null ? null : p.getDate();
    }

    public java.util.Date getClientSubmitTime() { return getPropertyDateTime(SUBMIT_TIME); }
    public java.util.Date getDeliveryTime() { return getPropertyDateTime(DELIVERY_TIME); }
    public String getSubject() { return props.str(SUBJECT); }

    public String getSenderName() {
        String n = props.str(SENDER_NAME);
        return n != null ? n : props.str(0x0042001FL);
    }

    public String getSenderEmailAddress() {
        String e = props.str(SENDER_EMAIL);
        return e != null ? e : props.str(0x0065001FL);
    }

    public String getBody() { return props.str(BODY); }

    /** PidTagHtml, decoded with PidTagInternetCodepage (UTF-8 when it has none). */
    public String getBodyHtml() {
        MapiProperty p = props.get_Item(HTML);
        if (p == null) return props.str(0x1013001FL);
        MapiProperty cp = props.get_Item(CODEPAGE);
        Charset cs = StandardCharsets.UTF_8;
        if (cp != null && cp.getInt32() != 65001) {
            int n = cp.getInt32();
            try {
                cs = Charset.forName(n >= 28591 && n <= 28605 ? "ISO-8859-" + (n - 28590) : "cp" + n);
            } catch (RuntimeException unknown) { }
        }
        return new String(p.data, cs);
    }

    public String getDisplayTo() {
        String d = props.str(0x0E04001FL);
        if (d != null) return d;
        List<String> to = new ArrayList<>();
        for (MapiRecipient r : recipients) if (r.getRecipientType() == 1) to.add(r.getDisplayName());
        return String.join("; ", to);
    }

    public MapiAttachmentCollection getAttachments() { return attachments; }
    public MapiRecipientCollection getRecipients() { return recipients; }
    public void dispose() { }
    @Override
    public void close() { dispose(); }

    // ---- MIME to MAPI ----

    /**
     * The MAPI messages that toMailMessage made each MIME message from: converting such a mail back
     * starts from the properties that MIME has no form for (message class, named properties).
     */
    private static final Map<MimeMessage, MapiMessage> ORIGINS = Collections.synchronizedMap(new WeakHashMap<>());

    public static MapiMessage fromMailMessage(MailMessage message) {
        try {
            MimeMessage mime = message.toMimeMessage();
            return fromMime(mime, ORIGINS.get(mime));
        } catch (MessagingException | IOException e) {
            throw new IllegalArgumentException("Cannot convert the message: " + e.getMessage(), e);
        }
    }

    private static MapiMessage fromMime(MimeMessage mime, MapiMessage origin) throws MessagingException, IOException {
        MapiMessage m = new MapiMessage(origin == null ? new HashMap<>() : origin.names);
        MapiPropertyCollection p = m.props;
        if (origin != null) {
            p.map.putAll(origin.props.map);
            p.map.keySet().removeAll(List.of(BODY, HTML));
        }
        else p.putString(MESSAGE_CLASS, "IPM.Note");
        p.putLong(0x340D0003L, 0x40000);
        p.putString(SUBJECT, mime.getSubject());
        p.putString(MESSAGE_ID, mime.getMessageID());
        Address[] from = mime.getFrom();
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            InternetAddress a = (InternetAddress) from[0];
            String name = a.getPersonal() != null ? a.getPersonal() : a.getAddress();
            p.putString(SENDER_NAME, name);
            p.putString(0x0042001FL, name);
            for (long tag : new long[] {SENDER_EMAIL, 0x0065001FL, SENDER_SMTP}) p.putString(tag, a.getAddress());
            p.putString(0x0C1E001FL, "SMTP");
            p.putString(0x0064001FL, "SMTP");
        }
        if (mime.getSentDate() != null) {
            p.add(MapiProperty.ofDate(SUBMIT_TIME, mime.getSentDate()));
            p.add(MapiProperty.ofDate(DELIVERY_TIME, mime.getSentDate()));
        }
        RecipientType[] types = {RecipientType.TO, RecipientType.CC, RecipientType.BCC};
        long[] display = {0x0E04001FL, 0x0E03001FL, 0x0E02001FL};
        for (int t = 0; t < 3; t++) {
            List<String> shown = new ArrayList<>();
            Address[] list = mime.getRecipients(types[t]);
            for (Address ad : list == null ? new Address[0] : list) {
                if (!(ad instanceof InternetAddress)) continue;
                InternetAddress a = (InternetAddress) ad;
                MapiRecipient r = new MapiRecipient();
                String name = a.getPersonal() != null ? a.getPersonal() : a.getAddress();
                r.props.putString(DISPLAY_NAME, name);
                r.props.putString(EMAIL, a.getAddress());
                r.props.putString(SMTP, a.getAddress());
                r.props.putString(0x3002001FL, "SMTP");
                r.props.putLong(RECIPIENT_TYPE, t + 1);
                r.props.putLong(0x30000003L, m.recipients.size());
                m.recipients.add(r);
                shown.add(name);
            }
            p.putString(display[t], String.join("; ", shown));
        }
        walk(mime, m);
        p.putString(HEADERS, String.join("\r\n", Collections.list(mime.getAllHeaderLines())) + "\r\n\r\n");
        String unread = mime.getHeader("X-Unread", null);
        boolean isUnread = unread != null && (unread.trim().equals("1") || unread.trim().equalsIgnoreCase("true"));
        p.putLong(FLAGS, (isUnread ? 0 : 1) | (m.attachments.isEmpty() ? 0 : 0x10));
        String importance = mime.getHeader("Importance", null);
        p.putLong(0x00170003L, "high".equalsIgnoreCase(importance) ? 2 : "low".equalsIgnoreCase(importance) ? 0 : 1);
        return m;
    }

    /** The first text/plain and text/html parts that are not attachments are the bodies; other leaves attachments. */
    private static void walk(Part part, MapiMessage m) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) walk(mp.getBodyPart(i), m);
            return;
        }
        String disp = part.getDisposition(), name = part.getFileName();
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disp) || name != null;
        if (!attached && part.isMimeType("text/plain") && m.props.get_Item(BODY) == null) {
            m.props.putString(BODY, String.valueOf(part.getContent()));
            return;
        }
        if (!attached && part.isMimeType("text/html") && m.props.get_Item(HTML) == null) {
            m.props.add(new MapiProperty(HTML, String.valueOf(part.getContent()).getBytes(StandardCharsets.UTF_8)));
            m.props.putLong(CODEPAGE, 65001);
            return;
        }
        MapiAttachment a = new MapiAttachment();
        String cid = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
        if (cid != null) cid = cid.replaceAll("^\\s*<|>\\s*$", "");
        boolean inline = cid != null && !Part.ATTACHMENT.equalsIgnoreCase(disp) || Part.INLINE.equalsIgnoreCase(disp);
        if (name != null) {
            name = MimeUtility.decodeText(name);
            a.props.putString(0x3707001FL, name);
            a.props.putString(DISPLAY_NAME, name);
            if (name.contains(".")) a.props.putString(0x3703001FL, name.substring(name.lastIndexOf('.')));
        }
        a.props.putLong(0x37050003L, 1);
        a.props.add(new MapiProperty(0x37010102L, part.getInputStream().readAllBytes()));
        a.props.putString(0x370E001FL, part.getContentType().split(";")[0].trim().toLowerCase());
        a.props.putString(CONTENT_ID, cid);
        a.props.putLong(ATTACH_FLAGS, inline ? 4 : 0);
        if (inline) a.props.add(new MapiProperty(0x7FFE000BL, new byte[] {1}));
        m.attachments.add(a);
    }

    // ---- MAPI to MIME ----

    public MailMessage toMailMessage(MailConversionOptions options) {
        // The options argument is ignored here, so every call converts the same way, while
        // Aspose.Email applies MailConversionOptions settings such as TNEF conversion to the
        // result.
        try {
            MimeMessage mime = toMime();
            ORIGINS.put(mime, this);
            return new MailMessage(mime);
        } catch (MessagingException | IOException e) {
            throw new IllegalStateException("Cannot convert the message: " + e.getMessage(), e);
        }
    }

    private MimeMessage toMime() throws MessagingException, IOException {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        for (Header h : Collections.list(headers().getAllHeaders())) {
            String n = h.getName();
            if (!n.regionMatches(true, 0, "Content-", 0, 8) && !n.equalsIgnoreCase("MIME-Version")) mime.addHeader(n, h.getValue());
        }
        if (getSubject() != null) mime.setSubject(getSubject(), "UTF-8");
        String sender = props.str(SENDER_SMTP) != null ? props.str(SENDER_SMTP) : getSenderEmailAddress();
        if (sender != null) mime.setFrom(new InternetAddress(sender, getSenderName(), "UTF-8"));
        if (!recipients.isEmpty()) {
            RecipientType[] types = {RecipientType.TO, RecipientType.CC, RecipientType.BCC};
            for (int t = 0; t < 3; t++) {
                List<Address> list = new ArrayList<>();
                for (MapiRecipient r : recipients) {
                    if (r.getRecipientType() != t + 1) continue;
                    String address = r.props.str(SMTP) != null ? r.props.str(SMTP) : r.getEmailAddress();
                    String name = address != null && address.equalsIgnoreCase(r.getDisplayName()) ? null : r.getDisplayName();
                    list.add(new InternetAddress(address == null ? "" : address, name, "UTF-8"));
                }
                mime.setRecipients(types[t], list.isEmpty() ? null : list.toArray(new Address[0]));
            }
        }
        if (getClientSubmitTime() != null) mime.setSentDate(getClientSubmitTime());
        if ((getFlags() & 1) == 0) mime.setHeader("X-Unread", "1");
        else mime.removeHeader("X-Unread");

        // Only PidTagBody and the HTML property feed the MIME body, so an item whose body exists
        // only as compressed RTF comes out with an empty text/plain body, whereas Aspose.Email
        // derives the body from the RTF.
        String text = getBody(), html = getBodyHtml();
        List<MimeBodyPart> inline = new ArrayList<>(), files = new ArrayList<>();
        for (MapiAttachment a : attachments) {
            MapiProperty f = a.props.get_Item(ATTACH_FLAGS);
            String cid = a.props.str(CONTENT_ID);
            boolean isInline = html != null && (f != null && (f.getLong() & 4) != 0 || cid != null && html.contains("cid:" + cid));
            (isInline ? inline : files).add(part(a, isInline));
        }
        Object body = text;
        String sub = "plain";
        if (html != null) {
            Object h = inline.isEmpty() ? html : multi("related", part(html, "html"), inline);
            body = text == null ? h : multi("alternative", part(text, "plain"), List.of(part(h, "html")));
            sub = "html";
        }
        if (body == null) body = "";
        if (!files.isEmpty()) body = multi("mixed", part(body, sub), files);
        if (body instanceof Multipart) mime.setContent((Multipart) body);
        else mime.setText((String) body, "UTF-8", sub);
        mime.saveChanges();
        if (getClientSubmitTime() == null) mime.removeHeader("Date");
        if (props.str(MESSAGE_ID) != null) mime.setHeader("Message-ID", props.str(MESSAGE_ID));
        return mime;
    }

    private static MimeBodyPart part(Object content, String subtype) throws MessagingException {
        MimeBodyPart p = new MimeBodyPart();
        if (content instanceof Multipart) p.setContent((Multipart) content);
        else p.setText((String) content, "UTF-8", subtype);
        return p;
    }

    private static Multipart multi(String subtype, MimeBodyPart first, List<MimeBodyPart> rest) throws MessagingException {
        MimeMultipart mp = new MimeMultipart(subtype);
        mp.addBodyPart(first);
        for (MimeBodyPart p : rest) mp.addBodyPart(p);
        return mp;
    }

    private static MimeBodyPart part(MapiAttachment a, boolean inline) throws MessagingException, IOException {
        MimeBodyPart p = new MimeBodyPart();
        String name = a.getLongFileName() != null ? a.getLongFileName() : a.getDisplayName();
        if (a.embedded != null) {
            p.setContent(a.embedded.toMime(), "message/rfc822");
            if (name == null) name = a.embedded.getSubject() + ".eml";
        } else {
            String type = a.getMimeTag() != null ? a.getMimeTag() : name == null ? null : java.net.URLConnection.guessContentTypeFromName(name);
            if (type == null) type = "application/octet-stream";
            p.setDataHandler(new DataHandler(new ByteArrayDataSource(a.data(), type)));
        }
        if (name != null) p.setFileName(name);
        if (a.props.str(CONTENT_ID) != null) p.setContentID("<" + a.props.str(CONTENT_ID) + ">");
        p.setDisposition(inline ? Part.INLINE : Part.ATTACHMENT);
        return p;
    }
}
