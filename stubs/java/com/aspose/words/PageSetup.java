// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class PageSetup {
    public double getPageWidth() { throw new UnsupportedOperationException("TODO"); }
    public double getLeftMargin() { throw new UnsupportedOperationException("TODO"); }
    public double getRightMargin() { throw new UnsupportedOperationException("TODO"); }
}
