/*
 * Tests drive the helper's line-based command protocol over loopback sockets, sending a command
 * line and an optional parameter line and checking the one-line reply. setUp starts three things.
 * The first is an HTTP server that records each request URI in a queue and answers with a body
 * chosen per path. The second is a listener standing in for the webcam, which records the first
 * line of each connection and answers OK. The third is the helper itself on a freshly picked port.
 * Tests then wait on the two queues with timeouts to see what the helper requested and forwarded.
 * For thread_dump, standard output is captured to read the printed service state.
 */
package hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Speaks to a helper started as new Main(port, false), as the webcam application does. A loopback
 * HTTP server stands for the remote server and a loopback socket for the webcam's local port.
 */
public class MainTest {

    /**
     * Request path plus query, in arrival order; tests poll with timeouts to wait for the helper's
     * next call.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * First line of each connection the helper opens to the webcam port, in arrival order.
     */
    private final BlockingQueue<String> forwarded = new LinkedBlockingQueue<>();
    /**
     * Response body per request path; a path with no entry gets "OK".
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private HttpServer web;
    private ServerSocket webcam;
    private int port;

    @Before
    public void setUp() throws Exception {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The delay keeps a poll of /slow.php under way long enough for the shutdown test to
            // send shutdown during it.
            if (exchange.getRequestURI().getPath().equals("/slow.php")) {
                try { Thread.sleep(1500); } catch (InterruptedException ignore) { }
            }
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "OK").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        // Port 0 lets the system pick a free port, which url() passes to the helper after
        // "cam=1;".
        webcam = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        background(() -> {
            while (true) {
                try (Socket s = webcam.accept()) {
                    // Only the first line is read; the try closes the socket after the OK reply.
                    forwarded.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    new PrintWriter(s.getOutputStream(), true).println("OK");
                }
            }
        });
        // The port is picked and released here for Main to bind; sendTo retries connecting until
        // the helper listens.
        port = freePort();
        // Runs in a daemon thread so setUp returns at once; any exception from the helper is
        // swallowed by background().
        background(() -> new Main(port, false));
    }

    @After
    public void tearDown() throws Exception {
        // Stop commands go even for services the test never started, and their replies are not
        // checked.
        send("stop_posting");
        send("stop_polling");
        send("stop_reflector");
        web.stop(0);
        webcam.close();
    }

    @Test
    public void beginPostingSendsHeartbeatBuiltFromTheFields() throws Exception {
        assertEquals("Posting;Start OK", send("begin_posting", fields("FrontDoor")));
        assertEquals(heartbeat("FrontDoor"), requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void editPostingChangesTheNextHeartbeat() throws Exception {
        send("begin_posting", fields("FrontDoor"));
        assertEquals(heartbeat("FrontDoor"), requests.poll(5, TimeUnit.SECONDS));
        assertEquals("Posting;Edit OK", send("edit_posting", fields("BackDoor")));
        // Up to 70 s is allowed because the edited fields only show on the helper's next heartbeat
        // cycle.
        assertEquals(heartbeat("BackDoor"), requests.poll(70, TimeUnit.SECONDS));
    }

    @Test
    public void checkPostingIsOkWhileRunningAndFailsAfterStop() throws Exception {
        send("begin_posting", fields("FrontDoor"));
        requests.poll(5, TimeUnit.SECONDS);
        assertEquals("Posting;Check OK", send("check_posting"));
        send("stop_posting");
        assertEquals("Posting;Check FAIL", send("check_posting"));
    }

    @Test
    public void stopPostingAllowsAFreshBeginPosting() throws Exception {
        send("begin_posting", fields("FrontDoor"));
        requests.poll(5, TimeUnit.SECONDS);
        assertEquals("Posting;Stop OK", send("stop_posting"));
        assertEquals("Posting;Start OK", send("begin_posting", fields("BackDoor")));
        assertEquals(heartbeat("BackDoor"), requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void startPollingForwardsEachLineOfTheBody() throws Exception {
        bodies.put("/poll.php", "pan_left\r\ntilt_up\r\n");
        assertEquals("Polling;Start OK", send("start_polling", url("/poll.php")));
        // The helper drops ";" and the port after it from the given URL and adds rdm=1, so
        // "/poll.php?cam=1;PORT" is requested as "/poll.php?cam=1&rdm=1".
        assertEquals("/poll.php?cam=1&rdm=1", requests.poll(5, TimeUnit.SECONDS));
        // Each CRLF-separated line of the body arrives as its own forwarded line, in body order.
        assertEquals("pan_left", forwarded.poll(5, TimeUnit.SECONDS));
        assertEquals("tilt_up", forwarded.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopPollingStopsRequestsAndAllowsAFreshStart() throws Exception {
        send("start_polling", url("/poll.php"));
        requests.poll(5, TimeUnit.SECONDS);
        assertEquals("Polling;Stop OK", send("stop_polling"));
        // A null after 4 s shows no further poll request was made once stopped.
        assertNull(requests.poll(4, TimeUnit.SECONDS));
        assertEquals("Polling;Start OK", send("start_polling", url("/poll.php")));
        assertEquals("/poll.php?cam=1&rdm=1", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void startReflectorForwardsTheFirstLineOnly() throws Exception {
        bodies.put("/reflector.php", "true\r\nfalse\r\n");
        assertEquals("Reflector;Start OK", send("start_reflector", url("/reflector.php")));
        assertEquals("/reflector.php?cam=1&rdm=1", requests.poll(5, TimeUnit.SECONDS));
        // The first body line comes through prefixed with "Reflector_", so "true" arrives as
        // "Reflector_true".
        assertEquals("Reflector_true", forwarded.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void stopReflectorAllowsAFreshStart() throws Exception {
        send("start_reflector", url("/reflector.php"));
        requests.poll(5, TimeUnit.SECONDS);
        assertEquals("Reflector;Stop OK", send("stop_reflector"));
        assertEquals("Reflector;Start OK", send("start_reflector", url("/reflector.php")));
        assertEquals("/reflector.php?cam=1&rdm=1", requests.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void threadDumpPrintsTheStateOfTheServices() throws Exception {
        send("begin_posting", fields("FrontDoor"));
        requests.poll(5, TimeUnit.SECONDS);
        assertDump("Posting Alive: true", "Posting Running: true", "Posting Reading: false",
                "Posting Last Read OK: true", "Polling Alive: false", "Reflector Alive: false");
    }

    @Test
    public void unknownCommandIsNamedInTheReply() throws Exception {
        assertEquals("Unrecognized command; hello", send("hello"));
    }

    @Test
    public void mainWithoutArgumentsSaysSo() throws Exception {
        // The lambda's returned text is what captureOut waits for, so it returns once the message
        // is printed.
        String out = captureOut(() -> { Main.main(new String[0]); return "Missing command line parameters."; });
        assertEquals("Missing command line parameters." + System.lineSeparator(), out);
    }

    @Test
    public void shutdownRepliesAndExitsWithZero() throws Exception {
        int childPort = freePort();
        // A separate JVM with the same classpath, given only the port, runs through main, so
        // shutdown can end that process and its exit code can be read.
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "hbs.Main", String.valueOf(childPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The slow path keeps this poll running when shutdown arrives.
            assertEquals("Polling;Start OK", sendTo(childPort, "start_polling", url("/slow.php")));
            requests.poll(5, TimeUnit.SECONDS);
            assertEquals("Shutdown; OK", sendTo(childPort, "shutdown"));
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
            // the helper waits for the poll under way at shutdown, which still forwards its body
            assertEquals("OK", forwarded.poll());
        } finally {
            // Kills a child that did not exit in time so it cannot outlive the test.
            child.destroyForcibly();
        }
    }

    @Test
    public void bodiesThatCarryNoNews() throws Exception {
        // a movement body "No Movements" forwards nothing
        bodies.put("/poll.php", "No Movements");
        send("start_polling", url("/poll.php"));
        requests.poll(5, TimeUnit.SECONDS);
        // Waiting for a second request means the first body has been handled before forwarded is
        // checked.
        requests.poll(5, TimeUnit.SECONDS);
        assertTrue(forwarded.isEmpty());
        // a heartbeat body without OK marks the last read as not OK
        bodies.put("/heartbeat.php", "DENIED");
        send("begin_posting", fields("FrontDoor"));
        requests.poll(5, TimeUnit.SECONDS);
        // Each line is checked in its own assertDump, so each gets its own retries.
        assertDump("Posting Reading: false");
        assertDump("Posting Last Read OK: false");
    }

    private String fields(String camname) {
        // Thirteen &-separated fields. The first is the host:port of the loopback server.
        // heartbeat() expects the rest, in order, as ip, port, path, camname, email, type, ptz,
        // pass, lic, list, thumb and archive.
        return "127.0.0.1:" + web.getAddress().getPort() + "&192.168.1.10&80&/cam&" + camname
                + "&me@example.com&1&0&secret&none&1&1&0";
    }

    private static String heartbeat(String camname) {
        // reflector=2 appears in the expected query although none of the fields carries it, and
        // the host:port field does not appear at all.
        return "/heartbeat.php?ip=192.168.1.10&port=80&path=/cam&camname=" + camname
                + "&email=me@example.com&type=1&reflector=2&ptz=0&pass=secret&lic=none&list=1&thumb=1&archive=0";
    }

    private String url(String path) {
        // The port after ";" is the webcam listener's, where the helper forwards what it reads.
        return "http://127.0.0.1:" + web.getAddress().getPort() + path + "?cam=1;" + webcam.getLocalPort();
    }

    private String send(String... lines) throws Exception {
        return sendTo(port, lines);
    }

    /** Sends one command and returns the one-line reply, waiting up to 10 s for the helper to listen. */
    private static String sendTo(int port, String... lines) throws Exception {
        // Only refused connections are retried, 100 ms apart, rethrowing on the 101st attempt, so
        // a helper not yet listening gets about 10 s.
        for (int tries = 0; ; tries++) {
            try (Socket s = new Socket("localhost", port)) {
                // A helper that accepts but never replies fails the test after 5 s instead of
                // hanging it.
                s.setSoTimeout(5000);
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The first line is the command; a second, if given, is its parameter line.
                for (String line : lines) out.println(line);
                return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            } catch (ConnectException ex) {
                if (tries == 100) throw ex;
                Thread.sleep(100);
            }
        }
    }

    /** Sends thread_dump until the helper prints all the given lines in one dump, for up to 5 s. */
    private void assertDump(String... lines) throws Exception {
        String dump = "";
        // Retries because the helper updates its state asynchronously, so an early dump may show
        // older values.
        for (int tries = 0; tries < 25; tries++) {
            String printed = captureOut(() -> {
                assertEquals("Dump OK", send("thread_dump"));
                // captureOut waits until "Reflector Alive", part of every dump, is printed.
                return "Reflector Alive";
            });
            if (Arrays.stream(lines).allMatch(printed::contains)) return;
            dump = printed;
            Thread.sleep(100);
        }
        // Reports the last full dump that failed the check.
        fail("thread_dump printed " + dump);
    }

    /** Runs the call and returns what is printed on standard output until the call's returned text appears. */
    private static String captureOut(Callable<String> call) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Replacing System.out affects every thread in this JVM, which is how the helper's dump,
        // printed in this JVM, gets captured.
        System.setOut(new PrintStream(captured, true));
        try {
            String last = call.call();
            // Waits up to 50 × 100 ms for the expected text before returning whatever was
            // captured.
            for (int i = 0; i < 50 && !captured.toString().contains(last); i++) Thread.sleep(100);
            return captured.toString();
        } finally {
            // Restored even if the call throws, so later output reaches the console again.
            System.setOut(stdout);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static void background(Callable<?> body) {
        Thread thread = new Thread(() -> {
            try {
                body.call();
            } catch (Exception ignore) {
            }
        });
        // Daemon threads let the test JVM exit even though the listener loop and the helper never
        // end.
        thread.setDaemon(true);
        thread.start();
    }
}
