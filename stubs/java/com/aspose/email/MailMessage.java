// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MailMessage implements AutoCloseable {
    /** Wraps a parsed MIME message (package contract with MapiMessage). */
    MailMessage(jakarta.mail.internet.MimeMessage mime) { throw new UnsupportedOperationException("TODO"); }

    /** The message as MIME, reflecting every change made through this object. */
    jakarta.mail.internet.MimeMessage toMimeMessage() { throw new UnsupportedOperationException("TODO"); }

    public static MailMessage load(String path) { throw new UnsupportedOperationException("TODO"); }
    public static MailMessage load(java.io.InputStream stream) { throw new UnsupportedOperationException("TODO"); }
    public static MailMessage load(String path, LoadOptions options) { throw new UnsupportedOperationException("TODO"); }
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public HeaderCollection getHeaders() { throw new UnsupportedOperationException("TODO"); }
    public MailAddress getFrom() { throw new UnsupportedOperationException("TODO"); }
    public void setFrom(MailAddress from) { throw new UnsupportedOperationException("TODO"); }
    public MailAddressCollection getTo() { throw new UnsupportedOperationException("TODO"); }
    public MailAddressCollection getCC() { throw new UnsupportedOperationException("TODO"); }
    public MailAddressCollection getCc() { throw new UnsupportedOperationException("TODO"); }
    public MailAddressCollection getBcc() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getDate() { throw new UnsupportedOperationException("TODO"); }
    public String getPriority() { throw new UnsupportedOperationException("TODO"); }
    public String getHtmlBody() { throw new UnsupportedOperationException("TODO"); }
    public String getBody() { throw new UnsupportedOperationException("TODO"); }
    public AttachmentCollection getAttachments() { throw new UnsupportedOperationException("TODO"); }
    public AlternateViewCollection getAlternateViews() { throw new UnsupportedOperationException("TODO"); }
    public void save(java.io.OutputStream stream, SaveOptions options) { throw new UnsupportedOperationException("TODO"); }
    public void save(String path, SaveOptions options) { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { }
    @Override
    public void close() { dispose(); }
}
