// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class Document {
    public Document(java.io.InputStream stream) { throw new UnsupportedOperationException("TODO"); }
    public Document(String path) { throw new UnsupportedOperationException("TODO"); }
    public NodeCollection getChildNodes(int nodeType, boolean deep) { throw new UnsupportedOperationException("TODO"); }
    public Section getFirstSection() { throw new UnsupportedOperationException("TODO"); }
    public void save(String path, int saveFormat) { throw new UnsupportedOperationException("TODO"); }
    public void save(java.io.OutputStream stream, HtmlSaveOptions options) { throw new UnsupportedOperationException("TODO"); }
}
