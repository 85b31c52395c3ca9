package elbelor.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class XmlUtil {

    /**
     * Parses an XML file; null when it cannot be read or parsed. A DOCTYPE is refused.
     */
    public static Document xmlLoad(String path) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing a DOCTYPE also shuts out external entities. If the parser does not support
            // the feature, setFeature throws and the result is null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new File(path));
        } catch (Exception e) {
            return null;
        }
    }
}
