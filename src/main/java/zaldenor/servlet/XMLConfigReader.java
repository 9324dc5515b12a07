package zaldenor.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 *  XML 파일을 DOM 방식으로 읽는역할을 한다.
 *  
 *  사용법
 *  
 *      File  file           = new File("sample.xml");
 *      XMLConfigReader conf = new XMLConfigReader(file,false); 
 *      conf.getRootNode();
 *  
 *
 *      함수
 *      write(String)
 *         log message를 단순히 print out함 정해진 format에 맞춰서, 
 *         echo,print등등 으로 message를 출력하려면((에러처리에 유용)) 
 *         System.out 또는 System.err로 호출하기 바람
 */

class XMLConfigReader
{
	// XML parsing factory
	private DocumentBuilderFactory builderFactory = null;

	// XML parsing에 사용되는 parser
	private DocumentBuilder builder = null;

	// 명시한 xml document
	private Document doc = null;

	// document의 첫번째 element node
	private Node rootNode = null;

	// 에러 메시지 핸들러
	private XMLConfigReaderErrHandler errHandler = null;

	// 로그를 남길 파일 이름
	private static String filename = null;

	// 객체가 정상적으로 생성되었는지 여부
	private boolean initFlag = false;

	/**
	 * XMLConfigReade class의 constructor에서 XML파일을 읽어내서, DOM 객체를 build한다.
	 * @param xmlfile   parsing하고자 하는 XML 파일 
	 * @param validErrCheck     true이면 validation을 수행하고 에러 핸들러를 등록한다
	 */
	public XMLConfigReader(File xmlfile, boolean validErrCheck)
	{
		// XML parser factory 얻음
		builderFactory = DocumentBuilderFactory.newInstance();
		
		// NoSuchMethodError is caught for parsers without these setters. Settings made before the
		// failing call stay in effect.
		try
		{
			// 네임 스페이스 확인 하지 않음
			builderFactory.setNamespaceAware(false);

			// Whitespace-only인 문자열 무시하지 않음
			builderFactory.setIgnoringElementContentWhitespace(false);

			// 주석을 무시하지 않음
			builderFactory.setIgnoringComments(false);

			// 엔터티(Entity)를 확장하지 (expand) 않음
			builderFactory.setExpandEntityReferences(false);

			
			if (validErrCheck) builderFactory.setValidating(true);  //파일 vaild한지 검사
			else       builderFactory.setValidating(false);
		}
		catch (java.lang.NoSuchMethodError e)
		{
			// 에러가 생겨도 여기서는 고려하지 않는다.
		}

		// 에러 핸들러 생성
		errHandler = new XMLConfigReaderErrHandler();

		// Every parse failure is printed and swallowed. doc stays null, and isLoaded() then
		// returns false.
		try
		{
			// XML parser 얻음
			builder = builderFactory.newDocumentBuilder();

			// The handler is registered only when validating. Otherwise the parser's default error
			// handling applies.
			if (validErrCheck) builder.setErrorHandler(errHandler);
		
			// 명시한 파일로 부터 xml 파싱
			doc = builder.parse(xmlfile);
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (doc == null) return;

		//
		// XML 파일에 root Element의 Node를 찾아낸다.
		//
		rootNode = doc.getFirstChild();
		if (rootNode == null)
		{
			return;
		}
		while (rootNode != null)
		{
			if (rootNode.getNodeType() == Node.ELEMENT_NODE)
			{
				initFlag = true;
				return;
			}
			rootNode = rootNode.getNextSibling();
		}
	}

	/**
	 * XML document의 root node를 리턴한다.<br><br>
	 *
	 *  예를 들어 다음과 같은 XML이 파싱된 경우.<br><br>
	 *
	 *   <list> <a></a> <b></b> </list> <br><br>
	 *
	 *  getRootNode()는 list element node를 return한다. <br>
	 *
	 * @return document root node
	 */
	public Node getRootNode()
	{
		if (initFlag == false) return null;
		return rootNode;
	}
	
	
	//
	// 객체가 만들어지지 않았다면 false를 return한다.
	//
	
	/**
	 * 객체가 정상적으로 생성되었는지 여부를 확인한다.<br><br> 
	 * <b> Note : </b> 해당 XML config file이 valid한지와는 상관이 없다. 
	 * 해당 object가 file을 parsing할 수 있는 상태까지 되었는가를 리턴한다. <br>
	 * @return 객체가 정상적으로 생성되었으면 true, 아니면 false  
	 */
	public boolean isLoaded()
	{
		return initFlag;
	}
	

	// Log를 기록한다.
	public static void write(String message)
	{
		try
		{
			Date d = new Date();
			// A name without ".log" gets yyyyMMdd plus ".log" appended once. After that it ends in
			// ".log", so the date stays fixed until filename changes.
			if (filename != null && !filename.endsWith(".log"))
			{
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
				String sdate = df.format(d);
				filename += sdate + ".log";
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String sddate = sdf.format(d);
			// With no log file set, messages go to standard output.
			if (filename == null) System.out.println(sddate+" : "+message);
			
			else
			{
				// Opened in append mode and closed after every message.
				PrintWriter pw = new PrintWriter(new FileOutputStream(filename, true));
				pw.write(sddate + " : " + message + "\n");
				pw.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// If writing fails, the message still reaches standard error.
			System.err.println(message);
		}
	}
}
