/*
 * Exposes audio-effect control and HTTP fetching to JavaScript in a WebView through methods marked
 * with @JavascriptInterface. setNativeBass, setNativePreset and setNativeEqBands all drive the
 * same two lazily created effects on audio session 0, so whichever is called last decides the band
 * levels, bass strength and enabled flags. Each audio setter swallows exceptions, leaving the
 * effects as they were when creation or a call fails. fetchUrl returns a page body as text or
 * null, and release frees whichever effects exist.
 */
package com.jaltavex.app;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.webkit.JavascriptInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JaltavexNativeBridge {

    /**
     * Used only to post the activity itself as a Runnable to the UI thread; null after the
     * no-argument constructor, which makes onBackPressedAtRoot do nothing.
     */
    private MainActivity activity;
    /**
     * Created on first need with priority 0 on session 0 and then kept; zero levels or the flat
     * preset only disable it, so later calls reuse the same instance until release.
     */
    private BassBoost bassBoost = null;
    /**
     * Same lifecycle as bassBoost; if its constructor throws, it stays null and the next call
     * tries again.
     */
    private Equalizer equalizer = null;

    public JaltavexNativeBridge() {
        this.activity = null;
    }

    public JaltavexNativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setNativeBass(int level) {
        try {
            if (level > 0) {
                if (bassBoost == null) {
                    bassBoost = new BassBoost(0, 0);
                }
                // Maps a level of 0 to 15 onto the 0 to 1000 strength scale with integer division,
                // e.g. 6 gives 6000/15 = 400 and 20 gives 1333, clamped to 1000.
                short strength = (short) Math.min(1000, Math.max(0, level * 1000 / 15));
                bassBoost.setStrength(strength);
                bassBoost.setEnabled(true);
            } else {
                // Zero or negative levels only disable, so the previous strength stays set until
                // the next enable.
                if (bassBoost != null) bassBoost.setEnabled(false);
            }
        } catch (Exception e) {
            // Safe fallback
        }
    }

    @JavascriptInterface
    public void setNativePreset(String presetName) {
        try {
            // Null or "flat" disables both effects without creating either.
            if (presetName == null || presetName.equalsIgnoreCase("flat")) {
                if (equalizer != null) equalizer.setEnabled(false);
                if (bassBoost != null) bassBoost.setEnabled(false);
                return;
            }
            
            if (equalizer == null) {
                equalizer = new Equalizer(0, 0);
            }
            short numBands = equalizer.getNumberOfBands();
            // A device reporting no bands leaves everything untouched, since no loop could apply a
            // preset.
            if (numBands <= 0) return;

            short[] bandRange = equalizer.getBandLevelRange();
            // Band levels are in millibels; when the device range can't be read, ±1500 (±15 dB) is
            // used as the clamp bounds.
            short minLevel = (bandRange != null && bandRange.length >= 2) ? bandRange[0] : -1500;
            short maxLevel = (bandRange != null && bandRange.length >= 2) ? bandRange[1] : 1500;

            // Each preset sorts bands by center frequency into low, mid and high groups and writes
            // one fixed millibel level per group, clamping only against the bound that level's
            // sign could exceed. A name matching no branch creates the equalizer but changes no
            // level or enabled state.
            if (presetName.equalsIgnoreCase("bass")) {
                // Strong bass, flattened mids, slight highs
                for (short i = 0; i < numBands; i++) {
                    // getCenterFreq returns milliHertz, so dividing by 1000 gives Hz; a band
                    // centered at 60000 mHz becomes 60 Hz and falls in the low group.
                    int freq = equalizer.getCenterFreq(i) / 1000;
                    if (freq <= 250) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 800));
                    } else if (freq <= 2000) {
                        equalizer.setBandLevel(i, (short) Math.max(minLevel, -100));
                    } else {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 200));
                    }
                }
                equalizer.setEnabled(true);

                if (bassBoost == null) bassBoost = new BassBoost(0, 0);
                bassBoost.setStrength((short) 750);
                bassBoost.setEnabled(true);
            } 
            else if (presetName.equalsIgnoreCase("vocal")) {
                // Low end cuts, boosted mid range
                for (short i = 0; i < numBands; i++) {
                    int freq = equalizer.getCenterFreq(i) / 1000;
                    if (freq <= 250) {
                        equalizer.setBandLevel(i, (short) Math.max(minLevel, -200));
                    } else if (freq <= 3000) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 500));
                    } else {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 300));
                    }
                }
                equalizer.setEnabled(true);
                // Vocal cuts the lows, so a boost left on by an earlier call is switched off.
                if (bassBoost != null) bassBoost.setEnabled(false);
            }
            else if (presetName.equalsIgnoreCase("3d")) {
                // Moderate bass, light mids, boosted highs
                for (short i = 0; i < numBands; i++) {
                    int freq = equalizer.getCenterFreq(i) / 1000;
                    if (freq <= 250) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 400));
                    } else if (freq <= 2000) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 200));
                    } else {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 600));
                    }
                }
                equalizer.setEnabled(true);

                if (bassBoost == null) bassBoost = new BassBoost(0, 0);
                bassBoost.setStrength((short) 300);
                bassBoost.setEnabled(true);
            }
            else if (presetName.equalsIgnoreCase("club")) {
                // Strong bass, light mids, boosted highs
                for (short i = 0; i < numBands; i++) {
                    int freq = equalizer.getCenterFreq(i) / 1000;
                    if (freq <= 250) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 700));
                    } else if (freq <= 2000) {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 100));
                    } else {
                        equalizer.setBandLevel(i, (short) Math.min(maxLevel, 500));
                    }
                }
                equalizer.setEnabled(true);

                if (bassBoost == null) bassBoost = new BassBoost(0, 0);
                bassBoost.setStrength((short) 700);
                bassBoost.setEnabled(true);
            }
        } catch (Exception e) {
            // Safe fallback
        }
    }

    @JavascriptInterface
    public void setNativeEqBands(int bass, int mid, int treble) {
        try {
            // All three zero counts as flat: both effects are disabled and nothing is created.
            if (bass == 0 && mid == 0 && treble == 0) {
                if (equalizer != null) equalizer.setEnabled(false);
                if (bassBoost != null) bassBoost.setEnabled(false);
                return;
            }

            if (equalizer == null) {
                equalizer = new Equalizer(0, 0);
            }
            short numBands = equalizer.getNumberOfBands();
            if (numBands <= 0) return;

            short[] bandRange = equalizer.getBandLevelRange();
            short minLevel = (bandRange != null && bandRange.length >= 2) ? bandRange[0] : -1500;
            short maxLevel = (bandRange != null && bandRange.length >= 2) ? bandRange[1] : 1500;

            for (short i = 0; i < numBands; i++) {
                int freq = equalizer.getCenterFreq(i) / 1000; // in Hz
                short levelToSet;

                // The split points here are 300 Hz and 2500 Hz, wider than the presets' 250 and
                // 2000.
                if (freq <= 300) {
                    // Each input step is 100 mB (1 dB); with a range of -1500 to 1500, bass 5
                    // gives 500 and bass 20 gives 2000, clamped to 1500.
                    levelToSet = (short) (bass * 100);
                } else if (freq <= 2500) {
                    levelToSet = (short) (mid * 100);
                } else {
                    levelToSet = (short) (treble * 100);
                }

                levelToSet = (short) Math.min(maxLevel, Math.max(minLevel, levelToSet));
                equalizer.setBandLevel(i, levelToSet);
            }
            equalizer.setEnabled(true);

            // Positive bass also drives the boost on the same 15-step scale as setNativeBass, e.g.
            // 9 gives 600; zero or negative bass disables it while any negative band cut stays
            // applied.
            if (bass > 0) {
                if (bassBoost == null) bassBoost = new BassBoost(0, 0);
                bassBoost.setStrength((short) Math.min(1000, bass * 1000 / 15));
                bassBoost.setEnabled(true);
            } else {
                if (bassBoost != null) bassBoost.setEnabled(false);
            }
        } catch (Exception e) {
            // Safe fallback
        }
    }

    @JavascriptInterface
    public void onBackPressedAtRoot() {
        if (activity != null) {
            // Posts the activity's own run method to the UI thread, so the call from the
            // JavaScript thread returns at once.
            activity.runOnUiThread(activity);
        }
    }

    @JavascriptInterface
    public String fetchUrl(String targetUrl) {
        try {
            URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
            // Connecting waits at most 10 s and each read at most 15 s; a timeout throws and ends
            // in the null return.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.connect();
            
            // Any status other than 200 returns null, as does any exception from a malformed URL
            // or a network failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String inputLine;
                    // readLine drops line terminators and each line is re-joined with '\n', so
                    // "a\r\nb" comes back as "a\nb\n" with a trailing newline.
                    while ((inputLine = in.readLine()) != null) {
                        sb.append(inputLine).append('\n');
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Not exposed to JavaScript; releases the native resources of whichever effects were created.
     */
    public void release() {
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
    }
}
