// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiJournal implements IMapiMessageItem {
    public java.util.Date getStartTime() { throw new UnsupportedOperationException("TODO"); }
    public java.util.Date getEndTime() { throw new UnsupportedOperationException("TODO"); }
}
