// Stand-in for the licence server, which is not to be had here: it answers every request with a
// refusal (403), so the app it is pointed at stays locked. Start it by hand on a loopback port:
//   java stubs/LicencaServer.java 8099
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicencaServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Licence stand-in refusing on http://127.0.0.1:" + port + "/");
    }
}
