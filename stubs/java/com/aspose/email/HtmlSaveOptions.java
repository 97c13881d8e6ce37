// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** One HTML page: the header fields above the body, images as data: URIs. */
public class HtmlSaveOptions extends SaveOptions {
    HtmlSaveOptions() { super(false); }

    public void setHtmlFormatOptions(int options) { }
}
