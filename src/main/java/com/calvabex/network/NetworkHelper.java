package com.calvabex.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.alertbar.XmlDOMParser;
import com.calvabex.alerttable.AlertTableItem;
import com.calvabex.alerttable.JsonParserAlertTable;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.database.SectionTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NetworkHelper {
    public static final int CONNECTION_TIME_OUT = 8 * 1000;
    public static final int MAX_STORIES = 40;
    public static final int MAX_MEDIA_ITEMS = 100;

    private static HttpsURLConnection createHTTPSConnection(String urlPath, String userName, String newPassword) {
        String authentication = "";
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpsURLConnection)url.openConnection();
            connection.setConnectTimeout(CONNECTION_TIME_OUT);
            connection.setReadTimeout(CONNECTION_TIME_OUT);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            String defaultUserAgent = System.getProperty("http.agent");
            connection.setRequestProperty("User-Agent", defaultUserAgent + " Whiz-App");
            connection.setRequestMethod("GET");
            System.setProperty("http.keepAlive", "false");

            if (userName != null && newPassword != null ) {
                authentication = userName +":"+newPassword;
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.log(urlPath + "\nHTTP Error " + responseCode + ": " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    private static HttpURLConnection createHTTPConnection(String urlPath, String userName, String newPassword) {
        String authentication = "";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlPath);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(CONNECTION_TIME_OUT);
            connection.setReadTimeout(CONNECTION_TIME_OUT);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            String defaultUserAgent = System.getProperty("http.agent");
            connection.setRequestProperty("User-Agent", defaultUserAgent + " Whiz-App");
            connection.setRequestMethod("GET");
            System.setProperty("http.keepAlive", "false");
            if (userName != null && newPassword != null ) {
                authentication = userName +":"+newPassword;
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authentication.getBytes(), Base64.NO_WRAP));
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utils.log(urlPath + "\nHTTP Error " + responseCode + ": " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connection;
    }

    private static BufferedInputStream getInputStreamFromURL(String urlPath) {
        return getInputStreamFromURL(urlPath, null, null);
    }

    private static BufferedInputStream getInputStreamFromURL(String urlPath, String userName, String newPassword) {
        try {
            if (urlPath.startsWith("https")) {
                HttpsURLConnection connection = createHTTPSConnection(urlPath, userName, newPassword);
                if (connection != null) {
                    return new BufferedInputStream(connection.getInputStream());
                }
            } else {
                HttpURLConnection connection = createHTTPConnection(urlPath, userName, newPassword);
                if (connection != null) {
                    return new BufferedInputStream(connection.getInputStream());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static String readInputStream(InputStream inputStream, long approxSize) {
        String content = null;
        try {
            int size = 64 * 1024;   //64K buffer
            if (approxSize > 0) {
                size = (int)approxSize + 1;
            }
            byte[] buffer = new byte[size];
            int readlen, totalBytes = 0;
            while ((readlen = inputStream.read(buffer, totalBytes, size - totalBytes)) > 0) {
                totalBytes = totalBytes + readlen;
            }
            content = new String(buffer, 0, totalBytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (content != null) {
            return content;
        }
        Utils.log("readInputStream():failed...");
        return null;
    }

    public static OkHttpClient createAuthenticatedClient(final String username, final String password) {
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator((Route route, Response response) -> {
                    String credential = Credentials.basic(username, password);
                    return response.request().newBuilder()
                            .header("Authorization", credential)
                            .build();
                })
                .build();

        return client;
    }


    /**
     *
     * @param context
     * @return ArrayList of Section obj: list will be null if loading config failed or config is still valid
     *
     */
    public static ArrayList<SectionTable.Section> getSections(Context context, boolean forceUpdate) {

        UserPrefs userPrefs = new UserPrefs(context);
        long configLastUpdated = userPrefs.getConfigLastUpdated();

        if (forceUpdate == false && configLastUpdated > 0) {
            long now = new Date().getTime();
            long timeDiff = now - configLastUpdated;
            long maxTimeDiff = 1000 * 60 * 60 * 2; //2 hours
            if (timeDiff < maxTimeDiff) {
                return null;    //don't need to re-read/parse config if less than 2 hours
            }
        }

        int publicationId = Utils.getCurrentPubId(context);
        String sectionURL = RemoteConfig.getString("BaseUrl") + "publication/" + publicationId + "?limit=0&" + getAnalyticsData(context);
        Log.d("MF", sectionURL);

        Request request = new Request.Builder()
                .url(sectionURL)
                .build();

        BufferedInputStream stream = null;
        boolean needsRequest = true;
        try {
            Response response = createAuthenticatedClient("API_USERNAME", "API_PASSWORD").newCall(request).execute();
            Utils.log("getSections()::" + response.toString());

            String lastModifiedHeader = response.header("Last-Modified");
            long lastModified = -1;
            try {
                lastModified = Long.parseLong(lastModifiedHeader);
            }
            catch (Exception e) {
            }

            int currentVersion = Utils.getAppVersionCode(context);
            int lastModifiedVersion = userPrefs.getLastModifiedVersion();
            if (lastModifiedVersion < 2019091700) {
                //reset push topic subscription prefs
                MFApp.resetPushTopicPrefs(context);
            }

            Log.d("createConnection()", "LastVersion: " + lastModifiedVersion + " / CurrentVersion: " + currentVersion);

            if (currentVersion == lastModifiedVersion) {
                long lastReadModified = userPrefs.getLastModified();
                Log.d("createConnection()", "Last-Modified: " + lastModified + " / Last-Saved: " + lastReadModified);
                if (lastModified == lastReadModified) {
                    needsRequest = false;
                }
            }

            InputStream inputStream = response.body().byteStream();
            if (inputStream != null) {
                stream = new BufferedInputStream(inputStream);
            }

            if (needsRequest == false) {
                LoginManager.reLogin(context);
                return new SectionTable().getSectionList(SectionTable.ALL_SECTIONS, "\"order\"");
            } else if (stream != null) {
                ArrayList<SectionTable.Section> sectionList = new JsonParser().parseSections(stream);
                if (sectionList != null && sectionList.size() > 0 ) {
                    userPrefs.setLastModified(lastModified);
                    userPrefs.setLastModifiedVersion(currentVersion);
                    userPrefs.setConfigLastUpdated((new Date()).getTime());
                    LoginManager.reLogin(context);
                    return Database.parseSections(context, sectionList);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (configLastUpdated == 0) {
                userPrefs.setConfigLastUpdated((new Date()).getTime());
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }

        MFFragmentActivity mFragmentActivity = (MFFragmentActivity)context;
        if (context instanceof SplashScreenActivity) {
            UserPrefs prefs = new UserPrefs(context);
            boolean isCacheAvailable = prefs.isCacheAvilable();
            if (isCacheAvailable) {
                mFragmentActivity.showToastOnUiThread("Error fetching data from server. Loading app with cached data...");
            }
            else {
                mFragmentActivity.showToastOnUiThread("Error fetching data from server. Please try again later...");
            }
        }
        return null;
    }

    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context,
                                                                         SectionHandler.NewsSection section,
                                                                         boolean remoteRefresh) {
        return getContents(context, section, false);

    }

    public static ArrayList<ContentTable.ContentItem> getGalleryContents(Context context,
                                                                         long parentId,
                                                                         long categoryId) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = (int)categoryId;
        return getContents(context, section, true);
    }

    public static String getSectionImage(Context context, SectionHandler.NewsSection section, boolean isPhoto) {

        if (!NetworkHelper.isNetworkConnected(context, true)) {
            return null;
        }

        String itemImage = "";
        try {
            //#region XML
            ArrayList<ContentTable.ContentItem> contentList = null;
            // section id SEARCH_SECTION_ID marks search results, whose url takes the search term
            if (section.mUrl != null &&
                    (AppConfig.useInAppParsing() || section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) ||
                    section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                try {
                    String sectionURL = section.mUrl;
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        sectionURL = sectionURL + section.mSearchTerm;
                    }
                    Utils.log(sectionURL);
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionURL);
                    if (inputStream != null) {
                        contentList = new XmlParserHomePage().parseContent(inputStream, section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //#endregion

            if (contentList == null && section.mSectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID &&
                    section.mSectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {

                String sectionURL;
                if (isPhoto) {
                    sectionURL = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(context);
                }
                else {
                    sectionURL = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + "?" + getAnalyticsData(context);
                }

                Utils.log("Json fallback: " + sectionURL);

                try {
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionURL, "API_USERNAME", "API_PASSWORD");
                    JsonParser jparser = new JsonParser();
                    contentList = jparser.parseContent(inputStream, isPhoto, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        for(int i=0;i<contentList.size();i++){
            if (!TextUtils.isEmpty(contentList.get(i).getIconPath()) ){
                itemImage = contentList.get(i).getIconPath();
                break;
            }
        }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return itemImage;
    }

    public static void detectCcpaDeviceLocation(Context context) {
        UserPrefs userPrefs = new UserPrefs(context);
        boolean statusDetermined = false;
        try {
            if (!isNetworkConnected(context, true)) {
                return ;
            }

            String url = AppConfig.getCcpaDetectorUrl();
            BufferedInputStream inputStream = getInputStreamFromURL(url);
            if (inputStream != null) {
                String reply = readInputStream(inputStream, 1024);
                if (reply != null) {
                    JSONObject jsonObj = new JSONObject(reply);
                    userPrefs.setIsCCPADeviceInCA(jsonObj.getBoolean("ca"));
                    statusDetermined = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statusDetermined == false) {
                userPrefs.setIsCCPADeviceInCA(false);
            }
        }
    }

    private static ArrayList<ContentTable.ContentItem> getContents(Context context,
                                                                   SectionHandler.NewsSection section,
                                                                   boolean isPhoto) {

        ArrayList<ContentTable.ContentItem> contentList = null;
        if (!NetworkHelper.isNetworkConnected(context, true)) {
            return contentList;
        }

        try {
            //#region XML
            if (section.mUrl != null &&
                    (AppConfig.useInAppParsing() || section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) ||
                    section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                try {
                    String sectionURL = section.mUrl;
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        sectionURL = sectionURL + section.mSearchTerm;
                    }
                    Utils.log(sectionURL);
                    Log.d("MF","Section Url: "+sectionURL);
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionURL);
                    if (inputStream != null) {
                        contentList = new XmlParser().parseContent(inputStream, section);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //#endregion

            if (contentList == null && section.mSectionId != SectionHandler.NewsSection.SEARCH_SECTION_ID &&
                    section.mSectionId != SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {

                String sectionURL;
                if (isPhoto) {
                    sectionURL = RemoteConfig.getString("BaseUrl") + "category?parent_id=" + section.mSectionId + "&" + getAnalyticsData(context);
                }
                else {
                    sectionURL = RemoteConfig.getString("BaseUrl") + "category/" + section.mSectionId + "?" + getAnalyticsData(context);
                }

                Utils.log("Json fallback: " + sectionURL);
                Log.d("MF","Section Url (JSON): "+sectionURL);

                try {
                    BufferedInputStream inputStream = getInputStreamFromURL(sectionURL, "API_USERNAME", "API_PASSWORD");
                    JsonParser jparser = new JsonParser();
                    contentList = jparser.parseContent(inputStream, isPhoto, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ArrayList<ContentTable.ContentItem> results = new ArrayList<ContentTable.ContentItem>(0);
            if (contentList != null && contentList.size() > 0) {
                int size = contentList.size();
                for (int i = 0; i < size; ++i) {
                    if (section.mSectionId == SectionHandler.NewsSection.SEARCH_SECTION_ID) {
                        contentList.get(i).setSectionId(SectionHandler.NewsSection.SEARCH_SECTION_ID);
                    }
                    else if (section.mSectionId == SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID) {
                        contentList.get(i).setSectionId(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID);
                    }
                    ContentTable.ContentItem obj = ContentTable.ContentItem.createMiniCopy(contentList.get(i));
                    results.add(obj);
                }
                final ArrayList<ContentTable.ContentItem> tempContentList = contentList;
                new Thread("Database.saveContent()") {
                    public void run() {
                        if (isPhoto) {
                            (new ContentTable()).deleteGalleryContent(section.mSectionId);
                        } else {
                            (new ContentTable()).deleteSectionContent(section.mSectionId);
                        }
                        boolean status = Database.saveContent(tempContentList);
                        if (status == true) {
                            long now = (new Date()).getTime();
                            (new SectionTable()).setLastUpdated(section.mSectionId,now);
                        }
                    }
                }.start();

            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ContentTable.ContentItem getSingleStoryPushContent(Context context,
                                                        SectionHandler.NewsSection section) {
        ArrayList <ContentTable.ContentItem> contentList;
        if (!NetworkHelper.isNetworkConnected(context, true)) {
            return null;
        }

        try {
            contentList = null;
            try {
                Utils.log(section.mUrl);
                BufferedInputStream inputStream = getInputStreamFromURL(section.mUrl);
                if (inputStream != null) {
                    contentList = new XmlParser().parseContent(inputStream, section);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (contentList != null && contentList.size() > 0) {
                ContentTable.ContentItem item = contentList.get(0);
                //delete an item with same assetId if it exists so we do not end up with duplicate item created
                ContentTable ct = new ContentTable();
                ct.delete(item.getAssetId(), item.getSectionID());

                //save
                Database.saveContent(contentList);
                return item;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ContentTable.ContentItem getLiveTVFeed(Context context) {
        ContentTable.ContentItem contentItem = null;
        try {
            String url = AppConfig.getLiveVideoUrl();
            BufferedInputStream inputStream = getInputStreamFromURL(url);
            XmlDOMParser parser = new XmlDOMParser();
            Document doc = parser.getDocument(inputStream);
            NodeList nodeList = doc.getElementsByTagName("item");
            if (nodeList != null && nodeList.getLength() > 0) {
                Utils.log("live tv feed NOT empty");
                contentItem = new ContentTable.ContentItem();
                Element e = (Element) nodeList.item(0);
                contentItem.setUrl(parser.getValue(e, "description"));
                contentItem.setTitle(parser.getValue(e, "title"));
                contentItem.setShareUrl(parser.getValue(e, "link"));
                String Ispaid = parser.getValue(e, "paid");
                if (StringUtils.isEmpty(Ispaid) || Ispaid.equals("0")) {
                } else {
                    contentItem.setIsPaid(true);
                }
            }
            else {
                contentItem = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            contentItem = null;
        }
        return contentItem;
    }

    public static ArrayList<AlertTableItem> getAlertsTableFeed(Context context) {
        ArrayList <AlertTableItem> alertTableItems = new ArrayList <AlertTableItem>();
        try {
            String url = AppConfig.getAlertTableUrl();
            BufferedInputStream inputStream = getInputStreamFromURL(url);
            String json = readInputStream(inputStream, 0);
            if (!TextUtils.isEmpty(json)) {
                alertTableItems = JsonParserAlertTable.parseAlertTableData(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return alertTableItems;
        }
        return alertTableItems;
    }

    public static String getDataAsString(String url) {
        String content = null;
        ArrayList<ContentTable.ContentItem> contentList = new ArrayList<>();
        try {

            BufferedInputStream inputStream = getInputStreamFromURL(url);
            content = readInputStream(inputStream, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content ;
    }

    public static Weather.WeatherInfo getWeather(Context context, boolean isCelcius, String url) {
        BufferedInputStream inputStream ;
        String response ;

        try {
            if (TextUtils.isEmpty(url)) {
                String callbackUrl = AppConfig.getWeatherUrl();
                String zipCode = AppConfig.getZipCode();
                if (callbackUrl == null || callbackUrl.length() == 0 || callbackUrl.equalsIgnoreCase("null") ||
                        zipCode == null || zipCode.length() == 0 || zipCode.equalsIgnoreCase("null")) {
                    return null;
                }
                url =  callbackUrl + "?zip_code=" + zipCode;
            }

            inputStream = getInputStreamFromURL(url);
            response = readInputStream(inputStream, 0) ;
            JSONObject jObj = new JSONObject(response);
            Weather.WeatherInfo weatherInfo = new Weather.WeatherInfo();
            WeatherJSONParser.parseWeather(jObj, isCelcius, weatherInfo); //For Imperial unit - isCelsius should be false
            return weatherInfo;

        }catch (Exception e)
        {
            Log.e("Exception","failed to load wether");
            e.printStackTrace();
            return  null ;
        }

    }

    /**
     *
     * @param longUrl
     * @return null in case of error...
     * NOTE: this is a synchronous call...
     */
    public static String createShortUrl(String longUrl) {
        String shortUrl;
        try {
            String urlPath = "https://tinyurl.com/api-create.php?url=";
            longUrl = URLEncoder.encode(longUrl, "UTF-8");
            BufferedInputStream inputStream = getInputStreamFromURL(urlPath + longUrl);
            shortUrl = readInputStream(inputStream, 0);
            if (shortUrl.charAt(shortUrl.length() - 1) == '\u0000') {
                shortUrl = shortUrl.substring(0, shortUrl.length() - 1);
            }
        } catch (Exception e) {
            shortUrl = null;
            e.printStackTrace();
        }
        return shortUrl;
    }

    public static boolean isNetworkConnected(Context context, boolean showToastIfFailed) {
        try {
            NetworkInfo activeInfo = null;
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                activeInfo = connectivityManager.getActiveNetworkInfo();
            }

            boolean isConnected = (activeInfo != null && activeInfo.isConnected());
            if (isConnected == true) {
                return isConnected;
            }
            else {
                NetworkInfo[] allInfo = connectivityManager.getAllNetworkInfo();
                for (NetworkInfo info : allInfo) {
                    if (info.isConnected()){
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (showToastIfFailed == true && context instanceof MFFragmentActivity) {
            ((MFFragmentActivity)context).showToastOnUiThread("Cannot connect to internet. Please try again later...");
        }

        return false;
    }


    public static boolean isOnWiFi() {
        try {

            ConnectivityManager cm =
                    (ConnectivityManager) MFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            return isConnected &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getAnalyticsData(Context context) {
        return "device=" + "android" + "&version=" + context.getString(R.string.appVersionString);
    }
}
