// Stand-in host: reads the plugin's atlassian-plugin.xml, the list of modules the host serves.
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Descriptor {

    private final Element root;

    private Descriptor(Element root) {
        this.root = root;
    }

    public static Descriptor load(ClassLoader classLoader) {
        try (InputStream in = classLoader.getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return new Descriptor(document.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read atlassian-plugin.xml", e);
        }
    }

    public String getPluginKey() {
        return root.getAttribute("key");
    }

    /** The top-level modules of one type, e.g. "ao", "rest", "servlet", "job-config". */
    public List<Element> modules(String type) {
        return children(root, type);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<>();
        for (Element element : children(parent, name)) {
            result.add(element.getTextContent().trim());
        }
        return result;
    }
}
