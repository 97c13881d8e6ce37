// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SaveFormat.DOC: no served package writes the Word 97 binary format, so the document is written as
 * RTF, which word processors open under a .doc name. Not a Word 97 binary file.
 */
class RtfWriter extends FlowWriter {
    private final StringBuilder rtf = new StringBuilder();

    RtfWriter(Document doc) { super(doc); }

    void write(OutputStream out) throws Exception {
        // Every run is set in Arial at 11 points (\fs counts half-points) whatever fonts the HTML
        // names, whereas Aspose.Words keeps the source fonts.
        rtf.append("{\\rtf1\\ansi\\ansicpg1252\\uc1\\deff0{\\fonttbl{\\f0\\fswiss Arial;}}\\fs22")
                .append("\\paperw").append(twips(page.getPageWidth())).append("\\paperh").append(twips(page.pageHeight))
                .append("\\margl").append(twips(page.getLeftMargin())).append("\\margr").append(twips(page.getRightMargin()))
                .append("\\margt").append(twips(page.margin)).append("\\margb").append(twips(page.margin)).append("\n");
        walk(doc.html.body());
        out.write(rtf.append("}\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static long twips(double points) { return Math.round(points * 20); }

    @Override void text(String text, boolean bold, boolean italic) {
        rtf.append('{').append(bold ? "\\b" : "").append(italic ? "\\i" : "").append(bold || italic ? " " : "");
        for (char c : text.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}') rtf.append('\\').append(c);
            else if (c < 128) rtf.append(c);
            else rtf.append("\\u").append((int) (short) c).append('?');
        }
        rtf.append('}');
    }

    @Override void picture(Shape shape) {
        rtf.append("{\\pict").append(shape.jpeg ? "\\jpegblip" : "\\pngblip")
                .append("\\picw").append(Math.round(shape.getWidth() / 0.75)).append("\\pich").append(Math.round(shape.getHeight() / 0.75))
                .append("\\picwgoal").append(twips(shape.getWidth())).append("\\pichgoal").append(twips(shape.getHeight())).append('\n');
        for (byte b : shape.data) rtf.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        rtf.append("}");
    }

    @Override void paragraph() { rtf.append("\\par\n"); }

    @Override void startTable(int rows, int cols) { }

    @Override void startCell(int row, int col, int cols) {
        if (col == 0) {
            rtf.append("\\trowd\\trgaph108");
            double width = page.getPageWidth() - page.getLeftMargin() - page.getRightMargin();
            for (int c = 1; c <= cols; c++) rtf.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(twips(width * c / cols));
            rtf.append('\n');
        }
        rtf.append("\\pard\\intbl ");
    }

    @Override void endCell(int row, int col, int cols) { rtf.append(col == cols - 1 ? "\\cell\\row\n" : "\\cell\n"); }

    @Override void endTable() { rtf.append("\\pard\n"); }
}
