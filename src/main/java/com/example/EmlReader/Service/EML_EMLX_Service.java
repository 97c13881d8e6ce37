/*
 * Exports each mail message as an EML or EMLX file, chosen by the format string, which also sets
 * the lowercase file extension. When attachments are to be excluded, they are cleared and the
 * message is rebuilt through a MAPI round trip. If that round trip fails, the cleared original is
 * saved instead. The rebuilt copy is disposed after saving, and the caller's message is left for
 * the caller.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.SaveOptions;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EML_EMLX_Service extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToEml(String inputPath, String outputDir, String selectedFolder, String format,
            String startDate, String endDate, boolean includeReport, boolean isIncludeAttachment,
            List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, format, includeReport,
                isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format,
            AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        // The format string is also the extension, e.g. "EMLX" gives ".emlx". Any value other than
        // emlx is saved as EML below.
        String ext = "." + format.toLowerCase();
        String destPath = getUniqueOutputPath(outputDir, subject, ext);

        MailMessage msgToSave = message;
        if (attachmentDTO != null && attachmentDTO.isExcludeAttachment()) {
            message.getAttachments().clear();
            try {
                MapiMessage mapi = MapiMessage.fromMailMessage(message);
                msgToSave = mapi.toMailMessage(new MailConversionOptions());
                // The MAPI intermediate is needed only for the conversion and is disposed as soon
                // as the copy exists.
                mapi.dispose();
            } catch (Exception e) {
                // Fallback: save the original message without attachments
            }
        }

        try (OutputStream outStream = new FileOutputStream(PathUtils.ensureLongPath(destPath))) {
            // The emlx check ignores case, matching the lowercase extension built above.
            if (format.equalsIgnoreCase("emlx")) {
                msgToSave.save(outStream, SaveOptions.getDefaultEmlx());
            } else {
                msgToSave.save(outStream, SaveOptions.getDefaultEml());
            }
        }

        // Only the rebuilt copy is disposed here; the original message belongs to the caller.
        if (msgToSave != message) {
            msgToSave.dispose();
        }
        return destPath;
    }
}
