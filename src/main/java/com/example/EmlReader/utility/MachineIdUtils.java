/*
 * Returns a machine identifier and caches it in a static field after the first call. It tries the
 * PowerShell CIM UUID query first, then wmic, then builds a string from the user name and CPU
 * architecture. The fallback is cached too, so later calls never retry the commands.
 */
package com.example.EmlReader.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class MachineIdUtils {
    
    private static String cachedMachineId = null;

    public static String getMachineId() {
        if (cachedMachineId != null) {
            return cachedMachineId;
        }

        try {
            // Use PowerShell to get Win32_ComputerSystemProduct UUID
            String command = "powershell.exe -Command \"Get-CimInstance Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID\"";
            Process process = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first output line is read, and it is kept only if it is longer than 10
                // characters after trimming; otherwise wmic is tried.
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim();
                    if (!line.isEmpty() && line.length() > 10) {
                        cachedMachineId = line;
                        return cachedMachineId;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to get Machine ID via PowerShell: " + e.getMessage());
        }

        try {
            // Fallback to wmic
            Process process = Runtime.getRuntime().exec("wmic csproduct get uuid");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // wmic prints a "UUID" header before the value, so blank lines and the header
                    // are skipped and the first remaining line is taken.
                    if (!line.isEmpty() && !line.equalsIgnoreCase("UUID")) {
                        cachedMachineId = line;
                        return cachedMachineId;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Failed to get Machine ID via WMIC: " + e.getMessage());
        }

        // Final fallback if both fail
        cachedMachineId = "FALLBACK-" + System.getProperty("user.name") + "-" + System.getProperty("os.arch");
        return cachedMachineId;
    }
}
