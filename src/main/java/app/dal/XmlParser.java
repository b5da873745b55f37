package app.dal;

import android.util.Xml;

import org.xml.sax.SAXException;

/**
 * XmlParser
 * Parses XML into a PicScreenDef,
 * Uses the PicXmlHandler helper class
 */

public class XmlParser {
    /**
     * &nbsp; is replaced before parsing, because it is an HTML entity that an XML parser rejects
     * as undefined. Parse errors are logged and rethrown.
     */
    public static PicScreenDef parseXml(String xml) throws SAXException {
        PicXmlHandler picXmlHandler = new PicXmlHandler();

        try {
            Xml.parse(
                    xml.replace("&nbsp;", " "),
                    picXmlHandler);
        } catch (SAXException e) {
            e.printStackTrace(System.err);

            throw e;
        }

        return picXmlHandler.form;
    }
}
