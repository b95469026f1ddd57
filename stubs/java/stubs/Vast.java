/*
 * Part of the ad stand-ins (the IMA SDK stand-in and the ExoPlayer IMA extension's ImaAdsLoader stand-in): reads the
 * VAST document at an ad tag as both of them do.
 */
package stubs;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public final class Vast {
    private Vast() {
    }

    /** The first MediaFile of the VAST document at the ad tag, or null where it names none. */
    public static Element firstMediaFile(String adTagUrl) throws Exception {
        try (InputStream in = new URL(adTagUrl).openStream()) {
            NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("MediaFile");
            return files.getLength() > 0 && !files.item(0).getTextContent().trim().isEmpty() ? (Element) files.item(0) : null;
        }
    }
}
