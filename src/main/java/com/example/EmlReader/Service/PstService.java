/*
 * Converts mail files, MBOX files and directories into one Outlook PST file or a series of
 * size-capped PST parts, and returns a BackupReport of counts and timing. The two public entry
 * points differ only in the byte cap they pass to convert, where zero means no split. Every helper
 * shares one PstContext, which holds the open store, the part number, the date filter, the license
 * cap and the report. processInputItem walks the input tree recursively and turns directories and
 * MBOX files into nested PST folders. Before each item is stored, checkAndSplit may close a full
 * part so that ensurePst opens the next one.
 */
package com.example.EmlReader.Service;

import com.aspose.email.FolderInfo;
import com.aspose.email.MailConversionOptions;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.MboxLoadOptions;
import com.aspose.email.MboxStorageReader;
import com.aspose.email.PersonalStorage;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.FilterUtility;
import com.example.EmlReader.utility.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PstService {

    @Autowired private CancelService cancelService;
    @Autowired private Licensing licensing;

    public BackupReport convertToSinglePst(
            List<String> inputPaths,
            String outputDir,
            String folderName,
            String startDate,
            String endDate,
            boolean includeReport,
            boolean isExcludeAttachment) {
        // A cap of zero turns splitting off, so every item goes into a single file named after the
        // folder, with no part suffix.
        return convert(inputPaths, outputDir, folderName, 0,includeReport, startDate, endDate, isExcludeAttachment);
    }

    public BackupReport convertToSplitPst(
            List<String> inputPaths,
            String outputDir,
            String folderName,
            int maxSizeMB,
            String startDate,
            String endDate,
            boolean includeReport,
            boolean isExcludeAttachment) {
        // The long literals make the multiplication 64-bit so large sizes do not overflow int; for
        // example 100 MB becomes 100 * 1024 * 1024 = 104,857,600 bytes, while zero or less leaves
        // splitting off.
        long maxBytes = maxSizeMB * 1024L * 1024L;
        return convert(inputPaths, outputDir, folderName, maxBytes,includeReport, startDate, endDate, isExcludeAttachment);
    }

    /**
     * Mutable state for one conversion run, created fresh in convert and passed to every helper;
     * pst is null before the first item and after each split, and part counts from 1.
     */
    private static class PstContext {
        PersonalStorage pst;
        String basePath; 
        String baseName;
        String currentPath;
        long maxSizeBytes;
        int part = 1;
        String[] initialParts;
        BackupReport report;
        String startDate;
        String endDate;
        /**
         * Item cap from licensing, applied per directory to mail files and per MBOX file to its
         * messages; folderCount counts items stored in the directory now being walked.
         */
        int limit = Integer.MAX_VALUE;
        int folderCount = 0;
        boolean isExcludeAttachment = false;

        boolean isSplitEnabled() { return maxSizeBytes > 0; }
    }

    /**
     * Returns the report even when a failure stops the run partway; only the inactive-license case
     * throws to the caller, because it is raised before the try block.
     */
    private BackupReport convert(List<String> inputPaths, String outputDir, String folderName, long maxSizeBytes, boolean includeReport, String startDate, String endDate, boolean isExcludeAttachment) {
        // Clears progress left from any earlier run before new counts start.
        cancelService.resetProgress();

        PstContext ctx = new PstContext();

        ctx.startDate = startDate;
        ctx.endDate = endDate;
        ctx.report = new BackupReport();
        ctx.report.setStartTime(System.currentTimeMillis());
        ctx.basePath = ExportUtility.buildExportPath(outputDir, folderName, false);
        ctx.report.setOutputPath(ctx.basePath);
        cancelService.setOutputPath(ctx.basePath);
        ctx.initialParts = new String[0];
        String cleanFolder = (folderName == null || folderName.trim().isEmpty()) ? "Export" : folderName;
        // Remove any leading/trailing slashes or backslashes before extracting last segment
        cleanFolder = cleanFolder.replaceAll("^[\\\\/]+|[\\\\/]+$", "");
        // Only the last segment names the PST files and the store; "/exports/Archive/" is trimmed
        // to "exports/Archive" and then cut to "Archive" whether the platform separator is a slash
        // or a backslash.
        if (cleanFolder.contains(java.io.File.separator)) {
            cleanFolder = cleanFolder.substring(cleanFolder.lastIndexOf(java.io.File.separator) + 1);
        } else if (cleanFolder.contains("/")) {
            cleanFolder = cleanFolder.substring(cleanFolder.lastIndexOf("/") + 1);
        }
        ctx.baseName = ExportUtility.sanitizeFileName(cleanFolder);
        ctx.maxSizeBytes = maxSizeBytes;

        // A value of -1 stops the run with an exception; any other value becomes the item cap for
        // each folder and each MBOX file.
        int conversionLimit = licensing.getConversionLimit();
        if (conversionLimit == -1) {
            // License is expired or not active - block conversion
            BackupReport expiredReport = new BackupReport();
            expiredReport.setStartTime(System.currentTimeMillis());
            expiredReport.setEndTime(System.currentTimeMillis());

            throw new RuntimeException("License expired or not active. Conversion is not allowed.");
        }
        ctx.limit = conversionLimit;
        
        ctx.isExcludeAttachment=isExcludeAttachment;
        try {
            for (String path : inputPaths) {
                if (cancelService.isCancelBackup()) break;
                File input = new File(path);
                // A single directory input is unpacked, so its children sit at the PST root rather
                // than under a folder named after it; with several inputs, each directory gets its
                // own top-level folder.
                if (input.isDirectory() && inputPaths.size() == 1) {
                    File[] children = input.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            processInputItem(child, ctx, ctx.initialParts);
                        }
                    }
                } else {
                    processInputItem(input, ctx, ctx.initialParts);
                }
            }

            // Disposing and nulling here closes the last part and keeps the finally block from
            // disposing it a second time.
            if (ctx.pst != null) {
                ctx.pst.dispose();
                ctx.pst = null;
            }

            ctx.report.setEndTime(System.currentTimeMillis());
            if(includeReport) ExportUtility.writeSummaryReport(ctx.report,"PST");
        } catch (Exception e) {
            ctx.report.setEndTime(System.currentTimeMillis());
            e.printStackTrace();
        } finally {
           // Disposes the open part only when the loop stopped with an exception.
           if (ctx.pst != null) ctx.pst.dispose();
        }

        return ctx.report;
    }

    /**
     * Opens the PST for the current part, creating the directory first. In split mode the name
     * gets a _part_N suffix, as in Archive_part_2.pst, otherwise it is Archive.pst. The report
     * records the last part number opened.
     */
    private void initNextPst(PstContext ctx) {
        String fileName = ctx.isSplitEnabled() ? ctx.baseName + "_part_" + ctx.part + ".pst" : ctx.baseName + ".pst";
        ctx.currentPath = PathUtils.ensureLongPath(ctx.basePath + File.separator + fileName);
        ExportUtility.makeDirs(ctx.basePath);
        ctx.pst = PersonalStorage.create(ctx.currentPath, 0);
        ctx.report.setPstParts(ctx.part);

        // Each part's store gets the same display name, the base name.
        if (ctx.pst.getStore() != null) {
            ctx.pst.getStore().changeDisplayName(ctx.baseName);
        }
    }

    /**
     * Opens the PST lazily, so a file is only created once an item is about to be processed.
     */
    private void ensurePst(PstContext ctx) {
        if (ctx.pst == null) initNextPst(ctx);
    }

    /**
     * Measures the file on disk before each item. When its length has reached the cap, the part is
     * closed and part is advanced, and the next ensurePst opens the following file. Because the
     * check runs before adding, the last item written can take a part past the cap.
     */
    private void checkAndSplit(PstContext ctx) {
        if (ctx.pst == null || !ctx.isSplitEnabled()) return;
        File file = new File(ctx.currentPath);
        if (file.exists() && file.length() >= ctx.maxSizeBytes) {
            ctx.pst.dispose();
            ctx.pst = null;
            ctx.part++;
        }
    }

    /**
     * Directories become nested folder paths, MBOX files become one folder each, and recognised
     * mail files are added at the current path; anything else is skipped silently.
     */
    private void processInputItem(File input, PstContext ctx, String[] folderPath) {
        if (input.isDirectory()) {
            cancelService.setCurrentFolder(input.getName());
            String[] newPath = appendPath(folderPath, input.getName());
            File[] children = input.listFiles();
            // folderCount is per directory: it is zeroed for this directory's children and
            // restored afterwards, so the parent resumes its own count. With a limit of 10, a
            // folder holding 12 mail files adds 10 and skips 2, while each subfolder starts again
            // from 0.
            int previousCount = ctx.folderCount;
            ctx.folderCount = 0;
            if (children != null) {
                for (File child : children) {
                    // On cancel the remaining children are skipped; the item handlers check the
                    // same flag, so later items elsewhere are skipped too.
                    if (cancelService.isCancelBackup()) return;
                    processInputItem(child, ctx, newPath);
                }
            }
            ctx.folderCount = previousCount;
        } else if (ExportUtility.isMboxFile(input)) {
            processMboxFile(input, ctx, folderPath);
        } else if (ExportUtility.isEmailFile(input)) {
            addEmailFile(input, ctx, folderPath);
        }
    }

    private void processMboxFile(File mboxFile, PstContext ctx, String[] folderPath) {
        if (cancelService.isCancelBackup()) return;
        // A trailing .mbox in any letter case is cut from the folder name, so Inbox.MBOX becomes
        // folder Inbox under the current path; other names are kept whole.
        String mboxFolderName = mboxFile.getName();
        if (mboxFolderName.toLowerCase().endsWith(".mbox")) {
            mboxFolderName = mboxFolderName.substring(0, mboxFolderName.length() - 5);
        }
        cancelService.setCurrentFolder(mboxFolderName);
        String[] newPath = appendPath(folderPath, mboxFolderName);

        // Counts only messages stored from this MBOX, so filtered and failed messages do not use
        // up ctx.limit.
        int mboxItemCount = 0;
        try (MboxStorageReader reader = MboxStorageReader.createReader(mboxFile.getAbsolutePath(), new MboxLoadOptions())) {
            // total grows by the reader's item count up front, so messages skipped by cancel, the
            // cap or the date filter count in total but in neither success nor failed.
            ctx.report.total += reader.getTotalItemsCount();
            MailMessage message;
            while ((message = reader.readNextMessage()) != null) {
                if (cancelService.isCancelBackup()) break;
                
                // Check licensing limit BEFORE processing
                if (mboxItemCount >= ctx.limit) {
                    System.out.println("[LICENSING] Demo limit of " + ctx.limit + " reached for MBOX: " + mboxFile.getName() + ". Skipping remaining.");
                    message.dispose();
                    break;
                }
                // Unlike the cap above, which only stops this MBOX, a false result here throws. It
                // is outside the per-message try, so the outer catch ends this MBOX and processing
                // moves on to the next input.
                if (!licensing.checkItemStatusOnAdd(mboxFile.getAbsolutePath())) {
                    System.out.println("[LICENSING] License limit reached for MBOX item in: " + mboxFile.getAbsolutePath());
                    message.dispose();
                    throw new RuntimeException("License limit reached");
                }
                try {
                    // The split check and lazy open run before the date filter, so a filtered
                    // message can still start a new part; the continue still passes through
                    // finally, which disposes the message.
                    checkAndSplit(ctx);
                    ensurePst(ctx);
                    if (!FilterUtility.shouldInclude(message, ctx.startDate, ctx.endDate)) continue;
                    // Exclude attachments
                    if(ctx.isExcludeAttachment)
                    {
                        while(message.getAttachments().size()>0)
                        {
                            message.getAttachments().removeAt(0);
                        }
                    }
                    // Messages land in a folder named after the MBOX file, which is marked as a
                    // mail folder if it has no container class yet.
                    MapiMessage msg = MapiMessage.fromMailMessage(message);
                    FolderInfo folder = getOrCreateFolderStructure(ctx.pst.getRootFolder(), newPath);
                    ensureFolderType(folder, "IPF.Note");
                    folder.addMessage(msg);
                    ctx.report.success++;
                    cancelService.incrementSuccess();
                    mboxItemCount++;
                } catch (Exception e) {
                    ctx.report.failed++;
                    cancelService.incrementFailed();
                    e.printStackTrace();
                } finally {
                    message.dispose();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addEmailFile(File emailFile, PstContext ctx, String[] folderPath) {
        if (cancelService.isCancelBackup()) return;
        // Check conversion limit for demo licenses - counted per folder
        if (ctx.folderCount >= ctx.limit) {
            System.out.println("[LICENSING] Demo limit of " + ctx.limit + " reached. Skipping: " + emailFile.getName());
            return;
        }
        // A false license result throws before the try block, so it propagates up through
        // processInputItem and ends the whole run in convert.
        if (!licensing.checkItemStatusOnAdd(emailFile.getAbsolutePath())) {
            System.out.println("[LICENSING] License limit reached for item: " + emailFile.getAbsolutePath());
            throw new RuntimeException("License limit reached");
        }
        // total is counted before loading, so a file that loadAsMapi returns as null is counted
        // as failed.
        ctx.report.total++;
        try {
            // Splitting and opening happen before the file is read, so a part may be opened for a
            // file that then fails to load.
            checkAndSplit(ctx);
            ensurePst(ctx);
            MapiMessage msg = loadAsMapi(emailFile);
            if (msg == null) throw new RuntimeException("Unreadable mail file: " + emailFile.getName());
            try {
                // Exclude attachments by round-tripping through MailMessage
                if(ctx.isExcludeAttachment)
                {
                    MailMessage plainMail=msg.toMailMessage(new MailConversionOptions());
                    while(plainMail.getAttachments().size()>0)
                    {
                        plainMail.getAttachments().removeAt(0);
                    }
                    MapiMessage cleanMsg=MapiMessage.fromMailMessage(plainMail);
                    // The original is disposed and replaced, so the finally block disposes only
                    // the cleaned copy.
                    msg.dispose();
                    msg=cleanMsg;
                    plainMail.dispose();
                }
                // A message outside the date range returns after total was raised, so it counts in
                // total but in neither success nor failed; finally still disposes it.
                if (!FilterUtility.shouldInclude(msg, ctx.startDate, ctx.endDate)) return;

                // Upper-casing makes the prefix checks ignore case, and null becomes empty so it
                // falls through to the mail branch. For example IPM.Schedule.Meeting.Request goes
                // to Calendar and is rewritten to IPM.Appointment; non-mail items go to fixed
                // top-level folders, not the mirrored path.
                String msgClass = msg.getMessageClass();
                if (msgClass == null) msgClass = "";
                msgClass = msgClass.toUpperCase();
                if (msgClass.startsWith("IPM.CONTACT")) {
                    FolderInfo f = getOrCreateDefaultFolder(ctx, "Contacts", "IPF.Contact");
                    // Ensure message class is correct
                    msg.setMessageClass("IPM.Contact");
                    f.addMapiMessageItem(msg.toMapiMessageItem());
                } else if (msgClass.startsWith("IPM.APPOINTMENT") || msgClass.startsWith("IPM.SCHEDULE.MEETING")) {
                    FolderInfo f = getOrCreateDefaultFolder(ctx, "Calendar", "IPF.Appointment");
                    // Ensure message class is correct
                    msg.setMessageClass("IPM.Appointment");
                    f.addMapiMessageItem(msg.toMapiMessageItem());
                } else if (msgClass.startsWith("IPM.TASK")) {
                    FolderInfo f = getOrCreateDefaultFolder(ctx, "Tasks", "IPF.Task");
                    // Ensure message class is correct
                    msg.setMessageClass("IPM.Task");
                    f.addMapiMessageItem(msg.toMapiMessageItem());
                } else if (msgClass.startsWith("IPM.STICKYNOTE")) {
                    FolderInfo f = getOrCreateDefaultFolder(ctx, "Notes", "IPF.StickyNote");
                    // Ensure message class is correct
                    msg.setMessageClass("IPM.StickyNote");
                    f.addMapiMessageItem(msg.toMapiMessageItem());
                } else if (msgClass.startsWith("IPM.ACTIVITY")) {
                    FolderInfo f = getOrCreateDefaultFolder(ctx, "Journal", "IPF.Journal");
                    // Ensure message class is correct
                    msg.setMessageClass("IPM.Activity");
                    f.addMapiMessageItem(msg.toMapiMessageItem());
                } else {
                    // Everything else, including plain mail, is stored under the folder path
                    // mirrored from the input directories.
                    FolderInfo folder = getOrCreateFolderStructure(ctx.pst.getRootFolder(), folderPath);
                    ensureFolderType(folder, "IPF.Note");
                    folder.addMessage(msg);
                }

                ctx.report.success++;
                cancelService.incrementSuccess();
                // Only stored items count toward the per-folder cap.
                ctx.folderCount++;
            } finally {
                if (msg != null) msg.dispose();
            }
        } catch (Exception e) {
            ctx.report.failed++;
            cancelService.incrementFailed();
            e.printStackTrace();
        }
    }

    /**
     * .msg files load directly, and every other extension is parsed as a MailMessage and
     * converted. Any error returns null, which the caller counts as failed.
     */
    private MapiMessage loadAsMapi(File file) {
        String name = file.getName().toLowerCase();
        String safePath = PathUtils.getLongPath(file);
        try {
            if (name.endsWith(".msg")) {
                try (InputStream is = new FileInputStream(safePath)) {
                    return MapiMessage.load(is);
                }
            } else {
                MailMessage mail;
                try (InputStream is = new FileInputStream(safePath)) {
                    mail = MailMessage.load(is);
                }
                // The extension sets the class: a .vcf file is tagged as a contact and an .ics
                // file as an appointment, which addEmailFile then routes to Contacts or Calendar.
                MapiMessage m = MapiMessage.fromMailMessage(mail);
                // Detect Vcard/ICS
                if (name.endsWith(".vcf")) m.setMessageClass("IPM.Contact");
                else if (name.endsWith(".ics")) m.setMessageClass("IPM.Appointment");
                mail.dispose();
                return m;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks or builds the folder chain one sanitized name at a time and reuses existing
     * subfolders, so repeated paths share one folder; an empty array returns the root itself.
     */
    private FolderInfo getOrCreateFolderStructure(FolderInfo root, String[] parts) {
        FolderInfo current = root;
        for (String part : parts) {
            String safe = ExportUtility.sanitizeFileName(part);
            FolderInfo next = current.getSubFolder(safe);
            if (next == null) {
                next = current.addSubFolder(safe);
            }
            current = next;
        }
        return current;
    }

    private FolderInfo getOrCreateDefaultFolder(PstContext ctx, String name, String type) {
        // Predefined folder ids understood by PersonalStorage
        int predefinedId = -1;
        if ("Contacts".equalsIgnoreCase(name)) predefinedId = 5;
        else if ("Calendar".equalsIgnoreCase(name)) predefinedId = 4;
        else if ("Tasks".equalsIgnoreCase(name)) predefinedId = 9;
        else if ("Notes".equalsIgnoreCase(name)) predefinedId = 8;
        else if ("Journal".equalsIgnoreCase(name)) predefinedId = 7;

        // The predefined folder is looked up and created only if missing; any exception here falls
        // through to an ordinary root subfolder with the same name.
        if (predefinedId != -1) {
            try {
                FolderInfo pf = ctx.pst.getPredefinedFolder(predefinedId);
                if (pf == null) {
                    pf = ctx.pst.createPredefinedFolder(name, predefinedId);
                }
                return pf;
            } catch (Exception ignored) {}
        }

        FolderInfo root = ctx.pst.getRootFolder();
        FolderInfo f = root.getSubFolder(name);
        if (f == null) {
            f = root.addSubFolder(name);
        }
        try {
            String existingContainer = f.getContainerClass();
            // The fallback folder's container class is forced to the requested type even if it
            // held another one; failures are ignored and the folder is still returned.
            if (existingContainer == null || !existingContainer.equals(type)) {
                f.changeContainerClass(type);
            }
        } catch (Exception ignored) {}
        return f;
    }

    /**
     * Sets the container class only when none is set, so an existing folder type is never
     * overwritten; errors are ignored.
     */
    private void ensureFolderType(FolderInfo folder, String type) {
        try {
            if (folder.getContainerClass() == null) {
                folder.changeContainerClass(type);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Splits on either slash or backslash; null or empty input gives no parts.
     */
    private String[] buildFolderParts(String selectedFolder) {
        if (selectedFolder == null || selectedFolder.isEmpty()) {
            return new String[0];
        }
        return selectedFolder.split("[\\\\/]");
    }

    /**
     * Returns a new array one element longer and leaves the caller's array untouched, so sibling
     * directories in the recursion each extend the same parent path without seeing each other's
     * entries.
     */
    private String[] appendPath(String[] basePath, String newPart) {
        String[] newPath = new String[basePath.length + 1];
        System.arraycopy(basePath, 0, newPath, 0, basePath.length);
        newPath[basePath.length] = newPart;
        return newPath;
    }
}
