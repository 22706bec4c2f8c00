// Stand-in for the band's firmware update server (FIRMWARE_CHECK_URL in inbody.ble.BleManager), which
// can't be had here. Kept out of the app's classes: the pom compiles it with the tests only. It answers
// the update check with IsSuccess and a DownloadUrl and serves the firmware file it is given there.
// Point the app at it with the system property inbody.firmwareCheckUrl=<checkUrl()>.
package firmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FirmwareServer implements AutoCloseable {
    private final HttpServer server;
    private volatile String lastRequest;

    public FirmwareServer(Path firmware) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/main/CheckUpdateBand2New", exchange -> {
            lastRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = "{\"DownloadUrl\":\"" + baseUrl() + "/firmware.bin\"}";
            String body = "{\"IsSuccess\":true,\"Data\":" + quote(data) + "}";
            reply(exchange, body.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/firmware.bin", exchange -> reply(exchange, Files.readAllBytes(firmware)));
        server.start();
    }

    public String checkUrl() {
        return baseUrl() + "/main/CheckUpdateBand2New";
    }

    /** The body of the last update check, as the app posted it. */
    public String lastRequest() {
        return lastRequest;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
