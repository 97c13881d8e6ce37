// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class ContentType {
    public String getName() { throw new UnsupportedOperationException("TODO"); }
    public String getMediaType() { throw new UnsupportedOperationException("TODO"); }
}
