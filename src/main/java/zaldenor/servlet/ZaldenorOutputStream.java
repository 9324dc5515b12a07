package zaldenor.servlet;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

import zaldenor.crypto.Cipher;

public class ZaldenorOutputStream extends ServletOutputStream {

	private ZaldenorSession zaldenorSession;                  // ZaldenorSession class
	private ServletOutputStream out;                      // ServletOutputStream
	private StringBuffer buffer;                          // Encryption Buffer	
	private int buffer_size;                              // Buffer size
	private boolean encryptOn;                            // encryption on/off
	private boolean xmlEncryptOn;                         // xml encryption on/off
	private boolean xmlTransformOn;                       // xml transform encryption on/off
	private Cipher cipher_instance;
	private boolean transferMode;

	private String fragBuf = null;
	private java.nio.charset.CharsetDecoder decoder = null;
	private java.nio.ByteBuffer undecoded = java.nio.ByteBuffer.allocate(0);

	private static final String BEGIN_ENC_TAG = "<!---BEGIN_ENC--->";
	private static final String END_ENC_TAG = "<!---END_ENC--->";
	private static final String BEGIN_XML_ENC_TAG = "<!---BEGIN_XML_ENC--->";
	private static final String END_XML_ENC_TAG = "<!---END_XML_ENC--->";
	private static final int MAX_ENC_TAG_LEN = BEGIN_XML_ENC_TAG.length();

	/**
	 * Constructor
	 */
	public ZaldenorOutputStream(ZaldenorSession zaldenorSession, ServletOutputStream out, int buffer_size){
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size;
		this.encryptOn = false;
		this.xmlEncryptOn = false;
		this.xmlTransformOn = false;
		buffer = new StringBuffer(buffer_size); 
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();
		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
		                ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : buffer size ["+buffer_size+"]");
	}

	/**
	 * Constructor
	 */
	public ZaldenorOutputStream(ZaldenorSession zaldenorSession, ServletOutputStream out, int buffer_size, String charset){
		this.out = out;
		this.zaldenorSession = zaldenorSession;
		this.buffer_size = buffer_size;
		this.encryptOn = false;
		this.xmlEncryptOn = false;
		this.xmlTransformOn = false;
		buffer = new StringBuffer(buffer_size); 
		transferMode = zaldenorSession.getZaldenorConfig().isTransferMode();
		cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig(), charset);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
		                ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.constructor : buffer size ["+buffer_size+"] charset : [" + charset + "]");
	}

	/**
	 * close the stream
	 */         
	public void close() throws IOException {
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.close");
		// The held fragment is passed to print_enc first, so it lands in the buffer of an open
		// section rather than being lost.
		if (fragBuf != null) {
			String frag = fragBuf;
			fragBuf = null;
			print_enc(frag);
		}
		// An unterminated section is still written, encrypted, after an error heading. The space
		// after '<' keeps the heading from containing the exact end tag text.
		if (encryptOn){
			out.println("<h2>Error:<" + " !---END_ENC---> tag needed.</h2>");
			String encrypted = encrypt(buffer.toString());
			out.println(encrypted);
			buffer.setLength(0);
		}
		out.close();
	}

	/**
	 * encrypt String for the canonicalized 
	 *
	 * @param plain target String
	 */
	public String csEncrypt(String plain) {
		// Null yields an empty string rather than an exception.
		if (plain == null) {
			return (new String(""));
		}	
		return(cipher_instance.BlockEncrypt(zaldenorSession, plain));
	}

	/**
	 * cs_print for the canonicalized 
	 *
	 * @param plain 
	 */
	public void cs_print(String plain) throws java.io.IOException 
	{
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(),
		                ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.cs_print : plain ["+plain+"]"); 
		String enc = csEncrypt(plain);
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.cs_print : cipher ["+enc+"]"); 
		// This bypasses tag handling and the section buffer. The bytes use the platform default
		// charset, not charset().
		out.write(enc.getBytes());


	}
	
	/**
	 * this method kick out encrytion for a buffer
	 *
	 * @param plain target String
	 */
	private String encrypt(String plain)
	{
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.encrypt plain ["+plain+"]");
		String userAgent;
		int beginPos, endPos;
		int offset;
		String plainTmp;
		StringBuffer sb;
		
		// No session id, null or empty input gives an empty result, so nothing is written for the
		// section.
		if (zaldenorSession.getSessionId() == null || plain == null || plain.length() == 0) return( new String(""));

		if(xmlEncryptOn) return csEncrypt(plain);
		if(xmlTransformOn) return xmlEncryptTr(plain);
 
		userAgent = zaldenorSession.getUserAgent();
		// For user agents starting with 'N', the text is cut after each "</SCRIPT>", matched
		// case-insensitively through toUpperCase, and each piece is encrypted into its own script
		// block.
		if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N')
		{
			endPos = 0;
			plainTmp = plain.toUpperCase();
			sb = new StringBuffer(buffer_size); 
			offset = "</SCRIPT>".length();
			do {
				beginPos = endPos;
				endPos = plainTmp.indexOf("</SCRIPT>", beginPos);
				if (endPos == -1)
					sb.append(rawEncrypt(plain.substring(beginPos)));
				else
					sb.append(rawEncrypt(plain.substring(beginPos, endPos+offset)));
				endPos += offset;
			}
			while(endPos != -1 + offset);
			return sb.toString();
		}
		else
		{
			return(rawEncrypt(plain));
		}
	}

	/**
	 * Tests if a string ends with a partial encryption tag.
	 *
	 * Checks if a string might be a partially "fragmented" tag
	 *    by looking for a trailing "<" that is not closed by a ">"
	 *    and whose following characters match the start of one
	 *    of the encryption tags.
	 *
	 * @param str a string what might or might not have a "fragment" at the end
	 * @return the start index of the fragment in str, -1 if no fragment was found.
	 */
	protected int findTagFrag(String str) {
		if (str == null)
			return -1;

		// Only the last '<' can start a trailing fragment. Example: "text<!---EN" gives idx 4,
		// then size 7, then 6 after the '<', then 2 after "!---". "EN" matches END_ENC_TAG from
		// index 5, so 4 is returned. Index 5 in each tag lines up with idx+5 because all four tags
		// start with "<!---".
		int idx = str.lastIndexOf('<');
		if (idx < 0)
			return -1;

		// calculate the maximum size of a "prefix of a tag"
		int size = str.length() - idx;

		// if the size is larger than the maximum encryption tag size,
		//    then is definitely doesn't contain a prefix
		if (size >= MAX_ENC_TAG_LEN)
			return -1;

		// if the fragment is just a '<' at the end of the string,
		//    then it is a possible fragment
		if (size == 1)
			return idx;

		// scan forward to see if there is a possible closing tag,
		//   if there is, then it is not a fragment
		if (0 <= str.indexOf('>', idx+1))
			return -1;

		size--;	// skip over the '<' character

		if (size <= 4) {
			// if there are 4 or less characters of the fragment
			//    left after the "<" then if they match "!---",
			//    then this is a tag fragment
			if (str.regionMatches(idx+1, "!---", 0, size))
				return idx;
		} else {
			// if there are 5 or more characters, then try to match the front.
			//    if "!---" doesn't match the first 4 characters in the fragment,
			//    it can't be part of an encryption tag.
			if (!str.regionMatches(idx+1, "!---", 0, 4))
				return -1;

			// chop off the 4 characters from the size
			size -= 4;

			// look for an encryption tag that matches the rest of the characters
			if (str.regionMatches(idx+5, BEGIN_ENC_TAG, 5, size))
				return idx;
			if (str.regionMatches(idx+5, END_ENC_TAG, 5, size))
				return idx;
			if (str.regionMatches(idx+5, BEGIN_XML_ENC_TAG, 5, size))
				return idx;
			if (str.regionMatches(idx+5, END_XML_ENC_TAG, 5, size))
				return idx;
		}

		// couldn't match if it is a fragment
		return -1;
	}

	/**
	 * flush the stream; an open encryption section waits for its END tag, or close()
	 */                  	
	public void flush() throws IOException 
	{
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.flush");
		// Only the underlying stream is flushed. A held fragment and the section buffer stay until
		// their END tag or close().
		out.flush();
	}

	public void print(char s) throws java.io.IOException{
		write(s);
	}

	public void print(double s) throws java.io.IOException{
		write(String.valueOf(s).getBytes());
	}

	public void print(float s) throws java.io.IOException{
		write(String.valueOf(s).getBytes());
	}

	public void print(int s) throws java.io.IOException{
		write(String.valueOf(s).getBytes());
	}

	public void print(long s) throws java.io.IOException{
		write(String.valueOf(s).getBytes());
	}

		public void print(String s) throws java.io.IOException
	{
		if (s == null) { s = "null"; }

		// These must equal BEGIN_ENC_TAG.length() and END_ENC_TAG.length(). The literal 22 and 20
		// below are the lengths of the XML tags.
		final int BEGIN_ENC_TAG_LEN = 18;
		final int END_ENC_TAG_LEN   = 16;
		
		int fragIdx = -1;
		int beginPos = 0, endPos, offset;
		int nextBeginPos = -1;
		int begin_tag_len = BEGIN_ENC_TAG_LEN;
		int end_tag_len = END_ENC_TAG_LEN;

		// finish an fragmented encryption tag
		if (fragBuf != null)
		{
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO, "ZaldenorPrintWriter.print : Tag Fragmentation added ["+fragBuf+"]");
			s = fragBuf.concat(s);
			fragBuf = null;
		}

		// check if the string ends with an "fragmented" encryption tag
		fragIdx = findTagFrag(s);
		// A possible partial tag at the end is held back in fragBuf and put in front of the next
		// print. When the fragment starts at index 0, the whole string is held and nothing is
		// written now. close() hands any held fragment to print_enc.
		if (fragIdx > 0) 
		{

			fragBuf = s.substring(fragIdx);
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO, "ZaldenorPrintWriter.print : Tag Fragmentation found ["+fragBuf+"]");
			s = s.substring(0, fragIdx);
		} else if (fragIdx == 0) {
			fragBuf = s;
			ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_INFO, "ZaldenorPrintWriter.print : Tag Fragmentation found ["+fragBuf+"]");
			return;
		}

		// In transfer mode nothing is encrypted here. Text before the first BEGIN_ENC tag is
		// written as is. Each BEGIN_ENC tag is replaced by the header, and the text after it is
		// written unencrypted.
		if (zaldenorSession.getZaldenorConfig().isTransferMode())
		{
			String header = "<!---BEGIN_ENC?SMACKEY="  +
			                               zaldenorSession.server_MAC_key  + "&" +
			                               "SKEY="			+
			                               zaldenorSession.server_key 	+ "&" +
			                               "SIV="			        +
			                               zaldenorSession.server_IV  	+ "&" +
			                               "UAGENT="			+
			                               zaldenorSession.getUserAgent()     + "&" +
			                               "BALGO="                         +
			                               zaldenorSession.bulk_cipher_algorithm + "&" +
			                               "HALGO="	                        +
			                               zaldenorSession.hash_algorithm     + "&" +
			                               "--->";
			int firstBeginPos = s.indexOf(BEGIN_ENC_TAG);

			if (firstBeginPos > 0) {
				out.write(s.substring(0, firstBeginPos).getBytes(charset()));
			}

			for(;;) {
				nextBeginPos = -1;
				endPos = s.indexOf(END_ENC_TAG, beginPos);
				beginPos = s.indexOf(BEGIN_ENC_TAG, beginPos);

				if ((s.length() - beginPos) > BEGIN_ENC_TAG_LEN)
					nextBeginPos = s.indexOf(BEGIN_ENC_TAG, beginPos + BEGIN_ENC_TAG_LEN);

				if (beginPos == -1) {
					out.write(s.getBytes(charset()));
					return;
				} else {
					out.write(header.getBytes());

					if (nextBeginPos == -1) {
						out.write(s.substring(beginPos + BEGIN_ENC_TAG_LEN).getBytes(charset()));
						return;
					} else {
						out.write(s.substring((beginPos + BEGIN_ENC_TAG_LEN), nextBeginPos).getBytes(charset()));
						offset = (beginPos > endPos) ? (beginPos + BEGIN_ENC_TAG_LEN): (endPos + END_ENC_TAG_LEN);
						beginPos = (offset > nextBeginPos)? offset : nextBeginPos;
					}
				}
			}
		}
		else
		{
			offset = 0;
			for(;;) {
				// "<!---BEGIN_" is 11 characters and "<!---END_" is 9, which gives the offsets
				// used in regionMatches. Each tag is cut out and passed to print_enc on its own,
				// because print_enc recognises tags only by exact equality.
				beginPos = s.indexOf("<!---BEGIN_", offset);
				if (beginPos > -1)
				{
					if (s.regionMatches(beginPos + 11, "ENC--->", 0, 7))
					{
						begin_tag_len = BEGIN_ENC_TAG_LEN;
					}
					else if (s.regionMatches(beginPos + 11, "XML_ENC--->", 0, 11))
					{
						begin_tag_len = 22;
					}
					else
					{
						beginPos = -1;
						begin_tag_len = BEGIN_ENC_TAG_LEN;
					}
				}
				else
				{
					beginPos = -1;
					begin_tag_len = BEGIN_ENC_TAG_LEN;
				}
				
				endPos = s.indexOf("<!---END_", offset);
				if (endPos > -1)
				{
					if (s.regionMatches(endPos + 9, "ENC--->", 0, 7))
					{
						end_tag_len = END_ENC_TAG_LEN;
					}
					else if (s.regionMatches(endPos + 9, "XML_ENC--->", 0, 11))
					{
						end_tag_len = 20;
					}
					else
					{
						endPos = -1;
						end_tag_len = END_ENC_TAG_LEN;
					}
				}
				else
				{
					endPos = -1;
					end_tag_len = END_ENC_TAG_LEN;
				}
				
				// Example: for "a<!---BEGIN_ENC--->b<!---END_ENC--->c", the first round finds
				// beginPos 1 and endPos 20. It prints "a", the begin tag, "b" and the end tag,
				// then sets offset to 36. The second round finds neither tag and prints "c".
				if (beginPos == -1 && endPos == -1)
				{
					print_enc(s.substring(offset));  
					return;
				} 
				else if(beginPos > endPos && endPos != -1) 
				{  
					print_enc(s.substring(offset,endPos)); 
					print_enc(s.substring(endPos,(endPos + end_tag_len)));
					print_enc(s.substring((endPos + end_tag_len),beginPos));
					print_enc(s.substring(beginPos,(beginPos + begin_tag_len)));
				} 
				else if(beginPos < endPos && beginPos != -1) 
				{   
					print_enc(s.substring(offset,beginPos)); 
					print_enc(s.substring(beginPos,(beginPos + begin_tag_len)));
					print_enc(s.substring((beginPos + begin_tag_len),endPos));
					print_enc(s.substring(endPos,(endPos + end_tag_len))); 
				} 
				else if (beginPos >= 0) 
				{  
					print_enc(s.substring(offset,beginPos));
					print_enc(s.substring(beginPos,(beginPos + begin_tag_len)));
				} 
				else if (endPos >= 0) 
				{  
					print_enc(s.substring(offset,endPos));
					print_enc(s.substring(endPos,(endPos + end_tag_len)));  
				}
  
				// The offset moves past whichever of the two tags lies later, so the next round
				// searches after both.
				offset = (beginPos > endPos) ? (beginPos + begin_tag_len): (endPos + end_tag_len); 
			}  // end for
		}  // end if
	}

	public void print(boolean s) throws java.io.IOException{
		write(String.valueOf(s).getBytes());
	} 

	/**
	 * print String
	 *
	 * @param tmp target String
	 */
	private void print_enc(String tmp) throws java.io.IOException
	{

		// Without a session id, every piece is written as is, tags included, and no flag changes.
		if ( zaldenorSession.getSessionId() == null )
		{
			out.write(tmp.getBytes(charset()));
			return;
		}

		if (tmp.equals(BEGIN_ENC_TAG))      // if BEGIN_ENC
		{
			// A BEGIN tag inside an open section is kept as literal text in the buffer, so
			// sections do not nest. The first END tag of either kind closes the section.
			if(!encryptOn)                // if encrypton is OFF
			{
				xmlEncryptOn = false;
				xmlTransformOn = false;
				encryptOn = true;
			}
			else                          // leave tag as it is
			{
				buffer.append(tmp);
			} 
		}
		else if(tmp.equals(END_ENC_TAG))    // if END_ENC
		{
			if(encryptOn)                 // if encrypton is ON
			{
				encryptOn = false;        // encryptOn flag off 
				xmlTransformOn = false;
				String encrypted = encrypt(buffer.toString());  
				out.write(encrypted.getBytes());
				buffer.setLength(0);
			} 
			else
			{
				out.write(tmp.getBytes(charset()));
			}  
		} 
		else if(tmp.equals(BEGIN_XML_ENC_TAG)) // if BEGIN_XML_ENC
		{
			if(! encryptOn)                 // if encrypton is OFF
			{
				encryptOn = true;
				xmlEncryptOn = true;
				xmlTransformOn = false;
			}  
			else
			{
				buffer.append(tmp);     // save the string to the buffer 
			} 
		} 	   
		else if(tmp.equals(END_XML_ENC_TAG))	// if END_XML_ENC
		{
			if(encryptOn)
			{
				encryptOn = false;
				xmlEncryptOn = false;
				// Clearing xmlEncryptOn and setting xmlTransformOn before encrypt() sends this
				// section through xmlEncryptTr. The csEncrypt branch of encrypt() is reached only
				// when a BEGIN_XML_ENC section is ended by END_ENC, which leaves xmlEncryptOn set,
				// or by close().
				xmlTransformOn = true;
				String encrypted = encrypt(buffer.toString());
				out.write(encrypted.getBytes());
				buffer.setLength(0);
			}
			else
			{
				out.write(tmp.getBytes(charset()));
			}
		} 
		else 
		{
			if(encryptOn)                          // if encryption is on 
			{
				buffer.append(tmp);
			}
			else
			{
				out.write(tmp.getBytes(charset()));        // write out the buffer
			} 
		}
	}

	public void println() throws java.io.IOException
	{
		// While a section is open the newline goes into the buffer and is encrypted with it.
		if (encryptOn) {
			buffer.append('\n');
		} else {
			out.println();
		}
	} 

	public void println(char c1) throws java.io.IOException
	{
		print(c1);
		println();
	} 

	public void println(double c1) throws java.io.IOException
	{
		print(c1);
		println();
	}	 

	public void println(float c1) throws java.io.IOException
	{
		print(c1);
		println();
	}	

	public void println(int c1) throws java.io.IOException
	{
		print(c1);
		println();
	}			

	public void println(long c1) throws java.io.IOException
	{
		print(c1);
		println();
	} 

	public void println(String c1) throws java.io.IOException
	{
		print(c1);
		println();
	}	 

	public void println(boolean c1) throws java.io.IOException
	{
		print(c1);
		println();
	}	   
        
	/**
	 * just EncryptAll the String without checking BEGIN_ENC or END_ENC;
	 *
	 * @param plain target string
	 */
	public String rawEncrypt(String plain)
	{
		String scriptString = null;
		String userAgent;
		
		if (plain == null) {
			return (new String(""));
		}

		// URL encoding is applied only for 'N' agents, and before encryption.
		if ((userAgent = zaldenorSession.getUserAgent()) != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N')
			plain = cipher_instance.urlEncode(plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : plain ["+plain+"]");
		scriptString = cipher_instance.BlockEncrypt(zaldenorSession, plain);     
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : cipher ["+scriptString+"]");

		StringBuffer encResult = new StringBuffer(buffer_size);   

		encResult.append("<SCRIPT LANGUAGE='JavaScript'>\n");
		if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N')
		{
			encResult.append("var s = '';\n");
			int i;
			// The ciphertext is split into JavaScript string literals: 4096 characters each for
			// 'N' agents, 128 otherwise. Example: 300 characters give one literal of 300 here, or
			// two of 128 and one of 44 in the other branch.
			for (i = 0; i < (scriptString.length() / 4096); i++) {
				encResult.append("s += '").append(scriptString.substring((i) * 4096, i * 4096 + 4096)).append("';\n");
			}
			if (scriptString.length() % 4096 > 0)
				encResult.append("s += '").append(scriptString.substring(i * 4096)).append("';\n");
		}
		else
		{
			encResult.append("var s = '';\n");
			int i;
			for (i = 0; i < (scriptString.length() / 128); i++) {
				encResult.append("s += '").append(scriptString.substring((i) * 128, i * 128 + 128)).append("';\n");
			}
			if (scriptString.length() % 128 > 0)
				encResult.append("s += '").append(scriptString.substring(i * 128)).append("';\n");
		}
		encResult.append("</SCRIPT>");
		encResult.append("<script>\ndocument.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n</script>");

		scriptString = encResult.toString();    
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream.rawEncrypt : cipher script ["+scriptString+"]");
		return scriptString;
	}

	/** a decoder for the page's charset, or the platform's, made once */
	private java.nio.charset.CharsetDecoder decoder() {
		if (decoder == null) {
			String name = cipher_instance.getCharacterEncoding();
			// Malformed or unmappable bytes become replacement characters instead of throwing. The
			// decoder is built once, on first use, from the encoding the cipher reports.
			decoder = (name == null ? java.nio.charset.Charset.defaultCharset() : java.nio.charset.Charset.forName(name)).newDecoder()
					.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE).onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
		}
		return decoder;
	}

	/** the page's charset, or the platform's */
	private java.nio.charset.Charset charset() {
		return decoder().charset();
	}

	public void write(int b) throws java.io.IOException{
 
		// A single byte goes straight to the buffer or the stream. It is not scanned for tags and
		// does not pass through the decoder.
		if (encryptOn){
			buffer.append((char) b);
		} else {
			out.write(b);
		}
	}

	public void write(byte[] b) throws java.io.IOException{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int offset, int len) throws java.io.IOException{
		// decode with the page's charset; a character split between two writes waits for its rest
		java.nio.ByteBuffer in = java.nio.ByteBuffer.allocate(undecoded.remaining() + len);
		// Bytes left from the previous write go first, so a character split across two writes is
		// decoded whole. For example, a two-byte UTF-8 character whose first byte ends one write
		// is decoded when the next write supplies the second byte.
		in.put(undecoded).put(b, offset, len).flip();
		java.nio.CharBuffer chars = java.nio.CharBuffer.allocate(in.remaining());
		// Passing false tells the decoder more input may follow. A trailing incomplete sequence is
		// then kept rather than replaced, and the decoder keeps its state between calls.
		decoder().decode(in, chars, false);
		// Whatever the decoder did not consume stays in this buffer for the next write. That
		// includes bytes left over if the char buffer fills.
		undecoded = in;
		chars.flip();
		String str = chars.toString();
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorOutputStream: buf ["+str+"] off ["+offset+"] len ["+len+"]");
		print(str);
	}
       
	/**
	 * just xmlEncryptAll the String without checking BEGIN_XML_ENC or END_XML_ENC;
	 *
	 * @param plain target string
	 */
	public String xmlEncryptTr(String plain)
	{
		String scriptString = null;
		if (plain == null) {
			return (new String(""));
		}
		String userAgent;
		
		// Same user-agent handling and literal layout as rawEncrypt; only the trailing script
		// block differs.
		if ((userAgent = zaldenorSession.getUserAgent()) != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N')
		    plain = cipher_instance.urlEncode(plain);

		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : plain ["+plain+"]");
		scriptString = cipher_instance.BlockEncrypt(zaldenorSession, plain);     
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : cipher ["+scriptString+"]");

		StringBuffer encResult = new StringBuffer(buffer_size);   

		encResult.append("<SCRIPT LANGUAGE='JavaScript'>\n");
		if (userAgent != null && userAgent.length() > 0 && userAgent.charAt(0) == 'N')
		{
			encResult.append("var s = '';\n");
			int i;
			for (i = 0; i < (scriptString.length() / 4096); i++) {
				encResult.append("s += '").append(scriptString.substring((i) * 4096, i * 4096 + 4096)).append("';\n");
			}
			if (scriptString.length() % 4096 > 0)
				encResult.append("s += '").append(scriptString.substring(i * 4096)).append("';\n");
		}
		else
		{
			encResult.append("var s = '';\n");
			int i;
			for (i = 0; i < (scriptString.length() / 128); i++) {
				encResult.append("s += '").append(scriptString.substring((i) * 128, i * 128 + 128)).append("';\n");
			}
			if (scriptString.length() % 128 > 0)
				encResult.append("s += '").append(scriptString.substring(i * 128)).append("';\n");
		}
		encResult.append("</SCRIPT>");
		encResult.append("<script>\ndocument.write(unescape('%3c%73%63%72%69%70%74%3e%0d%0a%64%6f%63%75%6d%65%6e%74%2e%77%72%69%74%65%28%42%6c%6f%63%6b%58%4d%4c%44%65%63%28%73%29%29%3b%0d%0a%3c%2f%73%63%72%69%70%74%3e'));\n</script>");

		scriptString = encResult.toString();    
		ZaldenorLog.write(zaldenorSession.getZaldenorConfig(), ZaldenorLog.LOG_TRACE, "ZaldenorPrintWriter.rawEncryptTr : cipher script ["+scriptString+"]");
		return scriptString;
	}

}
