// Stand-in for the infoc report server, which can't be had here: a JDK HttpServer on 127.0.0.1 that
// prints the body of each POST it gets and answers 200. Run: java stubs/InfocServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class InfocServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.print(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("InfocServer listening on http://127.0.0.1:" + args[0] + "/");
    }
}
