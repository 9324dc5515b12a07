/*
 * Exposes form parameters that arrive wrapped in enveloped payloads in the "eq" (query) and "ep"
 * (post) request parameters. The constructor picks a charset, builds the Cipher and EnvelopeData
 * used for decoding, and then calls decrypt. decrypt unwraps each payload present, stores the raw
 * results in query_string and posting_data, and parses both into the shared formParms table.
 * isEnveloped then reports whether any payload could be unwrapped.
 */
package zaldenor.servlet;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import zaldenor.crypto.Cipher;
import zaldenor.crypto.EnvelopeData;
import zaldenor.util.LinkedList;

public class ZaldenorHttpServletRequestEnv extends ZaldenorHttpServletRequest 
{
	/**
	 * Set only once, at the end of the constructor: true when at least one of "eq" or "ep" was
	 * unwrapped; false when neither was sent or both failed.
	 */
	protected boolean isEnv = false;
	protected EnvelopeData envelope = null;
	
	/**
	 * Assigns req, formParms and config before anything else, because the logging calls and
	 * decrypt below read them.
	 */
	public ZaldenorHttpServletRequestEnv(ZaldenorConfig config, HttpServletRequest req)
	{
		this.req = req;
		formParms = new Hashtable();
		this.config = config;

		if (config.getUsePageCharset()) {
			String charset = req.getParameter("charset");

			if (charset != null && charset.length() > 0) {
				try {
					// If the requested charset is rejected, the catch falls back to the no-charset
					// Cipher and EnvelopeData instead of failing the request.
					setReqCharacterEncoding(charset);
					cipher_instance = new Cipher(config, charset);
					envelope = new EnvelopeData(config, charset);

					ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE
											,"ZaldenorHttpServletRequestEnv.constructor: charset ["+charset+"]");
				} catch(UnsupportedEncodingException e) {
					cipher_instance = new Cipher(config);
					envelope = new EnvelopeData(config);

					ZaldenorLog.write(this.config,ZaldenorLog.LOG_WARNING
											,"ZaldenorHttpServletRequestEnv.constructor: UnsupportedEncodingException ["+charset+"]");
				}
			} else {
				cipher_instance = new Cipher(config);
				envelope = new EnvelopeData(config);

				ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE
										,"ZaldenorHttpServletRequestEnv.constructor");
			}
		} else {
			cipher_instance = new Cipher(config);
			envelope = new EnvelopeData(config);

			ZaldenorLog.write(this.config,ZaldenorLog.LOG_TRACE
									,"ZaldenorHttpServletRequestEnv.constructor");
		}

		// Must run last, since decrypt depends on envelope and parsing depends on cipher_instance,
		// which every branch above assigns.
		isEnv = decrypt();
	}

	/**
	 * Splits name=value pairs on '&' and adds them to formParms. Values are URL-decoded but names
	 * are not, and repeated names keep every value in order: "a=1&b=2&a=3" gives a:[1,3] and
	 * b:[2]. "a=" stores an empty value, and a null input leaves formParms unchanged.
	 */
	private void buildFormParameters(String qs)
	{
		if (qs == null) return;

		int i 		= 0;
		int start 	= 0;
		int len 	= qs.length();

		while((i=qs.indexOf('=',start)) != -1) {
			String param = qs.substring(start,i);

			int s=i+1;
			int e=qs.indexOf('&',s);
			if (e == -1) e = len;

			String v = qs.substring(s,e);
			v = cipher_instance.urlDecode(v);

			if (formParms.containsKey(param) == false) {
				formParms.put(param,new LinkedList());
			}

			LinkedList l = (LinkedList) formParms.get(param);
			l.append(v);

			start = e + 1;
			// In "a=1&b=2&a=3" (len 11), the last pair sets e to 11, so start becomes 12 and the
			// loop stops.
			if (start >= len) break;
		}
	}

	/**
	 * Handles both payloads independently, so parameters from the query and post envelopes are
	 * merged into one formParms. Returns true if either one unwrapped.
	 */
	private boolean decrypt()
	{
    //try query string first
		String param = req.getParameter("eq");
		String data;
		boolean ret = false;

		if (param != null) {
			ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE
									,"ZaldenorHttpServletRequestEnv.decrypt : enveloped query string ["+param+"]");

      data = envelope.deEnvelopeData(param);
      // Stored even when null, so a failed unwrap leaves query_string null.
      query_string = data;

      if (data != null) {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_TRACE 
										,"ZaldenorHttpServletRequestEnv.decrypt : deEnveloped query string ["+data.length()+" chars]");

				buildFormParameters(data);
				ret = true;
			} else {
				ZaldenorLog.write(config,ZaldenorLog.LOG_WARNING
										,"ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope query string. ["
										+envelope.getLastError()+":"
										+envelope.getLastErrorMsg()+"]");
			}
		}

		//try posting data next
		String postParam = req.getParameter("ep");

		if (postParam != null) {
			ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE
									,"ZaldenorHttpServletRequestEnv.decrypt : enveloped post data ["+postParam+"]");

      data = envelope.deEnvelopeData(postParam);
      posting_data = data;

      if (data != null) {
				ZaldenorLog.write(config,ZaldenorLog.LOG_TRACE
										,"ZaldenorHttpServletRequestEnv.decrypt : deEnveloped post data ["+data.length()+" chars]");
				buildFormParameters(data);
				ret = true;
			} else {
				ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING
							,"ZaldenorHttpServletRequestEnv.decrypt : can't deEnvelope post data ["
							+envelope.getLastError()+":"
							+envelope.getLastErrorMsg()+"]");
			}
		}

		// Warns only when neither parameter was sent. A payload that was sent but failed to unwrap
		// is logged above instead.
		if (param == null && postParam == null) {
			ZaldenorLog.write(this.config, ZaldenorLog.LOG_WARNING,"ZaldenorHttpServletRequestEnv.decrypt : no enveloped data");
		}

		return ret;
	}

  public boolean isEnveloped() { return isEnv; }
}
