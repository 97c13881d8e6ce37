// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class SaveOptions {
    public static SaveOptions getDefaultEml() { throw new UnsupportedOperationException("TODO"); }
    public static SaveOptions getDefaultEmlx() { throw new UnsupportedOperationException("TODO"); }
    public static HtmlSaveOptions getDefaultHtml() { throw new UnsupportedOperationException("TODO"); }
}
