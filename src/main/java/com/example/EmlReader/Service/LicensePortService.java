/*
 * Reads a port number from port.txt under java.io.tmpdir, then the configured product id, then the
 * fixed MyAspNetApp folder, polling until the file appears.
 */
package com.example.EmlReader.Service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LicensePortService {

	@Value("${app.tool.productId}")
	private String toolProductId;

    public int getPort() {
        try {
            Path portFile = Paths.get(
                    System.getProperty("java.io.tmpdir"),
                    toolProductId,
                    "MyAspNetApp",
                    "port.txt"
            );
            // Wait up to 60 seconds for port file
            for (int i = 0; i < 120; i++) {
                if (Files.exists(portFile)) break;
                // 120 checks at 500 ms each; the last existence check after the loop decides
                // whether the wait failed.
                Thread.sleep(500);
            }
            if (!Files.exists(portFile)) {
                throw new RuntimeException("Port file not found: " + portFile);
            }
            // Trimming lets a trailing newline parse; any other non-numeric content, or an
            // interrupted sleep, ends in the wrapped "Failed to read license port" exception.
            String port = Files.readString(portFile).trim();
            return Integer.parseInt(port);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read license port", e);
        }
    }
}
