// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

import java.util.ArrayList;
import java.util.List;

/** Walks the document's HTML body as a word processor's flow: paragraphs of runs, pictures, tables (nested ones flattened). */
abstract class FlowWriter {
    final Document doc;
    final PageSetup page;
    private boolean open, broken;
    private int bold, italic, tableDepth;

    FlowWriter(Document doc) {
        this.doc = doc;
        this.page = doc.getFirstSection().getPageSetup();
    }

    abstract void text(String text, boolean bold, boolean italic) throws Exception;
    abstract void picture(Shape shape) throws Exception;
    /** Starts a new paragraph: called before content that follows a block's end. */
    abstract void paragraph();
    abstract void startTable(int rows, int cols);
    abstract void startCell(int row, int col, int cols);
    abstract void endCell(int row, int col, int cols);
    abstract void endTable();

    final void walk(Element parent) throws Exception {
        for (org.jsoup.nodes.Node node : parent.childNodes()) {
            if (node instanceof TextNode t) {
                String s = open ? t.text() : t.text().stripLeading();
                if (!s.isEmpty()) {
                    content();
                    text(s, bold > 0, italic > 0);
                }
            } else if (node instanceof Element e) {
                element(e);
            }
        }
    }

    private void element(Element e) throws Exception {
        String tag = e.normalName();
        boolean strong = tag.matches("b|strong|th|h[1-6]"), em = tag.matches("i|em");
        if (tag.matches("script|style|head|title")) return;
        if (tag.equals("img")) {
            Shape shape = doc.shapes.get(e);
            if (shape != null && shape.hasImage()) {
                content();
                picture(shape);
            }
        } else if (tag.equals("br")) {
            end();
        } else if (!tag.equals("table") || tableDepth > 0 || !table(e)) {
            if (e.isBlock()) end();
            bold += strong ? 1 : 0;
            italic += em ? 1 : 0;
            walk(e);
            bold -= strong ? 1 : 0;
            italic -= em ? 1 : 0;
            if (e.isBlock()) end();
        }
    }

    private void content() {
        if (broken) paragraph();
        broken = false;
        open = true;
    }

    private void end() {
        broken |= open;
        open = false;
    }

    private boolean table(Element table) throws Exception {
        List<List<Element>> rows = new ArrayList<>();
        int cols = 0;
        // Colspan and rowspan are ignored, so a spanning cell takes one grid slot and short rows
        // are padded with empty cells, whereas Aspose.Words imports HTML spans as merged cells.
        for (Element row : table.select("> tr, > thead > tr, > tbody > tr, > tfoot > tr")) {
            List<Element> cells = row.select("> td, > th");
            rows.add(cells);
            cols = Math.max(cols, cells.size());
        }
        if (cols == 0) return false;
        if (open || broken) paragraph();
        tableDepth++;
        startTable(rows.size(), cols);
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < cols; c++) {
                open = broken = false;
                startCell(r, c, cols);
                if (c < rows.get(r).size()) element(rows.get(r).get(c));
                endCell(r, c, cols);
            }
        }
        endTable();
        open = broken = false;
        tableDepth--;
        return true;
    }
}
