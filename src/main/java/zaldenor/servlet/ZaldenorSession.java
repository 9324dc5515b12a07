/*
 * Looks up, updates and deletes a session held on a remote session server, using a line-based text
 * protocol over a plain socket. The server's IPv4 address and port are decoded from the first
 * twelve hex digits of the session id. The constructor decodes them, refuses addresses in the
 * config's invalid set, then runs search, which sends SEARCH and copies the key=value reply lines
 * into the fields. Later, setUserId goes through update and endSession goes through delete; both
 * reuse host, port and the sid field that search filled in. The static endSession decodes the
 * address itself, so a session can be removed without a search.
 */
package zaldenor.servlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

public class ZaldenorSession {
  /**
   * Set only from an SID line in the SEARCH reply, not from the constructor argument; delete and
   * update return false while it is still null.
   */
  private String sid;
  private ZaldenorConfig config;
  /**
   * Filled from the MODE line of the SEARCH reply.
   */
  public int mode;
  private String id;
  /**
   * Built by search from one or more PEER_PEM lines joined with newlines; stays null if the reply
   * has none.
   */
  private String peer_pem;
  /**
   * Two entries, filled from the CIPHER_SUITE0 and CIPHER_SUITE1 reply lines.
   */
  public int[] cipher_suite;
  public int bulk_cipher_algorithm;
  public int hash_algorithm;
  public int cipher_type;
  public int key_size;
  public int hash_size;
  public int IV_size;
  public int auth_type;
  public int cert_location;
  /**
   * Two entries, filled from VERSION0 and VERSION1; the pairs {3,1} and {3,0} are the only ones
   * that getSSLVersion and getCertLocation treat specially.
   */
  public int[] version;
  /**
   * The key and IV strings below are stored exactly as the server sends them, with no decoding.
   */
  public String server_MAC_key;
  public String client_MAC_key;
  public String server_key;
  public String client_key;
  public String server_IV;
  public String client_IV;
  /**
   * Filled from the RMAC reply line.
   */
  public String client_mac;
  private String userAgent;

  /**
   * Dotted IPv4 text built from the sid; stays null when the sid is null or its first eight
   * characters fail to parse.
   */
  private String host;
  /**
   * Taken from sid characters 8 to 11 as hex; stays 0 if parsing fails before it is reached.
   */
  private int port;

  /**
   * Sets up the object and, given a sid, queries the session server once; the outcome only shows
   * in the fields and the log, because the constructor never throws for a bad sid.
   */
  public ZaldenorSession(ZaldenorConfig config, String sid, String request_path, String userAgent) {
    int invalidCount = config.getInValidIPSetsCount();
    String[] ips = null;
    this.config = config;
    // The arrays are allocated before any early return, so search can write index 0 and 1 and the
    // getters can read them even when no search runs.
    this.cipher_suite = new int[2];
    this.version = new int[2];
    this.userAgent = userAgent;

    // With a null sid nothing is contacted and every field keeps its default.
    if(sid == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorSession.contructor : sid is null");
    }
    else {
      try {
        // the first 12 hex digits of the sid encode the session server's IPv4 address and port
        int a, b, c, d;
        a = Integer.parseInt(sid.substring(0, 2), 16);
        b = Integer.parseInt(sid.substring(2, 4), 16);
        c = Integer.parseInt(sid.substring(4, 6), 16);
        d = Integer.parseInt(sid.substring(6, 8), 16);
        host = new StringBuffer()
         .append(a).append(".")
         .append(b).append(".")
         .append(c).append(".")
         .append(d)
         .toString();
        // Continuing that example, "1F90" gives port 8080; a sid shorter than twelve characters
        // throws IndexOutOfBoundsException here or above.
        port = Integer.parseInt(sid.substring(8, 12), 16);

        // we find invalid RA from here
        if(invalidCount != 0) {
          ips = config.getInValidIPSets();
		  for(int i=0; i<invalidCount; i++) {
			if(host.equals(ips[i])) {
			  ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, 
					  new StringBuffer().append("ZaldenorSession :  SID Search Refused : [").append(host)
					  .append("]").toString());
			  // Returning here skips search entirely, so a refused address leaves the session
			  // unfilled.
			  return;
			}
		  }
        }
      }
      catch(NumberFormatException nfe) {
        // Parse failures are only logged; control still falls through to search with whatever host
        // and port hold at that point.
        ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
         new StringBuffer().append("ZaldenorSession.contructor : invalid sid : ").append(sid)
         .append(", request_path [").append(request_path)
         .append("]").toString());
      }
      catch(IndexOutOfBoundsException ioobe) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
         new StringBuffer().append("ZaldenorSession.contructor : invalid sid : ").append(sid)
         .append(", request_path [").append(request_path)
         .append("]").toString());
      }

      // The search result only picks the log level; the caller learns the outcome through fields
      // such as getUserId or getAuthType.
      if(search(sid, request_path) == true) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer().append("ZaldenorSession.contructor : session search success. sid [")
         .append(sid)
         .append("], request_path [")
         .append(request_path)
         .append("], auth type [")
         .append(getAuthType())
         .append("]").toString());
      }
      else {
        ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, 
         new StringBuffer().append("ZaldenorSession.contructor : session search fail. sid [")
         .append(sid)
         .append("], request_path [")
         .append(request_path)
         .append("]").toString());
      }
    }
  }

  /**
   * Sends a DELETE for this session to the server decoded in the constructor and returns true only
   * if an "OK" line comes back.
   */
  private boolean delete() {
    boolean res = false;
    if(sid == null) 
      return res;

    try {
      Socket socket = new Socket(host, port);
      // setSoTimeout takes milliseconds, so a configured value of 10 gives an 1800 ms read
      // timeout.
      socket.setSoTimeout(config.getPrivateRaSocketTimeOut()*180);
      DataInputStream din = new DataInputStream(socket.getInputStream());
      DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer()
       .append("ZaldenorSession.delete : connection success to ").append(host)
       .append(":").append(port).toString());

      // The request is a command line, then SID=<sid>, then an empty line that ends the request.
      String request = "DELETE\n";
      dout.write(request.getBytes(), 0, request.length());

      request = new StringBuffer()
       .append("SID=").append(sid).append("\n\n").toString();
      dout.write(request.getBytes(), 0, request.length());
      dout.flush();
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer().append("ZaldenorSession.delete : send request [DELETE][SID=")
       .append(sid).append("]").toString());
        
      // read response
      String response;
      byte[] ba = new byte[4096];
      // readFully waits for 4096 bytes or end of stream; an EOF or any other read failure is
      // swallowed, so whatever bytes arrived are still parsed.
      try { din.readFully(ba, 0, ba.length); } 
      catch(EOFException eofe) {} catch(Exception e) {}
      // Unfilled buffer bytes stay zero and form a trailing token after the last newline, which is
      // what lets the server's final real line pass the hasMoreTokens test below.
      StringTokenizer st = new StringTokenizer(new String(ba), "\n");
      boolean isMoreClientRequest = true;

      while (isMoreClientRequest) {
        response = null;
        if (st.hasMoreTokens()) 
          response = st.nextToken();
 
        // A line is handled only when another token follows it; the loop ends at the first line
        // that has no successor.
        if ((response != null) && st.hasMoreTokens()) { 
          // Only a line exactly equal to "OK" counts; any other line is ignored.
          if(response.equals("OK")) {
            res = true;
          }
          continue;
        }
        else 
          isMoreClientRequest = false;
      }

      // Streams and socket are closed only on this normal path; an IOException above jumps
      // straight to the catch.
      din.close();
      dout.close();
      socket.close();

      if(res == true) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer()
         .append("ZaldenorSession.delete : session delete success [").append(sid)
         .append("]").toString());
      }
      else {
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer()
         .append("ZaldenorSession.delete : session delete fail [").append(sid)
         .append("]").toString());
      }
    }
    catch(IOException ioe) {
      // Any connect or write failure ends here and the method returns false.
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer("ZaldenorSession.delete : connection failed to host : ")
       .append(host).append(":").append(port).toString());
    }

    return res;
  }

  /**
   * Wraps delete and logs a failure at warning level rather than trace.
   */
  public boolean endSession() {
    boolean req;
    req = delete();
    if(req == true) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer().append("ZaldenorSession.endSession : session delete success. sid [")
       .append(sid).append("]").toString());
    }
    else {
      ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, 
       new StringBuffer().append("ZaldenorSession.endSession : session delete fail. sid [")
       .append(sid).append("]").toString());
    }
    return req;
  }

  /**
   * Deletes a session by id alone: it decodes host and port from the sid as the constructor does
   * and then runs the same DELETE exchange as delete.
   */
  public static boolean endSession(ZaldenorConfig config, String sid) {

    boolean res = false;

    // A null sid returns false without any network call.
    if(sid == null) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer("ZaldenorSession.endSession : sid is null.").toString());
      return res;
    }

    String xe_host;
    int xe_port;

    try {
      int a, b, c, d;
      a = Integer.parseInt(sid.substring(0, 2), 16);
      b = Integer.parseInt(sid.substring(2, 4), 16);
      c = Integer.parseInt(sid.substring(4, 6), 16);
      d = Integer.parseInt(sid.substring(6, 8), 16);
      xe_host = new StringBuffer()
       .append(a).append(".")
       .append(b).append(".")
       .append(c).append(".")
       .append(d)
       .toString();
      xe_port = Integer.parseInt(sid.substring(8, 12), 16);


      try {
        Socket socket = new Socket(xe_host, xe_port);
        socket.setSoTimeout(config.getPrivateRaSocketTimeOut()*180);
        DataInputStream din = new DataInputStream(socket.getInputStream());
        DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer()
         .append("ZaldenorSession.endSession : connection success to ").append(xe_host)
         .append(":").append(xe_port).toString());

        String request = "DELETE\n";
        dout.write(request.getBytes(), 0, request.length());

        request = new StringBuffer()
         .append("SID=").append(sid).append("\n\n").toString();
        dout.write(request.getBytes(), 0, request.length());
        dout.flush();
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer().append("ZaldenorSession.endSession : send request [DELETE][SID=")
         .append(sid).append("]").toString());
          
        // read response
        String response;
        byte[] ba = new byte[4096];
        // As in delete, read errors are swallowed and the partial buffer is parsed.
        try { din.readFully(ba, 0, ba.length); } 
        catch(EOFException eofe) {} catch(Exception e) {}
        StringTokenizer st = new StringTokenizer(new String(ba), "\n");
        boolean isMoreClientRequest = true;

        while (isMoreClientRequest) {
          response = null;
          if (st.hasMoreTokens()) 
            response = st.nextToken();
   
          if ((response != null) && st.hasMoreTokens()) { 
            if(response.equals("OK")) {
              res = true;
            }
            continue;
          }
          else 
            isMoreClientRequest = false;
        }

        din.close();
        dout.close();
        socket.close();

        if(res == true) {
          ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
           new StringBuffer("ZaldenorSession.endSession : session delete success [").append(sid)
           .append("]").toString());
        }
        else {
          ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
           new StringBuffer("ZaldenorSession.endSession : session delete fail [").append(sid)
           .append("]").toString());
        }
      }
      catch(IOException ioe) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
         new StringBuffer("ZaldenorSession.endSession : connection failed to host : ")
         .append(xe_host).append(":").append(xe_port).toString());
      }
    }
    catch(NumberFormatException nfe) {
      // A malformed sid makes this return false without contacting any server.
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer().append("ZaldenorSession.endSession : invalid sid : ").append(sid)
       .toString());
    }
    catch(IndexOutOfBoundsException ioobe) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer().append("ZaldenorSession.endSession : invalid sid : ").append(sid)
       .toString());
    }

    return res;
        

  }

  public int getAuthType() {
    return this.auth_type;
  }

  /**
   * Returns -1 when auth_type is 0 or the version pair is {3,0}; otherwise the CERT_LOCATION value
   * from the search reply, which is 0 if none was sent.
   */
  public int getCertLocation() {
    if(this.auth_type == 0) {
      return -1;
    }
    if((this.version[0] == 3) && (this.version[1] == 0)) {
      return -1;
    }
    return this.cert_location;
  }

  public String getClientMac() {
    return this.client_mac;
  }

  public String getPeerPem() {
    return this.peer_pem;
  }

  /**
   * Maps version {3,1} to "3.1" and {3,0} to "3.0"; any other pair, including the unset {0,0},
   * gives null.
   */
  public String getSSLVersion()  {
    if((this.version[0] == 3) && (this.version[1] == 1))
      return new String("3.1");
    if((this.version[0] == 3) && (this.version[1] == 0))
      return new String("3.0");
    return null;
  }

  public String getSessionId() {
    return this.sid;
  }

  public String getUserAgent() {
    return this.userAgent;
  }

  public String getUserId() {
    return this.id;
  }

  public ZaldenorConfig getZaldenorConfig() {
    return this.config;
  }


  /**
   * Sends SEARCH with the sid and request path, and fills this object's fields from the key=value
   * reply lines; returns true once a line exactly "OK" has been seen.
   */
  private boolean search(String sid, String request_path)
  {
    boolean find = false;
    if (sid == null) 
      return find;

    try {
      Socket socket = new Socket(this.host, this.port);
      socket.setSoTimeout(config.getPrivateRaSocketTimeOut()*180);
      DataInputStream din = new DataInputStream(socket.getInputStream());
      DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
      
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorSession.search : connection success to " + this.host + ":" + this.port);

      // Transfer mode is only logged; the request sent is the same either way.
      if (config.isTransferMode(request_path)) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorSession.search : transfer mode for PDA");
      }
      
      String request = "SEARCH\n";
      dout.write(request.getBytes(), 0, request.length());
      
      request = "SID=" + sid + "\n";
      dout.write(request.getBytes(), 0, request.length());
      
      // The empty line after REQUEST_PATH marks the end of the request for the server.
      request = "REQUEST_PATH=" + request_path + "\n\n";
      dout.write(request.getBytes());
      
      dout.flush();
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorSession.search : send request [SEARCH][SID=" + sid + "][REQUEST_PATH=" + request_path + "]");
        
      // read response
      String response, key, value;
      byte[] ba = new byte[4096];
      try { din.readFully(ba, 0, ba.length); } 
      catch(EOFException eofe) {} catch(Exception e) {}
      StringTokenizer st = new StringTokenizer(new String(ba), "\n");
      boolean isMoreClientRequest = true;

      while (isMoreClientRequest) {
        response = null;
        key = null;
        value = null;

        if (st.hasMoreTokens()) 
          response = st.nextToken();
 
        // Uses the same successor-token rule as delete, so the trailing zero-byte token lets the
        // final reply line through.
        if ((response != null) && st.hasMoreTokens()) { 
          if(response.equals("OK")) {
            find = true;
          }
          // The split is at the first '=', so a value may itself contain '='; lines without '=',
          // such as "OK", set no field and are not logged.
          int index = response.indexOf('=', 0);
          if(index != -1) {
            key = response.substring(0, index);
            value = response.substring(index + 1);
            if(key.equals("SID")) {
              this.sid = value;
            }
            else if(key.equals("MODE")) {
              // A non-numeric value for any numeric key throws NumberFormatException, which is not
              // caught here and propagates out of search and the constructor.
              this.mode = Integer.parseInt(value);
            }
            else if(key.equals("AUTH")) {
              this.auth_type = Integer.parseInt(value);
            }
            else if(key.equals("CERT_LOCATION")) {
              this.cert_location = Integer.parseInt(value);
            }
            else if(key.equals("ID")) {
              this.id = value;
            }
            else if(key.equals("VERSION0")) {
              this.version[0] = Integer.parseInt(value);
            }
            else if(key.equals("VERSION1")) {
              this.version[1] = Integer.parseInt(value);
            }
            else if(key.equals("CIPHER_SUITE0")) {
              this.cipher_suite[0] = Integer.parseInt(value);
            }
            else if(key.equals("CIPHER_SUITE1")) {
              this.cipher_suite[1] = Integer.parseInt(value);
            }
            else if(key.equals("BULK_CIPHER_ALGORITHM")) {
              this.bulk_cipher_algorithm = Integer.parseInt(value);
            }
            else if(key.equals("HASH_ALGORITHM")) {
              this.hash_algorithm = Integer.parseInt(value);
            }
            else if(key.equals("CIPHER_TYPE")) {
              this.cipher_type = Integer.parseInt(value);
            }
            else if(key.equals("KEY_SIZE")) {
              this.key_size = Integer.parseInt(value);
            }
            else if(key.equals("HASH_SIZE")) {
              this.hash_size = Integer.parseInt(value);
            }
            else if(key.equals("IV_SIZE")) {
              this.IV_size = Integer.parseInt(value);
            }
            else if(key.equals("SERVER_MAC_KEY")) {
              this.server_MAC_key = value;
            }
            else if(key.equals("CLIENT_MAC_KEY")) {
              this.client_MAC_key = value;
            }
            else if(key.equals("SERVER_KEY")) {
              this.server_key = value;
            }
            else if(key.equals("CLIENT_KEY")) {
              this.client_key = value;
            }
            else if(key.equals("SERVER_IV")) {
              this.server_IV = value;
            }
            else if(key.equals("CLIENT_IV")) {
              this.client_IV = value;
            }
            else if(key.equals("RMAC")) {
              this.client_mac = value;
            }
            else if(key.startsWith("PEER_PEM")) {
              // the peer certificate arrives split over several PEER_PEM lines
              if(this.peer_pem == null) {
                // The first PEER_PEM line starts from an empty string and later ones are joined
                // with a newline, so PEER_PEM0=A and PEER_PEM1=B give "A\nB"; each value is
                // trimmed first.
                this.peer_pem = new String("");
              }
              else {
                this.peer_pem = peer_pem + "\n";
              }
              value = value.trim();
              this.peer_pem = this.peer_pem + value;
            }
            // keep key material out of the log
            String logged = key.endsWith("_KEY") ? key + "=***" : response;
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
             new StringBuffer().append("ZaldenorSession.search : response [").append(logged).append("]")
             .toString());
          }
          // Passes every numbered line, including ones with unknown keys, on to the next token.
          continue;
        }
        else
          isMoreClientRequest = false;
      }

      din.close();
      dout.close();
      socket.close();

    }
    catch(IOException ioe) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer("ZaldenorSession.search : connection failed to host : ").append(host)
       .append(":").append(port).toString());
    }
    catch(NullPointerException npe) {
      // A NullPointerException during the exchange is logged and the method returns whatever find
      // already held.
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer("ZaldenorSession.search : null pointer exception")
       .toString());
    }

    return find;
  }

  /**
   * Stores the id locally before sending it, so getUserId returns the new value even if the server
   * update fails; a null id changes nothing and returns false.
   */
  public boolean setUserId(String id) {
    boolean req = false;
    if(id != null) {
      this.id = id;
      // For id "alice" the line sent is "ID=alice".
      req = update(new StringBuffer("ID=").append(id).toString());
    }
    return req;
  }

  /**
   * Sends one caller-built key=value line as an UPDATE for this sid and returns true only if an
   * "OK" line comes back.
   */
  private boolean update(String str)
  {
    boolean res = false;
    if (sid == null) 
      return res;

    try {
      Socket socket = new Socket(this.host, this.port);
      socket.setSoTimeout(config.getPrivateRaSocketTimeOut()*180);
      DataInputStream din = new DataInputStream(socket.getInputStream());
      DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer().append("ZaldenorSession.update : connection success to ").append(host)
       .append(":").append(port).toString());

      String request = "UPDATE\n";
      dout.write(request.getBytes(), 0, request.length());

      request = new StringBuffer()
       .append("SID=").append(sid).append("\n").toString();
      dout.write(request.getBytes(), 0, request.length());

      // str is written unchanged as a single request line, followed by the empty line that ends
      // the request.
      request = new StringBuffer().append(str).append("\n\n").toString();
      dout.write(request.getBytes());
      dout.flush();
      ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
       new StringBuffer().append("ZaldenorSession.update : send request [UPDATE][SID=")
       .append(sid).append("][").append(str).append("]").toString());
        
      // read response
      String response;
      byte[] ba = new byte[4096];
      // Read errors are swallowed and the partial buffer is parsed, as in delete and search.
      try { din.readFully(ba, 0, ba.length); } 
      catch(EOFException eofe) {} catch(Exception e) {}
      StringTokenizer st = new StringTokenizer(new String(ba), "\n");
      boolean isMoreClientRequest = true;

      while (isMoreClientRequest) {
        response = null;
        if (st.hasMoreTokens()) 
          response = st.nextToken();
 
        // Only the "OK" line matters here; any other lines the server returns are ignored.
        if ((response != null) && st.hasMoreTokens()) { 
          if(response.equals("OK")) {
            res = true;
          }
          continue;
        }
        else 
          isMoreClientRequest = false;
      }

      din.close();
      dout.close();
      socket.close();

      if(res == true) {
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer()
         .append("ZaldenorSession.update : session update success [").append(sid)
         .append("]").toString());
      }
      else {
        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, 
         new StringBuffer()
         .append("ZaldenorSession.update : session update fail [").append(sid)
         .append("]").toString());
      }
    }
    catch(IOException ioe) {
      ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, 
       new StringBuffer("ZaldenorSession.update : connection failed to host : ")
       .append(host).append(":").append(port).toString());
    }

    return res;
  }

}
