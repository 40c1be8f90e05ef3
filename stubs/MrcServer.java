/*
 * Stand-in for the carrier's subscription (MRC) server, which can't be had here. It listens on
 * a loopback port and refuses every subscription: each request is printed and answered "expired".
 * Run it with: java stubs/MrcServer.java [port]   (8765 when no port is given)
 */
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class MrcServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println("request " + exchange.getRequestURI());
            byte[] answer = "expired".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream body = exchange.getResponseBody();
            body.write(answer);
            body.close();
        });
        server.start();
        System.out.println("listening on " + port);
    }
}
