/*
 * Exports each mail message as a legacy Word .doc file. The message is saved as MHT to a temporary
 * file, loaded as a Word document, has oversized images scaled down to the first section's
 * printable width, and is then saved as DOC. Attachments are written out separately when
 * requested, and are always cleared from the message before conversion.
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
public class DocService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToDoc(String inputPath, String outputDir, String selectedFolder, String startDate,
            String endDate, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "doc", includeReport,
                isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format,
            AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String docPath = getUniqueOutputPath(outputDir, subject, ".doc");

        // Attachments must be saved before the clear below, because clearing mutates the passed
        // message. Whatever saveAttachments records goes into a throwaway BackupReport.
        if (attachmentDTO != null && attachmentDTO.isIncludeAttachment()) {
            attachmentService.saveAttachments(message, outputDir, 1, Collections.emptyList(), Collections.emptyList(),
                    new BackupReport(), true);
        }
        message.getAttachments().clear();

        MhtSaveOptions options = new MhtSaveOptions();
        options.setMhtFormatOptions(5);

        Path tempMht = Files.createTempFile("mail_", ".mht");
        try {
            message.save(tempMht.toString(), options);
            Document doc = new Document(tempMht.toString());
            PageSetup ps = doc.getFirstSection().getPageSetup();
            // This is the printable width less a further 10, e.g. a 612-wide page with 72 margins
            // on each side gives 458.
            double maxW = ps.getPageWidth() - ps.getLeftMargin() - ps.getRightMargin() - 10.0;

            // 18 selects shape nodes
            NodeCollection shapes = doc.getChildNodes(18, true);
            for (int i = 0; i < shapes.getCount(); i++) {
                Shape shape = (Shape) shapes.get(i);
                // Wide images are scaled to maxW keeping their aspect ratio, e.g. 600x300 becomes
                // 458x229. The maxW > 0 test skips resizing when the margins leave no positive
                // width.
                if (shape.hasImage() && shape.getWidth() > maxW && maxW > 0) {
                    double ratio = shape.getHeight() / shape.getWidth();
                    shape.setWidth(maxW);
                    shape.setHeight(maxW * ratio);
                }
            }
            doc.save(PathUtils.ensureLongPath(docPath), com.aspose.words.SaveFormat.DOC);
        } finally {
            // The temporary MHT is deleted in finally, so it is removed even when loading or
            // saving fails.
            Files.deleteIfExists(tempMht);
        }
        return docPath;
    }
}
