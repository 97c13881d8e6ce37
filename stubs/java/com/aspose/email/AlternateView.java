// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A part of a multipart/alternative beside the text and HTML bodies (a text/calendar part, say). */
public class AlternateView {
    private final jakarta.mail.Part part;

    AlternateView(jakarta.mail.Part part) { this.part = part; }

    public ContentType getContentType() { return new ContentType(part); }
}
