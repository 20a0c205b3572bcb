package order;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the operator's order server, on loopback. It reads the posted order form and
 * answers as the real server does for an account that has not paid: "status=115" (not ordered)
 * when the form names the game's sender, cpId, cpServiceId and channelId, "status=9001" (busy)
 * when it does not. It never answers paid.
 * Run: java -cp target/classes order.OrderServer PORT
 */
public final class OrderServer implements HttpHandler {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new OrderServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) {
        try {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) != -1;) {
                form.write(buffer, 0, n);
            }
            String status = "115";
            String fields = "&" + form.toString("UTF-8") + "&";
            String[] names = {"sender", "cpId", "cpServiceId", "channelId"};
            for (int i = 0; i < names.length; i++) {
                if (fields.indexOf("&" + names[i] + "=") < 0) {
                    status = "9001";
                }
            }
            byte[] body = ("hRet=1\r\nstatus=" + status + "\r\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }
}
