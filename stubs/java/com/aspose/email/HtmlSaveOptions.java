// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class HtmlSaveOptions extends SaveOptions {
    public void setHtmlFormatOptions(int options) { }
}
