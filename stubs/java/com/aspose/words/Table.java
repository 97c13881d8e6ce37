// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import org.jsoup.nodes.Element;

/** A table of the document's HTML. */
public class Table extends Node {
    private final Element element;

    Table(Element element) { this.element = element; }

    /** Fits the table to the page width: fixed widths dropped, the columns share the width between the margins. */
    public void autoFit(int behavior) {
        element.removeAttr("width");
        element.select("> tr > td, > tr > th, > * > tr > td, > * > tr > th, col").removeAttr("width");
        String style = element.attr("style");
        element.attr("style", (style.isEmpty() ? "" : style + ";") + "width:100%;table-layout:fixed;word-wrap:break-word");
    }
}
