/*
 * Exports one MailMessage to an HTML file as the "html" format of BaseBackupService's conversion.
 * processMailMessage writes the attachments to the output directory when they are requested, then
 * empties the message's attachment list and saves the rest as HTML.
 */
package com.example.EmlReader.Service;

import com.aspose.email.HtmlSaveOptions;
import com.aspose.email.MailMessage;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HtmlService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToHtml(String inputPath, String outputDir, String selectedFolder,
                                      String startDate, String endDate,
                                      boolean includeReport, boolean isIncludeAttachment,
                                      List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate,
                      "html", includeReport, isIncludeAttachment, allowedPaths);
    }

    /**
     * The attachment list is cleared on the caller's message object, so saving attachments has to
     * come first, and anything that uses the message afterwards sees none.
     */
    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String htmlPath = getUniqueOutputPath(outputDir, subject, ".html");

        // Save attachments if requested
        if (attachmentDTO != null && attachmentDTO.isIncludeAttachment()) {
            attachmentService.saveAttachments(message, outputDir, 1, List.of(), List.of(), new BackupReport(), true);
        }
        
        // Remove attachments from message before saving as HTML
        message.getAttachments().clear();

        HtmlSaveOptions options = com.aspose.email.SaveOptions.getDefaultHtml();
        // The value 3 is passed through unchanged as Aspose's HTML formatting option.
        options.setHtmlFormatOptions(3);

        try (java.io.OutputStream outStream = new java.io.FileOutputStream(PathUtils.ensureLongPath(htmlPath))) {
            message.save(outStream, options);
        }

        // Returns the path picked before writing, which getUniqueOutputPath builds from the
        // sanitized subject.
        return htmlPath; 
    }
}
