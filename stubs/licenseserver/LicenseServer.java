// Stand-in for the licence server that Donate asks about a PayPal code (the server can't be had): a
// small HTTP server on this machine that reads the posted code and device id and always refuses
// them with "NO_RECORD". Start it with start(port) (0 = any free port) and point the setting
// pref_license_server at its url(); alone: java -cp target/classes licenseserver.LicenseServer [port]
// (the setting's default is port 8089).
package licenseserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    private final ServerSocket socket;

    private LicenseServer(int port) throws IOException {
        socket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    public static LicenseServer start(int port) throws IOException {
        LicenseServer server = new LicenseServer(port);
        Thread thread = new Thread(server::serve, "LicenseServer");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/chkLicense.php";
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                // closed, or the client went away: wait for the next one
            }
        }
    }

    private static void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        int length = 0;
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        // The form (paypal=...&ime=...) is read, and refused whatever it holds.
        for (int read = 0; read < length && in.read() != -1; read++) {
        }
        byte[] body = "NO_RECORD\n".getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws IOException {
        LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Licence server stand-in at " + server.url());
        server.serve();
    }
}
