/*
 * Writes each mail message to its own .mht file as the per-message step of
 * BaseBackupService.convert, selected by format "mht". When attachments are requested they are
 * saved as separate files by AttachmentService, then removed from the message so the .mht holds
 * only the body.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MhtSaveOptions;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MhtService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToMht(String inputPath, String outputDir, 
                                     String selectedFolder, String startDate, String endDate, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "mht", includeReport, isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        // The sanitized subject becomes the base file name, and getUniqueOutputPath supplies a
        // distinct .mht path in outputDir.
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String mhtPath = getUniqueOutputPath(outputDir, subject, ".mht");

        // A fresh BackupReport is passed in, so attachment results from this call do not reach the
        // run's report.
        if(attachmentDTO != null && attachmentDTO.isIncludeAttachment()) 
            attachmentService.saveAttachments(message, outputDir, 1, Collections.emptyList(), Collections.emptyList(), new BackupReport(), true);
        
        // Attachments are cleared whether or not they were saved, which changes the caller's
        // message object.
        message.getAttachments().clear();
        MhtSaveOptions options = new MhtSaveOptions();
        options.setMhtFormatOptions(5); // MhtFormatOptions flag combination
        message.save(PathUtils.ensureLongPath(mhtPath), options);

        return mhtPath;
    }
}
