/*
 * Serves one control connection by reading a single command line from the socket and acting on the
 * posting, polling or reflector worker handed to the constructor. Start and edit commands read one
 * more line as parameters before acting, and each recognised command except "thread_dump" gets a
 * one-line reply. Stop commands close a worker and then call the matching restart method on Main.
 * The streams and socket are closed before a requested shutdown closes all three workers and calls
 * Main.shutdown().
 */
package hbs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Handles one command per run, since only one command line is read before the connection is
 * closed.
 */
public class SocketControl extends Thread {
	
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	
	private Main instance;
	
	private PostingThread posting;
	private PollingThread polling;
	private ReflectorThread reflector;
	
	/**
	 * Set only by the "shutdown" command and read after the socket is closed, so the client gets
	 * its reply before the workers stop.
	 */
	private boolean shutdown;
	
	public SocketControl(Socket socket, Main instance, PostingThread posting,
			PollingThread polling, ReflectorThread reflector) {
		
		this.socket = socket;
		this.instance = instance;
		
		this.posting = posting;
		this.polling = polling;
		this.reflector = reflector;
		
		shutdown = false;
	}
	
	public void run() {
		
		shutdown = false;
		
		if (Main.DEBUG) {
			System.out.println("SocketControl Started");
		}
		
		try {
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream());
			
			// A null line means the client ended the stream without sending a command; matching
			// below ignores case.
			String command = in.readLine();
			
			if (command != null) {
				
				if (command.equalsIgnoreCase("shutdown")) {
					shutdown = true;
					out.println("Shutdown; OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("begin_posting")) {
					// The line after the command holds the parameters and is passed on exactly as
					// read.
					command = in.readLine();
					posting.setParameters(command);
					posting.start();
					out.println("Posting;Start OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("edit_posting")) {
					command = in.readLine();
					posting.setParameters(command);
					out.println("Posting;Edit OK");
					out.flush();
				
				} else if (command.equalsIgnoreCase("stop_posting")) {
					// The worker is closed before Main is asked to restart posting; the reply is
					// sent only after both calls return.
					posting.close();
					instance.restartPosting();
					out.println("Posting;Stop OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("check_posting")) {
					if (posting.isRunning()) {
						out.println("Posting;Check OK");
					} else {
						out.println("Posting;Check FAIL");
					}
					out.flush();
				
				} else if (command.equalsIgnoreCase("start_polling")) {
					command = in.readLine();
					polling.setParameters(command);
					polling.start();
					out.println("Polling;Start OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("stop_polling")) {
					polling.close();
					instance.restartPolling();
					out.println("Polling;Stop OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("start_reflector")) {
					command = in.readLine();
					reflector.setParameters(command);
					reflector.start();
					out.println("Reflector;Start OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("stop_reflector")) {
					reflector.close();
					instance.restartReflector();
					out.println("Reflector;Stop OK");
					out.flush();
					
				} else if (command.equalsIgnoreCase("thread_dump")) {
					// Only this reply goes to the client; the thread states that follow are
					// printed to this process's standard output.
					out.println("Dump OK");
					out.flush();
					System.out.println("Posting Alive: "  + posting.isAlive());
					System.out.println("Posting Running: " + posting.isRunning());
					System.out.println("Posting Reading: "  + posting.isReading());
					System.out.println("Posting Last Read OK: "  + posting.isOK());
					System.out.println("-------------------");
					System.out.println("Polling Alive: " + polling.isAlive());
					System.out.println("-------------------");
					System.out.println("Reflector Alive: " + reflector.isAlive());
					System.out.println("-------------------");

				} else {
					// command not recognized
					out.println("Unrecognized command; " + command);
					out.flush();
				}
			} else {
				if (Main.DEBUG) {
					System.out.println("Command is null.");
				}
			}

		} catch (IOException ex) {
			// I/O errors are logged and the finally block still releases the connection.
			Main.errLog(ex);
		} finally {
			// Each resource is nulled after closing; an IOException from one close skips the
			// closes after it.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException ignore) {}
		}
		
		if (Main.DEBUG) {
			System.out.println("SocketControl run() finished.");
		}
		
		// Workers are closed in the order posting, polling, reflector before Main is shut down.
		if (shutdown) {
			posting.close();
			polling.close();
			reflector.close();
			instance.shutdown();
		}
		
	}

}
