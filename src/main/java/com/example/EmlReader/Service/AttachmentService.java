/*
 * Extracts attachments from mail input into an output tree and tallies the run in a BackupReport.
 * extractAttachments picks one route by input kind: one message inside an MBOX addressed by index,
 * an MBOX file, a directory walked recursively, or a single EML/EMLX/MSG file. Each route loads
 * messages, applies the date filter and passes them to one of the two saveAttachments overloads.
 * Those filter attachments by extension and save each one through processAttachment, which picks a
 * free file name. One report object is passed through every call and its counters are bumped
 * directly, while CancelService counts successes and supplies the cancel flag the folder, MBOX and
 * attachment loops poll.
 */
package com.example.EmlReader.Service;

import com.aspose.email.Attachment;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiMessage;
import com.aspose.email.MboxLoadOptions;
import com.aspose.email.MboxStorageReader;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttachmentService {
	/**
	 * Shared singleton: its cancel flag is read in every loop here and its success counter is
	 * bumped once per fully saved message, alongside report.success.
	 */
	@Autowired
	CancelService cancelService;
	/**
	 * Used only by the indexed-MBOX route, to fetch one message by its position in the file.
	 */
	@Autowired
	private MboxPreviewService mboxPreviewService;
	
	/**
	 * Returns the filled report or throws a RuntimeException wrapping any failure. Both extension
	 * lists must be non-null and hold lowercase extensions without the dot, because
	 * saveAttachments calls isEmpty on them and matches getExtension's output exactly with
	 * contains.
	 */
	public BackupReport extractAttachments(String inputPath, String outputDir, String selectedFolder,
	        List<String> includeExt, List<String> excludeExt,
	        boolean includeReport, boolean isIncludeAttachment,
	        String startDate, String endDate,
	        List<String> allowedPaths) {

	    BackupReport report = new BackupReport();
	    report.setStartTime(System.currentTimeMillis());
	    report.setTotal(0);

	    try {
	        File input = new File(inputPath);
            // The export base comes from ExportUtility and is recorded as the output path; the
            // MBOX route later overwrites it with its own subfolder.
            String basePath = com.example.EmlReader.utility.ExportUtility.buildExportPath(outputDir, selectedFolder, true);
            report.setOutputPath(basePath);

            // Single message inside an MBOX, addressed as "<mbox path>:<message index>"
            int lastColonIndex = inputPath.lastIndexOf(':');
            // lastColonIndex > 1 keeps a Windows drive colon out of this route: for
            // "C:\mail\in.mbox:5" the last colon follows ".mbox", giving file "C:\mail\in.mbox"
            // and index 5, while "C:\mail\a.eml" has its only colon at index 1 and falls through.
            // The suffix checks also keep paths ending in a real mail file out.
            if (lastColonIndex > 1 &&
                !inputPath.toLowerCase().endsWith(".mbox") &&
                !inputPath.toLowerCase().endsWith(".eml") &&
                !inputPath.toLowerCase().endsWith(".msg")) {
                
                String mboxPath = inputPath.substring(0, lastColonIndex);
                // A non-numeric suffix makes parseInt throw, which the outer catch turns into an
                // "Attachment extraction failed" error.
                int mboxIndex = Integer.parseInt(inputPath.substring(lastColonIndex + 1));
                MailMessage msg = null;
                try {
                    msg = mboxPreviewService.getMailMessageByIndex(mboxPath, mboxIndex);
                    // When the message is null or filtered out, the report comes back empty.
                    if (msg != null && com.example.EmlReader.utility.FilterUtility.shouldInclude(msg, startDate, endDate)) {
                        report.total++;
                        // The MBOX index itself names the "Mail_<n>" fallback folder, while the
                        // other routes pass 1 or a running count.
                        saveAttachments(msg, basePath, mboxIndex, includeExt, excludeExt, report, isIncludeAttachment);
                        report.success++;
                        cancelService.incrementSuccess();
                        report.setEndTime(System.currentTimeMillis());
                        if (includeReport && report.success > 0) {
                            com.example.EmlReader.utility.ExportUtility.writeSummaryReport(report, "Attachments");
                        }
                        return report;
                    }
                } finally {
                    // Runs on the saved path, the filtered-out path and when saveAttachments
                    // throws.
                    if (msg != null) msg.dispose();
                }
                report.setEndTime(System.currentTimeMillis());
                return report;
            }

	        // The suffix test comes first, so a path ending in ".mbox" is read as MBOX even if it
	        // is a directory.
	        if (inputPath.toLowerCase().endsWith(".mbox")) {
	            extractFromMbox(inputPath, basePath, includeExt, excludeExt, report, isIncludeAttachment, startDate, endDate);
	        } 
	        else if (input.isDirectory()) {
	            extractFromEmlFolder(input, basePath, includeExt, excludeExt, report, isIncludeAttachment, startDate, endDate, allowedPaths);
	        } 
            else if (input.isFile() && com.example.EmlReader.utility.ExportUtility.isEmailFile(input)) {
                extractSingleEml(input, basePath, includeExt, excludeExt, report, isIncludeAttachment, startDate, endDate);
            }
	        else {
	            // Thrown inside the try, so the caller receives it rewrapped as "Attachment
	            // extraction failed: Wait! ...".
	            throw new RuntimeException("Wait! Only MBOX, Folder, or EML/EMLX/MSG files are supported for extraction.");
	        }

	        report.setEndTime(System.currentTimeMillis());

	        // The summary is written only when at least one message had all its attachments saved;
	        // a run with only filtered or failed messages leaves no summary file.
	        if (includeReport && report.success > 0) {
	            com.example.EmlReader.utility.ExportUtility.writeSummaryReport(report, "Attachments");
	        }

	        return report;
	    } catch (Exception e) {
	        report.setEndTime(System.currentTimeMillis());
	        // Only the message text is carried over, and the report with its counts is not
	        // returned on this path.
	        throw new RuntimeException("Attachment extraction failed: " + e.getMessage());
	    }
	    
	}
	/**
	 * Handles one standalone file, counting it at most once, and always passes index 1 for the
	 * "Mail_<n>" fallback folder.
	 */
	private BackupReport extractSingleEml(File file, 
	        String outputDir, 
	        List<String> includeExt, 
	        List<String> excludeExt, 
	        BackupReport report, 
	        boolean isIncludeAttachment, 
	        String startDate, 
	        String endDate) {

	    MailMessage message = null;
	    MapiMessage mapiMessage = null;
	    try {
            String fileName = file.getName().toLowerCase();
            // Both branches open the file through the string from PathUtils.getLongPath rather
            // than the File object.
            String longPath = PathUtils.getLongPath(file);
	        if (fileName.endsWith(".msg")) {
                // The stream closes right after loading; the loaded message is kept and disposed
                // in the finally block.
                try (java.io.InputStream stream = new java.io.FileInputStream(longPath)) {
                    mapiMessage = MapiMessage.load(stream);
                }
                // Messages rejected by the date filter are counted nowhere. A failed attachment
                // save is rethrown, so success counts messages whose attachments were all saved.
                if (com.example.EmlReader.utility.FilterUtility.shouldInclude(mapiMessage, startDate, endDate)) {
                    report.total++;
                    saveAttachments(mapiMessage, outputDir, 1, includeExt, excludeExt, report, isIncludeAttachment);
                    report.success++;
                    cancelService.incrementSuccess();
                }
	        } else {
                try (java.io.InputStream stream = new java.io.FileInputStream(longPath)) {
                    message = MailMessage.load(stream);
                }
                if (com.example.EmlReader.utility.FilterUtility.shouldInclude(message, startDate, endDate)) {
                    report.total++;
                    saveAttachments(message, outputDir, 1, includeExt, excludeExt, report, isIncludeAttachment);
                    report.success++;
                    cancelService.incrementSuccess();
                }
	        }
	        return report;
	    } catch (Exception e) {
	        // Any load, filter or save error becomes this message, which extractAttachments wraps
	        // again, e.g. "Attachment extraction failed: Failed to read file: a.eml"; the original
	        // error text is dropped.
	        throw new RuntimeException("Failed to read file: " + file.getName());
	    } finally {
	        if (message != null) message.dispose();
	        if (mapiMessage != null) mapiMessage.dispose();
	    }
	}

	/**
	 * Reads the MBOX sequentially with MboxStorageReader into a subfolder named after the file:
	 * "Inbox.mbox" yields "<outputDir>/Inbox", and a name without a dot such as "archive" is used
	 * whole before sanitizing.
	 */
	private BackupReport extractFromMbox(String mboxPath,
	        String outputDir,
	        List<String> includeExt,
	        List<String> excludeExt,
	        BackupReport report,
	        boolean isIncludeAttachment,
	        String startDate,
	        String endDate) {

	    MboxStorageReader reader = null;
	    try {
	        String mboxFileName = new File(mboxPath).getName();
	        int dotIndex = mboxFileName.lastIndexOf('.');
	        String mboxName = (dotIndex == -1) ? mboxFileName : mboxFileName.substring(0, dotIndex);
	        mboxName = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(mboxName);
	        String mboxOutputDir = outputDir + File.separator + mboxName;
	        // Overwrites the report's output path; inside a folder walk the last MBOX visited
	        // decides what the report shows.
	        report.setOutputPath(mboxOutputDir);

	     reader = MboxStorageReader.createReader(mboxPath, new MboxLoadOptions());
	     // count advances only after a message passes the filter and all its attachments save, so
	     // filtered or failed messages use no number and saved ones are numbered 1, 2, 3 in order.
	     int count = 1;
	     MailMessage message;
	     // The cancel flag is tested before each read, so a cancel stops without reading another
	     // message; the loop otherwise ends when readNextMessage returns null.
	     while (!cancelService.isCancelBackup() && (message = reader.readNextMessage()) != null) {
	         try {
	             if (com.example.EmlReader.utility.FilterUtility.shouldInclude(message, startDate, endDate)) {
	                 report.total++;
	                 saveAttachments(message, mboxOutputDir, count, includeExt, excludeExt, report, isIncludeAttachment);
	                 report.success++;
	                 cancelService.incrementSuccess();
	                 count++;
	             }
	         } catch (Exception e) {
	             // A message whose attachments fail to save is counted in report.failed, as in
	             // the folder walk, and the next message follows.
	             report.failed++;
	         } finally {
	             // Each message is disposed as soon as it is handled, whether it was saved,
	             // filtered out or failed.
	             if (message != null) message.dispose();
	         }
	     }

	        return report;
	    } catch (Exception e) {
	        // Errors opening or reading the MBOX land here; when called from the folder walk this
	        // exception is not caught there and ends the whole extraction.
	        throw new RuntimeException("MBOX extraction failed: " + e.getMessage());
	    } finally {
	        // Runs on every exit path, so the reader is released after a cancel or failure too.
	        if (reader != null) reader.dispose();
	    }
	}

	/**
	 * Handles one directory level and recurses into subfolders, mirroring each sanitized folder
	 * name under outputDir; entries are processed in listFiles order, which the platform does not
	 * guarantee.
	 */
	private BackupReport extractFromEmlFolder(File folder,
	        String outputDir,
	        List<String> includeExt,
	        List<String> excludeExt,
	        BackupReport report,
	        boolean isIncludeAttachment,
	        String startDate,
	        String endDate,
	        List<String> allowedPaths) {

	    File[] files = folder.listFiles();
	    // listFiles returns null when the folder cannot be listed; the walk then adds nothing.
	    if (files == null) return report;

	    // Numbering is per folder: each directory starts again at 1, and its "Mail_<n>" folders
	    // sit under its own output subfolder.
	    int count = 1;
	    for (File file : files) {
	        if (cancelService.isCancelBackup()) break;

	        if (file.isDirectory()) {
	            // With a non-empty allowedPaths, a subfolder is entered only if it is an allowed
	            // path or an ancestor of one, compared case-insensitively: with
	            // "C:\Mail\Inbox\2020" allowed, "C:\mail\Inbox" is entered, but a folder below
	            // "C:\Mail\Inbox\2020" matches neither test and is skipped. Files in any entered
	            // folder are processed regardless of the list.
	            if (allowedPaths != null && !allowedPaths.isEmpty()) {
	                boolean isAllowed = false;
	                String fPath = file.getAbsolutePath().toLowerCase();
	                for (String allowed : allowedPaths) {
	                    String allowedLower = allowed.toLowerCase();
	                    if (fPath.equals(allowedLower) || allowedLower.startsWith(fPath + File.separator)) {
	                        isAllowed = true;
	                        break;
	                    }
	                }
	                if (!isAllowed) continue;
	            }

	            String subDirPath = outputDir + File.separator + com.example.EmlReader.utility.ExportUtility.sanitizeFileName(file.getName());
	            extractFromEmlFolder(file, subDirPath, includeExt, excludeExt, report, isIncludeAttachment, startDate, endDate, allowedPaths);
	        } 
	        else if (com.example.EmlReader.utility.ExportUtility.isMboxFile(file)) {
	            // A nested MBOX writes into a subfolder of this folder's outputDir named after the
	            // MBOX file.
	            extractFromMbox(file.getAbsolutePath(), outputDir, includeExt, excludeExt, report, isIncludeAttachment, startDate, endDate);
            } 
            else if (com.example.EmlReader.utility.ExportUtility.isEmailFile(file)) {
	            MailMessage message = null;
	            MapiMessage mapiMessage = null;
	            try {
	                String fileName = file.getName().toLowerCase();
                    String longPath = PathUtils.getLongPath(file);
	                if (fileName.endsWith(".msg")) {
                        try (java.io.InputStream stream = new java.io.FileInputStream(longPath)) {
                            mapiMessage = MapiMessage.load(stream);
                        }
                        if (com.example.EmlReader.utility.FilterUtility.shouldInclude(mapiMessage, startDate, endDate)) {
                            report.total++;
                            // Only messages that pass the filter and save cleanly advance count;
                            // the MailMessage branch below does the same.
                            saveAttachments(mapiMessage, outputDir, count, includeExt, excludeExt, report, isIncludeAttachment);
                            report.success++;
                            cancelService.incrementSuccess();
                            count++;
	                    }
	                } else {
                        try (java.io.InputStream stream = new java.io.FileInputStream(longPath)) {
                            message = MailMessage.load(stream);
                        }
                        if (com.example.EmlReader.utility.FilterUtility.shouldInclude(message, startDate, endDate)) {
                            report.total++;
                            saveAttachments(message, outputDir, count, includeExt, excludeExt, report, isIncludeAttachment);
                            report.success++;
                            cancelService.incrementSuccess();
                            count++;
                        }
	                }
	            } catch (Exception e) {
	                // A load or save error counts the file as failed and moves on; a message that
	                // had reached saveAttachments ends up counted in total and failed but not in
	                // success.
	                report.failed++;
	            } finally {
	                if (message != null) message.dispose();
	                if (mapiMessage != null) mapiMessage.dispose();
	            }
	        }
	    }
	    return report;
	}




	// -----------------------------------------------------------------------
	// MailMessage  (EML / MBOX)
	// -----------------------------------------------------------------------
	public void saveAttachments(MailMessage message,
	        String outputDir,
	        int index,
	        List<String> includeExt,
	        List<String> excludeExt,
	        BackupReport report,
	        boolean isIncludeAttachment) {

	    // Returns before any folder work when attachments are turned off or the message has none.
	    if (!isIncludeAttachment || message.getAttachments().size() == 0) return;

	    String subject     = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(message.getSubject());
	    String attachmentBase = outputDir + File.separator + "Attachment";
	    // Attachments go to "<outputDir>/Attachment/<subject>", or "Mail_<index>" when the
	    // sanitizer returns "unnamed"; messages with the same subject share one folder and rely on
	    // processAttachment's renaming to keep files apart.
	    String mailFolder  = PathUtils.ensureLongPath(attachmentBase + File.separator +
	            (subject.equals("unnamed") ? "Mail_" + index : subject));

	    // The folder is created lazily, so a message whose attachments are all filtered out leaves
	    // no empty folder.
	    boolean folderCreated = false;
	    int i = 0;
	    for (Attachment att : message.getAttachments()) {
	        if (cancelService.isCancelBackup()) break;
	        String rawName = att.getName();
	        // The name falls back from the attachment name to the content-type name to
	        // "attachment_<i>", where i is the position counting skipped attachments, so the
	        // fourth attachment becomes "attachment_3".
	        if (rawName == null || rawName.trim().isEmpty())
	            rawName = att.getContentType().getName();
	        if (rawName == null || rawName.trim().isEmpty())
	            rawName = "attachment_" + i;
	        String fileName = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(rawName);

	        String ext = getExtension(fileName);
	        // Both skip branches advance i themselves because they bypass the increment at the end
	        // of the loop.
	        if (!includeExt.isEmpty() && !includeExt.contains(ext)) { i++; continue; }
	        if (!excludeExt.isEmpty() &&  excludeExt.contains(ext)) { i++; continue; }

	        if (!folderCreated) {
	            com.example.EmlReader.utility.ExportUtility.makeDirs(mailFolder);
	            folderCreated = true;
	        }

	        // att::save adapts the library's save method to AttachmentSaveOperation; if it throws,
	        // the exception leaves this loop and the message's remaining attachments are not
	        // saved.
	        processAttachment(fileName, mailFolder, includeExt, excludeExt, att::save, report);
	        i++;
	    }
	}

	// -----------------------------------------------------------------------
	// MapiMessage  (MSG files)
	// -----------------------------------------------------------------------
	public void saveAttachments(MapiMessage mapi,
	        String outputDir,
	        int index,
	        List<String> includeExt,
	        List<String> excludeExt,
	        BackupReport report,
	        boolean isIncludeAttachment) {

	    // Uses the same folder layout as the MailMessage overload, created only once an attachment
	    // passes the filters.
	    if (!isIncludeAttachment || mapi.getAttachments().size() == 0) return;

	    String subject        = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(mapi.getSubject());
	    String attachmentBase = outputDir + File.separator + "Attachment";
	    String mailFolder     = PathUtils.ensureLongPath(attachmentBase + File.separator +
	            (subject.equals("unnamed") ? "Mail_" + index : subject));

	    boolean folderCreated = false;
	    for (int i = 0; i < mapi.getAttachments().size(); i++) {
	        if (cancelService.isCancelBackup()) break;
	        MapiAttachment att = mapi.getAttachments().get_Item(i);
	        // Only null triggers the fallbacks here, from long file name to display name to
	        // "attachment_<i>"; an empty name goes straight to sanitizeFileName.
	        String fileName = att.getLongFileName();
	        if (fileName == null) fileName = att.getDisplayName();
	        if (fileName == null) fileName = "attachment_" + i;
	        fileName = com.example.EmlReader.utility.ExportUtility.sanitizeFileName(fileName);

	        String ext = getExtension(fileName);
	        // i is the for-loop counter here, so skipping with continue needs no manual increment.
	        if (!includeExt.isEmpty() && !includeExt.contains(ext)) continue;
	        if (!excludeExt.isEmpty() &&  excludeExt.contains(ext)) continue;

	        if (!folderCreated) {
	            com.example.EmlReader.utility.ExportUtility.makeDirs(mailFolder);
	            folderCreated = true;
	        }

	        processAttachment(fileName, mailFolder, includeExt, excludeExt, att::save, report);
	    }
	}

	// -----------------------------------------------------------------------
	// Save one attachment with long-path and name-collision handling
	// -----------------------------------------------------------------------
	@FunctionalInterface
	private interface AttachmentSaveOperation { void save(String path) throws Exception; }

	/**
	 * Saves to the first free name in mailFolder. If "report.pdf" exists, it tries "report_1.pdf",
	 * then "report_2.pdf", and so on; "notes" becomes "notes_1". A failed save is rethrown, so the
	 * caller counts its message as failed.
	 */
	private void processAttachment(String fileName, String mailFolder,
	        List<String> includeExt, List<String> excludeExt,
	        AttachmentSaveOperation saveOp, BackupReport report) {

	    String ext = getExtension(fileName);
	    if (!includeExt.isEmpty() && !includeExt.contains(ext)) return;
	    if (!excludeExt.isEmpty() &&  excludeExt.contains(ext)) return;

	    String path = PathUtils.ensureLongPath(mailFolder + File.separator + fileName);
	    File out = new File(path);

	    if (out.exists()) {
	        // The counter goes before the last dot, so "archive.tar.gz" is retried as
	        // "archive.tar_1.gz".
	        int dotIndex = fileName.lastIndexOf(".");
	        String nameWithoutExt = (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
	        String extension      = (dotIndex == -1) ? "" : fileName.substring(dotIndex);
	        int counter = 1;
	        while (out.exists()) {
	            path = PathUtils.ensureLongPath(mailFolder + File.separator + nameWithoutExt + "_" + counter + extension);
	            out = new File(path);
	            counter++;
	        }
	    }

	    try {
	        // The wrapped exception keeps the original as its cause and reaches the extract
	        // routes, which decide whether it fails one message or the whole run.
	        saveOp.save(path);
	    } catch (Exception e) {
	        throw new RuntimeException("Failed to save attachment " + fileName + ": " + e.getMessage(), e);
	    }
	    
	}

	private String getExtension(String name) {
	    int i = name.lastIndexOf(".");
	    // Returns the text after the last dot in lowercase: "Scan.PDF" gives "pdf", "notes" and
	    // "file." give "", and ".profile" gives "profile".
	    return (i == -1) ? "" : name.substring(i + 1).toLowerCase();
	}
}
