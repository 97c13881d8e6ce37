// Stand-in for the unserved com.aspose.words library: written from this project's calls alone.
package com.aspose.words;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** Writes the document as a .docx with Apache POI's XWPF. */
class DocxWriter extends FlowWriter {
    private final XWPFDocument docx = new XWPFDocument();
    private XWPFTable table;
    private XWPFTableCell cell;
    private XWPFParagraph paragraph;
    private int pictures;

    DocxWriter(Document doc) { super(doc); }

    void write(OutputStream out) throws Exception {
        CTSectPr section = docx.getDocument().getBody().addNewSectPr();
        CTPageSz size = section.addNewPgSz();
        size.setW(twips(page.getPageWidth()));
        size.setH(twips(page.pageHeight));
        CTPageMar margins = section.addNewPgMar();
        margins.setLeft(twips(page.getLeftMargin()));
        margins.setRight(twips(page.getRightMargin()));
        margins.setTop(twips(page.margin));
        margins.setBottom(twips(page.margin));
        walk(doc.html.body());
        docx.write(out);
        docx.close();
    }

    private static BigInteger twips(double points) { return BigInteger.valueOf(Math.round(points * 20)); }

    private XWPFRun run() {
        if (paragraph == null) paragraph = cell != null ? cell.addParagraph() : docx.createParagraph();
        return paragraph.createRun();
    }

    /**
     * Only bold and italic reach a run; the HTML's fonts, sizes, colours, underlining and links
     * are dropped, whereas Aspose.Words keeps such formatting in a saved DOCX.
     */
    @Override void text(String text, boolean bold, boolean italic) {
        XWPFRun run = run();
        run.setText(text);
        if (bold) run.setBold(true);
        if (italic) run.setItalic(true);
    }

    @Override void picture(Shape shape) throws Exception {
        XWPFRun run = run();
        run.addPicture(new ByteArrayInputStream(shape.data), shape.jpeg ? PictureType.JPEG : PictureType.PNG,
                "picture" + ++pictures + (shape.jpeg ? ".jpg" : ".png"), Units.toEMU(shape.getWidth()), Units.toEMU(shape.getHeight()));
        run.getCTR().getDrawingArray(0).getInlineArray(0).getDocPr().setId(pictures);
    }

    @Override void paragraph() { paragraph = null; }

    @Override void startTable(int rows, int cols) {
        table = docx.createTable(rows, cols);
        table.setWidth("100%");
        CTTblGrid grid = table.getCTTbl().addNewTblGrid();
        double width = page.getPageWidth() - page.getLeftMargin() - page.getRightMargin();
        for (int c = 0; c < cols; c++) grid.addNewGridCol().setW(twips(width / cols));
    }

    @Override void startCell(int row, int col, int cols) {
        cell = table.getRow(row).getCell(col);
        paragraph = cell.getParagraphs().get(0);
    }

    @Override void endCell(int row, int col, int cols) { }

    @Override void endTable() {
        cell = null;
        paragraph = null;
    }
}
