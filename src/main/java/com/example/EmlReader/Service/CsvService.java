/*
 * Exports each mail message to its own CSV file with a header row and one data row of subject,
 * sender, recipients and date. convertToCsv hands the run to the inherited convert with format
 * "csv". processMailMessage writes the file for one message and names it after the sanitized
 * subject.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CsvService extends BaseBackupService {

    public BackupReport convertToCsv(String inputPath, String outputDir, String selectedFolder, String startDate, String endDate, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "csv", includeReport, isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String filePath = getUniqueOutputPath(outputDir, subject, ".csv");

        // try-with-resources closes the writer even if a getter throws. FileWriter without a
        // charset writes in the platform default encoding.
        try (PrintWriter writer = new PrintWriter(new FileWriter(filePath))) {
            writer.println("Subject,From,To,Date");
            writer.println(escape(message.getSubject()) + "," +
                    escape(message.getFrom() != null ? message.getFrom().toString() : "") + "," +
                    escape(message.getTo() != null ? message.getTo().toString() : "") + "," +
                    escape(message.getDate() != null ? message.getDate().toString() : ""));
        }
        return filePath;
    }

    private String escape(String value) {
        if (value == null)
            return "";
        // Wraps the value in quotes and doubles any inner quotes, so commas and quotes stay inside
        // one field, e.g. say "hi" becomes "say ""hi""". Null becomes an empty unquoted field.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
