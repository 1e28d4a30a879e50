/*
 * Robolectric tests for the bridge. Each test launches MainActivity and takes the bridge from its
 * WebView's JaltavexNative interface. Private equalizer and bassBoost fields are read by
 * reflection, and the equalizer is given five band centres and a level range before levels are
 * checked. The tests cover named presets, a single bass level, three-band settings and fetchUrl
 * against a local HTTP server.
 */
package com.jaltavex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JaltavexNativeBridgeTest {

    /**
     * One centre frequency per band, written to the equalizer by equalizer(); its length also sets
     * how many levels are read back.
     */
    private static final int[] CENTRE_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

    private JaltavexNativeBridge bridge;

    @Before
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (JaltavexNativeBridge) shadowOf(MainActivityTest.webViewOf(activity)).getJavascriptInterface("JaltavexNative");
    }

    /** Gives the equalizer that the bridge has made a phone's bands and the level range given. */
    private Equalizer equalizer(short min, short max) {
        // The field is read after a bridge call in each test, so the bridge has already created
        // the equalizer.
        Equalizer eq = ReflectionHelpers.getField(bridge, "equalizer");
        for (int band = 0; band < CENTRE_MILLIHERTZ.length; band++) {
            eq.setParameter(new int[] {Equalizer.PARAM_CENTER_FREQ, band}, new int[] {CENTRE_MILLIHERTZ[band]});
        }
        // The range is set after the centres, and expected levels are checked against it.
        eq.setParameter(new int[] {Equalizer.PARAM_LEVEL_RANGE}, new short[] {min, max});
        return eq;
    }

    private short[] levels(Equalizer eq) {
        short[] levels = new short[CENTRE_MILLIHERTZ.length];
        // The loop counter is a short because getBandLevel takes a short band index.
        for (short band = 0; band < levels.length; band++) levels[band] = eq.getBandLevel(band);
        return levels;
    }

    private BassBoost bassBoost() {
        return ReflectionHelpers.getField(bridge, "bassBoost");
    }

    @Test
    public void presets() {
        // This call comes before equalizer() so the bridge's equalizer exists when the helper
        // reads it.
        bridge.setNativePreset("vocal");
        Equalizer eq = equalizer((short) -1500, (short) 1500);
        bridge.setNativePreset("bass");
        // The two lowest bands share one level and the two highest share another; with a range of
        // ±1500, nothing here is clipped.
        assertArrayEquals(new short[] {800, 800, -100, 200, 200}, levels(eq));
        assertTrue(eq.getEnabled());
        assertEquals(750, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());

        bridge.setNativePreset("vocal");
        assertFalse(bassBoost().getEnabled());
        short[] vocal = levels(eq);
        // An unknown name leaves the band levels as they were and the equalizer still enabled.
        bridge.setNativePreset("unknown");
        assertArrayEquals(vocal, levels(eq));
        assertTrue(eq.getEnabled());

        // Upper-case FLAT is expected to disable the equalizer, and null to turn both effects off.
        bridge.setNativePreset("FLAT");
        assertFalse(eq.getEnabled());
        bridge.setNativePreset("bass");
        bridge.setNativePreset(null);
        assertFalse(eq.getEnabled());
        assertFalse(bassBoost().getEnabled());
    }

    @Test
    public void bassBoostLevels() {
        // A bass level of 6 is expected as strength 400; level 0 turns bass boost off.
        bridge.setNativeBass(6);
        assertEquals(400, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());
        bridge.setNativeBass(0);
        assertFalse(bassBoost().getEnabled());
    }

    @Test
    public void threeBands() {
        bridge.setNativeEqBands(1, 1, 1);
        Equalizer eq = equalizer((short) -1000, (short) 1000);
        // The expected levels show 100 level units per step: mid -3 gives -300 and treble 4 gives
        // 400 on the two top bands. Bass 12 would be 1200, but it is held at the 1000 maximum, and
        // bass boost reads 800.
        bridge.setNativeEqBands(12, -3, 4);
        assertArrayEquals(new short[] {1000, 1000, -300, 400, 400}, levels(eq));
        assertEquals(800, bassBoost().getRoundedStrength());
        assertTrue(bassBoost().getEnabled());

        // Negative bass keeps the equalizer on but turns bass boost off.
        bridge.setNativeEqBands(-2, 0, 0);
        assertTrue(eq.getEnabled());
        assertFalse(bassBoost().getEnabled());
        bridge.setNativeEqBands(12, 0, 0);
        // All zeros after a non-zero setting turns both effects off.
        bridge.setNativeEqBands(0, 0, 0);
        assertFalse(eq.getEnabled());
        assertFalse(bassBoost().getEnabled());
    }

    @Test
    public void fetch() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8);
            // Only /text returns 200; any other path gets 404 with the same body, and fetchUrl
            // must still return null for it.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/text") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("first line\nsecond line\n", bridge.fetchUrl(base + "/text"));
            assertNull(bridge.fetchUrl(base + "/missing"));
            // A malformed URL is expected to give null rather than throw.
            assertNull(bridge.fetchUrl("not a url"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
