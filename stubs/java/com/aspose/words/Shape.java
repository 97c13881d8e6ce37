// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import org.jsoup.nodes.Element;

/** A picture (an img element) of the document; its size in points is written back into the element's style. */
public class Shape extends Node {
    private final Element element;
    private final String style;
    final byte[] data;
    final boolean jpeg;
    private double width, height;

    Shape(Element element, byte[] data, boolean jpeg, double width, double height) {
        this.element = element;
        this.style = element.attr("style");
        this.data = data;
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
        if (data != null) resize();
    }

    public boolean hasImage() { return data != null; }
    public double getWidth() { return width; }
    public double getHeight() { return height; }
    public void setWidth(double width) { this.width = width; resize(); }
    public void setHeight(double height) { this.height = height; resize(); }

    private void resize() {
        element.removeAttr("width").removeAttr("height");
        element.attr("style", (style.isEmpty() ? "" : style + ";") + "width:" + width + "pt;height:" + height + "pt");
    }
}
