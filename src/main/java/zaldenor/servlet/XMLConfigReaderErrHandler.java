package zaldenor.servlet;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * XML parsing시 error processing에 사용된다. 
 * 
 * @see zaldenor.servlet.XMLConfigReader
 */
class XMLConfigReaderErrHandler implements ErrorHandler
{
	public XMLConfigReaderErrHandler()
	{
		return;
	}

	// parsing error를 로그로 남긴다.
	public void error(SAXParseException spe)
	{
		// None of the handlers rethrows, so errors and warnings only get logged and never stop the
		// parse.
		XMLConfigReader.write(
			"XML Configuration File Parsing Error(error)\n" 
			+ spe.getLineNumber() + " : " + spe.getMessage());
		return;
	}

	// fatal error를 로그로 남긴다.
	public void fatalError(SAXParseException spe)
	{
		XMLConfigReader.write(
			"XML Configuration File Parsing Error(fatal error)\n" 
			+ spe.getLineNumber() + " : " + spe.getMessage());
		return;
	}
	
	// warning을 로그로 남긴다.
	public void warning(SAXParseException spe)
	{
		XMLConfigReader.write(
			"XML Configuration File Parsing Error(warning)\n" 
			+ spe.getLineNumber() + " : " + spe.getMessage());
		
		return;
	}
}
