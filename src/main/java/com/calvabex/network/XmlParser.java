/*
 * Turns an RSS-style XML stream into a list of ContentItem records for one news section.
 * parseContent sets up an Android pull parser and hands it to parseRss, which walks the events and
 * passes each start tag, end tag and text chunk to an inner Parser object. Parser keeps a stack of
 * element names and a parallel stack of states. Each element's state depends on its name and on
 * its parent's state, and text goes to an item field chosen by the state on top. Items are
 * collected under the single channel, and media entries are gathered into one JSON array per
 * multimedia block.
 */
package com.calvabex.network;

import android.util.Xml;

import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser
 */
public class XmlParser {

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
        public static final int inItemTitle = 4;
        public static final int inItemDescription = 5;
        public static final int inItemContent = 6;
        public static final int inItemLink = 7;
        public static final int inItemGuid = 8;
        public static final int inItemPaid = 9;
        public static final int inItemLastUpdate = 10;
        public static final int inItemPubDate = 11;
        public static final int inItemAuthor = 12;
        public static final int inItemEnclosureUrl = 13;
        public static final int inItemCaption = 14;
        public static final int inItemDfxp = 15;
        public static final int inItemComments = 16;
        public static final int inItemShareUrl = 17;

        /**
         * State for a multimedia block inside an item; inMedia is one media element inside that
         * block, and the inMedia* states below are that element's children.
         */
        public static final int inMultiMedia = 18;
        public static final int inMedia = 19;
        public static final int inMediaShareUrl = 20;
        public static final int inMediaThumbnail = 21;
        public static final int inMediaLink = 22;
        public static final int inMediaDfxp = 23;
        public static final int inMediaCaption = 24;

        /**
         * Given to any element that matches no rule for its position; text() ignores its text, and
         * because children test their parent's state, nothing nested under it matches either.
         */
        public static final int inOther = 25;
    }

    /**
     * Returns the parsed items, or null when the XML is malformed, Parser rejects the structure or
     * reading fails; the finally block closes the stream on every path.
     */
    public ArrayList<ContentItem> parseContent(InputStream in, NewsSection section) {
        ArrayList<ContentItem> items = null;
        try {

            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName reports each element name as written, prefix
            // included, so a name like media:title does not match the plain names tested in
            // startTag.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream itself.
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
     * Holds the parse state for one document; parseRss makes a new instance on each call, so flags
     * such as foundRss start false each time.
     */
    private class Parser {
        /**
         * states and tags grow and shrink together: startTag pushes one of each and endTag pops
         * one of each, so both depths equal the current element depth.
         */
        Stack<Integer> states = new Stack<Integer>();
        Stack<String> tags = new Stack<String>();
        XmlPullParser xmlParser;
        NewsSection xmlSection;

        /**
         * Stays null until a channel directly under rss is seen, so a document without one yields
         * null from finish.
         */
        ArrayList<ContentItem> items = null;
        /**
         * The item being filled; set when an accepted item start tag opens and cleared to null
         * when that item closes.
         */
        ContentItem item = null;
        /**
         * The media entry being built and the array for the current multimedia block; endTag
         * resets each to null when its element closes.
         */
        JSONObject mediaObject;
        JSONArray mediaArray;

        boolean foundRss = false;
        boolean foundChannel = false;
        /**
         * Reset for every item; at least one must be true for endTag to keep the item.
         */
        boolean foundItemTitle;
        boolean foundItemDescription;

        private Parser(XmlPullParser xmlParser, NewsSection xmlSection){
            this.xmlParser = xmlParser;
            this.xmlSection = xmlSection;
            mediaObject = null;
            mediaArray = null;
        }

        /**
         * Called after END_DOCUMENT; anything still on the stacks means a start tag never closed,
         * which is reported as a parse error.
         */
        private ArrayList<ContentItem> finish() throws XmlPullParserException{
            if (!states.isEmpty() || !tags.isEmpty()) throw new XmlPullParserException("Unmatched start tags");
            return items;
        }

        /**
         * Works in two steps: the name is first mapped to a small code, then the code and the
         * parent's state pick the new state, with inOther when nothing matches. For example, title
         * under an item gets inItemTitle, but title directly under the channel gets inOther, so
         * the channel's own title is never stored.
         */
        private void startTag(String qName) throws XmlPullParserException{
            // Pushed before any check so that endTag can pop it even when the element ends up as
            // inOther.
            tags.push(qName);

            int state = State.inOther;
            // -1 marks names with no code; the second switch has no case for it, so state stays
            // inOther.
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
                case "title":
                    tag = 3;
                    break;
                case "link":
                    tag = 4;
                    break;
                case "guid":
                    tag = 5;
                    break;
                case "description":
                    tag = 6;
                    break;
                case "pubDate":
                    tag = 7;
                    break;
                case "media":
                    tag = 8;
                    break;
                case "thumbnail":
                    tag = 9;
                    break;
                case "caption":
                    tag = 10;
                    break;
                case "multimedia":
                    tag = 11;
                    break;
                case "comments":
                    tag = 12;
                    break;
                case "enclosure":
                    tag = 13;
                    break;
                case "enclosureurl":
                    tag = 14;
                    break;
                case "dfxp":
                    tag = 15;
                    break;
                case "createdDate":
                    tag = 16;
                    break;
                case "paid":
                    tag = 17;
                    break;
                case "share_url":
                    tag = 18;
                    break;
                case "author":
                    tag = 19;
                    break;
                case "content":
                    tag = 20;
                    break;
            }
            switch(tag){
                case 0:
                    // rss counts only as the root element; a second rss appearing at root level is
                    // rejected.
                    if(states.isEmpty()){
                        if(foundRss) throw new XmlPullParserException("Found second rss section");
                        foundRss = true;
                        state = State.inRss;
                    }
                    break;
                case 1:
                    if(states.peek() == State.inRss){
                        if(foundChannel) throw new XmlPullParserException("Found second channel section");
                        // The item list is created here, which is why items stays null when no
                        // channel is found.
                        items = new ArrayList<>();
                        foundChannel = true;
                        state = State.inChannel;
                    }
                    break;
                case 2:
                    if(states.peek() == State.inChannel){
                        // Each item starts marked paid, tied to the caller's section and typed
                        // story; a later paid element can override the paid flag.
                        item = new ContentItem();
                        item.setIsPaid(true);
                        item.setSectionId(xmlSection.mSectionId);
                        item.setType("story");
                        foundItemDescription = false;
                        foundItemTitle = false;
                        state = State.inItem;
                    }
                    break;
                case 3:
                    if(states.peek() == State.inItem){
                        state = State.inItemTitle;
                    }
                    break;
                case 4:
                    if(states.peek() == State.inItem){
                        state = State.inItemLink;
                    } else if(states.peek() == State.inMedia) {
                        state = State.inMediaLink;
                    }
                    break;
                case 5:
                    if(states.peek() == State.inItem){
                        state = State.inItemGuid;
                    }
                    break;
                case 6:
                    if(states.peek() == State.inItem){
                        state = State.inItemDescription;
                        // Opening a description counts even if it holds no text, whereas a title
                        // counts only when text() receives text for it.
                        foundItemDescription = true;
                    }
                    break;
                case 7:
                    // pubDate feeds the last-update timestamp
                    if(states.peek() == State.inItem){
                        state = State.inItemLastUpdate;
                    }
                    break;
                case 8:
                    // media is recognised only directly inside a multimedia block; its type
                    // attribute goes into a fresh JSON object that the child elements then fill
                    // in.
                    if(states.peek() == State.inMultiMedia){
                        state = State.inMedia;
                        mediaObject = new JSONObject();
                        try {
                            String type = xmlParser.getAttributeValue(null, "type");
                            mediaObject.put("type", type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 9:
                    if(states.peek() == State.inMedia){
                        state = State.inMediaThumbnail;
                    }
                    break;
                case 10:
                    if(states.peek() == State.inItem){
                        state = State.inItemCaption;
                    }
                    // Two separate checks, but the parent can match at most one, so a caption gets
                    // either the item state or the media state.
                    if(states.peek() == State.inMedia){
                        state = State.inMediaCaption;
                    }
                    break;
                case 11:
                    if(states.peek() == State.inItem){
                        // A fresh array for each multimedia block; endTag appends the media
                        // entries that close inside it.
                        state = State.inMultiMedia;
                        mediaArray = new JSONArray();
                    }
                    break;
                case 12:
                    if(states.peek() == State.inItem){
                        state = State.inItemComments;
                    }
                    break;
                case 13:
                    if(states.peek() == State.inItem){
                        // The trimmed url attribute becomes the item's icon path; when the
                        // attribute is absent, setIconPath is not called.
                        String url = xmlParser.getAttributeValue(null, "url");
                        if (url != null) {
                            url = url.trim();
                            item.setIconPath(url);
                        }
                        state = State.inItemEnclosureUrl;
                    }
                    break;
                case 14:
                    if(states.peek() == State.inItem){
                        state = State.inItemEnclosureUrl;
                    }
                    break;
                case 15:
                    if(states.peek() == State.inItem){
                        state = State.inItemDfxp;
                    } else if(states.peek() == State.inMedia){
                        state = State.inMediaDfxp;
                    }
                    break;
                case 16:
                    // createdDate feeds the publication timestamp
                    if(states.peek() == State.inItem){
                        state = State.inItemPubDate;
                    }
                    break;
                case 17:
                    if(states.peek() == State.inItem){
                        state = State.inItemPaid;
                    }
                    break;
                case 18:
                    if(states.peek() == State.inItem){
                        state = State.inItemShareUrl;
                    } else if(states.peek() == State.inMedia) {
                        state = State.inMediaShareUrl;
                    }
                    break;
                case 19:
                    if(states.peek() == State.inItem){
                        state = State.inItemAuthor;
                    }
                    break;
                case 20:
                    if(states.peek() == State.inItem){
                        state = State.inItemContent;
                    }
                    break;
            }
            // Exactly one state is pushed per start tag, which keeps states level with tags.
            states.push(state);
        }

        /**
         * Pops both stacks and requires the closing name to equal the most recently opened one.
         * Only item, multimedia and media trigger work, and each first checks that the popped
         * state is the one startTag assigned, so the same names in other positions are ignored.
         */
        private void endTag(String qName) throws XmlPullParserException{
            if(states.isEmpty() || tags.isEmpty()) throw new XmlPullParserException("Too many end tags");
            int state = states.pop();
            String tag = tags.pop();
            if(!tag.equals(qName)) throw new XmlPullParserException("Mismatched start and end tags \"" + tag + "\" \"" + qName + "\"");
            switch(qName) {
                case "item":
                    if(state == State.inItem){
                        // An item is kept only if it had a title or a description, and at most MAX_STORIES
                        // items are kept; later items are still parsed but discarded.
                        if((foundItemTitle || foundItemDescription) && (items.size() < NetworkHelper.MAX_STORIES)) items.add(item);
                        item = null;
                    }
                    break;
                case "multimedia":
                    if(state == State.inMultiMedia){
                        // The whole array is stored on the item as one JSON string; a block
                        // holding one media element with type video and a link child gives
                        // [{"type":"video","media":"m1"}] when the link text is m1.
                        String media = mediaArray.toString();
                        item.setMediaList(media);
                        mediaArray = null;
                    }
                    break;
                case "media":
                    if(state == State.inMedia){
                        // At most MAX_MEDIA_ITEMS media entries are stored per multimedia block; extra ones
                        // are dropped silently.
                        if(mediaArray.length() < NetworkHelper.MAX_MEDIA_ITEMS) mediaArray.put(mediaObject);
                        mediaObject = null;
                    }
                    break;
            }
        }

        /**
         * Routes a text chunk to the field chosen by the top state. States with no case here, such
         * as inItem or inOther, drop the text, which covers the whitespace between elements; text
         * arriving while the stack is empty is ignored.
         */
        private void text(String text){
            if (!states.isEmpty()) {
                int state = states.peek();
                switch(state) {
                    case State.inItemTitle:
                        item.setTitle(text);
                        foundItemTitle = true;
                        break;
                    case State.inItemLink:
                        item.setUrl(text);
                        break;
                    case State.inItemGuid:
                        item.setAssetId(text);
                        break;
                    case State.inItemDescription:
                        item.setDescription(text);
                        foundItemDescription = true;
                        break;
                    // The raw text goes through the lenient Date(String) parser, is printed in the
                    // default time zone as yyyy-MM-dd HH:mm:ss, and is read back with
                    // Timestamp.valueOf, which drops any milliseconds; any failure is caught and
                    // setPubDate is skipped.
                    case State.inItemPubDate:
                        try {
                            Date date = new Date(text);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Timestamp timestamp = java.sql.Timestamp.valueOf(sdf.format(date));
                            item.setPubDate(timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inItemContent:
                        item.setContent(text);
                        break;
                    case State.inItemLastUpdate:
                        // Same conversion as the publication date, stored through
                        // setModifiedPubDate instead.
                        try {
                            Date date = new Date(text);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Timestamp timestamp = java.sql.Timestamp.valueOf(sdf.format(date));
                            item.setModifiedPubDate(timestamp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inItemAuthor:
                        item.setAuthor(text);
                        break;
                    case State.inItemDfxp:
                        item.setDfxpUrl(text);
                        break;
                    case State.inItemComments:
                        item.setCommentsUrl(text);
                        break;
                    case State.inItemPaid:
                        // Any positive integer marks the item paid, while zero or a negative value
                        // marks it not paid; for example "0" gives false and "2" gives true.
                        item.setIsPaid((Integer.parseInt(text) > 0));
                        break;
                    case State.inItemCaption:
                        item.setCaption(text);
                        break;
                    case State.inItemShareUrl:
                        // Share URLs and all media fields are trimmed, unlike title, description
                        // and link text, which are passed on as received.
                        item.setShareUrl(text.trim());
                        break;
                    case State.inMediaShareUrl:
                        try {
                            mediaObject.put("share_url", text.trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inMediaThumbnail:
                        try {
                            mediaObject.put("thumbnail", text.trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inMediaLink:
                        try {
                            mediaObject.put("media", text.trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inMediaDfxp:
                        try {
                            mediaObject.put("dfxp", text.trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case State.inMediaCaption:
                        try {
                            mediaObject.put("caption", text.trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Starts from the current event, which is START_DOCUMENT on a fresh parser, and advances with
     * next(), so only start tags, end tags and text reach Parser; Parser's stack checks turn
     * structural problems into XmlPullParserException, which parseContent catches.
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
