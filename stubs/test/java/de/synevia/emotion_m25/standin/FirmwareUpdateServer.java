/*
 * STAND-IN for the firmware update server (the real one can't be had here): a local HTTP server on
 * 127.0.0.1 and a free port. It answers the app's multipart POST check ({@code cmd=check_upd},
 * {@code element=M25}) on {@code M25/update.php} and {@code M25/update_crypto.php} with the JSON
 * UpdateInfo of the newest firmware file in the folder it is given, and serves that image as a zip
 * on GET of the DownloadURL it named. A file is named {@code M25_V3.2.0.bin} (version from the
 * name), {@code M25_V3.2.0_safety.bin} for a safety-relevant update. With no file it answers an
 * empty body. Point the app at it with the preference {@code pref_key_fwUpdateServerURL} = {@code
 * getBaseUrl()}.
 */
package de.synevia.emotion_m25.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FirmwareUpdateServer {

    private static final Pattern FILE_NAME = Pattern.compile("M25_V(\\d+)\\.(\\d+)\\.(\\d+)(_safety)?\\.bin");

    private final File folder;
    private final HttpServer server;
    /** Path and form fields of each check received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public FirmwareUpdateServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/M25/update.php", this::check);
        server.createContext("/M25/update_crypto.php", this::check);
        server.createContext("/M25/download/", this::download);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/M25/";
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseMultipart(exchange);
        requests.add(exchange.getRequestURI().getPath() + " " + form);
        String answer = "";
        File newest = "POST".equals(exchange.getRequestMethod()) && "check_upd".equals(form.get("cmd"))
                && "M25".equals(form.get("element")) ? newestFirmware() : null;
        if (newest != null) {
            Matcher m = FILE_NAME.matcher(newest.getName());
            m.matches();
            String version = "V" + m.group(1) + "." + m.group(2) + "." + m.group(3);
            answer = "{\"Element\":\"M25\",\"Version\":\"" + version + "\","
                    + "\"DownloadURL\":\"" + getBaseUrl() + "download/" + newest.getName().replace(".bin", ".zip") + "\","
                    + "\"ChangelogURL\":\"" + getBaseUrl() + "changelog.txt\",\"ServerID\":\"standin\","
                    + "\"Description\":[\"Firmware " + version + "\"],\"Warning\":[],"
                    + "\"SafetyRelevant\":" + (m.group(4) != null ? 1 : 0) + "}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/M25/download/".length()).replace(".zip", ".bin");
        File image = new File(folder, name);
        if (!"GET".equals(exchange.getRequestMethod()) || !FILE_NAME.matcher(name).matches() || !image.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(Files.readAllBytes(image.toPath()));
            out.closeEntry();
        }
        send(exchange, 200, zip.toByteArray());
    }

    private File newestFirmware() {
        File newest = null;
        long newestKey = -1;
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = FILE_NAME.matcher(f.getName());
            if (!m.matches())
                continue;
            long key = Long.parseLong(m.group(1)) * 1000000 + Long.parseLong(m.group(2)) * 1000 + Long.parseLong(m.group(3));
            if (key > newestKey) {
                newestKey = key;
                newest = f;
            }
        }
        return newest;
    }

    /** The text fields of a multipart form; the app separates its lines with LF alone. */
    private static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        }
        if (type == null || !type.contains("boundary="))
            return form;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\n\n");
            if (nameAt < 0 || valueAt < 0)
                continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(valueAt + 2);
            form.put(name, value.endsWith("\n") ? value.substring(0, value.length() - 1) : value);
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
