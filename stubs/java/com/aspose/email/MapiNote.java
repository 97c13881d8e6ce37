// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiNote implements IMapiMessageItem {
    public String getBody() { throw new UnsupportedOperationException("TODO"); }
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public int getColor() { throw new UnsupportedOperationException("TODO"); }
}
