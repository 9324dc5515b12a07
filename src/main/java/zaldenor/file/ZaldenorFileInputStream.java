/*
 * Decrypts an upload that arrives on a servlet request body and either hands out the plaintext
 * byte by byte or writes it to a file. The constructor takes the client MAC key, key and IV from
 * the session, then consumes the first two body lines: a sid line and an encrypted "<size>;<name>"
 * header that sets fileSize and fileName. After that, read() refills a plaintext buffer by
 * decrypting one request line at a time through the native library, and saveFileAs and saveFileAt
 * pull from it until fileSize bytes are written. saveFileAsEnveloped instead copies the
 * still-encrypted lines to disk behind a length-prefixed header holding the session algorithms,
 * keys, size and name, passed through envelopeBinData with a recipient certificate. Every path
 * reads the same request stream.
 */
package zaldenor.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.jni.ZaldenorLib;
import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorHttpServletRequest;
import zaldenor.servlet.ZaldenorLog;
import zaldenor.servlet.ZaldenorServletException;
import zaldenor.servlet.ZaldenorSession;

public class ZaldenorFileInputStream extends ServletInputStream {

    public HttpServletRequest req;

    private ServletInputStream fileStream;
    private ZaldenorConfig config;
    private ZaldenorSession zaldenorSession;
    private String fileName;
    private String decFileString;
    private int fileSize;

    /**
     * filePos indexes the next byte of decFileBytes to return, and plainLen is that buffer's
     * length; both start at 0, so the first read() call always triggers a decrypt.
     */
    private int filePos = 0;
    private int plainLen = 0;
    private byte[] mac_key;
    private byte[] key;
    private byte[] iv;
    ZaldenorLib xecurelib;
    private byte[] decFileBytes;

    private Cipher cipher_instance;

    /*
     *  constructor - ZaldenorFileInputStream
     *
     * @param zaldenorSession ZaldenorSession
     * @param req the request carrying the encrypted upload
     */
    public ZaldenorFileInputStream(ZaldenorSession zaldenorSession, ZaldenorHttpServletRequest req)
            throws ZaldenorServletException {
        // Fields are set in this order because setUploadedFileName, called below, logs through
        // config and decrypts with xecurelib and the three key arrays.
        this.req = req;
        this.zaldenorSession = zaldenorSession;

        try {
            this.config = zaldenorSession.getZaldenorConfig();
            this.xecurelib = new ZaldenorLib(config);
            this.cipher_instance = new Cipher(zaldenorSession.getZaldenorConfig());

            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE, "ZaldenorFileInputStream.constructor");

            this.mac_key = zaldenorSession.client_MAC_key.getBytes();
            this.key = zaldenorSession.client_key.getBytes();
            this.iv = zaldenorSession.client_IV.getBytes();

            this.fileStream = req.getInputStream();
            // Must run before any read(): it consumes the sid and header lines, so the next
            // readLine returns the first cipher block.
            setUploadedFileName();
            decFileString = new String("");
        }  catch (FileNotFoundException e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getZaldenorConfig fail");
        } catch (IOException e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getInputStream fail");
            throw new ZaldenorServletException("ZaldenorFileInputStream : getInputStream fail");
        }
    }

    private File createNewFile(String filePath, String fileName) {
        return new File(filePath + fileName);
    }

    /**
     * Sizes the array from File.length() and issues a single read call. Exceptions are logged, and
     * the method returns the array, or null if it was never allocated; saveFileAsEnveloped stops
     * on null.
     */
    private byte[] getCertFromFile(String certFilePath) {
        byte[] cert = null;

        try {
            File certFile = new File(certFilePath);
            FileInputStream certStream = new FileInputStream(certFile);
            DataInputStream pemStream = new DataInputStream(certStream);
            cert = new byte[(int) certFile.length()];
            pemStream.read(cert, 0, cert.length);
            pemStream.close();
        } catch (Exception e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                    "ZaldenorFileInputStream get cert from file Exception : " + e.toString());
        }

        return cert;
    }

    private byte[] getCertFromStoreByPem() {
        return xecurelib.getServerCertPem();
    }

    /***************************************************
     *
     * get the file name
     *
     *@return String  fileName
     ***************************************************/
    public String getFileName() {
        return this.fileName;
    }

    /***************************************************
     *
     * get the file size
     *
     *@return int  fileSize
     ***************************************************/
    public int getFileSize() {
        return this.fileSize;
    }


    /*
     *  get sid...
     *
     *@return String the sid, or null if not valid.
     */
    private String getSID() {
        // readLine stops after a newline or 80 bytes, whichever comes first.
        byte buf[] = new byte[80];
        int readLen = 0;

        try {
          /*
           *
           * There should be a sid readily available as part of the incoming stream.
           *
           */
            readLen = fileStream.readLine(buf, 0, 80);
        } catch (IOException e) {
        }

        if (readLen <= 0) {
            return null;
        }

        // The trailing newline becomes NUL, but new String(buf) still spans all 80 bytes. For
        // example, a 33-byte line yields an 80-character string padded with NUL characters.
        if (buf[readLen - 1] == '\n')
            buf[readLen - 1] = '\0';

        String tempSid = new String(buf);

        ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                "ZaldenorFileInputStream: sid : " + tempSid);

        return (tempSid);
    }

    /*******************************************
     *
     * read a byte from target.
     *
     * @return a byte read
     ************************************************/
    public int read() {
        // Returns the next plaintext byte as 0 to 255, or -1 at end of stream, on an I/O error or
        // when decryption fails. It decrypts exactly one request line each time the buffer runs
        // out.
        int cipherLen = 0;

        // Not yet loaded or the current block data are all read out,
        // also we need to read 1 block each read request.

        if (filePos >= plainLen) {
            byte[] fileCipherBlock = new byte[8192];

            try {
                // readLine stops after a newline or 8192 bytes, so each encrypted block is
                // expected to fit on one such line.
                cipherLen = fileStream.readLine(fileCipherBlock, 0, 8192);
            } catch (IOException e) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL, "ZaldenorFileInputStream : getInputStream fail");
                return -1;
            }

            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream : cipher readLine " + cipherLen);

            if (cipherLen <= 0) {
                return -1;
            } else {

                // Here is the termination '\n'. remove it.
                --cipherLen;

                // Only the bytes before the newline are copied. For example, a 4097-byte line
                // yields a 4096-byte block for blockDecFile.
                byte[] fileCipherBlockHeader = new byte[cipherLen];

                for (int i = 0; i < cipherLen; i++) {
                    fileCipherBlockHeader[i] = fileCipherBlock[i];
                }

                // The position is reset before decrypting, so the new buffer is served from its
                // start.
                filePos = 0;
                decFileBytes = xecurelib.blockDecFile(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
                        mac_key, key, iv, fileCipherBlockHeader);

                if (decFileBytes == null) {
                    if (xecurelib.errno == 0)
                        ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                                "ZaldenorFileInputStream : decrypt stream data failure");
                    else {
                        ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                                "ZaldenorFileInputStream : decrypt stream data failure [" +
                                xecurelib.errno + "]" + (new String(xecurelib.errMsg)));

                        // errno is cleared so that a later failure is not logged with this code.
                        xecurelib.errno = 0;
                    }

                    return -1;
                }

                plainLen = decFileBytes.length;
                ZaldenorLog.write(config, ZaldenorLog.LOG_INFO,
                        "ZaldenorFileInputStream : plain Length " + plainLen);
            }
        }

        // The mask returns the byte unsigned, so 0xF0 comes back as 240 rather than -16, and -1 is
        // left free to mean end of stream.
        return (decFileBytes[filePos++] & 0xFF);
    }


    /***************************************************
     *
     * make a file with the given name and write data to the file
     *
     * @param  filePath directory prefix of the file
     * @param  saveFileName name of the file to write
     ***************************************************/
    public int saveFileAs(String filePath, String saveFileName) throws IOException {

        // The file path is plain string concatenation, so filePath needs its own trailing
        // separator. An existing file of that name is overwritten with plaintext pulled through
        // read().
        DataOutputStream fos = null;
        byte[] fileCipherBlock = new byte[8192];
        int readLen = 0;
        int cumLen = 0;
        String pathName = filePath + saveFileName;
        fos = new DataOutputStream(new FileOutputStream(pathName));

        try {
            // The inherited read(byte[],int,int) calls read() repeatedly until 8192 bytes or -1,
            // and returns -1 only when no byte was read.
            while ((readLen = read(fileCipherBlock, 0, 8192)) > 0) {

                ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream : saveFileAs "+readLen);
                fos.write(fileCipherBlock, 0, readLen);
                cumLen += readLen;

                // Stops once fileSize bytes are written. For example, with fileSize 10000 the loop
                // writes 8192, then 1808, then breaks. A whole chunk is written before this check,
                // so cumLen can pass fileSize.
                if (cumLen >= fileSize) {
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileInputStream : saveFileAs read done.");
                    break;
                }

            }
        } finally {
            // Closes the file even when a write throws.
            fos.close();
        }

        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream : saveFileAs read "+cumLen);
        // The return value is 0 on every path that returns. Failures show up as an IOException or
        // as a short file.
        return 0;
    }

    /**
     * Delegates using the name decoded from the upload header.
     */
    public int saveFileAsEnveloped(String recCertFile, String saveFilePath) {
        String originalFileName = getFileName();
        return saveFileAsEnveloped(recCertFile, saveFilePath, originalFileName);
    }

    public int saveFileAsEnveloped(String recCertFile, String saveFilePath, String originalFileName) {
        // The output is named after the original with ".enveloped" appended, placed by
        // concatenation onto saveFilePath.
        File myEnvelopedFile = createNewFile(saveFilePath, originalFileName + ".enveloped");
        byte[] certFromFile = getCertFromFile(recCertFile);
        FileOutputStream fos = null;
        
        // The certificate is checked before the output file is opened, so a missing certificate
        // creates no file.
        if (certFromFile == null) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING,
                    "ZaldenorFileInputStream.saveFileAsEnveloped : can't get recipient's certificate.");
            return -1;
        }
              // The marshalled header bytes are replaced by the output of envelopeBinData for the
              // recipient certificate before they reach the file.
              ResultInterceptor interceptor = new ResultInterceptor() {
            public byte[] intercept(byte[] originalResult) {
                return xecurelib.envelopeBinData(certFromFile, originalResult);
            }
        };

        try {
            fos = new FileOutputStream(myEnvelopedFile);
        } catch (Exception e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                    "ZaldenorFileInputStream file open Exception : " + e.toString());
            return -1;
        }

        // Header element order: bulk algorithm, hash algorithm, MAC key, key, IV, fileSize, name.
        // A byte array is written as a 4-byte length and its bytes; an int as 4 bytes.
        HeaderMarshaller headerMarshaller = new HeaderMarshaller(fos);
        headerMarshaller.writeElement(zaldenorSession.bulk_cipher_algorithm);
        headerMarshaller.writeElement(zaldenorSession.hash_algorithm);
        headerMarshaller.writeElement(mac_key);
        headerMarshaller.writeElement(key);
        headerMarshaller.writeElement(iv);
        headerMarshaller.writeElement(fileSize);
        headerMarshaller.writeElement(originalFileName.getBytes());
        headerMarshaller.addInterceptor(interceptor);

        // The header must be written before the body, so the file reads [int length][enveloped
        // header][body records].
        headerMarshaller.marshal();

        // The body copies the remaining request lines as they arrive, without decrypting them.
        BodyMarshaller marshaller = new BodyMarshaller(fos);
        marshaller.marshal();

        try {
            fos.close();
        } catch (Exception e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                    "ZaldenorFileInputStream closing file Exception : " + e.toString());
        }

        // Returns 0 even if writing the header or body logged an exception.
        return 0;
    }

    /***************************************************
     *
     * make a file with the original name and write data to the file
     *
     * @param  filePath directory prefix of the file
     ***************************************************/
    public int saveFileAt(String filePath) throws IOException {

        // Works like saveFileAs, but names the file after the upload header instead of a
        // caller-supplied name.
        DataOutputStream fos = null;
        byte[] fileCipherBlock = new byte[8192];
        int readLen = 0;
        int cumLen = 0;
        // fileName went through File.getName, so only the last segment of the client-supplied name
        // is used here.
        String pathName = filePath + getFileName();

        fos = new DataOutputStream(new FileOutputStream(pathName));

        try {
            while ((readLen = read(fileCipherBlock, 0, 8192)) > 0) {

                ZaldenorLog.write(config, ZaldenorLog.LOG_INFO,
                        "ZaldenorFileInputStream : saveFileAt read: "+readLen);
                fos.write(fileCipherBlock, 0, readLen);
                cumLen += readLen;

                if (cumLen >= fileSize) {
                    ZaldenorLog.write(config, ZaldenorLog.LOG_WARNING, "ZaldenorFileInputStream : saveFileAt read done.");
                    break;
                }

            }
        } finally {
            fos.close();
        }

        ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream : saveFileAt read "+cumLen);
        return 0;
    }

    /***************************************************
     *
     * get the uploaded file name from client and set the file name in file name of this object
     *
     ***************************************************/
    private void setUploadedFileName() {

        // The encrypted header line is read into a 1024-byte buffer.
        byte[] fileName = new byte[1024];
        String encryptedInfoString = null;
        byte[] encryptedInfo = null;
        int readLen = 0;

        try {

            // The sid line is read and discarded only to advance the stream to the header line.
            getSID();
            
            readLen = fileStream.readLine(fileName, 0, 1024);
            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                    "ZaldenorFileInputStream: read : " + readLen);

        } catch (IOException e) {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO, "ZaldenorFileInputStream: IOException : ");
        }

        if (readLen > 0) {
            // new String spans the whole 1024-byte buffer. trim() strips the trailing newline and
            // NUL padding, since both are at or below a space.
            encryptedInfoString = new String(fileName).trim();
            encryptedInfo = encryptedInfoString.getBytes();

            ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                    "ZaldenorFileUpload: read data : " + encryptedInfoString);

            byte[] plainInfo = xecurelib.blockDec(zaldenorSession.bulk_cipher_algorithm, zaldenorSession.hash_algorithm,
                    mac_key, key, iv, encryptedInfo);

            // If decryption fails, fileSize stays 0 and fileName stays null. With fileSize 0, the
            // save loops stop after their first chunk.
            if (plainInfo != null) {
                // decrypted header is "<size>;<name>"
                String plainInfoString = new String(plainInfo);
                // For example, "2048;report.txt" gives fileSize 2048 and the name report.txt.
                int seperatorIndex = plainInfoString.indexOf(';');
                String plainFileSize = plainInfoString.substring(0, seperatorIndex);

                this.fileSize = new Integer(plainFileSize).intValue();
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                        "ZaldenorFileUpload: FileSize : " + this.fileSize);

                // getName keeps only the last path segment, so "dir/a.txt" becomes "a.txt".
                this.fileName = new File(plainInfoString.substring(seperatorIndex + 1)).getName();
                ZaldenorLog.write(config, ZaldenorLog.LOG_TRACE,
                        "ZaldenorFileUpload: FileName : " + this.fileName);
            }
        } else {
            ZaldenorLog.write(config, ZaldenorLog.LOG_INFO,
                    "ZaldenorFileInputStream: IOException : " + readLen);
            return;
        }
    }

    /**
     * Writes each remaining request line as a 4-byte length followed by the line minus its last
     * byte. A final -1 int marks the end.
     */
    private class BodyMarshaller {
        FileOutputStream fos;
        BodyMarshaller(FileOutputStream fos) {
            this.fos = fos;
        }

        public void marshal() {

            try {
                byte[] buf = new byte[8192];
                DataOutputStream outputStream = new DataOutputStream(fos);
                int readLen = 0;

                // readLine returns -1 only at end of stream, which ends the copy.
                while ((readLen = fileStream.readLine(buf, 0, 8192)) != -1) {
                    // DataOutputStream passes writes straight to fos without buffering, so the
                    // length and the bytes written directly to fos land in order.
                    outputStream.writeInt(readLen-1);
                    fos.write(buf, 0, readLen-1);
                }

                outputStream.writeInt(-1);

            } catch (IOException e) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                        "ZaldenorFileInputStream read from servlet and write to file Exception : " + e.toString());
            }

        }

    }

    /**
     * A hook that replaces the marshalled header bytes before they are written.
     */
    interface ResultInterceptor {
        byte[] intercept(byte[] marshalledResult);
    }

    /**
     * Collects header elements in memory and writes them to the file as one length-prefixed record
     * when marshal() is called.
     */
    private class HeaderMarshaller {
        ByteArrayOutputStream bos;
        DataOutputStream dos;
        FileOutputStream fos;
        ResultInterceptor interceptor;
        byte [] cert;

        HeaderMarshaller(FileOutputStream fos) {
            this.fos = fos;
            bos = new ByteArrayOutputStream(8192);
            dos = new DataOutputStream(bos);
        }

        public void addInterceptor(ResultInterceptor interceptor) {
            this.interceptor = interceptor;
        }

        /**
         * Must follow every writeElement call; elements written afterwards never reach the file.
         */
        public void marshal() {
            byte[] buf = bos.toByteArray();

            if (interceptor != null) {
                buf = interceptor.intercept(buf);
            }

            try {
                DataOutputStream outputStream = new DataOutputStream(fos);
                // The length prefix is that of the transformed buffer, not the raw elements.
                outputStream.writeInt(buf.length);
                fos.write(buf, 0, buf.length);
            } catch (Exception e) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                        "ZaldenorFileInputStream write buf len and write to file Exception : " + e.toString());
            }
        }

        public void writeElement(int length) {
            try {
                dos.writeInt(length);
            } catch (Exception e) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                        "ZaldenorFileInputStream marshal int Exception : " + e.toString());
            }
        }

        public void writeElement(byte[] bytes) {
            try {
                dos.writeInt(bytes.length);
                dos.write(bytes, 0, bytes.length);
            } catch (Exception e) {
                ZaldenorLog.write(config, ZaldenorLog.LOG_FATAL,
                        "ZaldenorFileInputStream marshal byte array Exception : " + e.toString());
            }
        }
    }
}
