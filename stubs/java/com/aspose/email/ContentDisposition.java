// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class ContentDisposition {
    public String getDispositionType() { throw new UnsupportedOperationException("TODO"); }
    public boolean getInline() { throw new UnsupportedOperationException("TODO"); }
}
