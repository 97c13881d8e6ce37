// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeUtility;

/** The header fields of a message, read and written on its MIME part. */
public class HeaderCollection {
    private final Part part;

    HeaderCollection(Part part) { this.part = part; }

    /** Header fields read from parsed headers (package contract with MapiMessage). */
    HeaderCollection(jakarta.mail.internet.InternetHeaders headers) {
        this(holder(headers));
    }

    private static Part holder(jakarta.mail.internet.InternetHeaders headers) {
        try {
            return new jakarta.mail.internet.MimeBodyPart(headers, new byte[0]);
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field's value, unfolded and with encoded words decoded; repeated fields joined by commas. */
    public String get_Item(String name) {
        try {
            String[] values = part.getHeader(name);
            return values == null ? null : MimeUtility.decodeText(MimeUtility.unfold(String.join(", ", values)));
        } catch (Exception e) {
            return null;
        }
    }

    public void set_Item(String name, String value) {
        try {
            part.setHeader(name, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean contains(String name) { return get_Item(name) != null; }
}
