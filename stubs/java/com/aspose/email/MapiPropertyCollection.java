// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiPropertyCollection {
    public MapiProperty get_Item(long tag) { throw new UnsupportedOperationException("TODO"); }
    public java.util.Collection<MapiProperty> getValues() { throw new UnsupportedOperationException("TODO"); }
}
