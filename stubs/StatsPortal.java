// Stand-in for the stats portal, a server that cannot be had here. Start it with
//   java stubs/StatsPortal.java PORT
// It serves on this machine's loopback address what the app posts: /prime-tsv.php takes pasted
// agent stats, /ocr.php a PNG or JPEG screenshot, each as the multipart form that
// HttpUrlConnectionHelper writes, with ?access_token=. It answers 200 and prints what it received,
// or a 4xx status whose reason phrase is its URL-encoded message, which the app shows.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsPortal implements Closeable {
    /** Every line the portal printed, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final Thread thread;

    public StatsPortal(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::serve, "StatsPortal");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        StatsPortal portal = new StatsPortal(Integer.parseInt(args[0]));
        System.out.println("Stats portal stand-in on http://127.0.0.1:" + args[0]);
        portal.thread.join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

        URI uri = URI.create(requestLine[1]);
        Matcher token = Pattern.compile("(?:^|&)access_token=([^&]+)").matcher(String.valueOf(uri.getRawQuery()));
        Matcher boundary = Pattern.compile("boundary=(.+)").matcher(headers.getOrDefault("content-type", ""));
        Map<String, String> parts = boundary.find() ? parts(body, boundary.group(1)) : new HashMap<>();
        String profile = parts.get("profile");
        String comment = utf8(parts.getOrDefault("comment", ""));

        int status = 400;
        String message;
        if (!"POST".equals(requestLine[0]) || !uri.getPath().matches("/(prime-tsv|ocr)\\.php")) {
            status = 404;
            message = "Not found: " + uri.getPath();
        } else if (!token.find()) {
            status = 401;
            message = "No access token";
        } else if (profile == null) {
            message = "No profile sent";
        } else if (uri.getPath().equals("/prime-tsv.php")) {
            String[] lines = utf8(profile).split("\r?\n");
            if (lines.length > 1 && lines[0].startsWith("Time Span\tAgent Name") && lines[1].split("\t").length > 1) {
                status = 200;
                message = "Stats of agent " + lines[1].split("\t")[1] + ", comment: " + comment;
            } else {
                message = "Not agent stats";
            }
        } else {
            boolean png = profile.startsWith("\u0089PNG");
            boolean jpeg = profile.startsWith("\u00ff\u00d8\u00ff");
            if (png || jpeg) {
                status = 200;
                message = "Screenshot " + parts.get("profile.filename") + " (" + profile.length() + " bytes), comment: " + comment;
            } else {
                message = "Not a PNG or JPEG image";
            }
        }
        String line = (status == 200 ? "received " : "refused " + status + " ") + message;
        received.add(line);
        System.out.println(line);

        byte[] answer = message.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : URLEncoder.encode(message, "UTF-8"))
                + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    /**
     * Splits a multipart form into its parts by name, each as ISO-8859-1 text so that file bytes
     * keep their values; a part's file name is kept under NAME.filename.
     */
    private static Map<String, String> parts(byte[] body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            Matcher name = Pattern.compile("name=['\"]([^'\"]*)").matcher(head);
            Matcher filename = Pattern.compile("filename=['\"]([^'\"]*)").matcher(head);
            if (!name.find()) continue;
            String content = part.substring(split + 4);
            parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            if (filename.find()) parts.put(name.group(1) + ".filename", filename.group(1));
        }
        return parts;
    }

    /** A text part's content, which the form declares as UTF-8. */
    private static String utf8(String part) {
        return new String(part.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
