/*
 * Spring component that writes the web server's actual port to files once the server starts, so
 * other processes can find it, and deletes them on shutdown. The directory comes from the
 * app.port.dir system property, or else the temp directory plus the configured product ID. Two
 * files are written: one named by this process's PID, and a shared port.txt that the last instance
 * to start overwrites.
 */
package com.example.EmlReader.utility;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.FileWriter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class PortClass implements ApplicationListener<WebServerInitializedEvent> {

    private File pidFile;
    private File genericFile;
    private int port;

    @Value("${app.tool.productId}")
    private String toolProductId;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        // Also kept in a field so cleanup can tell whether port.txt still holds this instance's
        // port.
        port = event.getWebServer().getPort();
        try {
            // app.port.dir may be passed as a JVM arg (-Dapp.port.dir=...)
            String portDir = System.getProperty("app.port.dir");
            if (portDir == null || portDir.isEmpty()) {
                // Fallback: write to system temp dir using product ID from config
                String tmpDir = System.getProperty("java.io.tmpdir");
                portDir = tmpDir + File.separator + toolProductId;
            }

            // The PID in the file name keeps concurrent instances from overwriting each other's
            // primary file.
            long pid = ProcessHandle.current().pid();

            // Ensure directory exists
            new File(portDir).mkdirs();

            // PID-specific file (primary)
            pidFile = new File(portDir, "port_" + pid + ".txt");
            // Generic port.txt for any other lookups
            genericFile = new File(portDir, "port.txt");

            // Write to both files
            try (FileWriter writer = new FileWriter(pidFile, false)) {
                // The writer opens with append set to false, so a stale value from a reused PID is
                // replaced.
                writer.write(String.valueOf(port));
                writer.flush();
            }
            try (FileWriter writer = new FileWriter(genericFile, false)) {
                writer.write(String.valueOf(port));
                writer.flush();
            }

            System.out.println("[PortClass] Port dir : " + portDir);
            System.out.println("[PortClass] PID file : " + pidFile.getAbsolutePath());
            System.out.println("[PortClass] Generic  : " + genericFile.getAbsolutePath());
            System.out.println("[PortClass] Port     : " + port);

        } catch (Exception ex) {
            // Failures are only logged; the application keeps running, possibly without port
            // files.
            System.err.println("[PortClass] Error writing port files: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    @PreDestroy
    public void cleanup() {
        try {
            if (pidFile != null && pidFile.exists()) {
                // The result of delete is not checked.
                pidFile.delete();
            }
            // port.txt is left alone once another instance has written its own port there.
            if (genericFile != null && genericFile.exists()
                    && String.valueOf(port).equals(java.nio.file.Files.readString(genericFile.toPath()).trim())) {
                // The trimmed content must equal this port exactly. Any read error skips the rest
                // of cleanup and prints the stack trace.
                genericFile.delete();
            }
            // Printed even when neither file was deleted.
            System.out.println("Port files deleted on shutdown.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
