// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

/** A Letter page, 612 x 792 points, with 72-point margins all round. */
public class PageSetup {
    final double pageHeight = 792, margin = 72;

    public double getPageWidth() { return 612; }
    public double getLeftMargin() { return margin; }
    public double getRightMargin() { return margin; }
}
