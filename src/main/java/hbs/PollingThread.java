/*
 * Repeatedly fetches a poll URL through the shared HTTP client and relays each line of the reply,
 * as its own TCP connection, to a local port. setParameters must supply the URL and port before
 * the thread starts, because buildURLString trims pollURL. The run loop calls readURL every 3
 * seconds, and readURL passes a 200 reply to parseResponse, which splits it and calls sendMove per
 * line. The loop ends when close clears connect or interrupts the sleep. The static SHUTDOWN flag
 * is false only while that loop is active, and Main.shutdown waits on it.
 */
package hbs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Handles server moves sent from the polling HTTP header.
 */
public class PollingThread extends Thread {
    
    /**
     * Static, so it reflects the most recently run instance rather than any one object.
     */
    public static boolean SHUTDOWN = true;

    /**
     * The loop condition in run. It is set true when run begins and cleared by close.
     */
    public boolean connect;
    public boolean ok;
    public String params;
    /**
     * Counts HTTP protocol, transport and local socket errors. It is never reset, and non-200
     * replies are not counted.
     */
    public int exceptionCount;

    private String pollURL = null;
    private int port;
    /**
     * Appended as the rdm query value so that each request URL differs. The first request carries
     * rdm=1, the second rdm=2.
     */
    private long rdm;
    private HttpClient client;
    private GetMethod method;

    public PollingThread(String name, HttpClient client) {
        super(name);
        this.client = client;
        this.port = 0;
        this.rdm = 0L;
        this.exceptionCount = 0;
    }

    private String buildURLString() {
        StringBuffer urlString = new StringBuffer();
        this.rdm++;
        if (this.rdm > Long.MAX_VALUE) this.rdm = 0L;
        urlString.append(this.pollURL.trim());
        urlString.append("&rdm=");
        urlString.append(this.rdm);
        return urlString.toString();
    }

    /**
     * Close down the polling service.
     */
    public void close() {
        if (Main.DEBUG) System.out.println("PollingThread close() called.");
        // Clearing connect ends the loop after the current pass, and the interrupt wakes the sleep
        // so run breaks at once. An HTTP request already in flight is not aborted.
        this.connect = false;
        this.interrupt();
    }

    /**
     * Returns the exception count.
     */
    public int getExceptionCount() {
        return this.exceptionCount;
    }

    /**
     * Tests if the connection to HBS is ok.
     *
     * @return ok
     */
    public boolean isOK() {
        return this.ok;
    }

    /**
     * Change from string to int in case of port changes
     */
    private int parseInt(String p) {
        // 4321 is returned for non-numeric text. A null argument throws inside the inner block;
        // the outer catch swallows that, which also yields 4321.
        int prt = 4321;
        try {
            try {
                prt = Integer.parseInt(p.trim());
            } catch (NumberFormatException nfe) {
                System.err.println(nfe.getMessage());
                prt = 4321;
            }
        } catch (Throwable e) {
        }
        return prt;
    }

    /* Handles multiple responses separated by CR/LF, forwarding each one
    */
    private void parseResponse(byte[] response) {
    	String[] resps;
    	String resp = new String(response);
		// An exact "No Movements" reply means there is nothing to relay. Any other text is split
		// on CR and LF characters, so "A\r\nB\r\n" sends "A" and then "B", and blank lines are
		// dropped.
		if (!resp.equals("No Movements")) {
			resps = split(resp, "\r\n");
			for (int i = 0; i < resps.length; i++) {
				sendMove(this.port, resps[i]);
			}
		}
    }

    /**
     * Send request to server to get the messages
     */
    private void readURL() {
		this.method = new GetMethod(buildURLString());
		// Allows one retry and does not retry a request whose body was already sent.
		this.method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(1, false));
		try {
		  // Execute the method.
		  int statusCode = this.client.executeMethod(this.method);
		  if (statusCode != HttpStatus.SC_OK) {
			Main.errLog("Method failed: " + this.method.getStatusLine());
		  } else {
			// Read the response body.
			byte[] responseBody = this.method.getResponseBody();
			parseResponse(responseBody);
		  }
		} catch (HttpException e) {
		  Main.errLog("Fatal protocol violation: " + e.getMessage());
		  Main.errLog(e);
          this.exceptionCount++;
		} catch (IOException e) {
		  Main.errLog("Fatal transport error: " + e.getMessage());
		  Main.errLog(e);
          this.exceptionCount++;
		} finally {
		  // Release the connection.
		  this.method.releaseConnection();
		}  
    }

	/**
	 * Polls the server until closed.
	 */
	public void run() {
	    if (Main.DEBUG) System.out.println("PollingThread run() started.");
		this.connect = true;
		// Written through the instance, but the field is static and shared by all PollingThreads.
		this.SHUTDOWN = false;
		while (this.connect) {
			readURL();
            try {
                // Interrupting this sleep is how close stops the loop without waiting up to 3
                // seconds.
                sleep(3000);
            } catch (InterruptedException ie) {
                Main.errLog("PollingThread InterruptedException: " + ie.getMessage());
                break;
            }
		}
		if (Main.DEBUG) System.out.println("PollingThread run() finished.");
		// Reached after either connect was cleared or the sleep was interrupted.
		this.SHUTDOWN = true;
	} // run

	private void sendMove(int port, String move) {
		if (Main.DEBUG) {
			System.out.print("Sending " + move + " to port " + port + "...");
		}
		Socket socket = null;
		PrintWriter out = null;
		BufferedReader bin = null;
		try {
			socket = new Socket("127.0.0.1", port);
			socket.setTcpNoDelay(true);
			out = new PrintWriter(socket.getOutputStream(), true);
			out.println(move);
			out.flush();
			bin = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			bin.readLine();
		} catch (IOException ioe) {
			Main.errLog(ioe);
            this.exceptionCount++;
		} finally {
			// Closes the reader, then the writer, then the socket. An IOException from one close
			// skips the closes after it.
			try {
				if (bin != null) {
					bin.close();
					bin = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException ignore) { }
			if (Main.DEBUG) System.out.println("Done");
		}
	}

	/**
	 * Parses the poll URL and local port from a ';'-separated string.
	 */
	public void setParameters(String params) {
		this.params = params;
		if (Main.DEBUG) System.out.println(params);
		String[] p = split(params, ";");
		this.pollURL = p[0];
		this.port = parseInt(p[1]);
	} // setParameters

	/**
	 * Split the command string into multiple strings to pass to HBS
	 */
	private String[] split(String str, String delim) {
		// StringTokenizer treats each delimiter character separately and skips empty tokens, so an
		// empty string yields a zero-length array.
		Vector v = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(str, delim);
		while(tokenizer.hasMoreTokens()) {
			v.addElement(tokenizer.nextToken());
		}
		String[] ret = new String[v.size()];
		for (int i=0; i<ret.length; i++) {
			ret[i] = (String) v.elementAt(i);
		}
		return ret;
	} // split
}
