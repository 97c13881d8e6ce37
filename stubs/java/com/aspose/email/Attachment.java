// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import jakarta.mail.Part;

/** A leaf MIME part of a message that is not one of its bodies. */
public class Attachment {
    final MailMessage owner;
    final Part part;

    Attachment(MailMessage owner, Part part) {
        this.owner = owner;
        this.part = part;
    }

    /** The file name (RFC 2231 or 2047 encoded names decoded), or for an attached message its subject. */
    public String getName() {
        try {
            String name = part.getFileName();
            if (name == null && part.isMimeType("message/rfc822"))
                name = ((jakarta.mail.Message) part.getContent()).getSubject() + ".eml";
            return name == null ? null : jakarta.mail.internet.MimeUtility.decodeText(name);
        } catch (Exception e) {
            return null;
        }
    }

    public String getContentId() {
        try {
            String[] id = part.getHeader("Content-ID");
            return id == null ? null : id[0].trim().replaceAll("^<|>$", "");
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when the part has no Content-Disposition field. */
    public ContentDisposition getContentDisposition() {
        try {
            String d = part.getDisposition();
            return d == null ? null : new ContentDisposition(d);
        } catch (Exception e) {
            return null;
        }
    }

    public ContentType getContentType() { return new ContentType(part); }

    /** Writes the decoded content. */
    public void save(String path) throws java.io.IOException {
        try (java.io.InputStream in = part.getInputStream()) {
            java.nio.file.Files.copy(in, java.nio.file.Path.of(path), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (jakarta.mail.MessagingException e) {
            throw new java.io.IOException(e);
        }
    }
}
