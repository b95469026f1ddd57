/*
 * Converts JSON feeds from the server into SectionTable.Section and ContentTable.ContentItem
 * records. The section path reads the whole stream into a string and builds a JSONObject tree. It
 * then applies the "config" object through AppConfig and turns each entry of "categories" into a
 * Section, dropping entries that fail validation. The content path instead streams the feed with
 * JsonReader, walking response, then content, then each item in order, so the content feed is
 * never built into one JSONObject tree. Both stream-taking entry points close the stream they are
 * given, catch read and JSON errors, print them and return null.
 */
package com.calvabex.network;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state, only the static list of required category keys; readSectionJson is
 * static and needs no instance.
 */
public class JsonParser {
    /**
     * Parse the JSON content and return a section item from the result.
     *
     * @param section JSONObject.
     * @return A Section item, or null if a required field is missing or invalid.
     */
    public static SectionTable.Section readSectionJson(JSONObject section) {
        // The item is built before validation, but if validation or any read below fails it is
        // discarded and null is returned, so callers never receive a partly filled Section.
        SectionTable.Section sectionItem = new SectionTable.Section();
        try {
            // Only the presence of each key is checked here; the value types are checked by the
            // reads that follow.
            for (String requiredField : requiredCategoryFields) {
                if (!section.has(requiredField)) {
                    throw new JSONException("Missing category field: " + requiredField);
                }
            }

            // The id is read directly as an int, unlike the string-encoded fields below; a value
            // that cannot be turned into an int throws JSONException and rejects the section.
            sectionItem.setSectionId(section.getInt("id")); //Section Id

            // The server sends these flags and ids as strings, so they are read with getString and
            // parsed; a non-numeric value throws NumberFormatException, which the handler below
            // also catches.
            sectionItem.setParentId(Integer.parseInt(section.getString("parent_id"))); //Section Parent Id

            // Any non-zero value turns the flag on, so "2" marks a favorite just as "1" does,
            // while "0" clears it; use_feature_story below follows the same rule.
            boolean isFav = Integer.parseInt(section.getString("my_mf")) != 0; //0 or 1 mark Section as favorite
            sectionItem.setFavorite(isFav);

            boolean useFeatureStory = Integer.parseInt(section.getString("use_feature_story")) != 0; //0 or 1
            sectionItem.setUseFeatureStory(useFeatureStory);

            sectionItem.setProductCode(section.getString("prod_code")); //Product Code

            sectionItem.setSectionName(section.getString("name"));

            // The label passes through Utils.stripHTMLTags before it is stored, while the name
            // above is stored exactly as received.
            String label = Utils.stripHTMLTags(section.getString("label"));
            sectionItem.setSectionLabel(label);

            sectionItem.setSectionAType(section.getString("atype"));
            sectionItem.setParserType(section.getString("parser_type"));
            sectionItem.setSourceUri(section.getString("uri"));
            sectionItem.setIconUrl(section.getString("icon_uri"));
            sectionItem.setDevice(section.getString("device"));

            // Unlike getString, optString does not throw when the key is absent and returns an
            // empty string instead, so these two optional fields never cause a section to be
            // rejected.
            String videoChat = section.optString("video_chat");
            sectionItem.setVideoChatInfo(videoChat);

            String extras = section.optString("extra");
            sectionItem.setExtraInfo(extras);

            // The ad frequency is required and string-encoded like the flags above: "5" parses to
            // 5, but an empty string throws NumberFormatException and rejects the whole section.
            int frequency = Integer.parseInt(section.getString("inline_ad_frequency"));
            sectionItem.setInlineAdFrequency(frequency);

            // isNull is true both for a missing key and for an explicit JSON null, so in either
            // case the setter is skipped and the item keeps the Section default.
            if (!section.isNull("phone_dfp_banner")) {
                sectionItem.setDfpBannerAd(section.getString("phone_dfp_banner"));
            }

            // On a non-phone device, the tablet banner replaces the phone banner set just above
            // when it is present; otherwise the phone banner stays. Tablets read separate
            // landscape and portrait keys and also read article ads, while phones copy one
            // full-page value into both orientations.
            if (!MFApp.isPhone()) {
                if (!section.isNull("ipad_dfp_banner")) {
                    sectionItem.setDfpBannerAd(section.getString("ipad_dfp_banner"));
                }
                if (!section.isNull("ipad_dfp_fullpage_landscape")) {
                    sectionItem.setDfpFullPageAdLandscape(section.getString("ipad_dfp_fullpage_landscape"));
                }
                if (!section.isNull("ipad_dfp_fullpage_portrait")) {
                    sectionItem.setDfpFullPageAdPortrait(section.getString("ipad_dfp_fullpage_portrait"));
                }
                if (!section.isNull("ipad_dfp_article_landscape")) {
                    sectionItem.setDfpArticleAdLandscape(section.getString("ipad_dfp_article_landscape"));
                }
                if (!section.isNull("ipad_dfp_article_portrait")) {
                    sectionItem.setDfpArticleAdPortrait(section.getString("ipad_dfp_article_portrait"));
                }
                if (!section.isNull("preroll_url_ipad")) {
                    sectionItem.setPrerollAdUrl(section.getString("preroll_url_ipad"));
                }
            } else {
                if (!section.isNull("phone_dfp_fullpage")) {
                    sectionItem.setDfpFullPageAdPortrait(section.getString("phone_dfp_fullpage"));
                    sectionItem.setDfpFullPageAdLandscape(section.getString("phone_dfp_fullpage"));
                }
                if (!section.isNull("preroll_url_phone")) {
                    sectionItem.setPrerollAdUrl(section.getString("preroll_url_phone"));
                }
            }

            // Unlike the ad fields above, these two always receive a value, an empty string when
            // the key is missing or null, so they are never left unset.
            if (!section.isNull("banner_ads")) {
                sectionItem.setBannerAds(section.getString("banner_ads"));
            } else {
                sectionItem.setBannerAds("");
            }

            if (!section.isNull("interstitial_ads")) {
                sectionItem.setInterstitialAds(section.getString("interstitial_ads"));
            } else {
                sectionItem.setInterstitialAds("");
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        return sectionItem;
    }


    /**
     * Parse a inputStream into a string.
     *
     * @param inputStream InputStream
     * @return String, or null if reading failed.
     */
    private String parseString(InputStream inputStream) {
        // Stays null when reading throws, and parseJSON treats that as a failed parse.
        String response = null;
        try {
            // Bytes are decoded as UTF-8 whatever the platform default charset is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and they are not added back, so the lines are
                // joined with nothing between them; for JSON this leaves the parsed value
                // unchanged, since raw line breaks may only appear as whitespace between tokens.
                sb.append(line);
            }
            response = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed here on success as well as on failure, so a caller of
            // parseSections cannot read it again.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Read the inputStream, parse.
     *
     * @param inputStream is the input inputStream.
     * @return Return a JSONObject correspond with the inputStream
     */
    private JSONObject parseJSON(InputStream inputStream) {
        // Returns null both for a failed read and for text that is not a JSON object; for example,
        // a top-level array makes the JSONObject constructor throw.
        JSONObject rootJson = null;
        String response = parseString(inputStream);
        if (response != null) {
            try {
                rootJson = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rootJson;
    }

    /**
     * Read the sectionsArray, parse them into SectionItem (Section inner class).
     *
     * @param sectionsArray a JSONArray is the list of JSON object, represent for a list of sections
     * @return A list of Section object.
     */
    private ArrayList<SectionTable.Section> parseSectionList(JSONArray sectionsArray) {
        ArrayList<SectionTable.Section> sectionList = new ArrayList<>(0);
        // Each index is handled on its own, so a bad element, such as one that is not an object,
        // makes getJSONObject throw for that index only, and the loop moves on to the next one.
        for (int i = 0; i < sectionsArray.length(); i++) {
            try {
                // readSectionJson returns null for an invalid section instead of throwing; a
                // rejected section is left out of the list.
                SectionTable.Section item = readSectionJson(sectionsArray.getJSONObject(i));
                if (item != null)
                    sectionList.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // An empty array, or one in which every entry is rejected, yields an empty list rather
        // than null.
        return sectionList;
    }

    /**
     * Read the inputStream and parse it to get URL Section, then return the ArrayList of Section
     *
     * @param inputStream InputStream represent for the JSON File that receive from inputStream.
     * @return ArrayList of Section.
     */
    public ArrayList<SectionTable.Section> parseSections(InputStream inputStream) {
        // Expects a root shaped as {"response": {"config": {...}, "categories": [...]}}; a missing
        // level throws JSONException and leads to null.
        JSONObject rootJson = parseJSON(inputStream);
        if (rootJson != null) {
            try {
                JSONObject jsonObject = rootJson.getJSONObject("response");
                JSONObject configJson = jsonObject.getJSONObject("config");

                // The config is applied before the categories are looked up, so a response without
                // "categories" still updates AppConfig even though this method then returns null.
                AppConfig.readFromJson(configJson);

                JSONArray categoriesArray = jsonObject.getJSONArray("categories");
                return parseSectionList(categoriesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null means the stream, the JSON or the response structure was unusable, whereas an empty
        // list means the structure was fine but no category passed validation.
        return null;
    }

    /**
     * Read a media array and convert it to a JSON array string.
     *
     * @param reader JsonReader positioned at the media array.
     * @return The media list as a JSON array string.
     */
    private String parseMedia(JsonReader reader) throws IOException, JSONException {
        // Each media entry is rebuilt as a fresh JSONObject holding only the keys listed below, so
        // any other fields sent by the server are left out of the returned string.
        JSONArray mediaListJson = new JSONArray();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            JSONObject mediaJson = new JSONObject();
            while (reader.hasNext()) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // Each recognised key is copied with nextString, which also accepts a number and
                // returns it as text, so a duration of 30 is stored as "30"; a null value is
                // skipped and the key is omitted rather than stored as null.
                switch (reader.nextName()) {
                    case "thumbnail":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("thumbnail", reader.nextString());
                        break;
                    case "media":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("media", reader.nextString());
                        break;
                    case "duration":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("duration", reader.nextString());
                        break;
                    case "caption":
                        // The caption is read without a null check; if nextString throws, an empty
                        // caption is stored instead of failing the entry.
                        try {
                            mediaJson.put("caption", reader.nextString());
                        } catch (Exception e) {
                            mediaJson.put("caption", "");
                            e.printStackTrace();
                        }
                        break;
                    case "type":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("type", reader.nextString());
                        break;
                    case "dfxp":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("dfxp", reader.nextString());
                        break;
                    case "share_url":
                        if (reader.peek() == JsonToken.NULL) {
                            reader.skipValue();
                            continue;
                        }
                        mediaJson.put("share_url", reader.nextString());
                        break;
                    default:
                        // skipValue also consumes a nested object or array, which keeps the reader
                        // aligned on the next name.
                        reader.skipValue();
                }
            }
            // Entries past the first MAX_MEDIA_ITEMS are still read so the reader stays in step, but they are
            // dropped from the result.
            if (mediaListJson.length() < NetworkHelper.MAX_MEDIA_ITEMS) {  //keep at most MAX_MEDIA_ITEMS media entries
                mediaListJson.put(mediaJson);
            }
            reader.endObject();
        }
        reader.endArray();
        // Returns the kept entries as a JSON array string, for example "[]" when the media array
        // is empty.
        return mediaListJson.toString();
    }


    /**
     * Read a content object and keep only its icon path.
     *
     * @param reader JsonReader positioned at a content object.
     * @return Content item holding the icon path, if any.
     */
    private ContentTable.ContentItem parseFirstImage(JsonReader reader, boolean isGlobal) throws IOException {
        // Only icon_uri is read and every other field stays at its ContentItem default;
        // parseContentList uses this only to find the first item that has an icon.
        reader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);
        while (reader.hasNext()) {
            String key = reader.nextName();
            // A null value is skipped before the key is matched, so a null icon_uri leaves the
            // icon path unset, and parseContentList treats that item as having no image.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (key) {
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString());
                    break;

                default:
                    reader.skipValue();
            }
        }
        reader.endObject();
        return contentItem;
    }

    /**
     * Read a content object and parse it to a content item.
     *
     * @param reader JsonReader positioned at a content object.
     * @return The parsed content item.
     */
    private ContentTable.ContentItem parseContentItem(JsonReader reader, boolean isGlobal) throws IOException, JSONException {
        // Fields are filled in whatever order their keys appear, and any key not listed below,
        // together with its nested value, is skipped.
        reader.beginObject();
        ContentTable.ContentItem contentItem = new ContentTable.ContentItem();
        contentItem.setUseOffset(true);
        while (reader.hasNext()) {
            String key = reader.nextName();
            // A null value is consumed first; then three keys get explicit defaults (0 for the two
            // ids, false for paid), and all other null fields stay at the ContentItem default.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();

                switch (key) {
                    case "category_id":
                        contentItem.setSectionId(0);
                        break;
                    case "sub_category_id":
                        contentItem.setSubSectionId(0);
                        break;
                    case "paid":
                        contentItem.setIsPaid(false);
                        break;
                }
                continue;
            }
            switch (key) {
                case "id":
                    contentItem.setContentId(reader.nextInt());
                    break;
                case "category_id":
                    // For a global feed the server's category is discarded and the section id is
                    // forced to 0, but the value must still be consumed so that the next nextName
                    // lines up.
                    if (isGlobal) {
                        contentItem.setSectionId(0);
                        reader.skipValue();
                    } else {
                        contentItem.setSectionId(reader.nextInt());
                    }
                    break;
                case "sub_category_id":
                    contentItem.setSubSectionId(reader.nextInt());
                    break;
                case "paid":
                    // Any positive number counts as paid, so 2 gives true while 0 or a negative
                    // number gives false; sticky below uses the same test.
                    int paidInt = reader.nextInt();
                    boolean isPaid = paidInt > 0;
                    contentItem.setIsPaid(isPaid);
                    break;
                case "assetid":
                    contentItem.setAssetId(reader.nextString());
                    break;
                case "pub_date":
                    // Timestamp.valueOf accepts only the JDBC escape form (date, a space, then
                    // hours:minutes:seconds with an optional fraction); any other text throws, the
                    // trace is printed and pubDate stays unset. Because the string is consumed
                    // before valueOf runs, the reader stays in step.
                    try {
                        contentItem.setPubDate(Timestamp.valueOf(reader.nextString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "author":
                    contentItem.setAuthor(reader.nextString());
                    break;
                case "type":
                    contentItem.setType(reader.nextString());
                    break;
                case "subtype":
                    contentItem.setSubType(reader.nextString());
                    break;
                case "title":
                    contentItem.setTitle(reader.nextString());
                    break;
                case "description":
                    contentItem.setDescription(reader.nextString());
                    break;
                case "content":
                    contentItem.setContent(reader.nextString());
                    break;
                case "comments_url":
                    contentItem.setCommentsUrl(reader.nextString());
                    break;
                case "icon_uri":
                    contentItem.setIconPath(reader.nextString());
                    break;
                case "caption":
                    // If nextString throws, an empty caption is stored and the rest of the item is
                    // still parsed.
                    try {
                        contentItem.setCaption(reader.nextString());
                    } catch (Exception e) {
                        contentItem.setCaption("");
                        e.printStackTrace();
                    }
                    break;
                case "uri":
                    contentItem.setUrl(reader.nextString());
                    break;
                case "dfxp":
                    contentItem.setDfxpUrl(reader.nextString());
                    break;
                case "parent_id":
                    contentItem.setParentId(reader.nextInt());
                    break;
                case "sticky":
                    int sticky = reader.nextInt();
                    boolean isSticky = sticky > 0;
                    contentItem.setIsSticky(isSticky);
                    break;
                case "priority":
                    contentItem.setPriority(reader.nextInt());
                    break;
                case "share_url":
                    contentItem.setShareUrl(reader.nextString());
                    break;
                case "media":
                    // The nested media array is stored as a JSON string, limited to MAX_MEDIA_ITEMS entries.
                    contentItem.setMediaList(parseMedia(reader));
                    break;
                case "daiAssetKey":
                    contentItem.setDaiAssetKey(reader.nextString());
                    break;
                case "daiApiKey":
                    contentItem.setDaiApiKey(reader.nextString());
                    break;
                default:
                    reader.skipValue();
            }
        }

        reader.endObject();
        return contentItem;
    }

    /**
     * Read the content feed and parse it to content items.
     * Only the first key of the root object and of the response object is examined.
     *
     * @param reader JsonReader over the JSON feed.
     * @return ArrayList of content object.
     */
    private ArrayList<ContentTable.ContentItem> parseContentList(JsonReader reader, boolean isGlobal,  boolean firstImageOnly)
            throws IOException, JSONException {
        // Gives each item its zero-based position in the feed, so the third item gets 2 and feed
        // order is kept on each item; only full mode sets it.
        int sortOrderCounter = 0; //will be used to store the content order in the feed
        ArrayList<ContentTable.ContentItem> list = new ArrayList<>(0);
        reader.beginObject();
        // Expects the feed to begin {"response": {"content": [...]}}. If the first key of either
        // object is anything else, its value is skipped, no items are read, and the list comes
        // back empty.
        if (reader.hasNext()) {
            String root = reader.nextName();
            if (root.equals("response")) {
                reader.beginObject();
                if (reader.hasNext()) {
                    String response = reader.nextName();
                    if (response.equals("content")) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // In first-image mode, items without a non-empty icon path are
                            // dropped, and reading stops at the first item that has one: the
                            // reader is closed at once and the rest of the feed is never read. If
                            // no item has an icon, the whole array is read and an empty list is
                            // returned.
                            if (firstImageOnly) {
                                ContentTable.ContentItem firstContent = parseFirstImage(reader, isGlobal);
                                if (!TextUtils.isEmpty(firstContent.getIconPath())) {
                                    list.add(firstContent);
                                    reader.close();
                                    return list;
                                }
                            } else {
                                ContentTable.ContentItem item = parseContentItem(reader, isGlobal);
                                item.setSortOrder(sortOrderCounter);
                                sortOrderCounter = sortOrderCounter + 1;
                                list.add(item);
                            }
                        }
                        reader.endArray();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return list;
    }

    /**
     * Read the inputStream and parse[] to content object
     *
     * @param inputStream InputStream represent for the JSON File that receive from inputStream.
     * @return ArrayList of content object, or null on a parse error.
     */
    public ArrayList<ContentTable.ContentItem> parseContent(InputStream inputStream, boolean isGlobal, boolean firstImageOnly) {
        Utils.log(NetworkHelper.class.getSimpleName(), "parseContent");
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        // Stays null if parseContentList throws, so null signals a failed parse while an empty
        // list signals a feed with no usable items.
        ArrayList<ContentTable.ContentItem> list = null;
        try {
            list = parseContentList(reader, isGlobal, firstImageOnly);
        } catch (IOException | JSONException e) {
            Utils.log(NetworkHelper.class.getSimpleName(), "Error in parseContentList");
            e.printStackTrace();
        } finally {
            try {
                // The reader and the stream are closed here on success and failure alike, so the
                // caller cannot read the stream afterwards.
                reader.close();
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Lists the keys every category object must contain for readSectionJson to accept it. Only
     * presence is checked, and some of these keys, such as orderflag, ipadtemplate and the
     * banner_ad_* sizes, are not read into the Section here. An entry lacking "ipadtemplate" is
     * therefore still dropped, even though that value is never used.
     */
    private static String[] requiredCategoryFields = new String[]{
            "id",
            "orderflag",
            "parent_id",
            "my_mf",
            "use_feature_story",
            "prod_code",
            "name",
            "label",
            "ipad_label",
            "banner_ad_code",
            "banner_ad_width",
            "banner_ad_height",
            "atype",
            "parser_type",
            "uri",
            "device",
            "ipad_catorder",
            "ipadtemplate",
            "inline_ad_frequency",
            "icon_uri"
    };
}
