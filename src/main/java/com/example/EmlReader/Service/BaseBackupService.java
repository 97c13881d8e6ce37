package com.example.EmlReader.Service;

import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.MboxLoadOptions;
import com.aspose.email.MboxStorageReader;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.FilterUtility;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Walks folders, mbox files, single mbox messages and .eml/.emlx/.msg files and hands each
 * message to the subclass, which writes it in its own format. Every message is written inside the
 * processFolder call for its output folder, so a subclass can finish a folder's output there.
 */
@Service
public abstract class BaseBackupService {

    @Autowired private CancelService cancelService;
    @Autowired private Licensing licensing;
    @Autowired private MboxPreviewService mboxPreviewService;

    /** Writes one message into outputDir and returns the path written. */
    protected abstract String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception;

    /**
     * outputDir/name+ext, or name_1+ext, name_2+ext... when that file exists.
     */
    protected String getUniqueOutputPath(String outputDir, String name, String ext) {
        String path = PathUtils.ensureLongPath(outputDir + File.separator + name + ext);
        for (int counter = 1; new File(path).exists(); counter++) {
            path = PathUtils.ensureLongPath(outputDir + File.separator + name + "_" + counter + ext);
        }
        return path;
    }

    public BackupReport convert(String inputPath, String outputDir, String selectedFolder, String startDate, String endDate, String format, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convertBatch(List.of(inputPath), outputDir, selectedFolder, startDate, endDate, format, includeReport, isIncludeAttachment, allowedPaths);
    }

    /**
     * One report for all inputs. A folder's contents land in the export folder itself, an mbox
     * in a subfolder named after it, a single message file or mbox message in the export folder.
     */
    public BackupReport convertBatch(List<String> inputPaths, String outputDir, String selectedFolder, String startDate, String endDate, String format, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        cancelService.resetProgress();
        // Thrown before any work, so it reaches the caller; MsgController answers 403 on it.
        if (licensing.getConversionLimit() == -1) {
            throw new RuntimeException("License expired or not active. Conversion is not allowed.");
        }
        BackupReport report = new BackupReport();
        report.setStartTime(System.currentTimeMillis());
        String basePath = ExportUtility.buildExportPath(outputDir, selectedFolder, true);
        report.setOutputPath(basePath);
        cancelService.setOutputPath(basePath);
        try {
            for (String path : inputPaths) {
                if (cancelService.isCancelBackup()) break;
                File input = new File(path.trim());
                String target = !isMessageFile(input) && ExportUtility.isMboxFile(input) ? childOutputDir(input, basePath) : basePath;
                processFolder(input, target, format, startDate, endDate, report, isIncludeAttachment, allowedPaths);
            }
        } catch (Exception e) {
            // A licence refusal for an item ends the run; what was written so far stays.
            e.printStackTrace();
        }
        report.setEndTime(System.currentTimeMillis());
        if (includeReport) ExportUtility.writeSummaryReport(report, format.toUpperCase());
        return report;
    }

    /**
     * Writes everything that belongs in currentOutputDir: a directory's message files (its
     * subfolders and mbox files each get their own call and output subfolder), an mbox's
     * messages, one "<mbox>:<index>" message, or one message file. The licence limit caps the
     * messages written per call.
     */
    protected void processFolder(File folder, String currentOutputDir, String format, String startDate, String endDate, BackupReport report, boolean isIncludeAttachment, List<String> allowedPaths) {
        if (cancelService.isCancelBackup()) return;
        cancelService.setCurrentFolder(folder.getName());
        int limit = licensing.getConversionLimit();
        int written = 0;
        if (isMboxItem(folder)) {
            String path = folder.getPath();
            int colon = path.lastIndexOf(':');
            String mboxPath = path.substring(0, colon);
            checkItem(mboxPath);
            MailMessage message = mboxPreviewService.getMailMessageByIndex(mboxPath, Integer.parseInt(path.substring(colon + 1)));
            if (message != null) writeMessage(message, currentOutputDir, format, startDate, endDate, report, isIncludeAttachment, 0);
        } else if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            if (children == null) return;
            for (File child : children) {
                if (cancelService.isCancelBackup()) return;
                if (child.isDirectory()) {
                    if (isAllowed(child, allowedPaths)) {
                        processFolder(child, childOutputDir(child, currentOutputDir), format, startDate, endDate, report, isIncludeAttachment, allowedPaths);
                    }
                } else if (isMessageFile(child)) {
                    if (written >= limit) {
                        System.out.println("[LICENSING] Demo limit of " + limit + " reached. Skipping: " + child.getName());
                        continue;
                    }
                    if (writeFile(child, currentOutputDir, format, startDate, endDate, report, isIncludeAttachment, written)) written++;
                } else if (ExportUtility.isMboxFile(child)) {
                    processFolder(child, childOutputDir(child, currentOutputDir), format, startDate, endDate, report, isIncludeAttachment, allowedPaths);
                }
            }
        } else if (isMessageFile(folder)) {
            writeFile(folder, currentOutputDir, format, startDate, endDate, report, isIncludeAttachment, 0);
        } else if (ExportUtility.isMboxFile(folder)) {
            try (MboxStorageReader reader = MboxStorageReader.createReader(PathUtils.getLongPath(folder), new MboxLoadOptions())) {
                MailMessage message;
                while ((message = reader.readNextMessage()) != null) {
                    // The cap, a cancel or a refused item ends this mbox only, as in PstService.
                    if (written >= limit || cancelService.isCancelBackup() || !licensing.checkItemStatusOnAdd(folder.getAbsolutePath())) {
                        if (written >= limit) System.out.println("[LICENSING] Demo limit of " + limit + " reached for MBOX: " + folder.getName() + ". Skipping remaining.");
                        message.dispose();
                        break;
                    }
                    if (writeMessage(message, currentOutputDir, format, startDate, endDate, report, isIncludeAttachment, written)) written++;
                }
            } catch (Exception e) {
                // A reader error ends this mbox only.
                e.printStackTrace();
            }
        }
    }

    /** Loads one .eml, .emlx or .msg file (a .msg through MAPI) and writes it; a load error counts as failed. */
    private boolean writeFile(File file, String outputDir, String format, String startDate, String endDate, BackupReport report, boolean isIncludeAttachment, int index) {
        checkItem(file.getAbsolutePath());
        MailMessage message;
        try {
            String path = PathUtils.getLongPath(file);
            if (file.getName().toLowerCase().endsWith(".msg")) {
                try (MapiMessage mapi = MapiMessage.load(path)) {
                    message = mapi.toMailMessage(new MailConversionOptions());
                }
            } else {
                message = MailMessage.load(path);
            }
        } catch (Exception e) {
            report.total++;
            countFailed(report, e);
            return false;
        }
        return writeMessage(message, outputDir, format, startDate, endDate, report, isIncludeAttachment, index);
    }

    /**
     * Writes one message unless the date filter drops it, counts it and disposes it. Returns
     * whether it was written.
     */
    private boolean writeMessage(MailMessage message, String outputDir, String format, String startDate, String endDate, BackupReport report, boolean isIncludeAttachment, int index) {
        try {
            if (!FilterUtility.shouldInclude(message, startDate, endDate)) return false;
            report.total++;
            ExportUtility.makeDirs(outputDir);
            processMailMessage(message, outputDir, format, new AttachmentDTO(message.getSubject(), index, isIncludeAttachment, !isIncludeAttachment));
            report.success++;
            cancelService.incrementSuccess();
            return true;
        } catch (Exception e) {
            countFailed(report, e);
            return false;
        } finally {
            message.dispose();
        }
    }

    private void countFailed(BackupReport report, Exception e) {
        report.failed++;
        cancelService.incrementFailed();
        e.printStackTrace();
    }

    /** A refused item ends the whole run, as a refused file does in PstService. */
    private void checkItem(String path) {
        if (!licensing.checkItemStatusOnAdd(path)) throw new RuntimeException("License limit reached");
    }

    /** A subfolder keeps its name; an mbox file gets a folder named after it without ".mbox". */
    private static String childOutputDir(File child, String parentOutputDir) {
        String name = child.getName();
        if (!child.isDirectory() && name.toLowerCase().endsWith(".mbox")) name = name.substring(0, name.length() - 5);
        return parentOutputDir + File.separator + ExportUtility.sanitizeFileName(name);
    }

    /** "<mbox path>:<index>", as MsgController accepts it; a colon at 0 or 1 is a drive letter. */
    private static boolean isMboxItem(File input) {
        String path = input.getPath();
        int colon = path.lastIndexOf(':');
        return colon > 1 && !input.exists() && path.substring(colon + 1).matches("\\d+");
    }

    private static boolean isMessageFile(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".eml") || name.endsWith(".emlx") || name.endsWith(".msg");
    }

    /**
     * With allowedPaths given, a subfolder is entered only if it is an allowed path or an
     * ancestor of one, ignoring case, as in AttachmentService.
     */
    private static boolean isAllowed(File dir, List<String> allowedPaths) {
        if (allowedPaths == null || allowedPaths.isEmpty()) return true;
        String path = dir.getAbsolutePath().toLowerCase();
        return allowedPaths.stream().map(String::toLowerCase)
                .anyMatch(allowed -> allowed.equals(path) || allowed.startsWith(path + File.separator));
    }
}
