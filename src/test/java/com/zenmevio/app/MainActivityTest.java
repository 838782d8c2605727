/*
 * Robolectric tests that run MainActivity, HBAuthentication and font loading against a local HTTP
 * server, started from stubs/ApiServer.java with stubs/config.json. The server is launched once
 * for the class and stopped afterwards. Before each test the configuration singleton is cleared,
 * so each test starts from a new one. idleUntil alternates idling the main looper with short
 * sleeps, so callbacks queued there run. openApp reads back the labels that the activity's
 * ListView ends up showing.
 */
package com.zenmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;
import com.zenmevio.app.operations.HBAuthentication;
import com.zenmevio.app.operations.HBBurgerMenuConfig;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app does, through MainActivity, against the API stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Same port that startServer probes.
     */
    private static final String HOST = "http://localhost:8080";
    /**
     * The main-menu labels that the server's config is expected to yield, in order.
     */
    private static final List<String> MENU = Arrays.asList("Live feed", "Groups", "Events");
    private static Process server;

    /** A delegate that counts how often it is told. */
    public static class CountingActivity extends MainActivity {
        /**
         * Counts calls instead of filling a list, so tests can check that the delegate was told
         * exactly once.
         */
        public int told;

        @Override
        public void setOnBurgerMenuConfig() {
            told++;
        }
    }

    /**
     * Reads the file again on each call, so a test may change the returned object without
     * affecting other tests.
     */
    public static JSONObject stubConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Up to 300 tries at 100 ms each, about 30 seconds. If a server already listens, it is
        // reused. Otherwise the first failed connect starts one, and later failures just wait for
        // it.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (IOException notYet) {
                if (server == null) {
                    // Runs the server as a single-file source program with the current JDK's java,
                    // writing its output to target/api-server.log.
                    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                            "stubs/ApiServer.java", "stubs/config.json").redirectErrorStream(true)
                            .redirectOutput(new File("target/api-server.log")).start();
                }
                Thread.sleep(100);
            }
        }
        // Reached only when no connection succeeded on any try.
        fail("the API stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        // server stays null when a server was already listening, and that one is left running.
        if (server != null) {
            server.destroy();
        }
    }

    @Before
    public void forgetInstance() {
        // Clears the static singleton so the next getInstance call builds a new configuration.
        HBBurgerMenuConfig.instance = null;
    }

    private static SharedPreferences prefs() {
        // The same preferences file that HBAuthentication writes, opened through the Robolectric
        // application.
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 seconds. A timeout is not reported here; the
        // caller's assertions catch it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs work queued after the condition first held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity and returns the menu labels it shows. */
    private static List<String> openApp() throws InterruptedException {
        // setup() drives onCreate, which starts the configuration request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the ListView the only child of the content frame.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil(() -> list.getAdapter() != null);
        List<String> labels = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The adapter can still be null after a timeout; the list then comes back empty and the
        // assertion shows the difference.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            labels.add((String) adapter.getItem(i));
        }
        System.out.println("MainActivity shows the menu " + labels);
        return labels;
    }

    @Test
    public void opensTheAppWithTheStoredToken() throws Exception {
        // Stores a token before opening; the second assertion checks that opening the app left it
        // unchanged.
        new HBAuthentication(RuntimeEnvironment.getApplication(), HOST).getResponse();
        idleUntil(() -> prefs().contains("USER_ACCESS_TOKEN"));
        String token = prefs().getString("USER_ACCESS_TOKEN", null);

        assertEquals(MENU, openApp());
        assertEquals(token, prefs().getString("USER_ACCESS_TOKEN", null));
    }

    @Test
    public void tellsEachActivityThatOpensTheMenu() throws Exception {
        assertEquals(MENU, openApp());
        // The singleton is not cleared between the two openings, and the second activity must
        // still show the menu.
        assertEquals(MENU, openApp());
    }

    @Test
    public void fetchesATokenWhenNoneIsStored() throws Exception {
        // No token is written beforehand, so opening must have fetched one with an expiry in the
        // future.
        assertEquals(MENU, openApp());
        assertFalse(prefs().getString("USER_ACCESS_TOKEN", "").isEmpty());
        assertTrue(prefs().getLong("USER_TOKEN_EXPIRE_AT", 0) > System.currentTimeMillis());
    }

    @Test
    public void replacesATokenThatTheServerRefuses() throws Exception {
        // A token the server never issued, given a future expiry, passes isRevokAccessToken. The
        // server answers such a token with 401, and the app must then replace it.
        prefs().edit().putString("USER_ACCESS_TOKEN", "not-issued")
                .putLong("USER_TOKEN_EXPIRE_AT", System.currentTimeMillis() + 60000).commit();

        assertEquals(MENU, openApp());
        String token = prefs().getString("USER_ACCESS_TOKEN", "not-issued");
        assertFalse(token.isEmpty() || token.equals("not-issued"));
    }

    /** Parses the stand-in's config under a new font name, so that the fonts are downloaded. */
    private static CountingActivity loadFonts(JSONObject response, String fontName) throws Exception {
        // Built without setup, so onCreate does not run and only the parse below sends requests.
        CountingActivity activity = Robolectric.buildActivity(CountingActivity.class).get();
        response.getJSONObject("branding").getJSONObject("font").put("name", fontName);
        assertTrue(new HBBurgerMenuConfig(activity, new RequestParams()).setBurgerMenuConfig(response));
        idleUntil(() -> activity.told > 0);
        return activity;
    }

    @Test
    public void deliversTheThreeFontsThenTellsTheDelegateOnce() throws Exception {
        assertEquals(1, loadFonts(stubConfig(), "three fonts").told);
        assertNotNull(HBBurgerMenuConfig.getFontFront());
        assertNotNull(HBBurgerMenuConfig.getSemiBoldFontFront());
        // Distinct objects show that bold came from its own file rather than from the semi-bold
        // fallback.
        assertNotSame(HBBurgerMenuConfig.getSemiBoldFontFront(), HBBurgerMenuConfig.getBoldFontFront());
    }

    @Test
    public void aFailedFontStillTellsTheDelegate() throws Exception {
        JSONObject response = stubConfig();
        // Points bold at a file the test expects to fail to download.
        response.getJSONObject("branding").getJSONObject("font").getJSONObject("urls")
                .put("bold", HOST + "/fonts/Missing-Bold.ttf");

        assertEquals(1, loadFonts(response, "bold missing").told);
        assertNotNull(HBBurgerMenuConfig.getSemiBoldFontFront());
        // With bold failed, the bold getter returns the very same semi-bold typeface.
        assertSame(HBBurgerMenuConfig.getSemiBoldFontFront(), HBBurgerMenuConfig.getBoldFontFront());
    }
}
