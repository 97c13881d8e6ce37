package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;

import java.io.File;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public abstract class BaseBackupService {

    protected abstract String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception;

    protected String getUniqueOutputPath(String outputDir, String name, String ext) {
        throw new UnsupportedOperationException("TODO");
    }

    public BackupReport convert(String inputPath, String outputDir, String selectedFolder, String startDate, String endDate, String format, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        throw new UnsupportedOperationException("TODO");
    }

    public BackupReport convertBatch(List<String> inputPaths, String outputDir, String selectedFolder, String startDate, String endDate, String format, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        throw new UnsupportedOperationException("TODO");
    }

    protected void processFolder(File folder, String currentOutputDir, String format, String startDate, String endDate, BackupReport report, boolean isIncludeAttachment, List<String> allowedPaths) {
        throw new UnsupportedOperationException("TODO");
    }
}
