/*
 * Exports mail messages as PDF files by calling the inherited convert routine with format "pdf"
 * and overriding processMailMessage. Attachments are optionally saved into outputDir by
 * AttachmentService, then stripped from the message. The message is written as MHTML into memory
 * with Aspose.Email and reloaded as an Aspose.Words document. Tables are auto-fitted and oversized
 * images scaled to the page before the document is saved as PDF at a unique path, which is
 * returned.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MhtSaveOptions;
import com.aspose.words.Document;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PdfService extends BaseBackupService {

    /**
     * Supplied through the constructor and used only when the DTO asks to include attachments.
     */
    private final AttachmentService attachmentService;

    public PdfService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    public BackupReport convertToPdf(String inputPath, String outputDir, String selectedFolder,
            String startDate, String endDate, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "pdf", includeReport, isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String pdfPath = getUniqueOutputPath(outputDir, subject, ".pdf");

        if (attachmentDTO != null && attachmentDTO.isIncludeAttachment()) {
            // Attachments go to the same output directory as the PDF, and the BackupReport passed
            // here is a fresh one created for this call.
            attachmentService.saveAttachments(message, outputDir, 1, Collections.emptyList(),
                    Collections.emptyList(), new BackupReport(), true);
        }

        // Attachments are always cleared before rendering, so they never appear in the MHTML or
        // the PDF, whether or not they were saved above.
        message.getAttachments().clear();
        MhtSaveOptions options = new MhtSaveOptions();
        options.setMhtFormatOptions(5);

        try (ByteArrayOutputStream mhtmlStream = new ByteArrayOutputStream()) {
            message.save(mhtmlStream, options);

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(mhtmlStream.toByteArray())) {
                Document doc = new Document(inputStream);

                // Every node collected here, searched deeply, is cast to Table and auto-fitted.
                com.aspose.words.NodeCollection tables = doc.getChildNodes(5, true);
                for (int i = 0; i < tables.getCount(); i++) {
                    com.aspose.words.Table table = (com.aspose.words.Table) tables.get(i);
                    table.autoFit(1);
                }

                // Scale images that are wider than the printable page area
                com.aspose.words.PageSetup ps = doc.getFirstSection().getPageSetup();
                // Image width limit is the first section's page width minus both margins and a
                // further 10; e.g. width 612 with margins of 72 gives 458.
                double maxW = ps.getPageWidth() - ps.getLeftMargin() - ps.getRightMargin() - 10.0;

                com.aspose.words.NodeCollection shapes = doc.getChildNodes(18, true);
                for (int i = 0; i < shapes.getCount(); i++) {
                    com.aspose.words.Shape shape = (com.aspose.words.Shape) shapes.get(i);
                    // Only image shapes wider than the limit change, keeping their aspect ratio;
                    // e.g. a 600 by 300 image becomes 458 by 229, and the maxW > 0 check leaves
                    // images untouched when the margins leave no room.
                    if (shape.hasImage() && shape.getWidth() > maxW && maxW > 0) {
                        double ratio = shape.getHeight() / shape.getWidth();
                        shape.setWidth(maxW);
                        shape.setHeight(maxW * ratio);
                    }
                }

                // The PDF is written straight to the unique path chosen at the start, through
                // PathUtils.ensureLongPath.
                doc.save(PathUtils.ensureLongPath(pdfPath), com.aspose.words.SaveFormat.PDF);
            }
        }
        return pdfPath;
    }
}
