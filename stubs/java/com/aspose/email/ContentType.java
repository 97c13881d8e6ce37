// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A Content-Type field value (RFC 2045); an unreadable one counts as application/octet-stream. */
public class ContentType {
    private jakarta.mail.internet.ContentType type;

    ContentType(jakarta.mail.Part part) {
        try {
            type = new jakarta.mail.internet.ContentType(part.getContentType());
        } catch (Exception e) {
            type = new jakarta.mail.internet.ContentType("application", "octet-stream", null);
        }
    }

    public String getName() { return type.getParameter("name"); }
    public String getMediaType() { return type.getBaseType().toLowerCase(); }
}
