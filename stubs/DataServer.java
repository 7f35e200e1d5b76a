// Stand-in for the app's data server, which can't be had here. It takes the uploads that
// MainActivity.RequestURL sends, GET /data/<lines> with each line percent-encoded and the lines
// joined by %0A, decodes them, appends the records to a file, prints them and answers 200; what it
// cannot decode it refuses with 400.
// Start: java stubs/DataServer.java [port] [file]   (defaults: 1338 and received-data.txt)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class DataServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1338;
        Path store = Path.of(args.length > 1 ? args[1] : "received-data.txt");
        start(port, store);
        System.out.println("Data server on port " + port + ", records in " + store.toAbsolutePath());
    }

    public static HttpServer start(int port, Path store) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/data/", exchange -> {
            int status = 200;
            try {
                // A plus sign stands for itself, and each escape for one character code, as URLParamEncoder
                // writes them.
                String raw = exchange.getRequestURI().getRawPath().substring("/data/".length());
                String records = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.ISO_8859_1);
                synchronized (DataServer.class) {
                    Files.writeString(store, records, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                System.out.print(records);
            } catch (IllegalArgumentException e) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
