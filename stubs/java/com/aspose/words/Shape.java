// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

public class Shape extends Node {
    public boolean hasImage() { throw new UnsupportedOperationException("TODO"); }
    public double getWidth() { throw new UnsupportedOperationException("TODO"); }
    public double getHeight() { throw new UnsupportedOperationException("TODO"); }
    public void setWidth(double width) { throw new UnsupportedOperationException("TODO"); }
    public void setHeight(double height) { throw new UnsupportedOperationException("TODO"); }
}
