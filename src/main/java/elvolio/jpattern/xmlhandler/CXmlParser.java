package elvolio.jpattern.xmlhandler;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the classpath file query.xml once: &lt;QUERY id="..."&gt; elements holding query-pool and
 * query-statement.
 */
public class CXmlParser
{
	private static Document doc;

	private static synchronized Document document() throws Exception {
		if (doc == null) {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CXmlParser.class.getResourceAsStream("/query.xml"));
		}
		return doc;
	}

	/** The child elements of the &lt;type id="id"&gt; element, name to text; empty when there is none. */
	public static Hashtable<String, String> getXmlData(String type, String id) {
		Hashtable<String, String> data = new Hashtable<String, String>();
		try {
			NodeList list = document().getElementsByTagName(type);
			for (int i = 0; i < list.getLength(); i++) {
				Element element = (Element) list.item(i);
				if (!element.getAttribute("id").equals(id)) continue;
				for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						data.put(child.getNodeName(), child.getTextContent().trim());
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("query.xml not read", e);
		}
		return data;
	}

	public static String getQuery(String id, String name) {
		return getXmlData("QUERY", id).get(name);
	}
}
