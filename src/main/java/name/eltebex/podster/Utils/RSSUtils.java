/*
 * Fetches a feed over HTTP as a string, parses it into a DOM and returns the elements with a given
 * tag, then reads text or attribute values from each element's direct children. Callers chain
 * getRSS, getListItems and the two node readers, and must check getRSS for null before parsing.
 * The readers return an empty string when no child matches.
 */
package name.eltebex.podster.Utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RSSUtils {
	
	/**
	 * Builds a new client on each call. The body is decoded as UTF-8 only for status 200; any
	 * other status, such as 404, yields null, and network failures propagate as IOException.
	 */
	public static String getRSS(String urlAddress) throws ClientProtocolException, IOException {
		String result = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet getRSS = new HttpGet(urlAddress);
		HttpResponse response = httpClient.execute(getRSS);
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		return result;
	}
	
	/**
	 * Scans only direct children and stops at the first whose name matches, returning that child's
	 * first node value. For <item><title>Ep 1</title></item> and name "title" this returns Ep 1;
	 * with no match, or an empty matching element, it returns an empty string.
	 */
	public static String getNodeValueByName(Node item, String name) {
		String result = "";
		for (int j = 0; j < item.getChildNodes().getLength(); j++) {
			Node node = item.getChildNodes().item(j);
			String nodeName = node.getNodeName();
			if (nodeName.equals(name)) {
				if (node.hasChildNodes()) {
					result = node.getChildNodes().item(0).getNodeValue();
				}
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same scan as getNodeValueByName, but reads an attribute of the first matching child, such as
	 * the url of an enclosure element. Returns an empty string if no child matches or the
	 * attribute is absent.
	 */
	public static String getAttrOfNode(Node item, String name, String attribute) {
		String result = "";
		for (int j = 0; j < item.getChildNodes().getLength(); j++) {
			Node node = item.getChildNodes().item(j);
			String nodeName = node.getNodeName();
			if (nodeName.equals(name)) {
				if (node.getAttributes().getNamedItem(attribute) != null) {
					result = node.getAttributes().getNamedItem(attribute).getNodeValue();
				}
				break;
			}
		}
		return result;
	}
	
	public static NodeList getListItems(String rss, String tagName) throws IOException, ParserConfigurationException, SAXException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from untrusted feeds; some parsers do not support these features
		try {
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		InputSource inputSource = new InputSource();
		inputSource.setCharacterStream(new StringReader(rss));
		Document doc = builder.parse(inputSource);
		// Merges adjacent text nodes, so getNodeValueByName, which reads only the first child,
		// gets the whole text.
		doc.getDocumentElement().normalize();
		// Matches elements at any depth, in document order.
		NodeList items = doc.getElementsByTagName(tagName);
		return items;
	}
}
