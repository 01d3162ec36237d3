// Stand-in for the remote web server that the helper talks to (heartbeat.php, the movement
// URL and the reflector URL). Run: java stubs/HbsServer.java PORT DIR
// Answers each GET on 127.0.0.1:PORT with the file in DIR named by the request path (the
// query ignored), 404 where there is none, and prints each request path with its query.
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class HbsServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + args[0] + " serving " + dir);
    }
}
