// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MboxrdStorageWriter {
    public MboxrdStorageWriter(String path, boolean leaveOpen) { throw new UnsupportedOperationException("TODO"); }
    public void writeMessage(MailMessage message) { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { }
}
