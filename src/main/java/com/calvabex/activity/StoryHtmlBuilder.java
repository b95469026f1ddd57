package com.calvabex.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ArticleTimeStamp;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionType;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoryHtmlBuilder {
    //Output Data
    public String storyHtml;
    public String storyTitle;

    /**
     * First image for the story header: the thumbnail of a leading video/audio item, the media URL
     * of any other leading item, or the item's icon when the list is empty. Null when none is
     * found.
     */
    public String imgUrl;
    /**
     * Number of entries in the media JSON array, null entries included, so it can exceed
     * mediaList.size(); it is 1 when only the icon is used.
     */
    public int mediaCount;
    public boolean hasVideo;
    public boolean hasContent;
    /**
     * Non-null entries of the media JSON, or just the icon; stays null when neither is available.
     */
    public ArrayList<MediaViewerActivity.Media> mediaList;
    /**
     * Set true only when the full body is shown (status 2). It is read later by getHtmlHeader for
     * the authorised cookie, so it must be set before the header is built.
     */
    public boolean isSubscribed;
    private final StoryViewActivity storyViewActivity;
    private final SectionHandler.NewsSection storySection;

    /**
     * The context must be a StoryViewActivity or the cast throws. All outputs are reset to
     * defaults first, so if the item is not found they stay null, 0 or false.
     */
    public StoryHtmlBuilder(Context context, SectionHandler.NewsSection storySection, String articleGUID) {
        storyHtml = null;
        storyTitle = null;
        imgUrl = null;
        mediaCount = 0;
        hasVideo = false;
        hasContent = false;
        mediaList = null;
        isSubscribed = false;
        storyViewActivity = (StoryViewActivity) context;
        this.storySection = storySection;
        buildStoryHtml(articleGUID);
    }

    /**
     * Returns an empty string when the tracker resource is empty. Otherwise it returns script tags
     * that load the tracker files and define two JS variables, str and refLink, from the
     * placeholders below.
     */
    private String getPixelTrackingScript(ContentTable.ContentItem item) {

        String pixelTrackingScript = storyViewActivity.getString(R.string.pixel_tracker_md5_js_url);
        if (pixelTrackingScript.length() > 0) {
            String script =
                    "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_md5_js_url) + "' ></script>" + "<script>var str=#gigya#;var refLink=#storylink#;</script>" +
                            "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url) + "'> " +
                            "</script>" + "<script src='" + storyViewActivity.getString(R.string.pixel_tracker_cookies_js_url_new) + "'> " + "</script>";

            // Stored account JSON is enriched rather than replaced; with nothing stored, a new
            // object is started.
            String gigyaJsonText = UserPrefs.getGigyaAccountInfoJson();

            JSONObject jsonObject = null;
            try {
                if (TextUtils.isEmpty(gigyaJsonText)) {
                    jsonObject = new JSONObject();
                } else {
                    jsonObject = new JSONObject(gigyaJsonText);
                }
                jsonObject.put("UID", UserPrefs.getPianoUid());

                // activePaidUser reflects the login check for the configured provider (piano,
                // auth0 or whiz). For any other login type, data stays an empty object.
                JSONObject data = new JSONObject();
                if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                    boolean isLoggedIn = UserPrefs.getAuthorisation();
                    if (isLoggedIn) {
                        data.put("activePaidUser", "true");
                    } else {
                        data.put("activePaidUser", "false");
                    }
                } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                    boolean isLoggedIn = UserPrefs.isAuth0LoggedIn();
                    if (isLoggedIn) {
                        data.put("activePaidUser", "true");
                    } else {
                        data.put("activePaidUser", "false");
                    }
                } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("whiz")) {
                    data.put("activePaidUser", UserPrefs.isLoggedIn() ? "true" : "false");
                }
                jsonObject.put("data", data);
                jsonObject.put("PushToken", storyViewActivity.getFirebaseInstanceId());
                String uaChannelID = UserPrefs.getUAChannelID();
                jsonObject.put("PushChannel", uaChannelID != null ? uaChannelID : "");
                jsonObject.put("OSVersion", "Android " + Build.VERSION.RELEASE + " (" + Build.DISPLAY + ")");
                // Only reached when every put succeeded; on an exception the stored JSON text is
                // used unchanged.
                gigyaJsonText = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // JSONObject.quote wraps each value as a JSON string literal, so the replaced
            // placeholders become valid JS strings even when the text holds quotes.
            return script.replace("#gigya#", JSONObject.quote(gigyaJsonText)).replace("#storylink#", JSONObject.quote(item.getUri()));
        }
        return "";
    }

    /**
     * A missing value or the literal "null" falls back to a generic notice with the app name.
     */
    private String getHtmlCopyrightText(String text, ContentTable.ContentItem item) {
        if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null")) {
            text = "&copy; Copyright " + storyViewActivity.getString(R.string.appName) + ", All Rights Reserved";
        }

        // This fragment closes BODY and HTML, so it has to be the last piece joined into the page.
        return getPixelTrackingScript(item) + "<HR/><P style='margin-top:0px; margin-bottom:0px;'><B><FONT color='GREY' size='2'>" + text + "</FONT></B></P><P>&nbsp;</P></BODY></HTML>";
    }

    private void buildStoryHtml(String articleGUID) {
        try {
            //News Article Story
            ContentTable.ContentItem item;
            // Saved stories are looked up by GUID alone, passing 0. Every other section looks the
            // story up within its own section id.
            if (storySection.mSectionType == SectionType.SAVED) {
                item = ContentTable.getInstance().getSavedStoryContent(articleGUID, 0);
            } else {
                item = ContentTable.getInstance().getStoryContent(articleGUID, storySection.mSectionId);
            }
            if (item != null) {
                // Inline script exposing article and privacy context as JS constants for page
                // scripts. The two CCPA constants appear only when settings exist.
                String html = "<script>";
                CCPAHelper.Settings ccpaSettings = CCPAHelper.getSettings();
                if (ccpaSettings != null) {
                    html += "const whizRdp=" + (ccpaSettings.rdpValue == 0 ? "false" : "true") + "; const whizIab='" + ccpaSettings.iabValue + "'; ";
                }
                html += "const whizArticleUrl=" + JSONObject.quote(item.getUri()) + "; const whizArticleGuid=" + JSONObject.quote(articleGUID) + "; const whizCategoryId=" + storySection.mSectionId + "; const whizCategoryName=" + JSONObject.quote(storySection.mLabel) + ";";
                // The first matching login wins: whiz login name, then the authorised user, then
                // the Auth0 name. For example, a user logged in through Auth0 only gets the Auth0
                // name. With no login at all, whizUser is not defined.
                String whizUser = UserPrefs.isLoggedIn() ? UserPrefs.getLoginName() : (UserPrefs.getAuthorisation() ? UserPrefs.getUser() : (UserPrefs.isAuth0LoggedIn() ? UserPrefs.getAuth0UserName() : null));
                if (whizUser != null) {
                    html += "const whizUser=" + JSONObject.quote(whizUser) + ";";
                }
                html += "</script>";

                // Status 2 means full content. The non-IAP stub in getHtmlStory shows the login
                // block for 0 and the subscribe block for 1.
                int allowContent = Subscription.getStatus(storyViewActivity, item);
                // The paymeter can raise a restricted story to full access. That happens when free
                // views remain or when the activity already recorded this GUID as viewed free, so
                // reopening a story does not cost a second view.
                if (allowContent != 2 && PaymeterModel.getInstance().canUsePaymeter()) {
                    if (PaymeterModel.getInstance().canUseFreeContent() || storyViewActivity.freeViewStories.contains(articleGUID)) {
                        allowContent = 2;
                    }
                }
                String body;
                //Premium: display all content
                if (allowContent == 2) {
                    body = item.getContent();
                    isSubscribed = true;
                } else {
                    //Freemium or other non-premium stuff: display shortened version
                    body = item.getDescription();
                }

                // Reflects the chosen text, so a restricted story with only a description still
                // counts as having content.
                hasContent = !(TextUtils.isEmpty(body));

                Timestamp pub_date = item.getPubDate();
                Timestamp mod_date = item.getModifiedPubDate();
                boolean useOffset = item.getUseOffset();

                //Remove invalid strings
                String author = item.getAuthor();
                // Trimmed before and after tag stripping, because removing tags can leave edge
                // whitespace behind.
                if (author != null) {
                    author = author.trim();
                    author = Utils.stripHTMLTags(author);
                    if (author != null) {
                        author = author.trim();
                    }
                }

                storyTitle = Utils.stripHTMLTags(item.getTitle());

                //Prepare media details
                String iconUrl = item.getIconPath();
                String caption = item.getCaption();
                if (caption != null) {
                    if (caption.length() == 0 || caption.equalsIgnoreCase("null")) {
                    }
                }
                String mediaList = item.getMediaList();

                int adFrequency = 0;
                // The section id comes from the item, not from storySection. Search, breaking news
                // and push stories skip the lookup and keep a frequency of 0, which means no
                // inline ads.
                int sid = item.getSectionID();
                if (sid != SectionHandler.NewsSection.SEARCH_SECTION_ID && sid != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID
                        && sid != SectionHandler.NewsSection.PUSH_STORY_SECTION_ID) {
                    adFrequency = SectionHandler.getSection(sid).mInlineAdFrequency;
                }

                // Build html text
                storyHtml = getHtmlHeader(html) + getHtmlTitle(storyTitle) + getAuthorAndDate(author, pub_date, mod_date, useOffset) + getHtmlStory(body, adFrequency, allowContent) + getHtmlCopyrightText(storyViewActivity.htmlCopyrightText, item);

                // Runs after the HTML is built, so it does not affect storyHtml. Only the media
                // output fields are filled here.
                prepareMediaDetails(mediaList, iconUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tablets get 12px side margins and phones 8px.
     */
    private String getHtmlHeader(String script) {
        int leftRightMargin = 8;
        if (MFApp.isPhone()) {
            leftRightMargin = 8;
        } else {
            leftRightMargin = 12;

        }

        String pixelTrackingAuthAttributes = "";

        // For piano logins, user id, tokens and the authorised flag are written as cookies,
        // URI-encoded, with empty values when missing. The flag is "1" only when isSubscribed was
        // set for this story.
        if ("piano".equals(AppConfig.getLoginType())) {
            StringBuilder sb = new StringBuilder();
            String token = "";
            if (!TextUtils.isEmpty(UserPrefs.getAccessToken())) {
                token = UserPrefs.getAccessToken();
            }
            String refreshToken = "";
            if (!TextUtils.isEmpty(UserPrefs.getRefreshToken())) {
                refreshToken = UserPrefs.getRefreshToken();
            }
            String userId = "";
            if (!TextUtils.isEmpty(UserPrefs.getUserID())) {
                userId = UserPrefs.getUserID();
            }
            String isAuthorized = isSubscribed ? "1" : "0";

            sb.append("<script type='text/javascript'>");
            sb.append("document.cookie = ").append("'whizUserId=" + Uri.encode(userId) + "';");
            sb.append("document.cookie = ").append("'whizUserAccessToken=" + Uri.encode(token) + "';");
            sb.append("document.cookie = ").append("'whizUserRefreshToken=" + Uri.encode(refreshToken) + "';");
            sb.append("document.cookie = ").append("'whizUserAuthorized=" + Uri.encode(isAuthorized) + "';");
            sb.append("</script>");

            pixelTrackingAuthAttributes = sb.toString();
        }

        String jQueryScript = "";
        // jQuery is added under the same condition that turns on the tracking script, which loads
        // its tracker files after the page body.
        if (!TextUtils.isEmpty(storyViewActivity.getString(R.string.pixel_tracker_md5_js_url))) {
            jQueryScript = "<script type='text/javascript' src='https://code.jquery.com/jquery-3.2.1.min.js'></script>";
        }

        // The two play listeners pause every other video or audio element once one starts. They
        // register with capture set to true because media play events do not bubble. The CSS caps
        // embedded media and divs at the body width.
        return "<HTML><HEAD><meta name='viewport' content='width=device-width' />" + pixelTrackingAuthAttributes +
                "<script type='text/javascript'>  document.addEventListener('play', function(e){    var videos = document.getElementsByTagName('video');    for(var i = 0, len = videos.length; i < len;i++){        if(videos[i] != e.target){            videos[i].pause();        }    }  }, true);</script>" +
                "<script type='text/javascript'>  document.addEventListener('play', function(e){    var audios = document.getElementsByTagName('audio');    for(var i = 0, len = audios.length; i < len;i++){        if(audios[i] != e.target){            audios[i].pause();        }    }  }, true);</script>" +
                "<style type='text/css'> iframe {max-width: 100%;} figure {max-width: 90% !important;} img {max-width: 100% !important;} video {max-width: 100% !important;} div {max-width: 100% !important;}</style> " +
                 jQueryScript + script + " </HEAD><BODY style= 'margin-left:" + leftRightMargin + "px; margin-right:" + leftRightMargin + "px; word-wrap: break-word; background: white; display:block;' id='bodyId'>";
    }

    private String getHtmlTitle(String title) {
        return "<H2 style='margin-top:5px; margin-bottom:4px;'>" + title + "</H2>";
    }

    /**
     * Returns null when the timestamp is null or formatting throws, and callers skip the line in
     * that case.
     */
    private String getHtmlTimestamp(Timestamp when, String preText, boolean useOffset) {
        String text = null;
        try {
            if (when != null) {
                // The time is converted to the activity's zone only when the item asks for an
                // offset or the section has no URL, and only when a zone is set.
                if (useOffset || storySection.mUrl == null) {
                    if (storyViewActivity.timeZone != null && storyViewActivity.timeZone.length() > 0) {
                        when = ArticleTimeStamp.convertToLocalTime(when, storyViewActivity.timeZone);
                    }
                }
                String stamp = ArticleTimeStamp.getTimeStamp(storyViewActivity, when, true);
                text = "<FONT color='" + ArticleTimeStamp.getTimeStampColor(storyViewActivity, when) + "' size='2'>" + preText + " " + stamp + "</FONT>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Opens a bold paragraph, with the author in grey when present, and closes it after the date
     * lines.
     */
    private String getAuthorAndDate(String author, Timestamp pub_date, Timestamp mod_date, boolean useOffset) {
        String text = "";
        if (!TextUtils.isEmpty(author)) {
            text = "<P style='margin-top:4px; margin-bottom:4px;'><B><FONT color='GREY' size='2'>" + author + "</FONT>";
        } else {
            text = "<P style='margin-top:4px; margin-bottom:4px;'><B>";
        }
        String pubDate = getHtmlTimestamp(pub_date, "Published", useOffset);
        if (pubDate != null) {
            text += "<BR/>" + pubDate;
            // An Updated line appears only when the modified time is strictly after publication.
            // For example, pub 10:00 with mod 09:00 shows only the Published line.
            if (mod_date != null && !pub_date.equals(mod_date) && mod_date.after(pub_date)) {
                String updateDate = getHtmlTimestamp(mod_date, "Updated", useOffset);
                if (updateDate != null) {
                    text += "<BR/>" + updateDate;
                }
            }
        } else if (mod_date != null) {
            pubDate = getHtmlTimestamp(mod_date, "Published", useOffset);
            if (pubDate != null) {
                text += "<BR/>" + pubDate;
            }
        }
        text += "</B></P>";

        return text;
    }

    /**
     * The media JSON is an array of objects with type, media, thumbnail and caption keys.
     * optString yields "" for missing keys, so the type comparisons do not see null.
     */
    private void prepareMediaDetails(String mediaListXml, String defIconUrl) {
        try {
            mediaCount = 0;
            JSONArray jsonArray = null;
            if (mediaListXml != null && mediaListXml.length() > 0 && !mediaListXml.equalsIgnoreCase("null")) {
                jsonArray = new JSONArray(mediaListXml);
                mediaCount = mediaCount + jsonArray.length();
            }
            // The header image comes from the first entry only. If that entry is null, the icon
            // branch runs even when later entries exist.
            if (jsonArray != null && jsonArray.length() > 0 && !jsonArray.isNull(0)) {
                JSONObject obj = jsonArray.getJSONObject(0);
                String type = obj.optString("type");
                String thumbnail = null;
                if (type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio")) {
                    hasVideo = true;
                    thumbnail = obj.optString("thumbnail");
                } else {
                    thumbnail = obj.optString("media");
                }
                imgUrl = thumbnail;
                if (TextUtils.isEmpty(imgUrl)) {
                    imgUrl = null;
                }
                //Make Medialist
                mediaList = new ArrayList<MediaViewerActivity.Media>();
                // Iterates over mediaCount, the full array length, and skips null slots. For
                // example, [a, null, b] gives mediaCount 3 but two list entries.
                for (int i = 0; i < mediaCount; i++) {
                    if (!jsonArray.isNull(i)) {
                        JSONObject mediaObj = jsonArray.getJSONObject(i);
                        MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                        media.type = mediaObj.optString("type");
                        if (media.type.equalsIgnoreCase("video") || media.type.equalsIgnoreCase("audio")) {
                            hasVideo = true;
                        }
                        media.url = mediaObj.optString("media");
                        media.thumbnail = mediaObj.optString("thumbnail");
                        // Photos without a thumbnail reuse their full image URL as the thumbnail.
                        if (TextUtils.isEmpty(media.thumbnail) && media.type.equalsIgnoreCase("photo")) {
                            media.thumbnail = media.url;
                        }
                        media.caption = mediaObj.optString("caption");

                        mediaList.add(media);
                    }
                }
            } else {
                // With no usable media, the item's icon becomes a single untyped media entry. If
                // the icon is also empty, mediaList stays null and mediaCount stays at the array
                // length.
                if (!TextUtils.isEmpty(defIconUrl)) {
                    mediaCount = 1;
                    imgUrl = defIconUrl;

                    MediaViewerActivity.Media media = new MediaViewerActivity.Media();
                    media.type = "";
                    media.url = defIconUrl;
                    media.thumbnail = defIconUrl;
                    media.caption = "";
                    mediaList = new ArrayList<MediaViewerActivity.Media>(mediaCount);
                    mediaList.add(media);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Normalises the body, adds inline ads, then appends a login or subscribe stub when access is
     * restricted. The result is wrapped in a contentWrap div that caps media width.
     */
    private String getHtmlStory(String text, int inlineAdFrequency, int allowContent) {
        try {
            if (TextUtils.isEmpty(text) || text.equalsIgnoreCase("null")) {
                text = "";
            }
            // Leading whitespace is dropped so the paragraph check below sees the first tag.
            // Escaped angle brackets are decoded so markup stored as entities renders as HTML.
            text = text.replaceAll("^[\t \n\r]+", "");
            text = text.replaceAll("\\&lt;", "<");
            text = text.replaceAll("\\&gt;", ">");

            if (!text.startsWith("<p") && !text.startsWith("<P")) {
                text = "<br/>" + text;
            }

            if (inlineAdFrequency > 0) {
                text = insertInlineAds(text, inlineAdFrequency);
            }

            // Stubs are appended only when the activity has a login URL configured.
            if (storyViewActivity.loginUrl != null && storyViewActivity.loginUrl.length() > 0) {
                String login = null;

                //If IAP is used, show the login stub unless the full content is allowed
                if (IABConfig.useIAP(storyViewActivity)) {
                    if (allowContent != 2) {
                        String loginHtml = AppConfig.getIAPconfig();
                        // A malformed config throws into the outer catch. The ads and cleanup
                        // already applied are kept, but no stub is added.
                        JSONObject jo = new JSONObject(loginHtml);
                        login = jo.getString("android_login_stub");
                        if (!UserPrefs.isRestoreSubscription()) {
                            String restoreMsg = jo.getString("android_login_stub_restore_msg");
                            login = login.replace(restoreMsg, "");
                        }
                    }
                } else {
                    // Without IAP, status 0 gets the login block and 1 the subscribe block. Status
                    // 2 adds nothing.
                    if (allowContent == 0) {
                        login = storyViewActivity.loginHtml;
                    } else if (allowContent == 1) {
                        login = storyViewActivity.subscribeHtml;
                    }
                }

                //Add Subscribe block if any
                if (login != null && !login.equalsIgnoreCase("null")) {
                    text += login;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Add wrapper div around the story content
        text = "<style>#contentWrap img, #contentWrap iframe {max-width:100% !important;} #contentWrap video {max-width:100%;}#contentWrap figure {max-width:90% !important;}</style>" + "<div id='contentWrap' style='width:100% !important;'>" + text + "</div></P>";

        return text;
    }

    /**
     * Splits the body on closing paragraph tags, case-insensitively, and adds a lowercase "</p>"
     * back after every piece. A banner follows every adFrequency-th piece.
     */
    private String insertInlineAds(String text, int adFrequency) {
        if (adFrequency > 0) {
            try {
                //If the banner ad script is not empty, add Ads
                if (storyViewActivity.bannerAdScript != null && storyViewActivity.bannerAdScript.length() > 0 && !storyViewActivity.bannerAdScript.equalsIgnoreCase("null")) {
                    String token = "</[pP]>";
                    // String.split drops trailing empty pieces. "<p>a</p><p>b</p>" gives two
                    // pieces, and text without a closing tag gives one piece that still gets
                    // "</p>" appended.
                    String paras[] = text.split(token);

                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    for (; i < paras.length; i++) {
                        sb.append(paras[i] + "</p>");

                        // For example, with 5 pieces and a frequency of 2, ads follow pieces 2 and
                        // 4.
                        if (((i + 1) % adFrequency) == 0) {
                            sb.append("<p align='center'><div style='width:90%;'>" + storyViewActivity.bannerAdScript + "</div></p>");
                        }
                    }
                    text = sb.toString();

                    //If no Ad is inserted, place one at bottom
                    if (i < adFrequency) {
                        text += "<p align='center'><div style='width:90%;'>" + storyViewActivity.bannerAdScript + "</div></p>";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return text;
    }
}
