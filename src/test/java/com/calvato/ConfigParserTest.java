/*
 * Plain JUnit tests, with no Robolectric, of how ConfigParser turns playGroupe's JSON into
 * EyeBackendParams. parse fills the HTTPS and ADDRESS placeholders of one config, so each case
 * varies only the scheme and address. The first test covers host and port splitting, scheme
 * defaults, layout quality, and rejected input. The second covers how a search status list
 * replaces the timeline.
 */
package com.calvato;

import com.core.calvato.EyeBackendParams;
import com.core.calvato.cordova.plugin.ConfigParser;
import com.core.calvato.json.JSONArray;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules by which playGroupe's config becomes the player's params. */
public class ConfigParserTest {
    /**
     * The layout's profile is the placeholder :quality:, which option.qualityLayout is expected to
     * fill.
     */
    private static final String CONFIG = "{\"layout\":[{\"show\":{\"id\":\"camera:1\",\"profile\":\":quality:\"}}],\"https\":HTTPS,"
            + "\"address\":\"ADDRESS\",\"username\":\"admin\",\"password\":\"secret\",\"osd\":\"Gate\",\"id\":\"camera:1\",\"language\":\"it\","
            + "\"name\":\"Gate\",\"search\":true,\"time_start\":\"20261212090000\",\"groupTap\":false,\"option\":{\"qualityLayout\":\"high\"},"
            + "\"groupcamera\":[{\"id\":\"camera:1\",\"dbid\":\"1\"}],\"allow_search\":true}";

    private static EyeBackendParams parse(boolean https, String address) {
        return ConfigParser.ParseConfig(CONFIG.replace("HTTPS", "" + https).replace("ADDRESS", address));
    }

    @Test
    public void configBecomesParams() {
        EyeBackendParams p = parse(false, "127.0.0.1:8090");
        assertEquals("127.0.0.1", p.getAddress());
        assertEquals(8090, p.getPort());
        assertEquals("http", p.getConnection());
        // The layout gets the profile filled in as high, while the template layout keeps the
        // placeholder for later substitution.
        assertTrue(p.getLayout().contains("\"profile\":\"high\""));
        assertTrue(p.getTemplateLayout().contains(":quality:"));
        assertEquals("20261212090000", p.getTime_start());
        assertFalse(p.getSwitchConf("next"));
        assertEquals("false", p.getAutoplay());
        // The initial timeline: the placeholder point padded with one at the current time.
        assertEquals(2, p.getTimeLine().get(0).points.size());

        // An address with no port under https defaults to port 443.
        EyeBackendParams secure = parse(true, "dvr.example");
        assertEquals("https", secure.getConnection());
        assertEquals(443, secure.getPort());

        // A port that is not a number makes the whole parse return null, as does a config holding
        // only an empty layout.
        assertNull(parse(false, "127.0.0.1:port"));
        assertNull(ConfigParser.ParseConfig("{\"layout\":[]}"));
    }

    @Test
    public void searchStatusReplacesTimeline() {
        EyeBackendParams p = parse(false, "127.0.0.1");
        // The three entries replace the whole timeline with a single one.
        ConfigParser.updateTimelinePoints(p, new JSONArray("[{\"date\":\"2026-12-12 09:00:00\",\"type\":\"REC\"},"
                + "{\"date\":\"2026-12-12 09:20:00\",\"type\":\"MOTION\"},{\"date\":\"2026-12-12 09:30:00\",\"type\":\"UNKNOWN\"}]"));
        assertEquals(1, p.getTimeLine().size());
        // The unknown type is dropped; REC is 1, MOTION 2.
        assertEquals(2, p.getTimeLine().get(0).points.size());
        assertEquals(1, p.getTimeLine().get(0).points.get(0).type);
        assertEquals(2, p.getTimeLine().get(0).points.get(1).type);
        // The two kept points are twenty minutes apart, so a difference of 1200 shows that
        // timestamps count seconds.
        assertEquals(20 * 60, p.getTimeLine().get(0).points.get(1).timestamp - p.getTimeLine().get(0).points.get(0).timestamp);
    }
}
