// Stand-in for the gateway server: java stubs/Servidor.java <port> <token> <version> <apk-file>
// Each line on standard input is queued as an order.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;

public class Servidor {
    public static void main(String[] a) throws Exception {
        String apk = "/static/cabina-gateway.apk";
        var ordenes = new LinkedBlockingQueue<String>();
        var s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", ex -> {
            String ruta = ex.getRequestURI().getPath(), o;
            byte[] cuerpo = {};
            int code = 200;
            if (!("Bearer " + a[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else if (ruta.equals(apk)) cuerpo = Files.readAllBytes(Path.of(a[3]));
            else if (ruta.equals("/api/gateway/version")) cuerpo = (a[2] + " " + apk).getBytes();
            else if ((o = ordenes.poll()) == null) code = 204;
            else cuerpo = o.getBytes();
            ex.sendResponseHeaders(code, code == 200 ? cuerpo.length : -1);
            ex.getResponseBody().write(cuerpo);
            ex.close();
        });
        s.start();
        System.out.println("Servidor en http://127.0.0.1:" + a[0]);
        for (var in = new Scanner(System.in); in.hasNextLine(); ) ordenes.add(in.nextLine().trim());
    }
}
