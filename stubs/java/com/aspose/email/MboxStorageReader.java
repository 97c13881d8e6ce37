// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MboxStorageReader implements AutoCloseable {
    public static MboxStorageReader createReader(String path, MboxLoadOptions options) { throw new UnsupportedOperationException("TODO"); }
    public MailMessage readNextMessage() { throw new UnsupportedOperationException("TODO"); }
    public int getTotalItemsCount() { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { }
    @Override
    public void close() { dispose(); }
}
