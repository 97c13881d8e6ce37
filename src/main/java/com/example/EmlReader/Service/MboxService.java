package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MboxrdStorageWriter;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * MboxService: creates a SINGLE .mbox file per email folder.
 *
 * Unlike EML/MHT (one file per email), the MBOX format requires all emails in
 * a folder to be appended to the same file.
 *
 * Usage: call convertToMbox(), which delegates to BaseBackupService
 * but with the mbox-specific writer logic below.
 */
@Service
public class MboxService extends BaseBackupService {

    // Tracks an open MboxrdStorageWriter per mbox file path so we don't reopen for every message
    private final ConcurrentHashMap<String, MboxrdStorageWriter> activeWriters =
            new ConcurrentHashMap<String, MboxrdStorageWriter>();

    /** Entry point for MBOX conversion */
    public BackupReport convertToMbox(String inputPath, String outputDir,
            String selectedFolder, String startDate, String endDate,
            boolean includeReport, boolean isIncludeAttachment, java.util.List<String> allowedPaths) {
        // Passing "mbox" as the format is what routes each message through the single-file writer
        // below rather than one file per email.
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "mbox", includeReport, isIncludeAttachment, allowedPaths);
    }

    /**
     * For MBOX we write ALL emails in one folder into a SINGLE .mbox file, not one file per email.
     * This means:
     *  - the .mbox file lives inside outputDir and is named after it (e.g. .../Inbox/Inbox.mbox)
     *  - We use MboxrdStorageWriter pointing at that file and append each email
     */
    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format,
            AttachmentDTO attachmentDTO) throws Exception {

        // Strip attachments before saving to MBOX body
        if (attachmentDTO != null && attachmentDTO.isExcludeAttachment()) {
            // This mutates the caller's message. It must run before writeMessage, or the
            // attachments are written into the mbox entry.
            message.getAttachments().clear();
        }

        // The path depends only on outputDir, so all messages written with the same outputDir
        // share one file. For example, outputDir .../Inbox gives .../Inbox/Inbox.mbox.
        String mboxFilePath = getMboxFilePath(outputDir);
        ExportUtility.makeDirs(outputDir); // Ensure the target directory exists

        // Reuse an open writer for this folder, or open a new one
        MboxrdStorageWriter writer = activeWriters.computeIfAbsent(mboxFilePath, path ->
            new MboxrdStorageWriter(path, false)
        );

        // Every message for the same folder path goes to one shared writer, so each call appends
        // to the same .mbox file.
        writer.writeMessage(message);
        return mboxFilePath;
    }

    /**
     * Override for folder-level post-processing:
     * after all emails in a folder are written, close the MboxrdStorageWriter
     * so the file is flushed and finalised.
     */
    @Override
    protected void processFolder(java.io.File folder, String currentOutputDir, String format,
            String startDate, String endDate, BackupReport report,
            boolean isIncludeAttachment, java.util.List<String> allowedPaths) {
        // The path is computed from the same directory processMailMessage receives, so
        // closeWriterFor removes the writer that was opened there.
        String mboxFilePath = getMboxFilePath(currentOutputDir);
        try {
            // The finally block disposes the writer even when folder processing throws. Otherwise
            // the map keeps an open writer, and later runs reuse it.
            super.processFolder(folder, currentOutputDir, format, startDate, endDate,
                report, isIncludeAttachment, allowedPaths);
        } finally {
            // Flush and release the writer for this folder
            closeWriterFor(mboxFilePath);
        }
    }

    private void closeWriterFor(String mboxFilePath) {
        // The writer is removed before dispose, so a later message for this path opens a fresh
        // writer instead of a disposed one.
        MboxrdStorageWriter writer = activeWriters.remove(mboxFilePath);
        if (writer != null) {
            try {
                writer.dispose();
            } catch (Exception e) {
                // A dispose failure is only logged, so it cannot replace an exception thrown by
                // folder processing.
                System.err.println("[MboxService] Warning: could not close writer for " + mboxFilePath + ": " + e.getMessage());
            }
        }
    }

    private String getMboxFilePath(String outputDir) {
        // Use the folder name as the mbox file name
        java.io.File dir = new java.io.File(outputDir);
        String mboxName = dir.getName() + ".mbox";
        return PathUtils.ensureLongPath(outputDir + java.io.File.separator + mboxName);
    }

    /** Helper: check whether an existing .mbox file is present */
    public boolean hasMboxFile(String path) {
        java.io.File f = new java.io.File(path);
        if (!f.exists()) return false;
        if (f.isFile()) return ExportUtility.isMboxFile(f);
        // If directory, check for any .mbox file inside
        java.io.File[] children = f.listFiles();
        // listFiles returns null on an I/O error. Only direct children are checked; subdirectories
        // are not searched.
        if (children == null) return false;
        for (java.io.File child : children) {
            if (!child.isDirectory() && ExportUtility.isMboxFile(child)) return true;
        }
        return false;
    }
}
