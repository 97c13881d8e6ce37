// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class License {
    public void setLicense(java.io.InputStream stream) { throw new IllegalStateException("No licence can be applied: this is a stand-in."); }
}
