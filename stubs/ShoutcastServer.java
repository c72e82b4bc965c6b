// Stand-in for a Shoutcast stream server: streams FILE on "/", serves it for download, answers /7.html.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: java stubs/ShoutcastServer.java PORT FILE [MAXLISTENERS] [BITRATE]. Port 0 picks a free
 * port; the line "listening on PORT" on stdout tells that the server is ready and on which port.
 * /7.html gives "current,status,peak,max,unique,bitrate,title" from the listeners of "/" (open
 * connections now, most at once, distinct client addresses), the settings and the file name.
 * "/" sends the file over and over at BITRATE kbit/s until the listener hangs up; any other path
 * sends the whole file.
 */
public class ShoutcastServer {
    private static final AtomicInteger current = new AtomicInteger();
    private static final AtomicInteger peak = new AtomicInteger();
    private static final Set<String> unique = ConcurrentHashMap.newKeySet();
    private static byte[] data;
    private static String title;
    private static int maxListeners = 32;
    private static int bitrate = 128;

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args[1]);
        data = Files.readAllBytes(file);
        title = file.getFileName().toString();
        if (args.length > 2) {
            maxListeners = Integer.parseInt(args[2]);
        }
        if (args.length > 3) {
            bitrate = Integer.parseInt(args[3]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", ShoutcastServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                byte[] body = ("<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners + ","
                        + unique.size() + "," + bitrate + "," + title + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                exchange.getResponseBody().write(body);
            } else if (path.equals("/")) {
                stream(exchange);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
                exchange.getResponseBody().write(data);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the file in a loop, paced to the bitrate, until writing fails (the listener left). */
    private static void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; ; ) {
                int n = Math.min(1024, data.length - offset);
                out.write(data, offset, n);
                out.flush();
                offset = (offset + n) % data.length;
                Thread.sleep(n * 8L / bitrate);
            }
        } catch (IOException | InterruptedException e) {
            // the listener hung up
        } finally {
            current.decrementAndGet();
        }
    }
}
