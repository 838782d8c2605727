/*
 * Fetches the burger-menu configuration from the server and caches it in static fields, which
 * screens read through static getters. getInstance keeps one shared object. getResponse adds the
 * stored access token, refreshing it first when it was revoked, and sends the request. The
 * response handler passes the JSON to setBurgerMenuConfig, which fills colors, logo, user data,
 * translations, profile pages, menu pages, counters and navbar labels. When the font name changes,
 * up to three font downloads start. The context, cast to HBBurgerMenuConfigDelegate, is told
 * through setOnBurgerMenuConfig once the fonts bit mask holds all three bits, or at once when the
 * font is unchanged, so the context must implement that interface.
 */
package com.zenmevio.app.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenmevio.app.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in static fields so callers read the latest parsed values without holding the
 * object; mContext, host and params come from HBOperation.
 */
public class HBBurgerMenuConfig extends HBOperation implements SharedPreferences.OnSharedPreferenceChangeListener, HBDownloadFontDelegate {
    private static String TAG = "HBBurgerMenuConfig";
    private static String requestMethod = "GET";
    /**
     * Set by getInstance on its first call and reused afterwards.
     */
    public static HBBurgerMenuConfig instance = null;


    /**
     * Raw URLs from the profile section; the messaging and notification getters reduce them to
     * their path part.
     */
    private static String messagingPath = "";
    private static String sharePath = "";
    private static String notificationPath = "";

    private static String userName = "";
    private static String userHeadLine = "";
    /**
     * Stays null until a response carries last_location with both lat and lng.
     */
    private static Location userLastLocation = null;
    /**
     * Null until the first successful parse; getUserImageProfile parses it on every call.
     */
    private static String userImageProfile = null;
    private static String accessToken = null;
    /**
     * Replaced by a new list on each parse of the profile pages.
     */
    private static ArrayList<Page> profileSettings;

    /**
     * True only when some menu page URL equals the home URL followed by a slash.
     */
    private static boolean liveFeedActivated = false;
    private static ArrayList<Page> menuItem;
    private static String landingPage = "";

    private static int unreadMessages = 0;
    private static int unreadNotifications = 0;

    /**
     * Defaults shown until a response with a navbar section replaces them.
     */
    private static String messagesLabel = "Private Messaging";
    private static String homeLabel = "Home";
    private static String menuLabel = "Menu";
    private static String notificationsLabel = "Notifications";
    private static String createLabel = "Share";
    private static String aroundMeLabel = "Around Me";

    /**
     * Color strings exactly as the server sends them; null before the first parse.
     */
    private static String colorMobileHeaderFront;
    private static String colorItem;
    private static String colorButtonPrimary;
    private static String colorLink;

    /**
     * Null until the matching download succeeds, and set back to null when it fails.
     */
    private static Typeface fontFront;
    private static Typeface semiBoldFontFront;

    /**
     * Starts empty so the first response with a font name starts the downloads; a repeated name
     * skips them.
     */
    private static String fontName = "";

    // Bit mask of font types already handled: 1 = regular, 2 = semi-bold, 4 = bold
    private static int fonts = 0;
    /**
     * Null when no bold URL is sent or its download fails; getBoldFontFront then falls back to the
     * semi-bold font.
     */
    private static Typeface boldFontFront;

    // Set when a failed request is retried, and cleared when a request succeeds.
    private boolean retrying = false;

    /**
     * Defaults that are kept for each key the accessibility translations leave out.
     */
    public static class AccessibilityLabel {
        public String backArrow = "Go Back";
        public String messages = "messaging";
        public String profileSettings = "My profile settings";
        public String expandMenu = "Expand Menu";
        public String collapseMenu = "Collapse menu";
    }

    /**
     * Built only when people_directory_v2 sends enabled, label and url together.
     */
    public static class PeopleDirectorySettings {
        public boolean enabled;
        public String label;
        public String url;

        public PeopleDirectorySettings(boolean enabled, String label, String url) {
            this.enabled = enabled;
            this.label = label;
            this.url = url;
        }
    }

    /**
     * Defaults that are kept for each key the people_directory translations leave out.
     */
    public static class PeopleDirectoryTextTranslation {
        public String mapViewTitle = "Map View of Users";
        public String searchInThisArea = "Serach in this area";
        public String seeMore = "See more";
        public String seeLess = "See less";
        public String goToProfile = "Go to Profile";
        public String sendMessage = "Send message";
    }

    /**
     * Null until parsed; the getters then return a new default object, so callers never get null
     * and changes made to that default are not kept.
     */
    private static PeopleDirectorySettings peopleDirectorySettings = null;
    private static PeopleDirectoryTextTranslation peopleDirectoryTextTranslation = null;
    private static AccessibilityLabel accessibilityLabel = null;

    public static PeopleDirectorySettings getPeopleDirectorySettings() {
        if (peopleDirectorySettings != null) {
            return peopleDirectorySettings;
        } else {
            return new PeopleDirectorySettings(false, "", "");
        }
    }

    public static PeopleDirectoryTextTranslation getPeopleDirectoryTextTranslation() {
        if (peopleDirectoryTextTranslation != null) {
            return peopleDirectoryTextTranslation;
        } else {
            return new PeopleDirectoryTextTranslation();
        }
    }

    public static AccessibilityLabel getAccessibilityLabel() {
        if (accessibilityLabel != null) {
            return accessibilityLabel;
        } else {
            return new AccessibilityLabel();
        }
    }

    /**
     * May return null when no location has been parsed.
     */
    public static Location getUserLastLocation() {
        return userLastLocation;
    }

    public static String getUserName() {
        return userName;
    }

    public static String getUserHeadLine() {
        return userHeadLine;
    }

    public static boolean isLiveFeedActivated() {
        return liveFeedActivated;
    }

    public static String getLandingPage() {
        return landingPage;
    }

    public static int getUnreadMessages() {
        return unreadMessages;
    }

    /**
     * Lets other code change the counter; the next response with a messages count overwrites it.
     */
    public static void setUnreadMessages(int unreadMessages) {
        HBBurgerMenuConfig.unreadMessages = unreadMessages;
    }

    public static int getUnreadNotifications() {
        return unreadNotifications;
    }

    public static void setUnreadNotifications(int unreadNotifications) {
        HBBurgerMenuConfig.unreadNotifications = unreadNotifications;
    }

    public static String getMessagesLabel() {
        return messagesLabel;
    }

    public static String getHomeLabel() {
        return homeLabel;
    }

    public static String getMenuLabel() {
        return menuLabel;
    }

    public static String getNotificationsLabel() {
        return notificationsLabel;
    }

    public static String getCreateLabel() {
        return createLabel;
    }

    public static String getAroundMeLabel() {
        return aroundMeLabel;
    }

    public static String getColorLink() {
        return colorLink;
    }

    private static String logoUrl;

    /**
     * Builds the request from the home URL resource and the config path resource, uses GET and a
     * new RequestParams.
     */
    public HBBurgerMenuConfig(Context context, RequestParams param) {
        super(
                context,
                context.getResources().getString(R.string.hb_webview_home_url),
                context.getResources().getString(R.string.hb_burger_menu_config_path),
                requestMethod,
                new RequestParams()
        );
        // Sent with every request; the access token is added later in getResponse.
        this.params.put("version", 5.1);
        Log.i(TAG, "HBBurgerMenuConfig : " + context.getResources().getString(R.string.hb_webview_home_url) + context.getResources().getString(R.string.hb_burger_menu_config_path));
    }

    /**
     * Sends the request once a valid access token is available,
     * refreshing the token first when it has been revoked.
     */
    @Override
    public void getResponse() {

        // host is inherited from HBOperation, so the token check runs against the same server as
        // the config request.
        HBAuthentication auth = new HBAuthentication(mContext, host);
        SharedPreferences prefs = mContext.getSharedPreferences(
                "USER_PREFERENCES", Context.MODE_PRIVATE);
        // If the token was revoked, a refresh is started, and the request is sent later from
        // onSharedPreferenceChanged once USER_ACCESS_TOKEN is written. That first change
        // unregisters the listener, so later changes of the key send no request.
        if (auth.isRevokAccessToken()) {
            auth.getResponse();
            prefs.registerOnSharedPreferenceChangeListener(this);

        } else {

            // An empty string is used when no token is stored, and the request is still sent.
            accessToken = prefs.getString("USER_ACCESS_TOKEN", "");
            Log.i(TAG, " getResponse accessToken_no_changed");
            params.put("access_token", accessToken);

            super.getResponse();
        }
    }

    /**
     * The first call creates the instance. Later calls ignore their params and bind the same object
     * to their context, which is then the delegate told.
     */
    static public HBBurgerMenuConfig getInstance(Context context, RequestParams params) {

        if (instance == null) {
            instance = new HBBurgerMenuConfig(context, params);
        } else {
            instance.mContext = context;
        }
        return instance;
    }

    public static String getMessagingPath() {

        // Only the path part is returned, so a full URL loses its scheme, host and query here.
        return Uri.parse(messagingPath).getPath();
    }

    public static String getSharePath() {

        // Returned unchanged; empty when the navbar share entry is disabled or has no status.
        return sharePath;
    }

    public static String getNotificationPath() {

        return Uri.parse(notificationPath).getPath();
    }

    public static String getColorMobileHeaderFront() {

        return colorMobileHeaderFront;
    }

    public static Typeface getFontFront() {

        return fontFront;
    }

    public static Typeface getSemiBoldFontFront() {

        return semiBoldFontFront;
    }

    public static Typeface getBoldFontFront() {
        if (boldFontFront == null) {
            return getSemiBoldFontFront();
        } else {
            return boldFontFront;
        }
    }

    public static ArrayList<Page> getMenuItem() {
        return menuItem;
    }

    public static String getColorItem() {

        return colorItem;
    }

    public static String getColorButtonPrimary() {

        return colorButtonPrimary;
    }

    /**
     * Parsed again on every call, so each caller gets a fresh Uri.
     */
    public static Uri getLogoUrl() {

        return Uri.parse(logoUrl);
    }

    public static Uri getUserImageProfile() {

        return Uri.parse(userImageProfile);
    }

    public static ArrayList<Page> getProfileSettings() {

        return profileSettings;
    }

    /**
     * Returns true when every required key parses and false on JSONException or
     * NullPointerException. Fields set before the failing key keep their new values, so a failed
     * parse can leave a partial update. Required keys are the four branding colors, logo and font,
     * plus profile with picture, notifications and pages, and an id on each profile page. The
     * false paths do not call setOnBurgerMenuConfig.
     */
    public boolean setBurgerMenuConfig(JSONObject response) {
        try {
            // branding, its colors and logo are required; a missing one ends the parse with false
            // before anything is stored.
            JSONObject branding = response.getJSONObject("branding");
            JSONObject colors = branding.getJSONObject("colors");

            HBBurgerMenuConfig.colorMobileHeaderFront = colors.getString("color_header");
            HBBurgerMenuConfig.colorItem = colors.getString("color_header_links");
            HBBurgerMenuConfig.colorButtonPrimary = colors.getString("color_button_primary");
            HBBurgerMenuConfig.colorLink = colors.getString("color_links");

            HBBurgerMenuConfig.logoUrl = branding.getString("logo");

            // user_data, features and translations are optional; when absent, the previous values
            // stay.
            if (response.has("user_data")) {
                JSONObject userData = response.getJSONObject("user_data");
                if (userData.has("last_location")) {
                    JSONObject userLastLocationJSON = userData.getJSONObject("last_location");
                    if (userLastLocationJSON.has("lat") && userLastLocationJSON.has("lng")) {
                        double lat = userLastLocationJSON.getDouble("lat");
                        double lng = userLastLocationJSON.getDouble("lng");
                        // The provider string is only a label for the Location; latitude and
                        // longitude come from the JSON.
                        Location location = new Location("LastLocation");
                        location.setLongitude(lng);
                        location.setLatitude(lat);
                        userLastLocation = location;
                    }
                }
            }

            if (response.has("features")) {
                JSONObject features = response.getJSONObject("features");
                if (features.has("people_directory_v2")) {
                    JSONObject peopleDirectorySettingsJSON = features.getJSONObject("people_directory_v2");
                    // When any of the three keys is missing, the settings from an earlier response
                    // are kept.
                    if (peopleDirectorySettingsJSON.has("enabled") &&
                            peopleDirectorySettingsJSON.has("label") &&
                            peopleDirectorySettingsJSON.has("url")) {
                        boolean enabled = peopleDirectorySettingsJSON.getBoolean("enabled");
                        String label = peopleDirectorySettingsJSON.getString("label");
                        String url = peopleDirectorySettingsJSON.getString("url");
                        peopleDirectorySettings = new PeopleDirectorySettings(enabled, label, url);
                    }
                }
            }

            if (response.has("translations")) {
                JSONObject translations = response.getJSONObject("translations");
                if (translations.has("people_directory")) {
                    JSONObject peopleDirectoryTranslation = translations.getJSONObject("people_directory");
                    // A new object per parse, so keys missing from this response fall back to
                    // defaults rather than to older values.
                    peopleDirectoryTextTranslation = new PeopleDirectoryTextTranslation();

                    if (peopleDirectoryTranslation.has("map_view_title")) {
                        peopleDirectoryTextTranslation.mapViewTitle = peopleDirectoryTranslation.getString("map_view_title");
                    }
                    if (peopleDirectoryTranslation.has("search_in_this_area")) {
                        peopleDirectoryTextTranslation.searchInThisArea = peopleDirectoryTranslation.getString("search_in_this_area");
                    }
                    if (peopleDirectoryTranslation.has("see_less")) {
                        peopleDirectoryTextTranslation.seeLess = peopleDirectoryTranslation.getString("see_less");
                    }
                    if (peopleDirectoryTranslation.has("see_more")) {
                        peopleDirectoryTextTranslation.seeMore = peopleDirectoryTranslation.getString("see_more");
                    }
                    if (peopleDirectoryTranslation.has("go_to_profile")) {
                        peopleDirectoryTextTranslation.goToProfile = peopleDirectoryTranslation.getString("go_to_profile");
                    }
                    if (peopleDirectoryTranslation.has("send_message")) {
                        peopleDirectoryTextTranslation.sendMessage = peopleDirectoryTranslation.getString("send_message");
                    }

                }
                if (translations.has("accessibility")) {
                    JSONObject accessibilityLabelJSON = translations.getJSONObject("accessibility");
                    // Same as above: a new object, so each missing key gets its default text.
                    accessibilityLabel = new AccessibilityLabel();
                    if (accessibilityLabelJSON.has("profile_settings")) {
                        accessibilityLabel.profileSettings = accessibilityLabelJSON.getString("profile_settings");
                    }
                    if (accessibilityLabelJSON.has("messages")) {
                        accessibilityLabel.messages = accessibilityLabelJSON.getString("messages");
                    }
                    if (accessibilityLabelJSON.has("back_arrow")) {
                        accessibilityLabel.backArrow = accessibilityLabelJSON.getString("back_arrow");
                    }
                    if (accessibilityLabelJSON.has("expand_menu")) {
                        accessibilityLabel.expandMenu = accessibilityLabelJSON.getString("expand_menu");
                    }
                    if (accessibilityLabelJSON.has("collapse_menu")) {
                        accessibilityLabel.collapseMenu = accessibilityLabelJSON.getString("collapse_menu");
                    }
                }
            }

            // profile is required, and so are its picture and notifications. A missing messages
            // key clears the messaging path, while a missing headline or name keeps the earlier
            // value.
            JSONObject profile = response.getJSONObject("profile");
            Log.i(TAG, "setBurgerMenuConfig : profile = " + profile);
            HBBurgerMenuConfig.userImageProfile = profile.getString("picture");
            if (profile.has("messages")) {
                HBBurgerMenuConfig.messagingPath = profile.getString("messages");
            } else {
                HBBurgerMenuConfig.messagingPath = "";
            }
            HBBurgerMenuConfig.notificationPath = profile.getString("notifications");
            if (profile.has("headline")) {
                HBBurgerMenuConfig.userHeadLine = profile.getString("headline");
            }
            if (profile.has("name")) {
                HBBurgerMenuConfig.userName = profile.getString("name");
            }
            JSONArray profilePages = profile.getJSONArray("pages");
            profileSettings = new ArrayList<Page>();
            for (int p = 0; p < profilePages.length(); p++) {

                JSONObject item = profilePages.getJSONObject(p);
                ArrayList<Page> subMenu = null;

                // Profile sub pages are always built with external set to false; their JSON needs
                // only url and label.
                if (item.has("sub_pages")) {
                    JSONArray sub_pages = item.getJSONArray("sub_pages");
                    subMenu = new ArrayList<Page>();

                    for (int s = 0; s < sub_pages.length(); s++) {
                        JSONObject subItem = sub_pages.getJSONObject(s);
                        String subItemUrl = subItem.getString("url");
                        String subItemLabel = subItem.getString("label");
                        Page subPageItem = new Page(subItemUrl, false, subItemLabel);
                        subMenu.add(subPageItem);
                    }
                }

                // An entry without url adds nothing here; url, label and id are then all required.
                if (item.has("url")) {
                    String itemUrl = item.getString("url");
                    String itemLabel = item.getString("label");
                    int itemId = item.getInt("id");
                    Page page = new Page(itemUrl, itemLabel, subMenu, itemId);
                    profileSettings.add(page);
                }

                // Every profile page must have an id, or the parse fails. An id of 2 with mail_to
                // adds a second entry whose URL is the mail_to value, so that item can appear
                // twice, once with url and once with mail_to.
                if (item.getInt("id") == 2) {
                    if (item.has("mail_to")) {
                        String itemUrl = item.getString("mail_to");
                        String itemLabel = item.getString("label");
                        int itemId = item.getInt("id");
                        Page page = new Page(itemUrl, itemLabel, null, itemId);
                        profileSettings.add(page);
                    }
                }


            }

            // When pages is absent, menuItem keeps the previous list but the live feed flag is
            // cleared.
            if (response.has("pages")) {
                JSONArray pages = response.getJSONArray("pages");
                menuItem = new ArrayList<Page>();

                // Reset before the loop so the flag reflects only this response.
                liveFeedActivated = false;
                for (int i = 0; i < pages.length(); i++) {

                    JSONObject item = pages.getJSONObject(i);

                    ArrayList<Page> subMenu = null;

                    if (item.has("sub_pages")) {
                        JSONArray sub_pages = item.getJSONArray("sub_pages");

                        subMenu = new ArrayList<Page>();

                        for (int s = 0; s < sub_pages.length(); s++) {

                            JSONObject subItem = sub_pages.getJSONObject(s);
                            String subItemUrl = subItem.getString("url");
                            // Unlike profile sub pages, menu sub pages require external, so a
                            // missing value fails the whole parse.
                            boolean sub_external = subItem.getBoolean("external");
                            String subItemLabel = subItem.getString("label");
                            Page subPageItem = new Page(subItemUrl, sub_external, subItemLabel);
                            subMenu.add(subPageItem);
                        }
                    }

                    String itemUrl = item.getString("url");
                    boolean item_external = item.getBoolean("external");
                    String itemLabel = item.getString("label");
                    Page page = new Page(itemUrl, item_external, itemLabel, subMenu);
                    // The home URL resource gets a trailing slash before the comparison, so a page
                    // URL without that slash does not switch the live feed on.
                    if (page.url.equals(this.mContext.getResources().getString(R.string.hb_webview_home_url) + "/")) {
                        liveFeedActivated = true;
                    }
                    menuItem.add(page);
                }
            } else {
                liveFeedActivated = false;
            }

            // When absent, the earlier landing page stays.
            if (response.has("landing_page")) {
                landingPage = response.getString("landing_page");
            }

            //Messages
            if (response.has("messages")) {
                JSONObject messages = response.getJSONObject("messages");
                // Replaces any value set through setUnreadMessages.
                unreadMessages = messages.getInt("count");
            }
            //END MESSAGES

            if (response.has("notifications")) {
                JSONObject alerts = response.getJSONObject("notifications");
                unreadNotifications = alerts.getInt("count");
            }

            // When navbar is present, home, menu, notifications, share and around_me are all
            // required, each with a label.
            if (response.has("navbar")) {
                JSONObject nav = response.getJSONObject("navbar");
                HBBurgerMenuConfig.homeLabel = nav.getJSONObject("home").getString("label");
                HBBurgerMenuConfig.menuLabel = nav.getJSONObject("menu").getString("label");
                HBBurgerMenuConfig.notificationsLabel = nav.getJSONObject("notifications").getString("label");
                JSONObject shareJson = nav.getJSONObject("share");
                HBBurgerMenuConfig.createLabel = shareJson.getString("label");
                // Sharing counts as enabled only when status is present and true; otherwise the
                // path is emptied.
                if (shareJson.has("status") && shareJson.getBoolean("status")) {
                    sharePath = shareJson.getString("url");
                } else {
                    sharePath = "";
                }
                HBBurgerMenuConfig.aroundMeLabel = nav.getJSONObject("around_me").getString("label");
            }

            // font is required; when it is missing the method returns false after all the fields
            // above were already updated.
            JSONObject font = branding.getJSONObject("font");
            // An unchanged name starts no downloads and notifies the delegate at once, keeping the
            // earlier typefaces.
            if (!HBBurgerMenuConfig.fontName.equals(font.getString("name"))) {
                HBBurgerMenuConfig.fontName = font.getString("name");
                // The mask restarts, and each variant without a URL counts as done in advance.
                // Example: urls with regular and bold only gives fonts = 2 here, then 4 and 1
                // added by the callbacks, reaching 7.
                fonts = 0;
                try {
                    JSONObject urls = font.getJSONObject("urls");

                    if (urls.has("semi-bold")) {
                        new HBDownloadFont(
                                this.mContext,
                                urls.getString("semi-bold"),
                                2,
                                this
                        ).download();
                    } else {
                        fonts += 2;
                    }

                    if (urls.has("bold")) {
                        new HBDownloadFont(
                                this.mContext,
                                urls.getString("bold"),
                                4,
                                this
                        ).download();



                    } else {
                        fonts += 4;
                    }


                    // regular is required; when it is missing the JSONException below notifies the
                    // delegate at once, without the regular font.
                    new HBDownloadFont(
                            this.mContext,
                            urls.getString("regular"),
                            1,
                            this
                    ).download();


                } catch (JSONException e) {
                    ((HBBurgerMenuConfigDelegate) this.mContext).setOnBurgerMenuConfig();
                    e.printStackTrace();
                }

            } else {

                ((HBBurgerMenuConfigDelegate) this.mContext).setOnBurgerMenuConfig();
            }

            // Returns true even when font downloads are still pending; the delegate hears about
            // them through the download callbacks.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    @Override
    public JsonHttpResponseHandler setResponseHandler() {

        // A success clears the retry flag and hands the body to setBurgerMenuConfig.
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                super.onSuccess(statusCode, headers, response);
                Log.i(TAG, "onSuccess : response :  ==>" + response);
                retrying = false;

                setBurgerMenuConfig(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.i(TAG, "fail_response" + ":JSONArray onFailure " + errorResponse);
                // On any failure, the stored token, its expiry and the device token are cleared,
                // then getResponse runs again so the token check is repeated against the cleared
                // preferences. That retry is made once: until a request succeeds, a failure does
                // not retry again.
                SharedPreferences prefs = mContext.getSharedPreferences(
                        "USER_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("USER_ACCESS_TOKEN");
                editor.remove("USER_TOKEN_EXPIRE_AT");
                editor.remove("USER_DEVICE_TOKEN");
                editor.commit();
                if (!retrying) {
                    retrying = true;
                    getResponse();
                }
            }
        };
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the access token key triggers a request, once per refresh. Writes to the expiry or
        // other keys are ignored.
        if (key.equals("USER_ACCESS_TOKEN")) {
            // Unregistered before sending, so a refresh leads to exactly one request.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            accessToken = prefs.getString("USER_ACCESS_TOKEN", "");
            Log.i(TAG, " onSharedPreferenceChanged accessToken_changed");
            params.put("access_token", accessToken);
            super.getResponse();
        }
    }

    /**
     * Adds the type bit and stores the typeface. The delegate is told when bits 1, 2 and 4 are all
     * set. Example: semi-bold missing gives 2, bold succeeds giving 6, regular succeeds giving 7,
     * and the delegate is called.
     */
    @Override
    public void onSuccessDownloadFont(Typeface font, int type) {
        fonts += type;
        switch (type) {
            case 1:
                fontFront = font;
                break;
            case 2:
                semiBoldFontFront = font;
                break;
            case 4:
                boldFontFront = font;
                break;
            default:
                break;
        }
        Log.i(TAG, "onSuccessDownloadFont font : " + font + " : type " + type + " : fonts = " + fonts);
        if ((fonts & 1) == 1 &&
                (fonts & 4) == 4 &&
                (fonts & 2) == 2) {
            ((HBBurgerMenuConfigDelegate) mContext).setOnBurgerMenuConfig();
        }
    }

    /**
     * A failed download still counts its bit, so the delegate is told even when fonts fail, and
     * the matching typeface is null.
     */
    @Override
    public void onFailureDownloadFont(int type) {
        fonts += type;

        switch (type) {
            case 1:
                fontFront = null;
                break;
            case 2:
                semiBoldFontFront = null;
                break;
            case 4:
                boldFontFront = null;
                break;
            default:
                break;
        }
        if ((fonts & 1) == 1 &&
                (fonts & 4) == 4 &&
                (fonts & 2) == 2) {
            ((HBBurgerMenuConfigDelegate) mContext).setOnBurgerMenuConfig();
        }
    }

    /**
     * An inner class, so each Page needs an enclosing HBBurgerMenuConfig and is built only inside
     * it. The first constructor serves menu pages, the second sub pages, and the third profile
     * pages, which keep their server id while external stays false.
     */
    public class Page {
        public String url;
        public boolean external;
        public String label;
        public ArrayList<Page> subMenu;
        public int id;

        public Page(String url, boolean external, String label, ArrayList<Page> subMenu) {
            this.url = url;
            this.external = external;
            this.label = label;
            this.subMenu = subMenu;
            this.id = 0;
        }

        public Page(String url, boolean external, String label) {
            this.url = url;
            this.external = external;
            this.label = label;
            this.subMenu = null;
            this.id = 0;
        }

        public Page(String url, String label, ArrayList<Page> subMenu, int id) {
            this.url = url;
            this.external = false;
            this.label = label;
            this.subMenu = subMenu;
            this.id = id;
        }
    }
}
