/*
 * Writes log messages by severity, where a lower number means more severe. A message passes when
 * its level is at or below the configured log level. With no config, or a configured level of 10,
 * messages go to standard output. Otherwise each call appends one timestamped line to a file,
 * opening and closing it each time.
 */
package zaldenor.servlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZaldenorLog {
  public static final int LOG_DEFAULT	= -1;
  public static final int LOG_FATAL	= 0;
  public static final int LOG_WARNING	= 1;
  public static final int LOG_INFO	= 2;
  public static final int LOG_JNI_TRACE	= 3;
  public static final int LOG_TRACE	= 4;

  /**
   * Identical to write, with no extra filtering.
   */
  public static void dbgwrite(ZaldenorConfig config, int e, String msg) {
    write(config, e, msg);
  }

  public static void write(ZaldenorConfig config, int e, String msg) {
    if (config == null) {
      System.out.println(msg);
    } else if (config.getLogLevel() == 10) {
      System.out.println(msg);
    } else if (e > config.getLogLevel()) {
      return;
    } else {
      String filename = config.getLogPath();
      try {
        Date d = new Date();
        // A path without a ".log" suffix becomes a daily file, path + yyyyMMdd + ".log".
        if (!filename.endsWith(".log")) {
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
          filename = filename + sdf.format(d) + ".log";
        }
        PrintWriter logFile = new PrintWriter(new FileOutputStream(filename, true));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        msg = sdf.format(d) + " : " + msg + "\n";
        logFile.write(msg);
        logFile.close();
      } catch (IOException io) { io.printStackTrace(); }
      catch (Exception exception) {
        exception.printStackTrace();
      }
    }
  }

  /**
   * Defaults to LOG_TRACE, so these messages are written only when the configured level is 4 or
   * higher, or 10.
   */
  public static void write(ZaldenorConfig config, String msg) {
    write(config, LOG_TRACE, msg);
  }
}
