// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** MHTML: the header fields above the body, images as related parts. */
public class MhtSaveOptions extends SaveOptions {
    public MhtSaveOptions() { super(false); }

    public void setMhtFormatOptions(int options) { }
}
