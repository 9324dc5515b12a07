/*
 * Request wrapper that decrypts a request's encrypted query string and posted data with a Cipher
 * made for the session, then serves parameters from the decrypted values. The constructor picks
 * the Cipher, optionally for a page charset. decrypt then takes the text of 'q' after its first
 * ';' and, for POST, the 'p' parameter. buildFormParameters parses each of these into formParms, a
 * map from key to a list of values that keeps duplicates. Parameter accessors use formParms once
 * either decrypted string is non-null and defer to the wrapped request otherwise. Most other
 * methods delegate unchanged, and setCharacterEncoding can swap the Cipher and parse everything
 * again.
 */
package zaldenor.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import zaldenor.crypto.Certificate;
import zaldenor.crypto.Cipher;
import zaldenor.crypto.InvalidCertificateFormatException;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequest implements HttpServletRequest {
	/**
	 * The wrapped container request; every method not tied to parameters or the session passes
	 * straight through to it.
	 */
	public HttpServletRequest req;
	
	// Parsed parameter values of query string or posting data
	protected Hashtable formParms;
	/**
	 * Taken from the session in the constructor; it decides the charset handling and the E2E mode
	 * used while parsing.
	 */
	protected ZaldenorConfig config;
	protected ZaldenorSession zaldenorSession;
	
	// Cipher instance used to decrypt this request
	protected Cipher cipher_instance;
	
	// decrypted Query string
	protected String query_string;
	
	// decrypted posting data
	protected String posting_data;

	public ZaldenorHttpServletRequest() {}

	/**
	 * Order matters here: config must come from the session before the Cipher is chosen, and the
	 * Cipher must exist before decrypt runs. The 'charset' parameter is read from the raw request
	 * only when UsePageCharset is on.
	 */
	public ZaldenorHttpServletRequest(ZaldenorSession xecSession, HttpServletRequest req) {
		this.req = req;
		this.zaldenorSession = xecSession;
		formParms = new Hashtable();
		config = zaldenorSession.getZaldenorConfig();
		if( config.getUsePageCharset() ) {
			String temp = req.getParameter("charset");
			if( temp != null && temp.length() > 0 ) {
				try {
					// If the charset is rejected, the exception fires before the charset-specific
					// Cipher is built, and the catch falls back to the default one.
					setReqCharacterEncoding(temp);
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor: charset [" + temp + "]");
					cipher_instance = new Cipher(config, temp);
				}
				catch( java.io.UnsupportedEncodingException e ) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequest.constructor: UnsupportedEncodingException [" + temp + "]");
					cipher_instance = new Cipher(config);
				}
			}
			else {
				cipher_instance = new Cipher(config);
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
			}
		}
		else {
			cipher_instance = new Cipher(config);
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.constructor");
		}
		decrypt();
	}
	
	/**
	 * parse query string or posting data ( key1=value1&key2=value2&...)
	 * 
	 *  1. each value is url_decoded.
	 *  2. If this field is an encrypted-field(e2e=on and field starts with the e2e prefix, or e2e=all), do the decrypt
	 */
	private String buildFormParameters(String data) {
		int pos;
		String tmp_data, tmp_key, tmp_value;
		LinkedList list;
		int end_pos, start_pos;
		
		// The whole encoded string is block-decrypted first. A null result returns null without
		// touching formParms, which leaves the caller's query_string or posting_data null.
		tmp_data = cipher_instance.BlockDecrypt( zaldenorSession , data);
		if( tmp_data == null )
			return null;

		start_pos = 0;
		end_pos = tmp_data.length() - 1;
		// Trace for 'a=1&b=2&a=3' (length 11, end_pos 10): key 'a' ends at '=' index 1 and value
		// '1' ends at '&' index 3. Then 'b' and '2' follow. The last 'a' has no following '&', so
		// its value runs to index 11. The result is a -> [1, 3] and b -> [2].
		do {
			pos = tmp_data.indexOf('=',start_pos);
			
			// Text after the last '&' that has no '=' is dropped. A segment without '=' in the
			// middle joins the next key, so 'x&b=1' yields key 'x&b'.
			if( pos == -1 ) break;
							
			tmp_key = tmp_data.substring(start_pos,pos);
			start_pos = pos+1;
			pos = tmp_data.indexOf('&',start_pos);
			if( pos == -1 ) pos = end_pos + 1;
			
			tmp_value = cipher_instance.urlDecode(tmp_data.substring(start_pos,pos));

			// A repeated key appends to the existing list, so getParameterValues returns every
			// occurrence.
			if( formParms.containsKey(tmp_key) == false ) { // 해당 key 가 없을경우
				list = new LinkedList();
				formParms.put(tmp_key,list);
			}
			else {// 이미 해당 key 가 존재할 경우
				list = (LinkedList)formParms.get(tmp_key);
			}

			// isEncryptedField
			// e2E 가 on 이면 e2eprefix 로 시작하는 필드 decrypt
			// all 일 때에는 모든 필드
			switch( config.getE2EMethod() ) {
				// A decrypted E2E value replaces the URL-decoded one only when it is non-empty;
				// otherwise the URL-decoded value is kept. Any mode other than 1 or 2 behaves like
				// off.
				case 0: // E2E_OFF
					break;
				case 1:// E2E_ON
					String prefix = config.getE2EPrefix();
		    		if( prefix != null && tmp_key != null && tmp_key.startsWith(prefix) == true ) {
		    			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypt e2e.");
						// decrypt e2e field
						String string = cipher_instance.BlockOwnDecrypt(zaldenorSession, tmp_value);
						if( string != null && string.length() > 0)
							tmp_value = string;	
					}
					break;
				case 2:// E2E_ALL
					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypt e2e.");
					// decrypt e2e field
					String string = cipher_instance.BlockOwnDecrypt(zaldenorSession, tmp_value);
					if( string != null && string.length() > 0)
						tmp_value = string;	
					break;
			}
			 
			list.append(tmp_value);
			start_pos = pos + 1;
		}while( start_pos <= end_pos );

		// Returns the full decrypted text. Callers store it, and its non-null value is what
		// switches the parameter accessors over to formParms.
		return tmp_data;
	}

	/**
	 * Returns early when the session has no id, so nothing is parsed and all parameter calls fall
	 * back to the raw request.
	 */
	private void decrypt() {
		String input[] = new String[2]; // Encrypted Query String & Posting Data	

		if(zaldenorSession == null || zaldenorSession.getSessionId() == null) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServletRequest.decrypt : sid is null. decrypt fail.");
			return;
		}
		
		// Get Query String
		input[0] = req.getParameter("q");

		if( input[0] == null) input[0] = "";

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : encrypted query string ["+input[0]+"]");

		// Only the part after the first ';' is encrypted: 'sid;ENC' gives 'ENC'. Without a ';', or
		// with one at index 0, no query string is parsed.
		int index = input[0].indexOf(';');
		if(index > 0 && index < input[0].length()){
			input[0] = input[0].substring(index+1);
			if( input[0] == null) return;

			query_string = buildFormParameters(input[0]);
			
			if(query_string != null )
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted query string ["+query_string+"]");
			else
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted query string is null.");
		}

		// Get Post Data
		if( req.getMethod().equals("POST") ) {
			input[1] = req.getParameter("p");

			if( input[1] == null) return;
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : encrypted posting data ["+input[1]+"]");
			
			posting_data = buildFormParameters(input[1]);
			
			if( posting_data != null ) 
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted posting data ["+posting_data+"]");
			else
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.decrypt : decrypted posting data is null.");
		}
	}
	  
	public Object getAttribute(String s) {
		return req.getAttribute(s);
	}

	public Enumeration getAttributeNames() {
		return req.getAttributeNames();
	}

	public String getAuthType() {
		return req.getAuthType();
	}

    public String getCharacterEncoding() {
        return req.getCharacterEncoding();
    }

	/**
	 * Reports the character length of the decrypted posted data, or 0 when there is none, not the
	 * raw body length.
	 */
	public int getContentLength() {
		int ret;
		if( posting_data != null )
			ret = posting_data.length();
		else
			ret = 0;
		
		return ret;
		
	}

	public String getContentType() {
		return req.getContentType();
	}

	public String getContextPath() {
		return req.getContextPath();
	}

	public Cookie[] getCookies() {
		return req.getCookies();
	}

	public long getDateHeader(String s) {
		return req.getDateHeader(s);
	}

	public String getHeader(String s) {
		return req.getHeader(s);
	}

	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}

	public Enumeration getHeaders(String s) {
		return req.getHeaders(s);
	}

	public ServletInputStream getInputStream() throws IOException {
		return req.getInputStream();
	}

	public int getIntHeader(String s) {
		return req.getIntHeader(s);
	}

	public Locale getLocale() {
		return req.getLocale();
	}

	public Enumeration getLocales() {
		return req.getLocales();
	}

	public String getMethod() {
		return req.getMethod();
	}

	  /**
    * get value for a certain parameter(key)
    * 
    * Query String 이나 post data 에는 replace 가 된 form data가 들어가
    * 있기 때문에 getParameter()가 원하는 값들을 돌려주지 못한다.
    * 
    */

	public String getParameter(String s) {
		String param;
		
		// If neither source was decrypted, the raw request's value is returned, so plain requests
		// keep working.
		if( query_string == null && posting_data == null ) {
			// 값이 없을경우 원래 req 를 참조
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter : get paremeter from HttpServletRequest - " + s + "["+ req.getParameter(s)+"]");
			return req.getParameter(s);
		}

		param = getParameterValue(s);
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameter :"+ s + "[" + param +"]");
		
		return param;
	}

	public Map getParameterMap() {
		if( query_string == null && posting_data == null )
			return req.getParameterMap();

		// A new map is built on each call, with every key mapped to a String array from
		// getParameterValues.
		Map map = new Hashtable();
		for( Enumeration e = formParms.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			map.put(key, getParameterValues(key));
		}
		return map;
	}

	public Enumeration getParameterNames() {
		
		if( query_string == null && posting_data == null ) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameterNames : get paremeter names from HttpServletRequest ");			
			return req.getParameterNames();
		}

		return formParms.keys();
	}

	/**
	 * Returns the first parsed value, or null when formParms is empty or lacks the key. Unlike
	 * getParameter, it never falls back to the raw request.
	 */
	public String getParameterValue(String key) {
		String value = null;
		LinkedList list;
		if( formParms.size() > 0 ) {
			list = (LinkedList)formParms.get(key);
			if( list == null ) return value;
			
			if( list.size() > 0 ) {
				// The list is reset before nextElement, the same sequence getParameterValues uses,
				// so this returns the value that getParameterValues places at index 0.
				list.reset();
				value =  (String)list.nextElement();
			}
			else
				value = null;
		}
		return value;
	}

	public String[] getParameterValues(String s) {

		String param[] = null;
		LinkedList list;
		if( query_string == null && posting_data == null )
			return req.getParameterValues(s);
		// With decrypted sources present but nothing parsed, this returns null rather than asking
		// the raw request.
		if( formParms.size() > 0 ) {
			list = (LinkedList)formParms.get(s);
			
			if( list == null ) return null;
			if( list.size() > 0 ) {
				param = new String[list.size()];
				list.reset();
				for( int i = 0;i < list.size(); i++) {
					param[i] = (String)list.nextElement();
				}
			}
			else
				param = null;
		}
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServletRequest.getParameterValues():" + s);
					
		return param;
	}

	public String getPathInfo() {
		return req.getPathInfo();
	}

	public String getPathTranslated() {
		return req.getPathTranslated();
	}

	public String getProtocol() {
		return req.getProtocol();
	}

	/**
	 * Returns the decrypted query string, and null when none was decrypted, even if the raw
	 * request had one.
	 */
	public String getQueryString() {
		return query_string;
	}

	public BufferedReader getReader() throws IOException {
		return req.getReader();
	}

	public String getRealPath(String s) {
		return req.getRealPath(s);
	}

	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	public String getRemoteHost() {
		return req.getRemoteHost();
	}

	public String getRemoteUser() {
		return req.getRemoteUser();
	}

	public RequestDispatcher getRequestDispatcher(String s) {
		// The session is stored as request attribute 'ZaldenorSession' before dispatching, and the
		// dispatcher gets the raw request rather than this wrapper.
		req.setAttribute("ZaldenorSession", zaldenorSession);
		return new ZaldenorRequestDispatcher(s, req);
	}

	public String getRequestURI() {
		return req.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		return req.getRequestURL();
	}

	public String getRequestedSessionId() {
		return req.getRequestedSessionId();
	}

	public String getScheme() {
		return req.getScheme();
	}

	public String getServerName() {
		return req.getServerName();
	}

	public int getServerPort() {
		return req.getServerPort();
	}

	public String getServletPath() {
		return req.getServletPath();
	}

	public HttpSession getSession() {
		return req.getSession();
	}

	public HttpSession getSession(boolean flag) {
		return req.getSession(flag);
	}

	public Principal getUserPrincipal() {
		return req.getUserPrincipal();
	}

  /*******************************
   * 
   * Zaldenor Session information
   * 
   ******************************/

  /**
   * get Zaldenor Authorize Type
   *  
   */

  public int getZaldenorAuthType() {
  	return zaldenorSession.getAuthType();
  }
  /**
   * get Zaldenor Session
   *  
   */
  public ZaldenorSession getZaldenorSession() {
	return zaldenorSession;
  }
  /**
   * get Zaldenor Session Id
   *  
   */
  public String getZaldenorSessionId() {
  	return zaldenorSession.getSessionId();
  }
  /**
   * get Zaldenor User Certificate
   *  
   */

  public Certificate getZaldenorUserCert() {
  	try {
			// Builds the certificate from the session's peer PEM; a format error yields null.
			return new Certificate(config,zaldenorSession.getPeerPem());
		} catch (InvalidCertificateFormatException e) {}
		
		return null;
  }
  /**
   * get Zaldenor User ID
   *  
   */

  public String getZaldenorUserId() {
  	return zaldenorSession.getUserId();
  }

	public boolean isRequestedSessionIdFromCookie() {
		return req.isRequestedSessionIdFromCookie();
	}

	public boolean isRequestedSessionIdFromURL() {
		return req.isRequestedSessionIdFromURL();
	}

	public boolean isRequestedSessionIdFromUrl() {
		return req.isRequestedSessionIdFromUrl();
	}

	public boolean isRequestedSessionIdValid() {
		return req.isRequestedSessionIdValid();
	}

	public boolean isSecure() {
		return req.isSecure();
	}

	public boolean isUserInRole(String s) {
		return req.isUserInRole(s);
	}

	public void removeAttribute(String s) {
		req.removeAttribute(s);
	}

	public void setAttribute(String s, Object obj) {
		req.setAttribute(s, obj);
	}

	/**
	 * With UsePageCharset on, this builds a new Cipher for the charset and parses both sources
	 * again. formParms is cleared first, otherwise every value would be appended a second time. If
	 * the charset is rejected, nothing is rebuilt.
	 */
	public void setCharacterEncoding(String s) throws UnsupportedEncodingException {
		setReqCharacterEncoding(s);
		if (config.getUsePageCharset()) {
			cipher_instance = new Cipher(config, s);
			// decrypt again with new Cipher object, dropping values parsed with the old one
			formParms.clear();
			decrypt();
		}
	}
	
	/**
	 * Shared by the constructor and setCharacterEncoding, so both apply a charset to the raw
	 * request the same way.
	 */
	protected void setReqCharacterEncoding(String s) throws UnsupportedEncodingException {
	    req.setCharacterEncoding(s);        
	}
}
