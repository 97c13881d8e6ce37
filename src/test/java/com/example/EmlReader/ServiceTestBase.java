package com.example.EmlReader;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Runs the service on a random port behind the refusing licence stand-in of stubs/licence, started
 * once for the whole test run, as a user starts it before the service.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    private static Process licenceStandIn;

    static {
        startLicenceStandIn();
    }

    @Autowired
    protected TestRestTemplate rest;

    @TempDir
    protected Path tempDir;

    private static synchronized void startLicenceStandIn() {
        if (licenceStandIn != null) return;
        try {
            Path portFile = Paths.get(System.getProperty("java.io.tmpdir"), "EmlReader", "MyAspNetApp", "port.txt");
            if (answers(portFile)) return; // one already runs, started as the README says
            Files.deleteIfExists(portFile);
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            licenceStandIn = new ProcessBuilder(java, "stubs/licence/LicenceServerStub.java")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(licenceStandIn::destroy));
            for (int i = 0; i < 300 && !Files.exists(portFile); i++) Thread.sleep(100);
            if (!Files.exists(portFile)) throw new IllegalStateException("licence stand-in did not start");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean answers(Path portFile) {
        try (Socket socket = new Socket("localhost", Integer.parseInt(Files.readString(portFile).trim()))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
