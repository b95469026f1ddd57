package com.calvabex.alertbar;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a small XML feed (the live TV RSS) into a DOM and gives the text of an element's children.
 */
public class XmlDOMParser {

    /** Parses the stream into a document; null when it is not well-formed XML. */
    public Document getDocument(InputStream inputStream) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
            document.getDocumentElement().normalize();
            return document;
        } catch (Exception e) {
            Log.e("XmlDOMParser", "Unable to parse XML: " + e.getMessage());
            return null;
        }
    }

    /** The trimmed text (CDATA included) of the first element named tag inside item, or "" when absent. */
    public String getValue(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        return nodes.item(0).getTextContent().trim();
    }
}
