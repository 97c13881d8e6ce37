// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** How MailMessage.save writes: EML (RFC 5322), EMLX, or the HTML and MHT subclasses. */
public class SaveOptions {
    final boolean emlx;

    SaveOptions(boolean emlx) { this.emlx = emlx; }

    public static SaveOptions getDefaultEml() { return new SaveOptions(false); }
    public static SaveOptions getDefaultEmlx() { return new SaveOptions(true); }
    public static HtmlSaveOptions getDefaultHtml() { return new HtmlSaveOptions(); }
}
