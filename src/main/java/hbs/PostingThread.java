package hbs;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Periodically sends a heartbeat request to the server.
 */
public class PostingThread extends Thread {
    
    public static String FAIL = "FAIL";
    public static boolean SHUTDOWN = true;

    public boolean connect;
    public boolean ok;
    public String params;
    public boolean reading;
    public int exceptionCount;

    private String line = null;
    private HttpClient client;
    private GetMethod method;

    public PostingThread(String name, HttpClient client) {
        super(name);
        this.client = client;
    }

    /**
     * Builds the heartbeat URL from the '&'-separated parameters:
     * host, ip, port, path, camera name, e-mail, type, ptz, password,
     * licence, list, thumbnail, archive.
     */
    private String buildURLString() {
        StringBuffer urlString = new StringBuffer();
        String[] p = split(this.params, "&");
        urlString.append("http://");
        urlString.append(p[0]);
        urlString.append("/heartbeat.php?ip=");
        urlString.append(p[1]);
        urlString.append("&port=");
        urlString.append(p[2]);
        urlString.append("&path=");
        urlString.append(p[3]);
        urlString.append("&camname=");
        urlString.append(p[4].trim());
        urlString.append("&email=");
        urlString.append(p[5].trim());
        urlString.append("&type=");
        urlString.append(p[6]);
        urlString.append("&reflector=2&ptz=");
        urlString.append(p[7]);
        urlString.append("&pass=");
        urlString.append(p[8]);
        urlString.append("&lic=");
        urlString.append(p[9].trim());
        urlString.append("&list=");
        urlString.append(p[10]);
        urlString.append("&thumb=");
        urlString.append(p[11]);
        urlString.append("&archive=");
        urlString.append(p[12]);
        p = null;
        return urlString.toString();
    }

    /**
     * Close down the posting service.
     */
    public void close() {
        if (Main.DEBUG) System.out.println("PostingThread close() called.");
        this.connect = false;
        // close the underlying socket
        if (isReading()) this.method.abort();
        this.interrupt();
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
     * Tests if the posting service is reading data.
     *
     * @return reading
     */
    public boolean isReading() {
        return this.reading;
    }

    /**
     * Tests if the posting service is running.
     *
     * @return running
     */
    public boolean isRunning() {
        return this.connect;
    }

    /**
     * Sends the heartbeat URL to the server and reads the response.
     *
     * @return the response body, or FAIL on error
     */
    private String readURL() {
        byte[] responseBody = null;
        this.method = new GetMethod(buildURLString());
        this.method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(1, false));
        try {
            // Execute the method.
            int statusCode = this.client.executeMethod(this.method);
            if (statusCode != HttpStatus.SC_OK) {
                Main.errLog("Method failed: " + this.method.getStatusLine());
            } else {
                // Read the response body.
                responseBody = this.method.getResponseBody();
            }
        } catch (HttpException e) {
            Main.errLog("Fatal protocol violation: " + e.getMessage());
            Main.errLog(e);
            this.exceptionCount++;
            responseBody = null;
        } catch (IOException e) {
            Main.errLog("Fatal transport error: " + e.getMessage());
            Main.errLog(e);
            this.exceptionCount++;
            responseBody = null;
        } finally {
             // Release the connection.
             this.method.releaseConnection();
             // Returning here also swallows any unexpected error.
             if (responseBody == null) {
                 return FAIL;
             } else {
                 return new String(responseBody);
             }
        }
    }

	/**
	 * Heartbeat loop.
	 */
	public void run() {
	    if (Main.DEBUG) System.out.println("run PostingThread ");
	    this.SHUTDOWN = false;
	    this.connect = true;
	    int i = 0;
		while (this.connect) {
			this.reading = true;
			this.line = readURL();
			this.reading = false;
			i = this.line.indexOf("OK");
			if (i != -1) {
				this.ok = true;
			} else {
				// Display the response from the URL
				if (Main.DEBUG) System.out.println(this.line);
				this.ok = false;
			}
            try {
                sleep(60000);
            } catch (InterruptedException ie) {
                Main.errLog("PostingThread InterruptedException: " + ie.getMessage());
                break;
            }
		}
		if (Main.DEBUG) System.out.println("PostingThread run() finished.");
		this.connect = false;
		this.SHUTDOWN = true;
	} // run

	/**
	 * Stores the '&'-separated heartbeat parameters.
	 */
	public void setParameters(String params) {
		this.params = params;
        if (Main.DEBUG) System.out.println(buildURLString().replaceAll("&pass=[^&]*", "&pass=***"));
	} // setParameters

	/**
	 * Split the command string into multiple strings to pass to HBS
	 */
	private String[] split(String str, String delim) {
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
