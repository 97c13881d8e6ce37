/*
 * Exports each mail message as a .docx Word file by way of a temporary MHT file. The message is
 * saved as MHT, reloaded as a Word document, has its oversized images shrunk to the printable
 * width, and is saved as DOCX. Requested attachments are written to the output directory before
 * the message's attachment list is cleared, so the document itself never embeds them.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MhtSaveOptions;
import com.aspose.words.Document;
import com.aspose.words.NodeCollection;
import com.aspose.words.PageSetup;
import com.aspose.words.Shape;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocxService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToDocx(String inputPath, String outputDir, String selectedFolder,
                                      String startDate, String endDate, boolean includeReport,
                                      boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "docx", includeReport,
                isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format,
                                        AttachmentDTO attachmentDTO) throws Exception {

        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String docxPath = getUniqueOutputPath(outputDir, subject, ".docx");

        // 1. Attachments
        if (attachmentDTO != null && attachmentDTO.isIncludeAttachment()) {
            // The BackupReport passed here is a fresh object that is discarded, so attachment
            // results from this call do not reach the caller.
            attachmentService.saveAttachments(message, outputDir, 1,
                    Collections.emptyList(), Collections.emptyList(),
                    new BackupReport(), true);
        }
        // Clearing changes the caller's message object, which matters if the caller uses it after
        // this call.
        if (message.getAttachments().size() > 0) {
            message.getAttachments().clear();
        }

        // 2. Configure MHT Options
        MhtSaveOptions options = new MhtSaveOptions();
        options.setMhtFormatOptions(5);

        // 3. Save to a temporary physical file (MHT/MIME Format)
        Path tempMht = Files.createTempFile("mail_", ".mht");

        try {
            message.save(tempMht.toString(), options);

            // 4. Load the HTML/MHT into Aspose.Words
            Document doc = new Document(tempMht.toString());

            // Shrink images wider than the printable page width (18 selects shape nodes)
            PageSetup ps = doc.getFirstSection().getPageSetup();
            // The width left after both margins and a further 10 is the ceiling for image widths.
            double maxW = ps.getPageWidth() - ps.getLeftMargin() - ps.getRightMargin() - 10.0;
            NodeCollection shapes = doc.getChildNodes(18, true);
            for (int i = 0; i < shapes.getCount(); i++) {
                Shape shape = (Shape) shapes.get(i);
                if (shape.hasImage() && shape.getWidth() > maxW && maxW > 0) {
                    // Height follows the width change at the original ratio, e.g. an 800x400 image
                    // with maxW 458 ends at 458x229.
                    double ratio = shape.getHeight() / shape.getWidth();
                    shape.setWidth(maxW);
                    shape.setHeight(maxW * ratio);
                }
            }

            doc.save(PathUtils.ensureLongPath(docxPath), com.aspose.words.SaveFormat.DOCX);

        } finally {
            // Cleanup temp file
            Files.deleteIfExists(tempMht);
        }

        // The returned path is the plain one, while the save above went through ensureLongPath.
        return docxPath;
    }
}
