package zaldenor.servlet;

import java.io.PrintWriter;

import zaldenor.crypto.Cipher;

/**
	A wrapper for the <code>java.io.PrintWriter</code> class that encrypts
	the output found between the encryption tags.
	<p>The following additional encryption-related methods are provided:<br>
	{@link #cs_print}
*/

public class ZaldenorPrintWriter extends PrintWriter
{
	private ZaldenorSession zaldenorSession;
	private PrintWriter out;
	private StringBuffer buffer;
	private int buffer_size;
	/**
	 * encryptOn marks an open block of either kind. xmlEncryptOn marks an open XML block.
	 * xmlTransformOn is set when an XML block closes.
	 */
	private boolean encryptOn;
	private boolean xmlEncryptOn;
	private boolean xmlTransformOn;
	private Cipher cipher_instance;
	private boolean transferMode;

	/**
	 * Tail of the last print that may begin an encryption tag split across calls. It is prepended
	 * to the next print, or written raw by flush.
	 */
	private String fragBuf = null;

	private static final String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";
	private static final String END_ENC_TAG = "<!---END_ENC--->";
	private static final String BEGIN_XML_ENC_TAG="<!---BEGIN_XML_ENC--->";
	private static final String END_XML_ENC_TAG = "<!---END_XML_ENC--->";
	/**
	 * 22, the longest tag; findTagFrag ignores any tail this long or longer.
	 */
	private static final int MAX_ENC_TAG_LEN = BEGIN_XML_ENC_TAG.length();  // the max( enc tag len )

	/**
		Constructs a new <code>ZaldenorPrintWriter</code> object.
		@param zaldenorSession
		@param out the <code>PrintWriter</code> object to wrap
		@param buffer_size the size of the data buffer
	*/
	public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out, int buffer_size)
	{
		super(out);
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size;
		encryptOn = false;
		xmlEncryptOn = false;
		xmlTransformOn = false;
		// buffer_size is also the initial capacity of every script and result buffer built later.
		buffer = new StringBuffer(buffer_size);
		cipher_instance = new Cipher( zaldenorSession.getZaldenorConfig() );
		transferMode = (zaldenorSession.getZaldenorConfig()).isTransferMode();
		

		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
					"ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "]");
	}
	/**
		Constructs a new <code>ZaldenorPrintWriter</code> object.
		@param zaldenorSession
		@param out the <code>PrintWriter</code> object to wrap
		@param buffer_size the size of the data buffer
		@param responseCharset the charset used to encode the response(server side cipher text output)
	*/
	public ZaldenorPrintWriter(ZaldenorSession zaldenorSession, PrintWriter out, int buffer_size, String responseCharset)
	{
		super(out);
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size;
		encryptOn = false;
		xmlEncryptOn = false;
		xmlTransformOn = false;
		buffer = new StringBuffer(buffer_size);
		cipher_instance = new Cipher( zaldenorSession.getZaldenorConfig(), responseCharset );
		transferMode = (zaldenorSession.getZaldenorConfig()).isTransferMode();

		
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
					"ZaldenorPrintWriter.constructor : buffer size [" + buffer_size + "] charset : [" + responseCharset +"]");
	}
	/**
		Closes the <code>PrintWriter</code> object.
	*/
	public void close()
	{
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
						 "ZaldenorPrintWriter.close" );
		// flush comes first so that an open block and a held fragment reach out before it closes.
		this.flush();
		out.close();
	}
	/**
		Returns as a String object the encryption of the given String object.
		@param plain_text
	*/
	public String csEncrypt(String plain_text)
	{
		// A null yields an empty string. Otherwise the cipher text is returned bare, without the
		// script that rawEncrypt adds.
		if (plain_text == null)
			return (new String(""));

		return( cipher_instance.BlockEncrypt( zaldenorSession, plain_text ) );
	}
	/**
		Calls csEncrypt(plain_text) with the specified String as a parameter and prints 
		the encryption of the given String object followed by a newline.
		<p>The encryption tags are not needed when this method is used.
		@see #csEncrypt
		@param plain_text
	*/	
	public void cs_print(String plain_text)
	{
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
			"ZaldenorPrintWriter.cs_print : plain ["+plain_text+"]");
		String cipher_text = csEncrypt(plain_text);
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
			"ZaldenorPrintWriter.cs_print : cipher ["+cipher_text+"]");
		// Writes straight to out and bypasses tag tracking. If a block is open, this text appears
		// before that block's encrypted output.
		out.println(cipher_text);
	}
	/**
	 * Encrypts a closed block. With no session id, or with empty text, the result is an empty
	 * string.
	 */
	private String encrypt(String _s)
	{
		if (zaldenorSession.getSessionId() == null)
			return (new String(""));
		if (_s == null || _s.length() == 0)
			return (new String(""));

		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
			"ZaldenorPrintWriter.encrypt : plain ["+_s+"]");

		// xmlEncryptOn is tested first, so a block opened with BEGIN_XML_ENC_TAG and closed with
		// END_ENC_TAG comes back as bare cipher text.
		if( xmlEncryptOn == true )
		{
			return csEncrypt( _s );
		}
		else if( xmlTransformOn == true )
		{
			return xmlEncryptTr( _s );
		}

		String agent= zaldenorSession.getUserAgent();

		if ( agent != null && agent.length() > 0 && agent.charAt(0)=='N')
		{
			// Search for script tags...

			String upper = _s.toUpperCase();
			StringBuffer result = new StringBuffer(buffer_size);
			String portion;
			int offset = 0;
			int endTagLength = ("</SCRIPT>").length();
			int tagLocation;

			// The text is cut just after each closing script tag, matched case-insensitively, and
			// each piece is wrapped on its own. Example: "a</script>b" gives "a</script>" and "b".
			// Text ending in a closing tag leaves a last empty piece that still goes to
			// rawEncrypt.
			do {
				tagLocation = upper.indexOf("</SCRIPT>",offset);
				if (tagLocation == -1)
				{
					portion = _s.substring(offset);
				}
				else
				{
					portion = _s.substring(offset,tagLocation+endTagLength);
					offset = tagLocation + endTagLength;
				}
				result.append(rawEncrypt(portion));
			} while (tagLocation != -1);
			return (result.toString());
		}
		return (rawEncrypt(_s));
	}

	/**
	 * Returns the index where a trailing, incomplete encryption tag starts in _s, or -1 if the end
	 * of _s cannot be the start of one. Only the text after the last '<' is checked; it must hold
	 * no '>' and be shorter than MAX_ENC_TAG_LEN.
	 */
	protected int findTagFrag( String _s )
	{
		if ( _s == null )
			return( -1 );

		int index = _s.lastIndexOf( '<' );
		if ( index < 0 )
			return( -1 );

		// Example: "abc<!---BEG" has its '<' at 3, giving 8 trailing chars.
		index = _s.length() - index;  //  get # of trailing chars.

		if ( index >= MAX_ENC_TAG_LEN )
			return( -1 );

		// A lone trailing '<' is always held back, since any tag could follow it.
		if ( index == 1 )
			return( _s.length() - index );  //  point at the trailing '<'.
		
		// Look for the close tag if the [ '<' + _s ] is small enuf...
		int close_index = _s.indexOf( '>', _s.length() - index );
		if ( close_index >= 0 )
			return( -1 );  //  There is a close tag.

		index--;  // Subtract the '<'.

		// A tail of at most "<!---" must be a prefix of "!---". Example: "x<!-" returns 1.
		if ( index <= 4 )
		{
			if ( _s.regionMatches( _s.length() - index, "!---", 0, index ) == true )
				return( _s.length() - index - 1 );
		}
		else
		{
			// A longer tail must start with "!---", and the rest must be a prefix of one tag from
			// its sixth char on. For "abc<!---BEG", index 3 matches "BEG" and 11 - 3 - 5 returns
			// 3, the '<'.
			if ( _s.regionMatches( _s.length() - index, "!---", 0, 4 ) == true )
			{
				index -= 4;  //  balance the <!--- from the front of the tag.

				if ( _s.regionMatches( _s.length() - index, BEGIN_ENC_TAG, 5, index ) )
				{
					//  Found the begin enc tag frag...
					return( _s.length() - index - 5 );
				}
				if ( _s.regionMatches( _s.length() - index, END_ENC_TAG, 5, index ) )
				{
					//  Found the end enc tag frag...
					return( _s.length() - index - 5 );
				}
				if ( _s.regionMatches( _s.length() - index, BEGIN_XML_ENC_TAG, 5, index ) )
				{
					//  Found the begin XML enc tag frag...
					return( _s.length() - index - 5 );
				}
				if ( _s.regionMatches( _s.length() - index, END_XML_ENC_TAG, 5, index ) )
				{
					//  Found the end XML enc tag frag...
					return( _s.length() - index - 5 );
				}
			}
		}

		return( -1 );
	}

	/**
		Flushes the stream.  If an encryption block is still open, an error 
		message and the cipher text of the buffered data are output.  A pending 
		tag fragment is output as it is.
	*/
	public void flush()
	{
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
						 "ZaldenorPrintWriter.flush" );
		// An unclosed block is written encrypted after an error heading. encryptOn stays set, so
		// later output keeps going to the buffer.
		if (encryptOn == true)
		{
			out.println("<h2>Error:< !---END_ENC---> tag needed.</h2>");
			String s = encrypt(buffer.toString());
			out.println(s);
			buffer.setLength(0);
		}
		// A held fragment is written raw, neither encrypted nor scanned for tags.
		if ( fragBuf != null )
		{
			out.print(fragBuf);
			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_WARNING,
					"ZaldenorPrintWriter.flush : tag fragmentation buffer not empty [ " + fragBuf + "  ]");
			fragBuf = null;
		}
		out.flush();
	}
	private void newLine()
	{
		println();
	}
	/**
		Prints a character to the underlying stream.
		@param c
	*/
	public void print(char c)
	{
		write(String.valueOf(c));
	}
	/**
		Prints a double precision floating-point number to the underlying stream.
		@param d
	*/
	public void print(double d)
	{
		write(String.valueOf(d));
	}
	/**
		Prints a floating-point number to the underlying stream.
		@param f
	*/
	public void print(float f)
	{
		write(String.valueOf(f));
	}
	/**
		Prints an integer to the underlying stream.
		@param i
	*/	
	public void print(int i)
	{
		write(String.valueOf(i));
	}
	/**
		Prints an long integer to the underlying stream.
		@param l			
	*/
	public void print(long l)
	{
		write(String.valueOf(l));
	}
	/**
		Prints an Object to the underlying stream.
		@param obj
	*/
	public void print(Object obj)
	{
		write(String.valueOf(obj));
	}
	/**
		Prints a String to the underlying stream.
		@param s
	*/
	public void print(String s)
	{
		if (s == null)
		{
			s = "null";
		}
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
						"[ "+s+"  ]");

		int posBegin,posEnd;
		int offset = 0;
		// Lengths of BEGIN_ENC_TAG (18) and END_ENC_TAG (16); the XML tags are 22 and 20.
		int begin_tag_len=18;
		int end_tag_len=16;

		 /* Manage client tag fragmentation */
		if ( fragBuf != null )
		{
			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO,
					"ZaldenorPrintWriter.print : Tag Fragmentation added [" + fragBuf + "]");
			// A fragment held from the previous call is joined to this text, so a tag split across
			// calls is matched whole.
			s = fragBuf.concat(s);
			fragBuf = null;
		}
		// A positive tfi prints the text before it and holds the rest. 0 holds the whole text. -1
		// holds nothing.
		int tfi = findTagFrag(s);
		if ( tfi > 0 )
		{
			    fragBuf = s.substring( tfi );
				ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO,
						"ZaldenorPrintWriter.print : Tag Fragmentation found [" + fragBuf + "]");
				s = s.substring( 0, tfi );
		}
		else if ( tfi == 0 )
		{
				fragBuf = s;
				ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO,
						"ZaldenorPrintWriter.print : Tag Fragmentation found [" + fragBuf + "]");
				return;  // s is a tag fragement - save and return.
		}
		  
		// In transfer mode nothing is encrypted here. Each BEGIN_ENC_TAG is replaced by a header
		// tag carrying the session's MAC key, key, IV, user agent and algorithm names, and the
		// text after it is copied as is. End tags and XML tags pass through unchanged.
		if (zaldenorSession.getZaldenorConfig().isTransferMode() == true)
		{
			String header = "<!---BEGIN_ENC?SMACKEY=" + zaldenorSession.server_MAC_key + 
					"&SKEY=" + zaldenorSession.server_key + 
					"&SIV=" + zaldenorSession.server_IV + 
					"&UAGENT=" + zaldenorSession.getUserAgent() +
					"&BALGO=" + zaldenorSession.bulk_cipher_algorithm + 
					"&HALGO=" +zaldenorSession.hash_algorithm + "&--->";

			// look for first enc tag
			int first_enctag_pos = s.indexOf(BEGIN_ENC_TAG);
			if ( first_enctag_pos >= 0 )
			{
				out.print(s.substring(0,first_enctag_pos));
			}
			// the next begin tag after posBegin, found anew in each round
			int next_pos = -1;
			while (true)
			{
				next_pos = -1;
				posBegin =  s.indexOf(BEGIN_ENC_TAG, offset);
				posEnd = s.indexOf(END_ENC_TAG, offset);
				if( ( s.length() - posBegin ) > 18 )
				{
					next_pos = s.indexOf(BEGIN_ENC_TAG, posBegin + 18 );
				}
				if (posBegin == -1 && posEnd == -1)
				{
					out.print(s);
					break;
				}
				if ( posBegin >= 0 )
				{
					out.print(header);
				}
				if ( next_pos == -1 )
				{
					// no further begin tag: copy the rest
					if ( posBegin != -1)
					{
						out.print(s.substring(posBegin+18));
					}
					else if (posEnd != -1)
					{
						out.print(s);
					}
					break;
				}
				else
				{
					// only copy between the 2 enc tags
					out.print(s.substring(posBegin+18, next_pos));
						// offset becomes the later of next_pos and the end of the later tag found,
						// so the next round starts no earlier than the next begin tag.
						if (posBegin > posEnd)
					{
						offset = posBegin+18;
					}
					else
					{
						offset = posEnd+16;
					}
					if (offset <= next_pos )
						offset = next_pos ;					
					continue;
				}
			}
		}
		else
		{
			// Each tag reaches print_enc as a separate string, because print_enc recognises tags
			// only by exact equality.
			offset = 0;
			end_tag_len=16;

			// Split the string at the encryption tags and pass each piece to print_enc.
			while (true)
			{
				// "<!---BEGIN_" is 11 chars. It counts only when followed by ENC or XML_ENC;
				// otherwise the begin tag is treated as not found.
				posBegin =  s.indexOf("<!---BEGIN_",offset);

				if (posBegin > -1)
				{
					if (s.regionMatches(posBegin+11,"ENC--->",0,7)==true)
					{
						begin_tag_len=18;
					} else if (s.regionMatches(posBegin+11,"XML_ENC--->",0,11)==true)
					{
						begin_tag_len=22;
					}
					else
					{
						posBegin=-1;
						begin_tag_len=18;
					}
					
				}
				else
				{
					begin_tag_len=18;
				}
				// "<!---END_" is 9 chars.
				posEnd = s.indexOf("<!---END_", offset);
				if (posEnd > -1)
				{
					if ( s.regionMatches(posEnd+9,"ENC--->",0,7)==true)
					{
						end_tag_len=16;
					} else if (s.regionMatches(posEnd+9,"XML_ENC--->",0,11)==true)
					{
						end_tag_len=20;
					}
					else
					{
						end_tag_len=16;
						posEnd=-1;
					}
				}
				else
				{
					end_tag_len=16;
				}

				if (posBegin == -1 && posEnd == -1)
				{
					print_enc(s.substring(offset));
					break;
				}
				// Example: "a<!---BEGIN_ENC--->b<!---END_ENC--->c" sends "a", the begin tag, "b"
				// and the end tag. offset becomes 36, and the next round passes "c".
				if (posBegin > posEnd && posEnd != -1)
				{
					print_enc(s.substring(offset, posEnd));
					print_enc(s.substring(posEnd,posEnd+end_tag_len));
					print_enc(s.substring(posEnd+end_tag_len, posBegin));
					print_enc(s.substring(posBegin,posBegin+begin_tag_len));
				}
				else if (posBegin < posEnd && posBegin != -1)
				{
					print_enc(s.substring(offset, posBegin));
					print_enc(s.substring(posBegin,posBegin+begin_tag_len));
					print_enc(s.substring(posBegin+begin_tag_len, posEnd));
					print_enc(s.substring(posEnd,posEnd+end_tag_len)); 
				}
				else
				{
					if (posBegin >=0)
					{
						print_enc(s.substring(offset, posBegin));
						print_enc(s.substring(posBegin,posBegin+begin_tag_len));
					}
					else if (posEnd >= 0)
					{
				  		print_enc(s.substring(offset, posEnd));
				  		print_enc(s.substring(posEnd,posEnd+end_tag_len));
				  	}
				}
				if (posBegin > posEnd)
					offset = posBegin+begin_tag_len;
				else
					offset = posEnd+end_tag_len;
			}
		}
	}
	/**
		Prints a boolean value to the underlying stream.
		@param b
	*/
	public void print(boolean b)
	{
		if ( b == true )
			write ("true");
		else
			write("false");
	}
	/**
		Prints an array of characters to the underlying stream.
		@param s
	*/
	public void print(char[] s)
	{
		print(new String(s));
	}
	/**
	 * Tracks block state. With no session id the piece is dropped, not printed. A begin tag inside
	 * an open block is buffered as content. An end tag with no open block is printed as is.
	 */
	private void print_enc( String _s )
	{
		if (zaldenorSession.getSessionId() == null)
			return;

		if ( _s.equals( BEGIN_ENC_TAG ) )
		{
			if ( encryptOn == false )
			{
				// Both XML flags are cleared so the block takes the plain path of encrypt().
				xmlEncryptOn = false;
				xmlTransformOn = false;
				encryptOn = true;
			}
			else
			{
				buffer.append( _s );
			}
		}
		else if ( _s.equals( END_ENC_TAG ) )
		{
			if ( encryptOn == true )
			{
				encryptOn = false;
				xmlTransformOn = false;
				String s = encrypt(buffer.toString());
				out.println(s);
				buffer.setLength(0);
			}
			else
			{
				out.print( _s );
			}
		}
		else if ( _s.equals( BEGIN_XML_ENC_TAG ) )
		{
			if ( encryptOn == false )
			{
				encryptOn = true;
				xmlEncryptOn = true;
				xmlTransformOn = false;
			}
			else
			{
				buffer.append( _s );
			}
		}
		else if ( _s.equals( END_XML_ENC_TAG ) )
		{
			if ( encryptOn == true )
			{
				encryptOn = false;
				// xmlEncryptOn is cleared and xmlTransformOn set before encrypt(), which tests
				// xmlEncryptOn first; this sends the XML block through xmlEncryptTr.
				// xmlTransformOn then stays set until the next begin tag.
				xmlTransformOn = true;
				xmlEncryptOn = false;
				String s = encrypt(buffer.toString());
				out.println(s);
				buffer.setLength(0);
			}
			else
			{
				out.print( _s );
			}
		}
		else if (encryptOn == true)
		{
			buffer.append( _s );
		}
		else
		{
			out.print( _s );
		}
	}
	/**
		Prints a newline character to the underlying stream.
	*/
	public void println()
	{
		// Inside a block the newline is buffered and encrypted with the block.
		if ( encryptOn == true )
		{
			buffer.append('\n');
		}
		else
		{
			out.println();
		}
	}
	/**
		Prints a character and a newline character to the underlying stream.
		@param c
	*/
	public void println(char c)
	{
		print(c);
		println();
	}
	/**
		Prints a double precision floating-point number and a newline character to
		the underlying stream.
		@param d
	*/
	public void println(double d)
	{
		print(d);
		println();
	}
	/**
		Prints a floating-point number and a newline character to
		the underlying stream.
		@param f
	*/
	public void println(float f)
	{
		print(f);
		println();
	}
	/**
		Prints an integer and a newline character to
		the underlying stream.
		@param i
	*/
	public void println(int i)
	{
		print(i);
		println();
	}
	/**
		Prints an long integer and a newline character to
		the underlying stream.
		@param l
	*/
	public void println(long l)
	{
		print(l);
		println();
	}
	/**
		Prints an Object and a newline character to
		the underlying stream.
		@param obj
	*/
	public void println(Object obj)
	{
		print(obj);
		println();
	}
	/**
		Prints a String and a newline character to
		the underlying stream.
		@param s
	*/
	public void println(String s)
	{
		print(s);
		println();
	}
	/**
		Prints a boolean value and a newline character to
		the underlying stream.
		@param b
	*/
	public void println(boolean b)
	{
		print(b);
		println();
	}
	/**
		Prints an array of characters and a newline character to
		the underlying stream.
		@param s
	*/
	public void println(char[] s)
	{
		print(s);
		println();
	}
	/**
		Returns as a String object the encryption of the given String object.
		The encryption can be directly outputted to the <code>
		ZaldenorPrintWriter</code> object.
		@param plain_text
	*/
	public String rawEncrypt(String plain_text)
	{
		if (plain_text == null)
			return (new String(""));

		String agent= zaldenorSession.getUserAgent();

		// For agents starting with 'N' the text is URL-encoded before encryption.
		if ( agent != null && agent.length() > 0 && agent.charAt(0)=='N')
		{
			plain_text = cipher_instance.urlEncode(plain_text);
		}

			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncrypt : plain ["+plain_text+"]");

			String cipher_text = cipher_instance.BlockEncrypt( zaldenorSession, plain_text );

			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncrypt : cipher ["+cipher_text+"]");

			// The cipher text is put into script variable s in quoted chunks: 4096 chars per line
			// for agents starting with 'N', 128 otherwise. Example: 300 chars at 128 give 128, 128
			// and 44; an exact multiple gets no short last chunk.
			StringBuffer script = new StringBuffer(buffer_size);
			script.append("<SCRIPT LANGUAGE='JavaScript'>\n");

			int i=0;
			if ( agent != null && agent.length() > 0 && agent.charAt(0)=='N')
			{
				script.append("var s = '';\n");
				for (i=0;i < cipher_text.length()/4096;i++)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*4096,(i*4096)+4096));
					script.append("';\n");
				}
				if (cipher_text.length() % 4096 > 0)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*4096));
					script.append("';\n");
				}
			}
			else
			{
				script.append("var s = '';\n");
				for (i=0;i < cipher_text.length()/128;i++)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*128,(i*128)+128));
					script.append("';\n");
				}
				if (cipher_text.length() % 128 > 0)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*128));
					script.append("';\n");
				}
			}
			script.append("</SCRIPT>");
			script.append("<script>"+		"\n"+
					"document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));"+"\n"+
					"</script>");

			String enc = script.toString();
		
			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncrypt : cipher script ["+enc+"]");

		return (enc);
	}
	/**
		Writes a single character to the underlying stream.
		@param c
	*/
	public void write(int c)
	{
		// Bypasses tag detection and fragment handling. The char goes to the buffer or to out
		// depending only on encryptOn.
		if ( encryptOn == true )
		{
			buffer.append((char) c);
		}
		else
		{
			out.write(c);
		}
	}
	/**
		Writes a String to the underlying stream.
		@param s
	*/
	public void write(String s)
	{
		// A null s throws NullPointerException here, unlike print(String).
		write(s,0,s.length());
	}
	/**
		Writes a substring to the underlying stream.
		@param str
		@param off the starting offset
		@param len the number of chars to write
	*/
	public void write(String str, int off, int len)
	{
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
						 "ZaldenorPrintWriter:write string : s [" +
						 str + "] off [" + off + "] len [" + len + "]" );
		// Goes through print(String), so tags are scanned; off and len must lie within str.
		print (str.substring(off,off+len));
	}
	/**
		Writes an array of characters to the underlying stream.
		@param buf
	*/
	public void write(char[] buf)
	{
		write(buf,0,buf.length);
	}
	/**
		Writes a subrange of an array of characters to the underlying stream.
		@param buf
		@param off the starting offset
		@param len the number of chars to write
	 */
	public void write(char[] buf, int off, int len)
	{
		String s = new String (buf, off, len);
		ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,
						 "ZaldenorPrintWriter.write char array : buf [" +
						 s + "] off [" + off + "] len [" + len + "]" );
		print(s);
	}

	/**
		Returns as a String object the encryption of the given String object.
		The encryption can be directly outputted to the <code>ZaldenorPrintWriter</code> object.
		@param plain_text
	*/
	public String xmlEncryptTr(String plain_text)
	{
		// Builds the same chunked script as rawEncrypt; only the final escaped script block
		// differs.
		if (plain_text == null)
			return (new String(""));

		String agent= zaldenorSession.getUserAgent();

		if ( agent != null && agent.length() > 0 && agent.charAt(0)=='N')
		{
			plain_text = cipher_instance.urlEncode(plain_text);
		}

			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncryptTr : plain ["+plain_text+"]");

			String cipher_text = cipher_instance.BlockEncrypt( zaldenorSession, plain_text );

			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncryptTr : cipher ["+cipher_text+"]");

			StringBuffer script = new StringBuffer(buffer_size);
			script.append("<SCRIPT LANGUAGE='JavaScript'>\n");

			int i=0;
			if ( agent != null && agent.length() > 0 && agent.charAt(0)=='N')
			{
				script.append("var s = '';\n");
				for (i=0;i < cipher_text.length()/4096;i++)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*4096,(i*4096)+4096));
					script.append("';\n");
				}
				if (cipher_text.length() % 4096 > 0)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*4096));
					script.append("';\n");
				}
			}
			else
			{
				script.append("var s = '';\n");
				for (i=0;i < cipher_text.length()/128;i++)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*128,(i*128)+128));
					script.append("';\n");
				}
				if (cipher_text.length() % 128 > 0)
				{
					script.append("s += '");
					script.append(cipher_text.substring(i*128));
					script.append("';\n");
				}
			}
			script.append("</SCRIPT>");
			script.append("<script>"+		
							"\n"+
					"document.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));"+
							"\n"+

					"</script>");

			String enc = script.toString();

			ZaldenorLog.write( zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE,  
				"ZaldenorPrintWriter.rawEncryptTr : cipher script ["+enc+"]");

		return (enc);
	}
}
