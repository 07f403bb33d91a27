// Stand-in for the desktop server that the app connects to: a plain program, not the real server.
// It listens on this machine's loopback, port 50000, and takes one connection. Each line given on
// its standard input is sent as one message, followed by "<end>", and the next one waits for the
// app's acknowledgement "_an_". Every line the app sends is printed. At the end of its input it
// closes the connection and exits.
// Run: java stubs/DeckServer.java
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeckServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(50000, 1, InetAddress.getLoopbackAddress());
             Socket app = server.accept()) {
            System.out.println("app connected");
            BlockingQueue<Boolean> acks = new LinkedBlockingQueue<>();
            BufferedReader fromApp = new BufferedReader(new InputStreamReader(app.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = fromApp.readLine()) != null; ) {
                        System.out.println(line);
                        if (line.equals("_an_")) {
                            acks.add(true);
                        }
                    }
                } catch (IOException e) {
                }
                System.out.println("app disconnected");
                acks.add(false);
            });
            reader.setDaemon(true);
            reader.start();
            Writer toApp = new OutputStreamWriter(app.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = input.readLine()) != null; ) {
                toApp.write(line + "<end>");
                toApp.flush();
                if (!acks.take()) {
                    break;
                }
            }
        }
    }
}
