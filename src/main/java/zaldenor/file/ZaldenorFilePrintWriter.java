/*
 * Sends a file to an HTTP client as lines of encrypted text, using the session's bulk cipher, hash
 * algorithm and server MAC key, key and IV. The constructor takes the key material from the
 * session and the filename from the request. fileDownload sends an encrypted length line, then one
 * encrypted line per block read from disk, and the two-argument form first sends an encrypted name
 * line. Each line goes through println(String) to print and on to the wrapped writer, while
 * write(String) and writeHeader encrypt caller data with blockEncFile instead of blockEnc.
 */
package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

public class ZaldenorFilePrintWriter extends PrintWriter
{
	public	HttpServletResponse		rep;
	public	HttpServletRequest		req;
	private ZaldenorSession           zaldenorSession;
	private PrintWriter             out;
	
	private int						buffer_size;
	/**
	 * Up to this many file bytes are encrypted per output line; a 7000-byte file read in full
	 * blocks gives lines for 2999, 2999 and 1002 bytes.
	 */
	private	int						block_size;
	
	private Cipher					cipher_instance;
	private ZaldenorLib				xecurelib;
	private ZaldenorConfig			config;
	private	String					fn;
	
	  /**
	   * Built from the session's server strings with the platform default charset; every
	   * encryption call in this class receives these same three arrays.
	   */
	  byte[] mac_key;
	  byte[] key;
	  byte[] iv;

	public ZaldenorFilePrintWriter (ZaldenorSession xs, ZaldenorHttpServletRequest req, ZaldenorHttpServletResponse rep, PrintWriter my_out) throws IOException
	{
		super(my_out);
		try
		{ 
			this.rep			= rep;
			this.req			= req;
			this.zaldenorSession	= xs; 
			this.out			= my_out;
			this.buffer_size = 4096;	
			this.block_size  = 2999;
			
			this.config      = xs.getZaldenorConfig(); 
			this.xecurelib   = new ZaldenorLib(config);
			
			  mac_key = zaldenorSession.server_MAC_key.getBytes();
			  key = zaldenorSession.server_key.getBytes();
			  iv  = zaldenorSession.server_IV.getBytes();
			  
			cipher_instance = new Cipher(this.config);
			fn = this.req.getParameter("filename");		 
			
			// key material itself is never logged, only its size
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.constructor : mac_key ["+mac_key.length+" bytes] key ["+key.length+" bytes] iv ["+iv.length+" bytes]");
		}
		catch (Exception e)
		{
			ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING,"ZaldenorFilePrintWriter.constructor : failed");
			// A failure in any setup step is sent to the client as the line SFE14 rather than
			// thrown, and fields assigned after the failing step stay null.
			println(new String("SFE14"));
		}
		return;
	}

	public void close ()
	{
		ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.close");
		out.close();
		return;
	}
	
	private byte[] decHexa(byte[] in)
	{
		// Odd-length input cannot form whole pairs, so null is returned.
		if (in.length%2 == 1) return null;
		byte [] out = new byte[in.length/2];
		for (int i=0,oi=0;i < in.length;i+=2,oi++)
		{
			int value = 0;
			// Each pair of characters becomes one byte, high nibble first; for 0aFF, '0' and 'a'
			// give 0x0A, and 'F' and 'F' give 0xFF.
			if (in[i]>='a') value = ((in[i]-'a'+10) << 4) ;
			else
				if (in[i]>='A') value = ((in[i]-'A'+10) << 4) ;
				else value = ((in[i]-'0') << 4) ;
			
			if (in[i+1]>='a') value += in[i+1]-'a'+10 ;
			else
				if (in[i+1]>='A') value += in[i+1]-'A'+10 ;
				else value += in[i+1]-'0' ;		
			
			out[oi] = (byte)value;
		}
		return out;
	}
	
	
	public  void  fileDownload() throws IOException
	{
		// Checks run in order: a missing or empty request filename gives SFE10, a path outside the
		// working directory gives SFE11, and only then is the file streamed.
		if (fn == null || fn.equals(""))
		{
			// You must set the filename to download 
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"Fail to get filename");
			println(new String("SFE10"));
		}	
		else if (!ZaldenorFileOutputStream.underWorkingDirectory(fn))
		{
			// only a path under the working directory
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,fn + " is outside the working directory");
			println(new String("SFE11"));
		}
		else
		{
			fileDownload(fn);
		}
		return;
	}
	
		
	public  void  fileDownload(String filename) throws IOException
	{
		byte[]	inputbuffer = null;
		byte[]	outputbuffer = null;
		byte[] buffer = null;

		int pos = 0;
		String	file_name = filename;
		int block_size = this.block_size;

        File f = new File(file_name);
		String	data = "";

		try
		{	
			if (f.exists() == false)
			{
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,file_name + " not found");
				println(new String("SFE11"));
			}
			else
			{
				// The length goes out first as its decimal text, such as 7000, encrypted into its
				// own line before any file data.
				data = data + f.length();
			
				buffer = data.getBytes();
		
				outputbuffer = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buffer);
				println(new String(outputbuffer));

				
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Length is "+data);
			
			    DataInputStream dis = new DataInputStream(new FileInputStream(file_name));
	
				for(;;)
				{		
					inputbuffer = new byte[block_size];
                	pos = dis.read(inputbuffer,0,block_size);
                	ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"Read Size "+pos);

					if (pos == -1)
						break;

					// Any read shorter than block_size is copied into an exact-size array so only
					// the bytes actually read are encrypted.
					if(pos < block_size)
					{
						byte[] buf = new byte[pos];

						for( int i=0; i < pos; i++)
						{
							buf[i] = inputbuffer[i];
						}
				        outputbuffer = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buf);
					}
					else
					{
				        outputbuffer = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, inputbuffer);
					}
				
					// A null encryption result ends the stream with SFE13, after any blocks
					// already sent.
					if (outputbuffer == null)
					{
						// encryption error!!
						println(new String("SFE13"));
						break;
					}
					println(new String(outputbuffer));
				}
				dis.close();	
			}
		}
		catch (IOException e)
		{
			// An IOException while opening or reading appends SFE12 after whatever lines were
			// already written.
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"Error ocurred while trying to read : "+e.getMessage());
			println(new String("SFE12"));
		}
		return;
	}
	
	
	public  void  fileDownload(String path, String newFileName) throws IOException
	{
		byte[]	outputbuffer = null;
		byte[] buffer = null;

		String	file_name = path;

        File f = new File(file_name);
		String	data = "";

			
			// A null new name is reported like a missing file, with SFE11, and nothing else is
			// sent.
			if (newFileName  == null || f.exists() == false)
			{
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,file_name + " not found");
				println(new String("SFE11"));
				return;
			}
			else
			{
				// The line FN=<newFileName> is encrypted and sent before fileDownload(String) adds
				// the length and data lines, so the client receives name, length, then blocks.
				data = data + "FN" + "=" + newFileName;
			
				buffer = data.getBytes();
		
				outputbuffer = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buffer);
				println(new String(outputbuffer));
				
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Name is "+newFileName);
			}
		fileDownload(file_name);

		return;
	}
		
	public  void  flush ()
	{
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.flush");
		out.flush();
		return;
	}
	
	public  String getFileName()
	{
		return fn;
	}	
	
	public void print (String s)
	{
		// Null prints as the text null, and each string is traced to the log before reaching out.
		if (s == null) {s = "null";}
		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"Encrypted data "+s);
		out.print(s);
		return;
	}
	
	public  void  println ()
	{
		out.println();
		return;
	}

	public  void  println (String s)
	{
		print(s);
		println();
		return;
	}	
	
	public  void  write ( int c )
	{
		out.write(c);
		return;
	}
	
	// Decodes the hex string and writes it out encrypted
	public  void  write ( String s ) 
	{
		// Null gives SFE12 and empty writes nothing; otherwise the string is hex-decoded,
		// encrypted with blockEncFile and sent as one line, or SFE13 on a null result.
		if (s != null)
		{	
			if (s.length() == 0) return;

			byte[]	tmpbuffer = null;
			byte[]	outputbuffer = null;
			byte[] buffer = null;

		
			tmpbuffer = s.getBytes();
		
			buffer = decHexa(tmpbuffer);
			
			outputbuffer = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buffer);
			
			if (outputbuffer != null)
			{
				println(new String(outputbuffer));
				
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"ZaldenorFilePrintWriter.write : ["+buffer.length+"] bytes written");
			}
			else
			{
				println(new String("SFE13"));
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"ZaldenorFilePrintWriter.write : Encryption error in writing "+s);
			}
		}
		else
		{
			println(new String("SFE12"));
			ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING,"ZaldenorFilePrintWriter.write : input buffer is null");
		}
		return;
	}

	public void writeHeader (int s)
	{
		byte[]	outputbuffer = null;
		byte[] buffer = null;

		String data = "";
		// The integer is sent as its decimal text, so 512 becomes the string 512 before
		// encryption.
		data = data + s;
		buffer = data.getBytes();
		outputbuffer = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm, mac_key, key, iv, buffer);

		println(new String(outputbuffer));

		ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE,"File Length is "+data);

	}
		
}
