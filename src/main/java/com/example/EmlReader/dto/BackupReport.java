/*
 * Tallies one conversion run; BaseBackupService bumps the public counters directly and sets the
 * rest.
 */
package com.example.EmlReader.dto;

import lombok.Data;

@Data
public class BackupReport {
    public int total;
    public int success;
    public int failed;
    private int pstParts;
    private String outputPath;
    private long startTime;
    private long endTime;
}
