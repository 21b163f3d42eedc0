package com.mivevex.androix.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.discover.model.DiscoverSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * How a discover spec becomes the discover call's parameters, and how loose link arguments and
 * its key form become a spec.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverSpecArgsTest {

    private static Map<String, String> args(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map<String, String> params(DiscoverSpec spec) {
        return spec.toArgs(FanApp.getInstance());
    }

    @Test
    public void genreTagAndSubgenreArguments() {
        // a genre with a subgenre: both go out
        Map<String, String> sub = params(new DiscoverSpec(1, args("g", "electronic", "u", "synthwave"), null));
        assertEquals("electronic", sub.get("g"));
        assertEquals("synthwave", sub.get("t"));
        assertEquals("top", sub.get("s"));

        // a plain genre is sent as the genre only
        DiscoverSpec genre = new DiscoverSpec();
        genre.setValue("g", "jazz");
        assertEquals("jazz", params(genre).get("g"));
        assertFalse(params(genre).containsKey("t"));

        // a tag crowds out genre and subgenre; a subgenre without genre counts as a tag
        Map<String, String> tag = params(new DiscoverSpec(1, args("t", "lo-fi", "g", "folk", "u", "x"), null));
        assertEquals("lo-fi", tag.get("t"));
        assertFalse(tag.containsKey("g"));
        assertEquals("lo-fi", params(new DiscoverSpec(1, args("u", "lo-fi"), null)).get("t"));

        // a tag that names a main genre becomes the genre
        DiscoverSpec named = new DiscoverSpec("rock");
        assertEquals("rock", named.mGenre);
        assertNull(named.mTag);
    }

    @Test
    public void placeAndFormatArguments() {
        DiscoverSpec spec = new DiscoverSpec();
        spec.setValue("f", "vinyl");
        spec.setValue("l", "lisbon");
        assertEquals("lisbon", params(spec).get("l"));
        assertEquals("true", params(spec).get("emulate_loc"));
        assertEquals("vinyl", params(spec).get("f"));

        // a place from the geonames replaces the typed location, and the other way round
        spec.setValue("gn", "9001001");
        assertEquals("9001001", params(spec).get("gn"));
        assertFalse(params(spec).containsKey("l"));
        spec.setValue("l", "porto");
        assertFalse(params(spec).containsKey("gn"));
        assertEquals("porto", params(spec).get("l"));
    }

    @Test
    public void keyFormRoundTrips() {
        DiscoverSpec spec = new DiscoverSpec();
        spec.setValue("g", "folk");
        spec.setValue("u", "chamber-folk");
        spec.setValue("gn", "9001002");
        spec.setValue("f", "cassette");
        DiscoverSpec back = DiscoverSpec.fromKey(spec.toKey());
        assertEquals(spec, back);
        assertEquals(params(spec), params(back));
    }

    @Test
    public void keyFormOfALinkWithoutFormatSendsNoFormat() {
        DiscoverSpec spec = new DiscoverSpec(1, args("g", "folk"), null);
        DiscoverSpec back = DiscoverSpec.fromKey(spec.toKey());
        assertFalse(back.hasFormat());
        assertEquals(params(spec), params(back));
    }
}
