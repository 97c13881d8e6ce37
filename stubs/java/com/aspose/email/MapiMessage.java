// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiMessage implements AutoCloseable {
    /** The message an item of toMapiMessageItem() was made from (package contract with FolderInfo). */
    static MapiMessage fromItem(IMapiMessageItem item) { throw new UnsupportedOperationException("TODO"); }

    public static MapiMessage load(java.io.InputStream stream) { throw new UnsupportedOperationException("TODO"); }
    public static MapiMessage load(String path) { throw new UnsupportedOperationException("TODO"); }
    public static MapiMessage fromMailMessage(MailMessage message) { throw new UnsupportedOperationException("TODO"); }
    public MailMessage toMailMessage(MailConversionOptions options) { throw new UnsupportedOperationException("TODO"); }
    public IMapiMessageItem toMapiMessageItem() { throw new UnsupportedOperationException("TODO"); }
    public String getMessageClass() { throw new UnsupportedOperationException("TODO"); }
    public void setMessageClass(String messageClass) { throw new UnsupportedOperationException("TODO"); }
    public long getFlags() { throw new UnsupportedOperationException("TODO"); }
    public HeaderCollection getHeaders() { throw new UnsupportedOperationException("TODO"); }
    public MapiPropertyCollection getProperties() { throw new UnsupportedOperationException("TODO"); }
    public void setProperty(MapiProperty property) { throw new UnsupportedOperationException("TODO"); }
    public String getPropertyString(long tag) { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getPropertyDateTime(long tag) { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getClientSubmitTime() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getDeliveryTime() { throw new UnsupportedOperationException("TODO"); }
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public String getSenderName() { throw new UnsupportedOperationException("TODO"); }
    public String getSenderEmailAddress() { throw new UnsupportedOperationException("TODO"); }
    public String getBody() { throw new UnsupportedOperationException("TODO"); }
    public String getBodyHtml() { throw new UnsupportedOperationException("TODO"); }
    public String getDisplayTo() { throw new UnsupportedOperationException("TODO"); }
    public MapiAttachmentCollection getAttachments() { throw new UnsupportedOperationException("TODO"); }
    public MapiRecipientCollection getRecipients() { throw new UnsupportedOperationException("TODO"); }
    public void save(java.io.OutputStream stream) { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { }
    @Override
    public void close() { dispose(); }
}
