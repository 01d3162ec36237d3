// Stand-in for the webcam application. Run: java stubs/Webcam.java HELPERPORT LOCALPORT
// Listens on 127.0.0.1:LOCALPORT, prints each line the helper forwards and answers OK; sends
// each line typed on standard input to the helper on localhost:HELPERPORT as one command (the
// text after the first space goes as the parameter line) and prints the helper's reply.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Webcam {

    public static void main(String[] args) throws Exception {
        int helperPort = Integer.parseInt(args[0]);
        ServerSocket local = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName("127.0.0.1"));
        Thread listener = new Thread(() -> {
            while (true) {
                try (Socket s = local.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                     PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    System.out.println("Received: " + in.readLine());
                    out.println("OK");
                } catch (Exception ex) {
                    System.err.println(ex);
                }
            }
        });
        listener.setDaemon(true);
        listener.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            if (line.isBlank()) continue;
            int space = line.indexOf(' ');
            try (Socket s = new Socket("localhost", helperPort);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.println(space < 0 ? line : line.substring(0, space));
                if (space >= 0) out.println(line.substring(space + 1));
                System.out.println("Reply: " + in.readLine());
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }
    }
}
