/*
 * Turns a servlet request/response pair into an encrypted session context, and renders text as
 * JavaScript blocks for the client plug-in. Construction runs set, which stores the config and
 * builds the Cipher. It then classifies the browser as 'M' or 'N', recovers the session id from
 * the q parameter or an SID cookie, and opens a ZaldenorSession, throwing if no usable session
 * results. The encrypt methods then share that session and cipher. encrypt splits Netscape output
 * at closing script tags and hands each part to rawEncrypt, which wraps BlockEncrypt output in
 * quoted string chunks. xmlEncrypt does the same for XML content, and csEncrypt returns bare
 * ciphertext.
 */
package zaldenor.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;

/**
 * Wraps a servlet request/response pair with an ZaldenorWeb session and
 * produces encrypted script output for the client plug-in.
 */
public class ZaldenorServlet
{    
    /**
     * Config used by every later call for logging, buffer sizing and cookie options; assigned in
     * set, which rejects null.
     */
    ZaldenorConfig xecConfig; 
    /**
     * Session bound to the request's session id; the first character of its user agent value picks
     * the Netscape or MSIE output path in each encrypt method.
     */
    ZaldenorSession zaldenorSession;
    /**
     * Built in set, with the response character encoding passed in only when the config asks for
     * the page charset.
     */
    Cipher cipher_instance;
	/**
	 * Request and response wrappers are created last in set, only after a session with an id
	 * exists.
	 */
	public ZaldenorHttpServletRequest request;
	public ZaldenorHttpServletResponse response;
	/**
	 * HTML that embeds the client plug-in object, a hidden form named zaldenor and the client
	 * script; set builds it only when it is still null.
	 */
	public String       sZaldenorClientObject;
    
    //////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    //////////////////////////////////////////////////////////////////////
    public ZaldenorServlet ( HttpServletRequest _request, HttpServletResponse _response ) 
    throws ZaldenorServletException, ZaldenorServletConfigException  
    {
    			// If ZaldenorConfig construction throws, the exception is dropped and conf stays
    			// null, so set then raises ZaldenorServletConfigException.
    			ZaldenorConfig conf = null;
    			try
    			{
    				conf = new ZaldenorConfig();
    							
	    			// This markup has no CODEBASE attribute; because it is assigned before set
	    			// runs, set keeps it instead of building its versioned markup.
	    			sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' >\n";
	    			sZaldenorClientObject += "<COMMENT>\n";
	    			sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";
	    			sZaldenorClientObject += "<NOEMBED>\n";
	    			sZaldenorClientObject += "</COMMENT>\n";
	    			sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
	    			sZaldenorClientObject += "</NOEMBED>\n";
	    			sZaldenorClientObject += "</EMBED>\n";
	    			sZaldenorClientObject += "</OBJECT>\n";
	    			sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
	    			sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
    			}
    			catch(Exception e)
    			{
    				
    			}
    			set(conf, _request, _response);    	
    }

    /**
     * With a caller-supplied config, sZaldenorClientObject is still null here, so set builds the
     * markup whose CODEBASE carries the config's client version.
     */
    public ZaldenorServlet ( ZaldenorConfig _conf, HttpServletRequest _request, HttpServletResponse _response ) 
    throws ZaldenorServletException, ZaldenorServletConfigException  
    {
    	set(_conf, _request, _response);
    }

    /**
     *     @param (String) _plain 암호화하고 싶은 Text (즉, Source String)
     *
     *     @return (String) 암호화된 String (즉, Target String)
     */
    public String csEncrypt ( String _plain )
    {
        // Returns the raw BlockEncrypt output with no script wrapping and no browser-specific
        // handling; null input gives an empty string rather than reaching the cipher.
        if ( _plain == null )
        {
            return new String( "" );
        }
        return cipher_instance.BlockEncrypt( zaldenorSession, _plain );
    }
    
    //////////////////////////////////////////////////////////////////////

    /**
     * 텍스트를 브라우져가 읽을 수 있는 Script 코드로 암호화한다. <BR>
     *     @param
     *             (String) _plain - 암호화할 텍스트 <BR>
     *     @return (String) Script 코드화된 암호문 <BR>
     */
    public String encrypt ( String _plain )
    {
    	// A session without an id or null text yields an empty string, so callers can print the
    	// result unconditionally.
    	if(zaldenorSession.getSessionId() == null)
        {
            return new String( "" );
        }
    	
    	if ( _plain == null )
        {
            return new String( "" );
        }
    	
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.encrypt : plain [" + _plain + "]" );
        String       cipher = "";
        String       clientType;
        
        // set passes 'N' or 'M' as the client type when building the session; a value starting
        // with 'N' takes the Netscape path.
        clientType = zaldenorSession.getUserAgent();
        //NetScape
        if ( clientType != null && clientType.length() > 0 && clientType.charAt( 0 ) == 'N' )
        {
            // The search runs on an upper-cased copy so a closing script tag in any letter case is
            // found, while the substrings are cut from the original text.
            String upper = _plain.toUpperCase();
            
            StringBuffer sb = new StringBuffer( xecConfig.getResponseBufferSize() );
            int          a = 0, b = 0;
            final String end_script = "</SCRIPT>";
            int          length = end_script.length();
            
            // encrypt each part up to and including a closing script tag separately
            while ( true )
            {
                // b is the start of the unconsumed text. For 'a</script>b' the first pass takes
                // 'a</script>' and moves b past the tag, and the second finds no tag, takes 'b'
                // and ends the loop; each part becomes its own encrypted script block.
                a = upper.indexOf( end_script, b );
                
                String xml_src;
                if ( a == -1 )
                {
                    xml_src = _plain.substring( b );
                }
                else
                {
                    xml_src = _plain.substring( b, a + length );
                    b = a + length;
                }
                
                sb.append( this.rawEncrypt( xml_src ) );
                
                if ( a == -1 )
                {
                    break;
                }
            }
            cipher = sb.toString();
            
            return cipher;
        }
        else
        {
            // MSIE
            return this.rawEncrypt( _plain );
        }
    }

 
    public ZaldenorSession getZaldenorSession ()
    {
        return zaldenorSession;
    }
    
    /**
     * Takes the session id from the q parameter up to its first ';': 'abc;x' and 'abc' both give
     * 'abc', while ';x' gives null without looking at cookies. Returns null when nothing is found.
     */
    private String getZaldenorSessionId ( HttpServletRequest _request, HttpServletResponse _response )
    {
        String       sid = null;
        String       query;
        
        query = _request.getParameter( "q" );
        
        if ( query != null && !query.equals( "" ) )
        {
            int spos = query.indexOf( ';' );
            
            if ( spos == 0 )
            {
                return sid;
            }
            // With no ';' the whole parameter is the id.
            if ( spos < 0 )
            {
                spos = query.length();
            }
            sid = query.substring( 0, spos );
            
            //session id 를 얻어냈으면, SID 쿠키를 만들어서 
            //서블릿 응답에 세팅한다.
            //다음부턴 요청에 이 쿠키가 껴서 올 수 있도록...
            if ( xecConfig.isUseSIDCookie() )
            {
                // With SID cookies enabled, the id found in q is written back as an SID cookie on
                // path /, with the configured domain when one is set, so later requests carry it
                // even without q.
                Cookie       cookie = new Cookie( "SID", sid );
                cookie.setPath( "/" );
                
                String cookieDomainName = xecConfig.getCookieDomainName();
                
                if ( cookieDomainName != null && !cookieDomainName.equals( "" ) )
                {
                    cookie.setDomain( cookieDomainName );
                }
                
                _response.addCookie( cookie );
                
                ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. SID cookie is set [" + sid + "]" );
            }
        }
        else
        {
            // A request without q falls back to the first cookie named SID, and only when SID
            // cookies are enabled; otherwise the result is null.
            if ( xecConfig.isUseSIDCookie() )
            {
                ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. Try to find cookie SID" );
                
                Cookie       cookies[] = _request.getCookies();
                
                if ( cookies != null )
                {
                    String name;
                    int i;
                    for ( i = 0; i < cookies.length; i++ )
                    {
                        name = cookies[i].getName();
                        if ( name != null )
                        {
                            if ( name.equals( "SID" ) )
                            {
                                sid = cookies[i].getValue();
                                ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. find cookie SID [" + sid + "]" );
                                return sid;
                            }
                        }
                    }
                }
                if ( sid == null )
                {
                    ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.getZaldenorSessionId : UseSIDCookie is on. There is no cookie SID " );
                }
            }
            // if !UseSIDCookie --> no session id
        }
        return sid;
    }
    
    
    /**
     * 텍스트를 브라우져가 읽을 수 있는 Script 코드로 암호화한다. <BR>
     *     @param
     *             (String) _plain - 암호화할 텍스트 <BR>
     *     @return (String) Script 코드화된 암호문 <BR>
     */
    public String rawEncrypt ( String _plain )  
    {
    	// Netscape text is URL-encoded by the cipher before encryption. Both paths then emit a
    	// script that builds variable s from quoted ciphertext chunks, followed by a fixed second
    	// script block.
    	if ( _plain == null ) 
        {
            return new String( "" );
        }
        String       clientType;
        String       cipher;
        
        clientType = zaldenorSession.getUserAgent();
        //NetScape
        if ( clientType != null && clientType.length() > 0 && clientType.charAt( 0 ) == 'N' )
        {
            _plain = cipher_instance.urlEncode( _plain );  // Encode the Plain text
        }
        
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : plain [" + _plain + "]" );
        
        cipher = this.cipher_instance.BlockEncrypt( zaldenorSession, _plain );
        
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher [" + cipher + "]" );
        
        StringBuffer sb = new StringBuffer( xecConfig.getResponseBufferSize() );
        sb.append( "<SCRIPT LANGUAGE=\'JavaScript\'>\n" );
        
        int i;
        if ( clientType != null && clientType.length() > 0 && clientType.charAt( 0 ) == 'N' )
        {
            // Netscape start
            sb.append( "var s = '';\n" );
            // Netscape chunks are 4096 characters. When the loop ends, i equals the count of full
            // chunks, so the tail substring starts right after the last full chunk, and no tail is
            // added when the length is an exact multiple.
            for ( i = 0; i < cipher.length() / 4096; i++ )
            {
                sb.append( "s += '" );
                sb.append( cipher.substring( i * 4096, i * 4096 + 4096 ) );
                sb.append( "';\n" );
            }
            
            if ( cipher.length() % 4096 > 0 )
            {
                sb.append( "s += '" );
                sb.append( cipher.substring( i * 4096 ) );
                sb.append( "';\n" );
            }
            // Netscape end
        }
        else
        {
            // MSIE start
            sb.append( "var s = '';\n" );
            // MSIE chunks are 128 characters: a 300-character ciphertext gives chunks 0-128 and
            // 128-256 from the loop, plus the 44-character tail 256-300.
            for ( i = 0; i < cipher.length() / 128; i++ )
            {
                sb.append( "s += '" );
                sb.append( cipher.substring( i * 128, i * 128 + 128 ) );
                sb.append( "';\n" );
            }
            
            if ( cipher.length() % 128 > 0 )
            {
                sb.append( "s += '" );
                sb.append( cipher.substring( i * 128 ) );
                sb.append( "';\n" );
            }
            // MSIE end
        }
        
        sb.append( "</SCRIPT>" );
        // This escaped script is appended unchanged after every ciphertext block, for both browser
        // types.
        sb.append( "<script>\ndocument.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n</script>" );
        
        String toBeReturned = sb.toString();
        
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncrypt : cipher script [" + toBeReturned + "]" );
        
        return toBeReturned;
    }
    
    
    /**
     *     @param (ZaldenorConfig) _conf 환경파일의 ZaldenorConfig 객체 
     *     @param (HttpServletRequest) _request 
     *     @param (HttpServletResponse) _response
     *
     *     constructor 에서 공통적으로 사용되는 부분 ...
     */
    private void set ( ZaldenorConfig _conf, HttpServletRequest _request, HttpServletResponse _response ) 
    throws ZaldenorServletException, ZaldenorServletConfigException
    {
        String       cltIP;
        String       userAgent;
        String       sid;
        String       clientType;

        userAgent = _request.getHeader( "User-Agent" );

        cltIP = _request.getRemoteAddr();
        
        this.xecConfig = _conf;
        // A null config stops construction before the cipher or session is built.
        if ( this.xecConfig == null )
        {
            // I cannot get config file!!
        	throw new ZaldenorServletConfigException( "ZaldenorWeb : Cannot get zaldenor config file. You have to set 'ZaldenorServletConfFilePath' init parameter to your servlet engine, or make a 'ZaldenorConf' link to xecureweb 'conf' directory in servlet engine runner's home directory." );
        }
    		
        {
        	// Fills the markup only when the first constructor has not already done so; this
        	// version's CODEBASE includes the configured client version.
        	if ( this.sZaldenorClientObject == null)
	        {
	        	this.sZaldenorClientObject = "<OBJECT ID='ZaldenorWeb' CLASSID='CLSID:7E9FDB80-5316-11D4-B02C-00C04F0CD404' CODEBASE='/ZaldenorObject/xw40_install.cab#Version="+this.xecConfig.getClientVersion()+"' >\n";       
	    		this.sZaldenorClientObject += "<COMMENT>\n";
	    	
	    		this.sZaldenorClientObject += "<EMBED type='application/x-SoftForum-XecSSL40' hidden=true name='ZaldenorWeb'>\n";

	    		this.sZaldenorClientObject += "<NOEMBED>\n";
	    		this.sZaldenorClientObject += "</COMMENT>\n";
	    		this.sZaldenorClientObject += "No ZaldenorWeb 4.0 PlugIn\n";
	    		this.sZaldenorClientObject += "</NOEMBED>\n";
	    		this.sZaldenorClientObject += "</EMBED>\n";
	   		
	    		this.sZaldenorClientObject += "</OBJECT>\n";
				this.sZaldenorClientObject += "<form name='zaldenor' ><input type=hidden name='p'></form>\n";
	    		this.sZaldenorClientObject += "<script language=javascript src='/ZaldenorObject/xecureweb.js'></script>";
	        }
	        
	    	// With the page charset option on, the cipher is given the response's character
	    	// encoding; otherwise it relies on the config alone.
	    	if ( this.xecConfig.getUsePageCharset() == true )
	        {
	    		this.cipher_instance =  new Cipher( this.xecConfig, _response.getCharacterEncoding() );
			}
	        else
	        {
	            this.cipher_instance =  new Cipher( this.xecConfig );
	        }
	
	        // A missing User-Agent, or one containing 'MSIE', counts as 'M'; every other browser
	        // is 'N'.
	        if ( userAgent == null || userAgent.indexOf( "MSIE" ) != -1 )
	        {
	            clientType = "M";
	        }
	        else
	        {
	            clientType = "N";
	        }
	        
        }
        
        // A missing id and an id the new session rejects (its getSessionId is null) both log a
        // warning with the client IP and throw ZaldenorServletException. A constructed object
        // therefore starts with a session that has an id.
        sid = getZaldenorSessionId( _request, _response );
        
        if(sid == null)
        {
            ZaldenorLog.write( this.xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServlet.service : [" + cltIP + "] invalid request. no session id." );
            throw new ZaldenorServletException( "ZaldenorWeb : no session id." );
        }
        else
        {
            zaldenorSession = new ZaldenorSession( this.xecConfig, sid, _request.getRequestURI(), clientType );
            if ( zaldenorSession.getSessionId() == null )
            {
                ZaldenorLog.write( this.xecConfig, ZaldenorLog.LOG_WARNING, "ZaldenorHttpServlet.service : [" + cltIP + "] invalid session id , or expired session id. [" + sid + "]" );
                throw new ZaldenorServletException( "ZaldenorWeb : Invalid session id, expired session id. [" + sid + "]" );
            }
        }

        ZaldenorLog.write( this.xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorHttpServlet.service : [" + cltIP + "][" + sid + "]" );
    
        // Zaldenor Http Servlet Request 생성
        this.request = new ZaldenorHttpServletRequest( zaldenorSession, _request );
        // Both wrappers share the same session, so they work with the same session state as the
        // encrypt methods.
        this.response = new ZaldenorHttpServletResponse( zaldenorSession, _response );
        
	}

    /**
     *     @param (String) _plain 암호화 하고 싶은 텍스트 
     *
     *     @return (String) 암호화된 Script
     */
    public String xmlEncrypt ( String _plain )
    {
    	// Unlike rawEncrypt, empty text also returns an empty string, and Netscape text is not
    	// URL-encoded first.
    	if( _plain == null || _plain.equals("") )
        {
            return new String( "" );
        }
        
        String       cipher = "";
        String       clientType;
        
        clientType = zaldenorSession.getUserAgent();
        
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorServlet.xmlEncrypt : call cipher.BlockEncrypt" );
        
        cipher = this.cipher_instance.BlockEncrypt( zaldenorSession, _plain );
        
        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "ZaldenorServlet.xmlEncrypt : cipher.BlockEncrypt cipher=" + cipher );
        
        StringBuffer sb = new StringBuffer();
        sb.append( "<SCRIPT LANGUAGE=\'JavaScript\'>\n" );
        sb.append( "var xmlfilepath = '';\n" );
        sb.append( "var file = 'file://';\n" );
        sb.append( "var encXML = '';\n" );
        
        int i;
        if ( clientType != null && clientType.length() > 0 && clientType.charAt( 0 ) == 'N' )
        {
            //Netscape start
            for ( i = 0; i < cipher.length() / 4096; i++ )
            {
                sb.append( "encXML += '" );
                sb.append( cipher.substring( i * 4096, i * 4096 + 4096 ) );
                sb.append( "';\n" );
            }
            if ( cipher.length() % 4096 > 0 )
            {
                sb.append( "encXML += '" );
                sb.append( cipher.substring( i * 4096 ) );
                sb.append( "';\n" );
            }
        }
        else
        {
            // MSIE start 
            for ( i = 0; i < cipher.length() / 1024; i++ )
            {
                sb.append( "encXML += '" );
                sb.append( cipher.substring( i * 1024, i * 1024 + 1024 ) );
                sb.append( "';\n" );
            }
            
            if ( cipher.length() % 1024 > 0 )
            {
                sb.append( "encXML += '" );
                sb.append( cipher.substring( i * 1024 ) );
                sb.append( "';\n" );
            }
        }
        
        sb.append( "xmlfilepath = file + BlockXMLDec(encXML);\n" );
        sb.append( "</SCRIPT>\n" );
        String toBeReturned = sb.toString();

        ZaldenorLog.write( xecConfig, ZaldenorLog.LOG_TRACE, "xmlEncrypt() =" + toBeReturned );
        
        return toBeReturned;
    }
    
}
