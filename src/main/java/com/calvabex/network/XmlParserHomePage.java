/*
 * Scans the same RSS-style XML as XmlParser but keeps only the first item that has an image,
 * returning at most one ContentItem for the section. parseRss walks the pull-parser events and
 * passes tags and text to an inner Parser, which tracks element names and states on two parallel
 * stacks. Only rss, channel, item or entry, and enclosure elements get states of their own. An
 * enclosure's url attribute becomes the current item's icon path, and the first item whose icon
 * path is non-blank is kept.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.Xml;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser
 */
public class XmlParserHomePage {

    /**
     *
     * RSS State
     *
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface State {
        //TOP LEVEL ELEMENTS
        public static final int inRss = 1;
        public static final int inChannel = 2;
        public static final int inItem = 3;
        //ITEM ELEMENTS
        public static final int inItemEnclosureUrl = 4;
        /**
         * Given to any element that matches no rule for its position; because children test their
         * parent's state, nothing nested under it matches either.
         */
        public static final int inOther = 5;
    }

    /**
     * Returns null on malformed XML, a rejected structure or a read failure; the finally block
     * closes the stream on every path.
     */
    public ArrayList<ContentItem> parseContent(InputStream in, NewsSection section) {
        ArrayList<ContentItem> items = null;
        try {

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, names keep any prefix, so only the plain names tested
            // in startTag match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            items = parseRss(parser,section);
        } catch (XmlPullParserException e) {
            Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } catch (IOException e) {
            Utils.log(NetworkHelper.class.getName(), "Error in parseContent");
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Per-document state; the two stacks keep equal depth because each start tag pushes to both
     * and each end tag pops from both.
     */
    private class Parser {
        Stack<Integer> states = new Stack<Integer>();
        Stack<String> tags = new Stack<String>();
        XmlPullParser xmlParser;
        NewsSection xmlSection;

        /**
         * Created only when a channel directly under the root rss is seen; otherwise finish
         * returns null.
         */
        ArrayList<ContentItem> items = null;
        ContentItem item = null;
        JSONObject mediaObject;
        JSONArray mediaArray;

        boolean foundRss = false;
        boolean foundChannel = false;

        private Parser(XmlPullParser xmlParser, NewsSection xmlSection){
            this.xmlParser = xmlParser;
            this.xmlSection = xmlSection;
            mediaObject = null;
            mediaArray = null;
        }

        private ArrayList<ContentItem> finish() throws XmlPullParserException{
            if (!states.isEmpty() || !tags.isEmpty()) throw new XmlPullParserException("Unmatched start tags");
            return items;
        }

        /**
         * Maps the name to a code, then uses the parent's state to pick the new state; unknown
         * names, and known names in the wrong place, get inOther.
         */
        private void startTag(String qName) throws XmlPullParserException{
            tags.push(qName);

            int state = State.inOther;
            int tag = -1;
            switch(qName){
                case "rss":
                    tag = 0;
                    break;
                case "channel":
                    tag = 1;
                    break;
                case "item":
                case "entry":
                    tag = 2;
                    break;
                case "enclosure":
                    tag = 3;
                    break;
                case "enclosureurl":
                    tag = 4;
                    break;
            }
            switch(tag){
                case 0:
                    // rss counts only at the root; a second root-level rss is rejected.
                    if(states.isEmpty()){
                        if(foundRss) throw new XmlPullParserException("Found second rss section");
                        foundRss = true;
                        state = State.inRss;
                    }
                    break;
                case 1:
                    if(states.peek() == State.inRss){
                        if(foundChannel) throw new XmlPullParserException("Found second channel section");
                        items = new ArrayList<>();
                        foundChannel = true;
                        state = State.inChannel;
                    }
                    break;
                case 2:
                    if(states.peek() == State.inChannel){
                        // Defaults match XmlParser: paid, the caller's section id and type story;
                        // apart from the icon path, no other field is filled in.
                        item = new ContentItem();
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");
                        state = State.inItem;
                    }
                    break;
                case 3:
                    if(states.peek() == State.inItem){
                        // Only the trimmed url attribute of an enclosure directly inside an item
                        // is used, and only when the attribute is present.
                        String url = xmlParser.getAttributeValue(null, "url");
                        if (url != null) {
                            url = url.trim();
                            item.setIconPath(url);
                        }
                        state = State.inItemEnclosureUrl;
                    }
                    break;
                case 4:
                    if(states.peek() == State.inItem){
                        state = State.inItemEnclosureUrl;
                    }
                    break;
            }
            // Exactly one state per start tag, keeping states level with tags.
            states.push(state);
        }

        /**
         * Requires the closing name to equal the last opened one; only a closing item popped in
         * the inItem state does any work.
         */
        private void endTag(String qName) throws XmlPullParserException{
            if(states.isEmpty() || tags.isEmpty()) throw new XmlPullParserException("Too many end tags");
            int state = states.pop();
            String tag = tags.pop();
            if(!tag.equals(qName)) throw new XmlPullParserException("Mismatched start and end tags \"" + tag + "\" \"" + qName + "\"");
            switch(qName) {
                case "item":
                    if(state == State.inItem){
                        // The item is added only if its icon path is non-blank after trimming and
                        // the list is still empty, so the list holds at most one item, the first
                        // with an enclosure url; later items are parsed and dropped.
                        if(!TextUtils.isEmpty(item.getIconPath().trim()) && (items.size() < 1)) items.add(item);
                        item = null;
                    }
                    break;
            }
        }

        private void text(String text){
            if (!states.isEmpty()) {
                states.peek();
            }
        }
    }

    /**
     * Drives Parser from the current event until END_DOCUMENT, then finish rejects any element
     * left open.
     */
    private ArrayList<ContentItem> parseRss(XmlPullParser parser, NewsSection section) throws XmlPullParserException, IOException {
        int token = parser.getEventType();
        Parser rssParser = new Parser(parser, section);
        while(token != XmlPullParser.END_DOCUMENT){
            switch(token){
                case XmlPullParser.START_TAG:
                    rssParser.startTag(parser.getName());
                    break;
                case XmlPullParser.END_TAG:
                    rssParser.endTag(parser.getName());
                    break;
                case XmlPullParser.TEXT:
                    rssParser.text(parser.getText());
                    break;
            }
            token = parser.next();
        }
        return rssParser.finish();
    }
}
