// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class Attachment {
    public String getName() { throw new UnsupportedOperationException("TODO"); }
    public String getContentId() { throw new UnsupportedOperationException("TODO"); }
    public ContentDisposition getContentDisposition() { throw new UnsupportedOperationException("TODO"); }
    public ContentType getContentType() { throw new UnsupportedOperationException("TODO"); }
    public void save(String path) { throw new UnsupportedOperationException("TODO"); }
}
