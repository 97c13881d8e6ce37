/*
 * Static helpers for an export run. They clean file names, build a timestamped output path, create
 * directories, sort input files by extension or by trial-reading them as mbox, and write a text
 * summary. buildExportPath runs every folder segment through sanitizeFileName. Both it and
 * makeDirs pass paths through PathUtils.ensureLongPath, so long Windows paths get the prefixed
 * form. writeSummaryReport calls makeDirs before writing, so the report can be written before any
 * item has created the folder.
 */
package com.example.EmlReader.utility;

import com.aspose.email.MboxLoadOptions;
import com.aspose.email.MboxStorageReader;
import com.example.EmlReader.dto.BackupReport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ExportUtility {
    /**
     * Null or blank input gives "unnamed"; input that only becomes empty after cleaning gives
     * "item". Example: "a:b?.. " becomes "a_b_.. ", then is trimmed to "a_b_..", and the trailing
     * dots are stripped to give "a_b_".
     */
    public static String sanitizeFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "unnamed";
        }
        // NFKC folds compatibility forms such as the full-width colon into their ASCII equivalents
        // before the forbidden-character replacement runs, so those forms are caught too.
        String clean = Normalizer.normalize(name, Normalizer.Form.NFKC);
        // List of forbidden characters for Windows/MacOS/Linux paths
        clean = clean.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Remove control characters and non-printable symbols
        clean = clean.replaceAll("\\p{Cntrl}", "");
        // Replace multiple spaces with a single space and trim
        clean = clean.replaceAll("\\s+", " ");
        clean = clean.trim();
        // Remove trailing dots or spaces (Windows-specific)
        clean = clean.replaceAll("[. ]+$", "");
        // Prevent empty name after stripping
        if (clean.isEmpty()) {
            // Reached when only dots and spaces remain, for example "..." or " . ".
            return "item";
        }
        // Prevent maximum path length issues
        if (clean.length() > 250) {
            // The cut can end on a space, so the result is trimmed again.
            clean = clean.substring(0, 250).trim();
        }
        return clean;
    }

    /**
     * Splits selectedFolder on either slash. The first segment names the top folder, with a
     * timestamp appended. The remaining segments are added only when includeSubfolders is true.
     * Example: "Inbox/Work" with true gives outputDir + "/Inbox <timestamp>/Work"; with false it
     * gives only "Inbox <timestamp>". A leading slash yields an empty first segment, which becomes
     * "unnamed".
     */
    public static String buildExportPath(String outputDir, String selectedFolder, boolean includeSubfolders) {
        String firstFolderName = "Export";
        String remainingPath = "";
        if (selectedFolder != null && !selectedFolder.isEmpty()) {
            String[] parts = selectedFolder.split("[\\\\/]");
            // A string made only of separators, such as "//", splits to an empty array, so the
            // name stays "Export".
            if (parts.length > 0) {
                firstFolderName = sanitizeFileName(parts[0]);
                if (includeSubfolders) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < parts.length; i++) {
                        if (sb.length() > 0) sb.append(File.separator);
                        sb.append(sanitizeFileName(parts[i]));
                    }
                    remainingPath = sb.toString();
                }
            }
        }
        // The timestamp has one-second resolution, so two exports of the same folder within one
        // second get the same path.
        String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd_MM_yyyy HH_mm_ss"));
        String basePath = outputDir + File.separator + firstFolderName + " " + date;

        if (includeSubfolders && !remainingPath.isEmpty()) {
            basePath = basePath + File.separator + remainingPath;
        }
        return PathUtils.ensureLongPath(basePath);
    }

    /**
     * If the NIO call throws, it falls back to File.mkdirs on the unprefixed path. Neither failure
     * is reported to the caller.
     */
    public static void makeDirs(String dirPath) {
        try {
            Files.createDirectories(Paths.get(PathUtils.ensureLongPath(dirPath)));
        } catch (Exception e) {
            new File(dirPath).mkdirs();
        }
    }
    
    /**
     * Decided by extension alone, case-insensitively; the file need not exist.
     */
    public static boolean isEmailFile(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase();
        return name.endsWith(".eml") || name.endsWith(".emlx") || name.endsWith(".msg")
                || name.endsWith(".vcf") || name.endsWith(".ics");
    }

    /**
     * Accepts a ".mbox" name without reading the file. Any other existing regular file counts as
     * mbox only if Aspose can read at least one message from it. Any exception counts as not mbox.
     */
    public static boolean isMboxFile(File file) {
        if (file == null || !file.exists() || !file.isFile()) return false;
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mbox")) return true;
        try (MboxStorageReader reader = MboxStorageReader.createReader(file.getAbsolutePath(), new MboxLoadOptions())) {
            return reader.readNextMessage() != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    public static void writeSummaryReport(BackupReport report, String format) {
        try {
            // No report is written when no item succeeded. Errors are printed and never thrown.
            if (report == null || report.getOutputPath() == null || report.getSuccess() == 0) return;
            makeDirs(report.getOutputPath());
            File reportFile = new File(report.getOutputPath(), "Summary_Report.txt");
            StringBuilder sb = new StringBuilder();
            sb.append("========================================\n");
            sb.append("         EXPORT SUMMARY REPORT          \n");
            sb.append("========================================\n\n");
            sb.append("Status:           COMPLETED\n");
            sb.append("Format:           ").append(format).append("\n");
            sb.append("Output Folder:    ").append(report.getOutputPath()).append("\n\n");
            sb.append("--- Statistics ---\n");
            sb.append("Total Items:      ").append(report.getTotal()).append("\n");
            sb.append("Success:          ").append(report.getSuccess()).append("\n");
            sb.append("Failed:           ").append(report.getFailed()).append("\n");
            if (report.getPstParts() > 0) {
                sb.append("PST Parts:        ").append(report.getPstParts()).append("\n");
            }
            sb.append("\n");
            // Start and end are treated as milliseconds: a difference of 1500 prints "1.50
            // seconds".
            double durationSec = (report.getEndTime() - report.getStartTime()) / 1000.0;
            sb.append("Time Taken:       ").append(String.format("%.2f seconds", durationSec)).append("\n\n");
            sb.append("Date:             ").append(LocalDateTime.now()).append("\n");
            sb.append("========================================\n");
            // Overwrites any earlier report, using the platform default charset.
            Files.write(reportFile.toPath(), sb.toString().getBytes());
        } catch (Exception e) {
            System.err.println("Failed to write report file: " + e.getMessage());
        }
    }
}
