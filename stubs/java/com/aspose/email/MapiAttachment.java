// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiAttachment {
    public String getLongFileName() { throw new UnsupportedOperationException("TODO"); }
    public String getDisplayName() { throw new UnsupportedOperationException("TODO"); }
    public MapiPropertyCollection getProperties() { throw new UnsupportedOperationException("TODO"); }
    public String getMimeTag() { throw new UnsupportedOperationException("TODO"); }
    public void save(String path) { throw new UnsupportedOperationException("TODO"); }
    public void save(java.io.OutputStream stream) { throw new UnsupportedOperationException("TODO"); }
}
