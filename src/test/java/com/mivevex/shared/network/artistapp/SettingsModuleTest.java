/*
 * Runs SettingsModule requests against a server started per test, and turns the server's errors
 * into SettingsExceptionType values through mapGsonError and errorToType. The tests save settings
 * and see the new name in a later band sync, hit each validation error in turn, set the band image
 * from a file first sent through UploadModule and then delete it, and ask for place and tag
 * suggestions. The image test logs in with loginArtist because the upload needs what that login's
 * sync brings; the suggestion test makes no login.
 */
package com.mivevex.shared.network.artistapp;

import static com.mivevex.artistapp.ArtistTestSession.BAND_ID;
import static com.mivevex.artistapp.ArtistTestSession.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.text.SpannableStringBuilder;

import com.mivevex.artistapp.ArtistApi;
import com.mivevex.artistapp.ArtistTestSession;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ApiRequest;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/**
 * Band settings, the band image and the place and tag autocomplete of the artist app against the
 * stand-in server, with the server's settings errors mapped to their SettingsExceptionType.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsModuleTest {
    private StubServer server;
    /**
     * Built on API.getInstance(), the same instance the image test takes its UploadModule from.
     */
    private final SettingsModule settings = new SettingsModule(API.getInstance());

    @Before
    public void setUp() throws Exception {
        server = ArtistTestSession.startServer();
    }

    @After
    public void tearDown() {
        ArtistTestSession.logout();
        server.stop();
    }

    @Test
    public void settingsAreSavedAndTheNextSyncSeesThem() throws Exception {
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        SettingsModule.UpdateSettingsResponse response = call(settings.updateSettings(new SettingsModule.UpdateSettingsParams(
                BAND_ID, "Glass Harbour", "Synths by the sea.", "Lisbon, Portugal", 2L, "Synthwave, Dream Pop",
                new String[] {"glassharbor.example"})));
        // The tags come back in the results lowercased.
        assertEquals("synthwave, dream pop", response.getResults());
        // A later band sync returns the new name, so the save reached the server and not only the
        // response.
        assertEquals("Glass Harbour",
                call(ArtistApi.getInstance().bandSync(BAND_ID, new Date(), null)).band.getName());
    }

    @Test
    public void settingsErrorsMapToTheirType() throws Exception {
        ArtistTestSession.login(ArtistTestSession.USERNAME, ArtistTestSession.PASSWORD);
        // One character over MAX_BIO_LENGTH, the shortest bio the server must refuse.
        char[] longBio = new char[SettingsModule.MAX_BIO_LENGTH + 1];
        Arrays.fill(longBio, 'a');
        // A single params object is reused: each step repairs the field that failed before it sets
        // up the next error, so every call fails on the field just changed.
        SettingsModule.UpdateSettingsParams params = new SettingsModule.UpdateSettingsParams(BAND_ID);
        // A name of a single space counts as empty.
        params.setName(" ");
        assertEquals(SettingsModule.SettingsExceptionType.NameEmpty, errorOf(params));
        params.setName("Glass Harbor");
        params.setBio(new String(longBio));
        assertEquals(SettingsModule.SettingsExceptionType.BioTextTooLong, errorOf(params));
        params.setBio("Synths.");
        // 999 is a genre the server does not know.
        params.setGenreID(999);
        assertEquals(SettingsModule.SettingsExceptionType.GenreIdBad, errorOf(params));
        // a negative genre means none: the band keeps its own
        params.setGenreID(-1);
        // Only the second entry is malformed, and this gives SiteBadFormat_1.
        params.setSites(new String[] {"glassharbor.example", "not a site"});
        assertEquals(SettingsModule.SettingsExceptionType.SiteBadFormat_1, errorOf(params));
        // Six well-formed sites exceed the limit, which gives SiteTooMany.
        params.setSites(new String[] {"a.example", "b.example", "c.example", "d.example", "e.example", "f.example"});
        assertEquals(SettingsModule.SettingsExceptionType.SiteTooMany, errorOf(params));
        // codes the settings don't know map to nothing
        assertNull(settings.errorToType("forbidden"));
    }

    @Test
    public void bandImageIsSetFromAnUploadAndDeleted() throws Exception {
        // the artist login's sync brings the server info with the upload host
        ArtistTestSession.loginArtist();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
        // uploadFile builds the upload request; call sends it and returns the host's id and hash.
        ApiRequest<UploadModule.UploadResponse> upload =
                API.getInstance().getUploadModule().uploadFile("file", "band.png", "image/png", png);
        UploadModule.UploadResponse uploaded = call(upload);
        // The band image id returned equals the upload's string id parsed as a long.
        SettingsModule.SetProfileImageResponse set = call(settings.setSolroLorImage(BAND_ID, uploaded));
        assertEquals(Long.parseLong(uploaded.getID()), set.getImageID().id);
        // Any failure here would throw from call and fail the test.
        call(settings.deleteSolroLorImage(BAND_ID));

        // an upload the host never stored is refused as a missing file
        UploadModule.UploadResponse unknown = BCGsonFrom("{\"id\":\"424242\",\"hash\":\"nope\"}");
        try {
            call(settings.setSolroLorImage(BAND_ID, unknown));
            fail("an unknown upload became the band image");
        } catch (GsonErrorResponseException e) {
            // mapGsonError turns the HTTP error into a SettingsException whose type is
            // BioImageFileMissing.
            assertEquals(SettingsModule.SettingsExceptionType.BioImageFileMissing, settings.mapGsonError(e).getType());
        }
    }

    @Test
    public void placesAndTagsAreSuggestedForTypedText() throws Exception {
        // the text of an input field, as the user types it
        List<String> places = new ArrayList<>();
        // Collects the full name of each suggested place; exactly one is expected for this text.
        for (SettingsModule.LocationItem item : call(settings.locationSearch(new SpannableStringBuilder("Porto"))).getResults()) {
            places.add(item.getFullName());
        }
        assertEquals(Arrays.asList("Porto, Portugal"), places);
        // A coordinates string is looked up to a single place name.
        assertEquals("Lisbon, Portugal", call(settings.locationLookup("38.7, -9.1")).getResult());

        // Tag suggestions arrive as TagItem objects, each with an id and a name.
        SettingsModule.TagItem[] tags = call(settings.tagSearch(new SpannableStringBuilder("synth"))).getResults();
        assertEquals(1, tags.length);
        assertEquals(102, tags[0].getID());
        assertEquals("synthwave", tags[0].getName());
    }

    /**
     * Returns the mapped type, or null when mapGsonError maps the error to no SettingsException;
     * an accepted save fails the test, and errors other than GsonErrorResponseException propagate.
     */
    private SettingsModule.SettingsExceptionType errorOf(SettingsModule.UpdateSettingsParams params) throws Exception {
        try {
            call(settings.updateSettings(params));
        } catch (GsonErrorResponseException e) {
            SettingsModule.SettingsException mapped = settings.mapGsonError(e);
            return mapped == null ? null : mapped.getType();
        }
        throw new AssertionError("the settings were taken");
    }

    /**
     * Parses the JSON with the app's custom Gson, giving an upload response the server never
     * issued.
     */
    private static UploadModule.UploadResponse BCGsonFrom(String json) {
        return com.mivevex.shared.util.BCGson.getCustomGson().fromJson(json, UploadModule.UploadResponse.class);
    }
}
