// Stand-in for the local licence service that the service asks for its licence state
// (/auth/login, /Licences/Tools/..., /aspose/lic). It hands out no licence, key or token:
// every request is refused with 403. It only publishes its port where LicensePortService
// looks for it: <java.io.tmpdir>/<app.tool.productId>/MyAspNetApp/port.txt.
// Run: java stubs/licence/LicenceServerStub.java [productId]   (productId defaults to EmlReader)

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LicenceServerStub {

    public static void main(String[] args) throws Exception {
        String productId = args.length > 0 ? args[0] : "EmlReader";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "Refused: licence stand-in, no licence can be had".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Path portFile = Paths.get(System.getProperty("java.io.tmpdir"), productId, "MyAspNetApp", "port.txt");
        Files.createDirectories(portFile.getParent());
        String port = String.valueOf(server.getAddress().getPort());
        Files.writeString(portFile, port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (port.equals(Files.readString(portFile).trim())) Files.delete(portFile);
            } catch (Exception ignored) {
            }
        }));
        System.out.println("Licence stand-in refusing on port " + server.getAddress().getPort() + " (" + portFile + ")");
    }
}
