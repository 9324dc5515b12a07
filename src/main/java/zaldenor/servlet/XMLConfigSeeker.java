package zaldenor.servlet;

import java.io.File;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  XMLConfigReader가 만든 DOM tree 안을 이동하며 값을 읽을 때
 *  사용되는 class이다. 여기에는 XML document를 move할 수 있도록 도와주는
 *  method들이 있다. <br><br>
 *
 *  <br><br>사용법 : 다음과 같은 xml document가 있을 때<br><br>
 *
 *  <pre>
 *  &lt;list&gt;
 *     &lt;a value="23"&gt;a text &lt;value&gt;a value text&lt;/value&gt;&lt;/a&gt;
 *     &lt;b&gt;b text&lt;/b&gt;
 *  &lt;/list&gt;
 *  
 *
 *  XMLConfigReader conf = new XMLConfigReader(file,false);
 *  XMLConfigSeeker seeker = new XMLConfigSeeker(conf);
 *  seeker.moveToFirstChild(); 
 *  seeker.getText();          // "a text"
 *  </pre>
 *
 *  
 *
 *  함수 :
 *  getAttribute(int) 
 *        현재 element의 idx 번째 attribute의 name과 value를 return한다.
 *        즉 , &lt;a value="23"&gt; 에서 a element 아래 있는 value="23"를 접근한다.
 *  getAttribute(String) 
 *        명시한 element attribute의 value를 string 형태로 return 받는다.
 *  getAttributeLength() 
 *        현재 element에 속해있는 attribute의 개수를 리턴한다.
 *  <pre>get~Node()</pre>
 *        xml tree 내의 위치하고 있는 node를 리턴하는 method family
 *  <pre>moveTo~{FirstChild,Next,Prev,Parent,Name}~()</pre> 
 *        xml tree 내를 이동하는 method family
 *  Prev == Previous
 */
class XMLConfigSeeker
{
	
	// 
	// root node
	//
	private Node rootNode = null;
	
	//
	// 검색을 시작할 위치를 가르킨다.
	//
	private Node seekPoint = null;
	
	//
	// 현재 children node들
	//
	private NodeList childList = null;
	
	
	//
	// 현재 노드가 가지는 attr
	//
	private NamedNodeMap attrMap = null;
	
	/**
	 * True only once a constructor set a valid seek point. Every public method checks it before
	 * touching seekPoint.
	 */
	private boolean init = false;
	

	//
	// attr 객체가 존재하는 가를 나타냄
	//
	private boolean initAttrs = false;
	
	
	/**
	 * 주어진 node를 seek point로 하고, 그 최상위 node를 root로 삼는다.
	 *
	 * @param node 시작 seek point로 삼을 node
	 */
	public XMLConfigSeeker(Node node)
	{
		// The climb stops at the topmost ancestor. For a node inside a document that is the
		// Document node, not the root element the reader constructor uses.
		if (node != null && setSeekPoint(node))
		{
			while (true)
			{
				if (moveToParent() == false) break;  
			}
			rootNode = seekPoint;
			// Restores the seek point the climb moved.
			setSeekPoint(node);
			init = true;
		}
	}	
	
	/**
	 * XMLConfigReader 에 의해 만들어진 document의 root element에서부터 검색을 시작한다.
	 *
	 * @param reader 검색할 Xml 파일 DOM Node Tree 가 만들어진 XMLConfigReader reader
	 * @see zaldenor.servlet.XMLConfigReader
	 */
	public XMLConfigSeeker(XMLConfigReader reader)
	{
		if (reader != null)
		{
			rootNode = reader.getRootNode();
			// When the reader is not loaded, getRootNode() is null, init stays false, and every
			// method returns null, false or -1.
			if (setSeekPoint(rootNode)) init = true;
		}
	}

	
	// 현재 node의 idx 번째 attr을 return
	//  :idx 번째의 attr name
	//  :idx 번째의 attr value
	// 만일 idx가 out이거나 node에 attr이 없으면 null
	public String[] getAttribute(int idx)
	{
		// initAttrs is false when the node has no attribute map, which in DOM means it is not an
		// element. Valid idx is 0 to length-1.
		if (initAttrs == false) return null;
		if (idx >= attrMap.getLength() || idx < 0) return null;
			
		Node attr = attrMap.item(idx);
		String[] out = new String[2];
		out[0] = attr.getNodeName();
		out[1] = attr.getNodeValue(); 

		return out;
	}

	/**
	 * 현재 document seek point를 기준으로, 명시한 name을 갖는 attr의 value를 return한다.
	 *
	 * @param name 검색할 attribute name
	 * @return attribute value. 검색한 이름의 attr이 없으면 null 리턴
	 */
	public String getAttribute(String name)
	{
		if (initAttrs == false) return null;

		Node attr = null;
		if ((attr = attrMap.getNamedItem(name)) == null) return null;

		return attr.getNodeValue();
	}
	
	/**
	 * 현재 document seek point가 가진 attribute의 개수를 return한다.
	 *
	 * @return 현재 노드가 가지고 있는 attribute의 개수. -1이면 attribute map이 없다는 의미
	 */
	public int getAttributeLength()
	{
		// -1 means no attribute map, which is different from an element with zero attributes.
		if (initAttrs == false) return -1;
		else return attrMap.getLength();
	}
	
	/**
	 * seek point를 기준으로 현재 element의 이름을 return한다.
	 *
	 * @return seek point의 node name
	 */
	public String getCurrentNodeName()
	{
		if (init == false) return null;
		return seekPoint.getNodeName();
	}
	
	
	/**
	 * seek point를 기준으로 현재 element의 type을 return한다.
	 *
	 * @return seek point의 node type
	 */
	public int getCurrentNodeType()
	{
		if (init == false) return -1;
		return seekPoint.getNodeType();
	}
	
	
	/**
	 * seek point를 기준으로 현재 node의 value를 return한다. 
	 *
	 * @return seek point의 node value
	 */
	public String getCurrentNodeValue()
	{
		if (init == false) return null;
		return seekPoint.getNodeValue();
	}
	
	
	//
	// seek point의 자식 중 type인 첫번째 node를 return
	//
	// 만일 없으면 null return
	//
	private Node getFirstChildByType(int type)
	{	
		if (init == false) return null;
		Node firstNd = seekPoint.getFirstChild(); 
		if (firstNd == null) return null;
		
		while (true)
		{
			if(firstNd.getNodeType() == type) return firstNd;
			
			firstNd = firstNd.getNextSibling();
			if(firstNd == null) return null;
		}
	}
	

	//
	// seek point의 다음 동생 node가 name인 것을 return
	//
	// 만일 이름을 가진 노드가 없으면 null return
	//
	private Node getNextSiblingByName(String name)
	{	
		if (init == false) return null;
		Node nd = seekPoint.getNextSibling(); 
		if (nd == null) return null;
		
		while (true)
		{
			// Exact, case-sensitive match on any node type. Text nodes are named "#text".
			if(nd.getNodeName().equals(name)) return nd;
			
			nd = nd.getNextSibling();
			if(nd == null) return null;
		}
	}
	

	//
	// seek point의 다음 동생 node가 type인 것을 return
	//
	// 만일 그런 node가 없으면 null return
	//
	private Node getNextSiblingByType(int type)
	{	
		if (init == false) return null;
		Node nd = seekPoint.getNextSibling(); 
		if (nd == null) return null;
		
		while (true)
		{
			if(nd.getNodeType() == type) return nd;
			
			nd = nd.getNextSibling();
			if(nd == null) return null;
		}
	}
	
	
	//
	// seek point의 앞 형 node가 name인 것을 return
	//
	// 만일 이름을 가진 노드가 없으면 null return
	//
	private Node getPrevSiblingByName(String name)
	{	
		if (init == false) return null;
		Node nd = seekPoint.getPreviousSibling(); 
		if (nd == null) return null;
		
		while (true)
		{
			if(nd.getNodeName().equals(name)) return nd;
			
			nd = nd.getPreviousSibling();
			if(nd == null) return null;
		}
	}
	

	//
	// seek point의 앞 형 node가 type인 것을 return
	//
	// 만일 그런 node가 없으면 null return
	//
	private Node getPrevSiblingByType(int type)
	{	
		if (init == false) return null;
		Node nd = seekPoint.getPreviousSibling(); 
		if (nd == null) return null;
		
		while (true)
		{
			if(nd.getNodeType() == type) return nd;
			
			nd = nd.getPreviousSibling();
			if(nd == null) return null;
		}
	}

	
	/**
	 * seek point를 기준으로 text 탭을 검색해서 그 text node의 value를 return한다. <br><br>
	 * 현재 seek point가 Element node라고 가정했다.
	 *
	 * @return seek point의 text value, 만일 text node가 없으면 null
	 */
	public String getText()
	{	
		if (init == false) return null;
	
		Node tnd = getFirstChildByType(Node.TEXT_NODE); 
		if (tnd == null) return null; //자식 text체크
		
		// Only the first text child is used, then trimmed. For "<a>\n <b/>x</a>" this gives "",
		// not "x".
		return (tnd.getNodeValue()).trim();
		
	}

	

	
	/**
	 * Manual check that reads sample.xml from the working directory.
	 */
	public static void main(String[] args)
	{
		File f = new File("sample.xml");
		XMLConfigReader r = new XMLConfigReader(f,false);
		XMLConfigSeeker s = new XMLConfigSeeker(r);
		
		s.printNode();
		System.out.println("+down " +s.moveToFirstChild());
		s.printNode();
		System.out.println("+Next " +s.moveToNext());
		s.printNode();
		System.out.println("+Next " +s.moveToNext());
		s.printNode();
		System.out.println("+Next " +s.moveToNext());
		s.printNode();
		System.out.println("+Prev " +s.moveToPrev());
		s.printNode();
		System.out.println("+Prev " +s.moveToPrev());
		s.printNode();
		System.out.println("+Prev " +s.moveToPrev());
		s.printNode();
		System.out.println("+Next " +s.moveToNext());
		s.printNode();
		
		System.out.println("+search jj " +s.moveToName("jj"));
		s.printNode();
		System.out.println("+search br " +s.moveToName("br"));
		s.printNode();
		System.out.println("+up " +s.moveToParent());
		s.printNode();
	}
	
	
	//
	// seek point 를 그 자식 element 중의 첫번째 노드로 이동
	// 만일 자식이 없으면 seek point불변, false return
	//
	public boolean moveToFirstChild()
	{	
		if (init == false) return false;
		// Only element children count. Text and comments are skipped.
		return setSeekPoint(getFirstChildByType(Node.ELEMENT_NODE));
	}
	
	
	// 
	// moveToFirstChild와는 달리 name을 가진 첫번째 child node를 검색
	//
	public boolean moveToFirstChild(String name)
	{
		// The first element child is checked, then its following siblings by name. On failure the
		// old seek point is restored.
		if (init == false) return false;
		Node pointHold = seekPoint;

		if (moveToFirstChild())
		{
			if (getCurrentNodeName().equals(name)) return true;
			if (moveToNext(name)) return true; // 또 fail이면 
			else
			{
				setSeekPoint(pointHold);
				return false;
			}
		}
		else return false;
	}
	

	//
	// name 검색
	//
	// 즉, 시작점에서 아래 형제 노드들을 검색해 가면서, 이름을 가진 노드가 있으면 그 것으로 이동, 없으면 그 상위 형제들을 검색 
	//
	public boolean moveToName(String name)
	{
		if (init == false) return false;

		// Following siblings are searched before preceding ones, so the nearest following match
		// wins. The search never goes up or down a level.
		if (moveToNext(name)) return true;
		else
		{
			if (moveToPrev(name)) return true;
			else return false;
		}
		
	}

	
	/**
	 * seek point를 그 다음 형제 element node로 이동시킨다.
	 *
	 * @return 해당 node가 없으면 false, 있으면 true 리턴
	 */
	public boolean moveToNext()
	{	
		if (init == false) return false;
		return setSeekPoint(getNextSiblingByType(Node.ELEMENT_NODE));
	}
	
	/**
	 * name를 갖는 다음 형제 노드로 seek point를 이동한다.
	 *
	 * @return 해당 node가 없으면 false, 있으면 true 리턴
	 */
	public  boolean moveToNext(String name)
	{	
		if (init == false) return false;
		return setSeekPoint(getNextSiblingByName(name));
	}
	
	

	/** 
	 * seek point를 그 부모 node로 이동시킨다.
	 *
	 * @return 해당 node가 없으면 false, 있으면 true
	 */
	public  boolean moveToParent()
	{	
		if (init == false) return false;
		// Moving from the root element to the Document node succeeds. Only the Document itself has
		// no parent.
		return setSeekPoint(seekPoint.getParentNode());
	}
	
	
	/**
	 * seek point를 그 전 형제 element node로 이동시킨다.
	 *
	 * @return 해당 node가 없으면 false, 있으면 true
	 */
	public  boolean moveToPrev()
	{	
		if (init == false) return false;
		return setSeekPoint(getPrevSiblingByType(Node.ELEMENT_NODE));
	}
	
	 
	/**
	 * name을 가진 처음 앞형제 node로 seek point를 이동시킨다
	 *
	 * @return 해당 node가 없으면 false, 있으면 true
	 */
	public  boolean moveToPrev(String name)
	{	
		if (init == false) return false;
		return setSeekPoint(getPrevSiblingByName(name));
	}
	
	
	// seek point의 node정보를 화면에 출력한다.
	private void printNode()
	{
		System.out.println("element name " + "\n\t" + getCurrentNodeName());
		System.out.println("  Text " + "\n\t  " + getText());
		int len = 0;
		if ((len = getAttributeLength()) == -1) return;
		
		for (int i = 0; i < len; ++i)
		{
			String[] attr = getAttribute(i);
			System.out.println("\t\tAttr name  : "+ attr[0]);
			System.out.println("\t\tAttr value : "+ attr[1]);
		}
		return;
	}
	

	// 
	// seek point를 이동시킨다.
	// param이 null이면 값은 불변, false return
	private boolean setSeekPoint(Node nd)
	{
		// A null leaves every field unchanged. That is what makes each failed move a no-op.
		if (nd == null) return false;
	
		seekPoint = nd;
		childList = seekPoint.getChildNodes();
		attrMap = seekPoint.getAttributes();
		
		if (attrMap == null) initAttrs = false;
		else initAttrs = true;
		
		return true;
	}

	
	/**
	 * seek point를 root로 맞춘다.
	 *
	 * @return root가 있으면 true, 없으면 false
	 */	
	public boolean setToRoot()
	{
		// Root is the Document node or the root element, depending on the constructor.
		return setSeekPoint(rootNode);
	}
	
}
