package com.example.EmlReader;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

    protected static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** An .emlx: the message's byte count on a line, the message, then an XML plist. */
    protected static String emlx(String message) {
        return message.getBytes(StandardCharsets.UTF_8).length + "\n" + message
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict><key>flags</key><integer>1</integer></dict></plist>\n";
    }

    /** POSTs to endpoint with params as its query parameters and body as its body; the answer. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> postQuery(String endpoint, Map<String, ?> params, Object body) {
        String query = params.keySet().stream().map(k -> k + "={" + k + "}").collect(Collectors.joining("&"));
        return rest.postForObject(endpoint + "?" + query, body, Map.class, params);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> report(Map<?, ?> answer) {
        return (Map<String, Object>) answer.get("report");
    }

    protected static Path outputPath(Map<?, ?> answer) {
        return Path.of((String) report(answer).get("outputPath"));
    }

    /** The files written under dir with the extension, found by walking it. */
    protected static List<Path> found(Path dir, String ext) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(ext)).sorted().toList();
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
