/*
 * Builds a tree of menu pages from an XML string. parse turns the text into a DOM document and
 * returns null on any failure, logging caught parser errors to the console and showing them as a
 * long toast; otherwise it passes the first GridMenu element to parseMenu. parseMenu builds one
 * page from an element and calls itself for each Menu element found inside an Item, so the
 * returned tree follows the XML nesting.
 */
package app.menu;

import android.content.Context;
import android.widget.Toast;

import app.dal.AppUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GridPageLoader {
    public static GridPage parse(Context context, String content) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // keep external entities from being resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the platform parser does not support these features
        }
        Document document = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(content));
            inputSource.setEncoding("ISO-8859-1");
            Document parsed = builder.parse(inputSource);
            // A null document or a missing root element returns null with no toast.
            if (parsed == null) {
                return null;
            }
            if (parsed.getDocumentElement() == null) {
                return null;
            }
            parsed.getDocumentElement().normalize();
            // Treating a missing GridMenu as a SAXException sends it through the same
            // wrong-structure message as malformed XML.
            if (parsed.getElementsByTagName("GridMenu").getLength() == 0) {
                throw new SAXException("no GridMenu");
            }
            document = parsed;
        } catch (ParserConfigurationException e) {
            System.out.println("XML parse error: " + e.getMessage());
            AppUtils.showToast(context, "XML parser error " + e.getMessage(), Toast.LENGTH_LONG);
        } catch (SAXException e2) {
            System.out.println("Wrong XML file structure: " + e2.getMessage());
            AppUtils.showToast(context, "Wrong XML file structure: " + e2.getMessage(), Toast.LENGTH_LONG);
        } catch (IOException e3) {
            System.out.println("I/O exeption: " + e3.getMessage());
            AppUtils.showToast(context, "I/O exeption: " + e3.getMessage(), Toast.LENGTH_LONG);
        }
        // document is still null after any caught exception, so every failure path returns here.
        if (document == null) {
            return null;
        }
        // Only the first GridMenu element is read. Any later GridMenu elements are ignored.
        return parseMenu(context, document.getElementsByTagName("GridMenu").item(0));
    }

    /**
     * Only direct children named Item, in any letter case, become items; whitespace text nodes
     * between elements are skipped because their node name never matches. Nested pages are read
     * from Menu elements, not GridMenu.
     */
    private static GridPage parseMenu(Context context, Node node) {
        NodeList childNodes = node.getChildNodes();
        GridPage gridPage = new GridPage();
        // Without a Title attribute the page keeps its default title.
        if (node.hasAttributes()) {
            Node namedItem = node.getAttributes().getNamedItem("Title");
            if (namedItem != null) {
                gridPage.setTitle(namedItem.getNodeValue());
            }
        }
        ArrayList<GridItem> arrayList = new ArrayList<>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);
            if (item.getNodeName().equalsIgnoreCase("Item")) {
                GridItem gridItem = new GridItem();
                if (item.hasAttributes()) {
                    NamedNodeMap attributes = item.getAttributes();
                    // Attribute names match in any letter case, and unknown names are ignored; for
                    // example, Id="home" TEXT="Home" sets the id and text and leaves the default
                    // image.
                    for (int i2 = 0; i2 < attributes.getLength(); i2++) {
                        Node attribute = attributes.item(i2);
                        String nodeName = attribute.getNodeName();
                        if (nodeName.equalsIgnoreCase("Id")) {
                            gridItem.setId(attribute.getNodeValue());
                        } else if (nodeName.equalsIgnoreCase("Image")) {
                            gridItem.setImage(attribute.getNodeValue());
                        } else if (nodeName.equalsIgnoreCase("Text")) {
                            gridItem.setText(attribute.getNodeValue());
                        }
                    }
                }
                if (item.hasChildNodes()) {
                    NodeList childNodes2 = item.getChildNodes();
                    // If an Item has several Menu children, each one is parsed, but only the last
                    // is kept, because setSubMenu overwrites the previous value.
                    for (int i3 = 0; i3 < childNodes2.getLength(); i3++) {
                        Node child = childNodes2.item(i3);
                        if (child.getNodeName().equalsIgnoreCase("Menu")) {
                            gridItem.setSubMenu(parseMenu(context, child));
                        }
                    }
                }
                // An Item with no attributes is still added, keeping its default values.
                arrayList.add(gridItem);
            }
        }
        gridPage.setItems(arrayList);
        return gridPage;
    }
}
