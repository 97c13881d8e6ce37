// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class NodeCollection {
    public int getCount() { throw new UnsupportedOperationException("TODO"); }
    public Node get(int index) { throw new UnsupportedOperationException("TODO"); }
}
