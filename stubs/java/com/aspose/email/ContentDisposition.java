// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** A Content-Disposition field's type (RFC 2183). */
public class ContentDisposition {
    private final String type;

    ContentDisposition(String type) { this.type = type; }

    public String getDispositionType() { return type; }
    public boolean getInline() { return "inline".equalsIgnoreCase(type); }
}
