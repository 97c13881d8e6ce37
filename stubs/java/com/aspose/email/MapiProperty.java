// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiProperty {
    public MapiProperty(long tag, byte[] data) { throw new UnsupportedOperationException("TODO"); }
    public String getString() { throw new UnsupportedOperationException("TODO"); }
    public long getLong() { throw new UnsupportedOperationException("TODO"); }
    public int getInt32() { throw new UnsupportedOperationException("TODO"); }
}
