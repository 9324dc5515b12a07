package zaldenor.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorHttpServletResponse;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorSession;

/*-------------------------------------------------------------------------------------------------------------------

   Class Name : zaldenor.file.ZaldenorFileOutputStream
	
	It encrypts what is written with the server keys of the zaldenor session.

-------------------------------------------------------------------------------------------------------------------*/
public class ZaldenorFileOutputStream extends ServletOutputStream {
	/**
	 * Every encrypted piece goes out as one text line, matching the one-block-per-line reading of
	 * ZaldenorFileInputStream. SFE error codes are sent as plain lines.
	 */
	public HttpServletResponse rep;
	public HttpServletRequest  req;
	private ZaldenorSession zaldenorSession;
	private ServletOutputStream out;
	private int buffer_size;
	private int block_size;

	private Cipher cipher_instance;

	private ZaldenorLib xecurelib;
	private ZaldenorConfig config;

	private String fn;
	
	byte[] mac_key;
	byte[] key;
	byte[] iv;
	
	/***************************************************
	*
	* Constructor
	*
	* @param zaldenorSession ZaldenorSession
	* @param req ZaldenorHttpServletRequest
	* @param rep ZaldenorHttpServletResponse
	* @param out ServletOutputStream
	***************************************************/
	public ZaldenorFileOutputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req,
			ZaldenorHttpServletResponse rep, ServletOutputStream out) throws IOException {
		try{
			this.rep = rep;
			this.req = req;
			this.zaldenorSession = zaldenorSession;
			this.out = out;
			this.buffer_size = 4096;
			// Each file chunk of at most block_size bytes becomes one encrypted line.
			this.block_size  = 2999;
			config = zaldenorSession.getZaldenorConfig();
			xecurelib = new ZaldenorLib(config);
			// Server-side session keys encrypt what is sent to the client.
			mac_key = zaldenorSession.server_MAC_key.getBytes();
			key = zaldenorSession.server_key.getBytes();
			iv = zaldenorSession.server_IV.getBytes();
			this.cipher_instance = new Cipher(config);
			fn = this.req.getParameter("filename");

			ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.constructor");
		}catch(Exception e) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileOutputStream.constructor : failed");
			println(new String("SFE14"));
		}				
	}


	/***************************************************
	*
	* closes this output stream and releases any system
	* resources associated with the stream.
	****************************************************/

	public void close() throws IOException {
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.close");
		out.close();
	}
	
	/*****************************************************
	*
	* Gets the file name from the "filename" request parameter and 
	* call fileDownload(String) with the file name
	* 
	* http://server.example/test/ZaldenorFileDownload.jsp?filename=export/filename
	* (a path under the working directory; any other gives SFE11)
	* @throws IOException thrown when a byte cannot be written out 
	*/
	public void fileDownload() throws IOException {
		// Empty or missing name gives SFE10. A name outside the working directory gives SFE11.
		// Anything else is sent.
		if ((fn==null)||fn.equals("")) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Fail to get filename");
			println(new String("SFE10"));
		} else if (!underWorkingDirectory(fn)) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, fn + " is outside the working directory");
			println(new String("SFE11"));
		} else 
			fileDownload(fn);		
	}
	
	/** whether path names a file under the working directory, the only ones a client may name */
	static boolean underWorkingDirectory(String path) throws IOException {
		// Canonical paths resolve ".." and links. The appended separator keeps "/srv/app2/x" from
		// matching working directory "/srv/app", and excludes the directory itself. Relative names
		// resolve against the working directory.
		return new File(path).getCanonicalPath().startsWith(new File("").getCanonicalPath() + File.separator);
	}

	/*****************************************************
	*
	* Send the file specified by the string argument 
	*
	* @param fileName String contains full filepath and filename
	* @throws IOException thrown when a reading a byte from the specified file fails 
	*/
	public void fileDownload(String fileName) throws IOException {
		String fileLengthStr = null;
		byte[] fl = null;
		byte[] encFileLen = null;
		// This local shadows the stream field; println still writes to the field through print.
		byte[] out = null;

		int s = 0;
		int block_size = this.block_size;

		File f = new File(fileName);
		DataInputStream dis;

		try {
			if(f.exists()){

				fileLengthStr = "" + f.length();

				fl = fileLengthStr.getBytes();

				// Get encrypted file length
				encFileLen = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
						mac_key, key, iv, fl);

				println(new String(encFileLen));

				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "File Length is " + fileLengthStr);

				dis = new DataInputStream(new FileInputStream(fileName));

				byte[] fileBytes;

				readingFile : while (true) {

					// A 7000-byte file goes out as chunks of 2999, 2999 and 1002 bytes.
					fileBytes= new byte[block_size];

					s = dis.read(fileBytes, 0, block_size);

					ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Read Size " + s);

					// check last block of the data
					if(s == -1){
						dis.close();
						return;
					}
					else if (s < block_size) {

						byte[]fileBytesRemain = new byte[s];

						for (int token = 0; token < s; token++) {
							fileBytesRemain[token] = fileBytes[token];
						}

						out = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
								mac_key, key, iv, fileBytesRemain);
					}
					else {
						out = xecurelib.blockEncFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
								mac_key, key, iv, fileBytes);
					}

					if (out == null) break readingFile;
					println(new String(out));

				}

				// Encryption failed: send the error code
				dis.close();
				// Lines already sent stay sent; SFE13 follows them.
				println("SFE13");

				if (xecurelib.errno == 0) {
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,"ZaldenorFileOutputStream : decrypt stream data failure");
					return;
				}
				else {
					ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileOutputStream : decrypt stream data failure [" +
							xecurelib.errno + "]" + new String(xecurelib.errMsg));
					// Cleared after logging so a later failure is not reported with this code.
					xecurelib.errno = 0;
					return;
				}
			}
			else{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, fileName + " not found");
				println(new String("SFE11"));
			}
		} catch (IOException ex) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Error ocurred while trying to read : " + (ex.getMessage()));
			println(new String("SFE12"));
		}
	}
        
    /*****************************************************
     *
     * Send the file specified by the string argument to a new filename 
     *
     * @param fullPath_filespec String contains full filepath and filename
     * @param newFileName String contains new filename
     * @throws IOException thrown when a reading a byte from the specified file fails
     */
	public void fileDownload(String fullPath_filespec, String newFileName) throws IOException {
		File f = new File(fullPath_filespec);

		try {
			if ((newFileName!=null) && (f.exists())) {
				String fileNameHead = new StringBuffer("FN=").append(newFileName).toString();
				
				//Get encryption of filename
				byte[] fileNameBytes = fileNameHead.getBytes();
				byte[] encFileName = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
						mac_key, key, iv, fileNameBytes);
				println(new String(encFileName));	
				
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "File Name is " + newFileName );
			}
			else{
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, fullPath_filespec + " not found");
				println(new String("SFE11"));
				return;
			}
		} catch (IOException ex) {
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "Error ocurred while trying to read");
			println(new String("SFE12"));
			return;
		}
		
		fileDownload(fullPath_filespec);	            
	}


	
	/*******************************************************
	 *
	 * Flushes the output stream and forces any buffered
	 * data to be written out.
	 ********************************************************/

	public void flush() throws IOException {
		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileOutputStream.flush");
		out.flush();
	}

	/***************************************************
	 * 
	 * Return fileName
	 * 
	 * @return String fileName
	 ***************************************************/
	public String getFileName() {
		return fn;
	}

	/**********************************************************
	* Writes the string to the stream; a null string is ignored.
	* @param s String to be written to the stream 
	*********************************************************/
	public void print(String s) throws IOException {
		// A null string writes nothing.
		if (s == null) {
			s = "null";
			return;
		}

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "Encrypted data " + s);
		// Written as given without encryption; callers pass already encrypted text or SFE codes.
		out.print(s);

	}


	/*************************************************
	* Terminates the current line by writing the line  
	* separator to the stream
	*************************************************/
	public void println() throws IOException {
		out.println();
	}


	/*****************************************************
	 * 
	 * Prints a String and then terminate the line. 
	 * This method behaves as though it invokes print(String)
	 * and then println()
	 * 
	 * String to be written to the stream
	 *****************************************************/
	public void println(String s) throws IOException {
		print(s);
		println();
	}


	/********************************************
	 * 
	 * Writes the specified byte to the output stream.
	 * 
	 * @param b The byte to be written
	 ********************************************/

	public void write(int b) throws IOException {
		// Passes the byte through unencrypted. Only write(byte[]) encrypts.
		out.write(b);
	}

	/**************************************************
	 * 
	 * Writes the bytes from the specified byte array to
	 * this output stream
	 * 
	 * @param b Byte array containing bytes to write
	 **************************************************/
	public void write(byte[] b) throws IOException{

		// Encrypts the whole array into one line. A null array gives SFE12 and an encryption
		// failure gives SFE13. Either way the code reaches the client before the IOException.
		if(b!=null){
			byte[] out = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
					mac_key, key, iv, b);
			
			if(out!=null){
    			    println(new String(out));
				ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFilePrintWriter.write : [" +
						b.length + "] bytes written");
			}
			else{
				println(new String("SFE13"));
				ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
						"ZaldenorFilePrintWriter.write : Encryption error in writing");
				throw new IOException("ZaldenorFilePrintWriter.write : Encryption error in writing");
			}
		}
		else{
			println(new String("SFE12"));
			ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
					"ZaldenorFilePrintWriter.write : input buffer is null");
			throw new IOException("ZaldenorFilePrintWriter.write : input buffer is null");
		}
	}

	/********************************************************************
	 * 
	 * Writes the encrypted file length header.
	 * 
	 * @param length Length of the file
	 ***********************************************************************/
	public void writeHeader(int length) throws IOException{

		byte[] fileLength;
		byte[] encryptedFileLength;

		String fileLen_content = String.valueOf(length);

		fileLength = fileLen_content.getBytes();

		// Get encryption of the file length
		encryptedFileLength = xecurelib.blockEnc(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
				mac_key, key, iv, fileLength);
		println(new String(encryptedFileLength));

		ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "File Length is " + fileLen_content);

	}

}
