/*
 * Checks that XmlDOMParser turns an RSS stream into a DOM document and that getValue reads the
 * text of an item's child. Entities come back decoded, CDATA text comes back without its
 * surrounding whitespace, and a child the item lacks gives an empty string.
 */
package com.calvabex.alertbar;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlDOMParserTest {

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void liveTvItemGivesStreamTitleShareUrlAndPaidFlag() {
        XmlDOMParser parser = new XmlDOMParser();
        // Only the first item is read; the paid element belongs to the second item alone.
        Element item = (Element) parser.getDocument(stream("<?xml version=\"1.0\"?><rss><channel><title>Live</title>"
                + "<item><title>Evening News &amp; Weather</title>"
                + "<description><![CDATA[\n  https://live.example/stream.m3u8?a=1&b=2 ]]></description>"
                + "<link>https://live.example/watch</link></item>"
                + "<item><title>Later</title><paid>1</paid></item></channel></rss>"))
                .getElementsByTagName("item").item(0);

        assertEquals("Evening News & Weather", parser.getValue(item, "title"));
        // The CDATA section starts with a newline and spaces and ends with a space, and none of
        // them appear in the value, so getValue trims the text it returns.
        assertEquals("https://live.example/stream.m3u8?a=1&b=2", parser.getValue(item, "description"));
        assertEquals("https://live.example/watch", parser.getValue(item, "link"));
        // The first item has no paid element, so the result is an empty string, not null.
        assertEquals("", parser.getValue(item, "paid"));
    }
}
