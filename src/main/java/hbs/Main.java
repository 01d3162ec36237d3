/*
 * Binds a server socket on the address "localhost" resolves to and configures one HTTP client
 * shared by a posting, a polling and a reflector worker. The constructor then runs a blocking
 * accept loop, so it does not return until that loop ends. Each accepted connection is handed to a
 * SocketControl, together with this object and the worker references current at that moment, and
 * the SocketControl is started. The workers are constructed here but not started. The static DEBUG
 * flag and errLog are used by every worker for tracing and error output.
 */
package hbs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class Main {

	/**
	 * Static so the worker classes can read it directly; it is assigned from the constructor
	 * argument before any worker exists.
	 */
	public static boolean DEBUG = false;
	private boolean running;
	private HttpClient client;
	private ServerSocket server;

	private PostingThread posting;
	private PollingThread polling;
	private ReflectorThread reflector;

	public Main(int port, boolean debug) throws IOException {
		// A backlog of 100 lets up to that many connections queue while the loop is busy creating
		// the previous SocketControl.
		this.server = new ServerSocket(port, 100, InetAddress.getByName("localhost"));
		// A multithreaded connection manager is needed because all three workers issue requests
		// through this single client concurrently.
		this.client = new HttpClient(new MultiThreadedHttpConnectionManager());
		// Read timeout is 10 seconds and connect timeout 5 seconds, so a stalled server cannot
		// block a worker loop indefinitely.
		this.client.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, new Integer(10000));
		this.client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, new Integer(5000));
		this.client.getParams().setParameter(HttpConnectionParams.TCP_NODELAY, new Boolean(true));
		this.client.getParams().setParameter(HttpMethodParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		this.client.getParams().setParameter(HttpMethodParams.USER_AGENT, "EyeSpyFX Webcam/2.2");
		DEBUG = debug;
		this.posting = new PostingThread("Posting", this.client);
		this.polling = new PollingThread("Polling", this.client);
		this.reflector = new ReflectorThread("Reflector", this.client);
		errLog("Server started...");
		this.running = true;
		// This call blocks in the accept loop for the life of the server.
		start();
	}
	
	public static void errLog(Exception ex) {
		errLog(ex.getMessage());
		ex.printStackTrace();
	} // errLog
	
	public static void errLog(String msg) {
		StringBuffer m = new StringBuffer();
		m.append(new Date());
		m.append(": ");
		m.append(msg);
		System.err.println(m.toString());
	} // errLog

    /**
     * Only the field is replaced, with a new thread that is not started. SocketControls created
     * earlier keep the old reference, and only connections accepted afterwards see the new one.
     */
    public void restartPolling() {
    	polling = null;
    	polling = new PollingThread("Polling", client);
    }

    public void restartPosting() {
    	posting = null;
    	posting = new PostingThread("Posting", client);
    }

    public void restartReflector() {
    	reflector = null;
    	reflector = new ReflectorThread("Reflector", client);
    }

	/**
	 * Polls every 200 ms until all three static SHUTDOWN flags are true. The flags start true and
	 * are false only while a run loop is active, so workers that never started do not hold this
	 * up.
	 */
	public void shutdown() {
		System.out.print("Stopping Posting server.");
		do {
			System.out.print(".");
			try { Thread.sleep(200); } catch (InterruptedException ex) { }
		} while (!PostingThread.SHUTDOWN || !PollingThread.SHUTDOWN || !ReflectorThread.SHUTDOWN);
		this.running = false;
        try {
           this.server.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        System.out.println("Done");
        // Exiting the JVM also stops the accept loop and any worker threads still alive.
        System.exit(0);
	} // shutdown

	private void start() throws IOException {
		while (this.running) {
			SocketControl control = new SocketControl(
										  this.server.accept(),
										  this,
										  this.posting,
										  this.polling,
									      this.reflector
										 );
			control.start();
		}
	} // start

	/**
	 * The first argument is the port, falling back to 9000 if it is not numeric. A second argument
	 * equal to "true" in any case enables debug. With no arguments, nothing is started.
	 */
	public static void main(String[] args) throws IOException {
		int port = 9000;
		boolean debug = false;
		if (args.length >= 1) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (NumberFormatException nfe) {
				port = 9000;
			}				
			if (args.length > 1) {
				if (args[1].equalsIgnoreCase("true")) {
					debug = true;
				}
			}
			System.out.println("Starting Posting server...");
			new Main(port, debug);
		} else {
			System.out.println("Missing command line parameters.");
		}
	} // main
}
