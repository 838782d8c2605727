/*
 * Robolectric tests of HBBurgerMenuConfig's parsing, static getters, font fallback and retry, plus
 * HBAuthentication's expiry check. setUp gives each test a CountingActivity as delegate, a new
 * config object and a parsed copy of stubs/config.json with its font URLs removed. Without those
 * URLs no fonts are fetched, so parsing needs no server. The last test runs its own in-process
 * HttpServer on a free port, answering the token path and failing the config path.
 */
package com.zenmevio.app.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;

import com.loopj.android.http.RequestParams;
import com.zenmevio.app.MainActivityTest;
import com.zenmevio.app.MainActivityTest.CountingActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reading the config, and the rules it rests on, without the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HBBurgerMenuConfigTest {
    private CountingActivity activity;
    private HBBurgerMenuConfig config;
    private JSONObject response;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(CountingActivity.class).get();
        config = new HBBurgerMenuConfig(activity, new RequestParams());
        response = MainActivityTest.stubConfig();
        // Without font URLs nothing is downloaded and the delegate is told at once.
        response.getJSONObject("branding").getJSONObject("font").put("name", "no urls").remove("urls");
    }

    /**
     * Same label extraction as MainActivity.setOnBurgerMenuConfig, so pages can be compared by
     * label.
     */
    private static List<String> labels(List<HBBurgerMenuConfig.Page> pages) {
        List<String> labels = new ArrayList<String>();
        for (HBBurgerMenuConfig.Page page : pages) {
            labels.add(page.label);
        }
        return labels;
    }

    @Test
    public void readsTheConfig() {
        // true means the parse succeeded; with no font URLs the delegate is told exactly once.
        assertTrue(config.setBurgerMenuConfig(response));
        assertEquals(1, activity.told);

        // The getters are static, so they return what the most recent parse stored.
        assertEquals(Arrays.asList("#1E3A5F", "#FFFFFF", "#2E7D32", "#1565C0"), Arrays.asList(
                HBBurgerMenuConfig.getColorMobileHeaderFront(), HBBurgerMenuConfig.getColorItem(),
                HBBurgerMenuConfig.getColorButtonPrimary(), HBBurgerMenuConfig.getColorLink()));
        assertEquals("http://localhost:8080/images/logo.png", HBBurgerMenuConfig.getLogoUrl().toString());
        assertEquals(45.764, HBBurgerMenuConfig.getUserLastLocation().getLatitude(), 1e-9);
        assertEquals(4.8357, HBBurgerMenuConfig.getUserLastLocation().getLongitude(), 1e-9);
        assertTrue(HBBurgerMenuConfig.getPeopleDirectorySettings().enabled);
        assertEquals("People", HBBurgerMenuConfig.getPeopleDirectorySettings().label);
        assertEquals("Members on the map", HBBurgerMenuConfig.getPeopleDirectoryTextTranslation().mapViewTitle);
        assertEquals("Write a message", HBBurgerMenuConfig.getPeopleDirectoryTextTranslation().sendMessage);
        assertEquals("Close menu", HBBurgerMenuConfig.getAccessibilityLabel().collapseMenu);

        assertEquals("Alex Martin", HBBurgerMenuConfig.getUserName());
        assertEquals("Community manager", HBBurgerMenuConfig.getUserHeadLine());
        assertEquals("http://localhost:8080/images/alex.png", HBBurgerMenuConfig.getUserImageProfile().toString());
        assertEquals("/messages/inbox", HBBurgerMenuConfig.getMessagingPath());
        assertEquals("/notifications/all", HBBurgerMenuConfig.getNotificationPath());
        assertEquals(Arrays.asList("Edit my profile", "Contact us", "Log out"),
                labels(HBBurgerMenuConfig.getProfileSettings()));
        // Sub-menus hang off each Page; the first profile entry has a single child.
        assertEquals(Arrays.asList("Photo"), labels(HBBurgerMenuConfig.getProfileSettings().get(0).subMenu));

        assertEquals(Arrays.asList("Live feed", "Groups", "Events"), labels(HBBurgerMenuConfig.getMenuItem()));
        HBBurgerMenuConfig.Page groups = HBBurgerMenuConfig.getMenuItem().get(1);
        assertEquals(Arrays.asList("My groups", "Blog"), labels(groups.subMenu));
        // The second entry of the groups sub-menu is flagged external.
        assertTrue(groups.subMenu.get(1).external);
        assertTrue(HBBurgerMenuConfig.isLiveFeedActivated());
        assertEquals("http://localhost:8080/", HBBurgerMenuConfig.getLandingPage());
        assertEquals(3, HBBurgerMenuConfig.getUnreadMessages());
        assertEquals(7, HBBurgerMenuConfig.getUnreadNotifications());

        assertEquals(Arrays.asList("Home", "Menu", "Alerts", "Post", "Nearby"), Arrays.asList(
                HBBurgerMenuConfig.getHomeLabel(), HBBurgerMenuConfig.getMenuLabel(),
                HBBurgerMenuConfig.getNotificationsLabel(), HBBurgerMenuConfig.getCreateLabel(),
                HBBurgerMenuConfig.getAroundMeLabel()));
        assertEquals("/share/new", HBBurgerMenuConfig.getSharePath());
    }

    @Test
    public void aMissingProfileFailsTheParse() {
        // Without profile, setBurgerMenuConfig returns false and the delegate is never told.
        response.remove("profile");

        assertFalse(config.setBurgerMenuConfig(response));
        assertEquals(0, activity.told);
    }

    @Test
    public void aProfilePageWithoutUrlIsKeptOnlyForTheId2MailTo() throws Exception {
        // Two profile pages, neither with a url. Only the one with id 2 is kept, and its mail_to
        // becomes its url.
        response.getJSONObject("profile").put("pages", new JSONArray(
                "[{\"id\": 4, \"label\": \"Help\", \"mail_to\": \"mailto:help@zenmevio.example\"},"
                        + "{\"id\": 2, \"label\": \"Contact us\", \"mail_to\": \"mailto:support@zenmevio.example\"}]"));

        assertTrue(config.setBurgerMenuConfig(response));
        assertEquals(1, HBBurgerMenuConfig.getProfileSettings().size());
        HBBurgerMenuConfig.Page contact = HBBurgerMenuConfig.getProfileSettings().get(0);
        assertEquals("mailto:support@zenmevio.example", contact.url);
        assertEquals(2, contact.id);
    }

    @Test
    public void theLiveFeedFollowsTheHomePage() throws Exception {
        // Kept so it can be put back after the remove below.
        JSONArray pages = response.getJSONArray("pages");
        assertTrue(config.setBurgerMenuConfig(response));
        assertTrue(HBBurgerMenuConfig.isLiveFeedActivated());

        response.remove("pages");
        assertTrue(config.setBurgerMenuConfig(response));
        assertFalse(HBBurgerMenuConfig.isLiveFeedActivated());

        // Re-parses with pages restored, then drops just the first element.
        response.put("pages", pages);
        assertTrue(config.setBurgerMenuConfig(response));
        // The other pages remain, yet the flag turns off, so it rests on that first entry.
        pages.remove(0);
        assertTrue(config.setBurgerMenuConfig(response));
        assertFalse(HBBurgerMenuConfig.isLiveFeedActivated());
    }

    @Test
    public void theSharePathNeedsATrueStatus() throws Exception {
        JSONObject share = response.getJSONObject("navbar").getJSONObject("share");
        // With status false, the share path is empty.
        share.put("status", false);
        assertTrue(config.setBurgerMenuConfig(response));
        assertEquals("", HBBurgerMenuConfig.getSharePath());

        // A parse with a true status comes first, so the following empty path shows that a missing
        // status clears it again rather than keeping the earlier value.
        share.put("status", true);
        assertTrue(config.setBurgerMenuConfig(response));
        share.remove("status");
        assertTrue(config.setBurgerMenuConfig(response));
        assertEquals("", HBBurgerMenuConfig.getSharePath());
    }

    @Test
    public void boldFallsBackToSemiBold() {
        // Type 2 succeeds and type 4 fails, after which the bold getter returns the type-2
        // typeface. A later type-4 success replaces it.
        config.onSuccessDownloadFont(Typeface.MONOSPACE, 2);
        config.onFailureDownloadFont(4);
        assertSame(Typeface.MONOSPACE, HBBurgerMenuConfig.getBoldFontFront());

        config.onSuccessDownloadFont(Typeface.DEFAULT_BOLD, 4);
        assertSame(Typeface.DEFAULT_BOLD, HBBurgerMenuConfig.getBoldFontFront());
    }

    @Test
    public void theTokenIsRevokedWhenMissingOrExpired() {
        HBAuthentication auth = new HBAuthentication(activity, "http://localhost:8080");
        SharedPreferences prefs = activity.getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        // Fresh preferences hold no token, so the token counts as revoked.
        assertTrue(auth.isRevokAccessToken());

        // A token valid for one more minute is not revoked.
        prefs.edit().putString("USER_ACCESS_TOKEN", "token")
                .putLong("USER_TOKEN_EXPIRE_AT", System.currentTimeMillis() + 60000).commit();
        assertFalse(auth.isRevokAccessToken());

        // Moving the expiry 1 ms into the past revokes it.
        prefs.edit().putLong("USER_TOKEN_EXPIRE_AT", System.currentTimeMillis() - 1).commit();
        assertTrue(auth.isRevokAccessToken());
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        // json.length() equals the byte count only for ASCII text, which every body in this test
        // is.
        exchange.sendResponseHeaders(status, json.length());
        exchange.getResponseBody().write(json.getBytes());
        exchange.close();
    }

    @Test
    public void aConfigThatKeepsFailingIsRetriedOnce() throws Exception {
        AtomicInteger configRequests = new AtomicInteger();
        // Port 0 asks the OS for a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Always hands out a 60-second token, so any failure comes from the config path.
        server.createContext("/oauth/token", exchange -> answer(exchange, 200, "{\"access_token\":\"t\",\"expires_in\":60}"));
        server.createContext("/api/burger-menu/config", exchange -> {
            configRequests.incrementAndGet();
            answer(exchange, 500, "{\"error\":\"down\"}");
        });
        server.start();
        try {
            // host is protected in HBOperation and reachable from this package; it points the
            // config at the local server.
            config.host = "http://localhost:" + server.getAddress().getPort();
            config.getResponse();
            MainActivityTest.idleUntil(() -> configRequests.get() >= 2);
            // After the second request, idles 40 more rounds of 25 ms, about one second, to give a
            // third request time to appear. Exactly two requests means one retry and then a stop,
            // and the delegate is never told.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(2, configRequests.get());
            assertEquals(0, activity.told);
        } finally {
            // Stops at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
