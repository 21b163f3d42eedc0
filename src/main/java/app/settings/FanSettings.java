/*
 * Keeps the app's user settings and a cached copy of the signed-in identity in the default
 * SharedPreferences. Typed getters fall back to defaults in SettingsKeys, and setters write
 * through small put helpers. Construction pushes the stored HTTP delay and upload credentials into
 * the network layer. It also registers a bootstrap listener that replaces those credentials when
 * the server sends new ones, and observes the app logger so that an AccountChangeEvent wipes the
 * identity. Email opt-in choices live only in memory: fetchEmailOpts loads them through one shared
 * promise, and setEmailOpt changes them at once and sends the change in the background.
 */
package app.settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mivevex.androix.FanApp;
import com.mivevex.androix.imager.Imager;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.fanapp.settings.data.EmailOptsResponse;
import com.mivevex.fanapp.sync.data.BootstrapResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Callable;

import app.account.AccountChangeEvent;

import app.api.ApiClient;

import app.startup.BootstrapController;

import services.AppServices;
import com.mivevex.shared.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanSettings
implements Observer, IdentityInfo
{
    private static final BCLog LOG = BCLog.rootLog;

    private final SharedPreferences prefs;
    private final FanApp app;

    /**
     * The fetch in flight, handed to every caller until it completes. The completion callback sets
     * it back to null on the main thread, so the next call after that starts a new request.
     */
    private Promise<List<EmailOptsResponse.EmailOpt>> optsPromise = null;

    /**
     * Last known opt-in list; null until a fetch has mapped a response, and setEmailOpt does
     * nothing while it is null. Volatile because it is written from background work and read from
     * callers' threads.
     */
    private volatile List<EmailOptsResponse.EmailOpt> opts;

    /**
     * The preferences must be assigned before initServerInfo, which reads the stored delay and
     * upload values through them.
     */
    public FanSettings()
    {
        app = FanApp.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences( app );

        initServerInfo();

        // The same instance is kept in bootstrapListener and registered with the bootstrap
        // controller, so later bootstrap responses reach updateUploadInfo on this object.
        bootstrapListener = new BootstrapListenerImpl( this );
        AppServices.getBootstrapController().addListener( bootstrapListener );

        // Registers with the logger's Observable; update reacts only to AccountChangeEvent data.
        FanApp.logger.addObserver( this );
    }

    public long getHttpDelay()
    {
        // Defaults to 0 when nothing was stored.
        return prefs.getLong( SettingsKeys.PREF_HTTP_DELAY, 0 );
    }

    public void setHttpDelay( long httpDelay )
    {
        putLongPref( SettingsKeys.PREF_HTTP_DELAY, httpDelay );
        // Also applied to the network manager at once, so the new delay takes effect now rather
        // than only when initServerInfo reapplies the stored value on the next construction.
        NetworkManager.getInstance().setHttpDelay( httpDelay );
    }

    public int getMaxNavDepth()
    {
        return prefs.getInt( SettingsKeys.PREF_MAX_NAV_DEPTH, SettingsKeys.DEFAULT_MAX_NAV_DEPTH );
    }

    public void resetNavDepth()
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Stores 0, which equals DEFAULT_MAX_NAV_DEPTH, so getMaxNavDepth afterwards reads the
        // same as when nothing was stored.
        prefsEditor.putInt( SettingsKeys.PREF_MAX_NAV_DEPTH, 0 );

        prefsEditor.apply();
    }

    /**
     * Because the default is null, a missing key returns null. A stored value that fails to parse
     * as a JSON array is logged and also gives null.
     */
    public JSONArray getSubscriptionInfo()
    {
        String val = prefs.getString( SettingsKeys.PREF_SUBSCRIPTION_INFO, SettingsKeys.DEFAULT_SUBSCRIPTION_INFO );
        if ( val == null )
        {
            return null;
        }
        else
        {
            try
            {
                JSONArray subscriptionInfo = new JSONArray( val );
                return subscriptionInfo;
            }
            catch ( JSONException e )
            {
                LOG.error( e, "Error parsing subscription info." );
            }
        }

        return null;
    }

    public void setSubscriptionInfo( JSONArray subscriptionInfo )
    {
        if ( subscriptionInfo != null )
        {
            putStringPref( SettingsKeys.PREF_SUBSCRIPTION_INFO, subscriptionInfo.toString() );
        }
        else
        {
            // Passing null to putString removes the key, so the getter then falls back to its null
            // default.
            putStringPref( SettingsKeys.PREF_SUBSCRIPTION_INFO, null );
        }
    }

    public void setSubscriptionCount( long subscriptionCount )
    {
        putLongPref( SettingsKeys.PREF_SUBSCRIPTION_COUNT, subscriptionCount );
    }

    public long getSubscriptionCount()
    {
        // Returns -1 when the count was never stored, which tells an unknown count apart from the
        // 0 that resetIdentity writes.
        return prefs.getLong( SettingsKeys.PREF_SUBSCRIPTION_COUNT, -1 );
    }

    /**
     * Runs once per construction. It reapplies the persisted HTTP delay and publishes a ServerInfo
     * built from the stored upload values, which stay at their null defaults until a bootstrap has
     * stored them.
     */
    private void initServerInfo()
    {
        NetworkManager.getInstance().setHttpDelay( getHttpDelay() );

        if ( !TextUtils.isEmpty( "" ) && API.getEnvironment() == API.Environment.PROD )
        {
            API.setEnvKey( "" );
        }

        ServerInfo.update( new ServerInfo( getUploadUrl(), getUploadSignature(), getUploadPolicy(), Imager.getSiteRoot(), false ) );
    }

    /**
     * Called when the account changes, and puts every identity value back to an empty state. Most
     * values match the SettingsKeys defaults. The subscription count becomes 0 rather than -1, and
     * the username is removed (null) so its getter returns the default empty string.
     */
    public void resetIdentity()
    {
        setIdentityName( "" );
        setIdentityId( -1 );
        setIdentityImageId( -1 );
        setIdentityEmails( new HashSet<String>( 0 ) );
        setIdentityPrimaryEmail( "" );
        setIdentityBio( "" );
        setIdentityLocation( "" );
        setIsPrivateFan( false );
        setIdentityBannerImageId( -1 );
        setIdentityUsername( null );

        setSubscriptionCount( 0 );
        // Null clears the band service and subscription JSON keys entirely, so both getters return
        // null afterwards.
        setBandServiceInfo( null );
        setSubscriptionInfo( null );
    }

    public boolean isShowPodcastPlayerControls()
    {
        return prefs.getBoolean( SettingsKeys.PREF_SHOW_PODCAST_PLAYER_CONTROLS, SettingsKeys.DEFAULT_SHOW_PODCAST_PLAYER_CONTROLS );
    }

    public void setShowPodcastPlayerControls( boolean showPodcastPlayerControls )
    {
        putBooleanPref( SettingsKeys.PREF_SHOW_PODCAST_PLAYER_CONTROLS, showPodcastPlayerControls );
    }

    public boolean isShowTrackVisibility()
    {
        return prefs.getBoolean( SettingsKeys.PREF_SHOW_TRACK_VISIBILITY, SettingsKeys.DEFAULT_SHOW_TRACK_VISIBILITY );
    }

    public void setShowTrackVisibility( boolean showTrackVisibility )
    {
        putBooleanPref( SettingsKeys.PREF_SHOW_TRACK_VISIBILITY, showTrackVisibility );
    }

    public boolean isTrackCacheIndicators()
    {
        return prefs.getBoolean( SettingsKeys.PREF_TRACK_CACHE_INDICATORS, SettingsKeys.DEFAULT_TRACK_CACHE_INDICATORS );
    }

    public void setTrackCacheIndicators( boolean trackCacheIndicators )
    {
        putBooleanPref( SettingsKeys.PREF_TRACK_CACHE_INDICATORS, trackCacheIndicators );
        // The admin-default flag is written with the same value every time this setting changes.
        setAdminDefaultOn( trackCacheIndicators );
    }

    private void setAdminDefaultOn( boolean value )
    {
        putBooleanPref( SettingsKeys.PREF_ADMIN_DEFAULT_ON, value );
    }

    public void setDismissedBanners( Set<String> dismissedBanners )
    {
        // A null set is stored as an empty one, clearing all dismissals.
        if ( dismissedBanners == null )
        {
            dismissedBanners = new HashSet<>( 0 );
        }
        putStringSetPref( SettingsKeys.PREF_DISMISSED_BANNERS, dismissedBanners );
    }

    public Set<String> getDismissedBanners()
    {
        // Copied into a new HashSet because the set returned by getStringSet must not be modified.
        // Callers such as addDismissedBanner may then change the copy freely. A missing key yields
        // a copy of the shared empty default.
        Set<String> values = new HashSet<String>( prefs.getStringSet( SettingsKeys.PREF_DISMISSED_BANNERS, SettingsKeys.DEFAULT_DISMISSED_BANNERS ) );
        return values;
    }

    /**
     * Reads the stored set, adds the id and writes the whole set back. Adding an id that is
     * already present leaves the stored contents unchanged.
     */
    public void addDismissedBanner( String i )
    {
        Set<String> dismissedBanners = getDismissedBanners();
        dismissedBanners.add( i );
        setDismissedBanners( dismissedBanners );
    }

    /**
     * The three upload getters return null until updateUploadInfo has stored values.
     */
    public String getUploadUrl()
    {
        return prefs.getString( SettingsKeys.PREF_UPLOAD_URL, SettingsKeys.DEFAULT_UPLOAD_URL );
    }

    public String getUploadSignature()
    {
        return prefs.getString( SettingsKeys.PREF_UPLOAD_SIGNATURE, SettingsKeys.DEFAULT_UPLOAD_SIGNATURE );
    }

    public String getUploadPolicy()
    {
        return prefs.getString( SettingsKeys.PREF_UPLOAD_POLICY, SettingsKeys.DEFAULT_UPLOAD_POLICY );
    }

    /**
     * Persists the three upload values, then publishes a new ServerInfo right away. Code reading
     * ServerInfo therefore sees the new credentials without the settings being rebuilt. The
     * ServerInfo is built the same way as in initServerInfo.
     */
    public void updateUploadInfo( String uploadUrl, String uploadSignature, String uploadPolicy )
    {
        putStringPref( SettingsKeys.PREF_UPLOAD_URL, uploadUrl );
        putStringPref( SettingsKeys.PREF_UPLOAD_SIGNATURE, uploadSignature );
        putStringPref( SettingsKeys.PREF_UPLOAD_POLICY, uploadPolicy );

        ServerInfo serverInfo = new ServerInfo( uploadUrl, uploadSignature, uploadPolicy, Imager.getSiteRoot(), false );
        ServerInfo.update( serverInfo );
    }

    /**
     * Receives bootstrap responses and forwards upload credentials to the owning settings. The
     * promise resolves false when the response has no upload info or no params map. It resolves
     * true otherwise, including when the response was null or one of the three values was missing
     * and nothing was stored.
     */
    private static class BootstrapListenerImpl
    implements BootstrapController.BootstrapListener
    {
        private final FanSettings settings;

        BootstrapListenerImpl( FanSettings settings )
        {
            this.settings = settings;
        }

        @Override
        public Promise<Boolean> onBootstrap( BootstrapResponse bootstrapResponse )
        {
            BCLog.dataLog.debug( "ServerInfo bootstrap listener, received." );
            if ( bootstrapResponse != null )
            {
                com.mivevex.fanapp.sync.data.ServerInfo serverInfo = bootstrapResponse.getServerInfo();
                com.mivevex.fanapp.sync.data.ServerInfo.UploadInfo uploadInfo = serverInfo.getUploadInfo();
                if ( uploadInfo == null )
                {
                    BCLog.dataLog.debug( "ServerInfo bootstrap listener, finished." );
                    return new Promise<Boolean>().resolve( false );
                }

                String uploadUrl = uploadInfo.getUrlWithoutProtocol();
                String uploadType = uploadInfo.getType();
                Map<String, String> uploadParams = uploadInfo.getParams();
                if ( uploadParams == null )
                {
                    BCLog.dataLog.debug( "ServerInfo bootstrap listener, finished." );
                    return new Promise<Boolean>().resolve( false );
                }
                // The signature and policy are looked up in the params map under these exact keys.
                String uploadSignature = uploadParams.get( "Signature" );
                String uploadPolicy = uploadParams.get( "Policy" );

                // The values are written only as a complete set of three; if any is null, the
                // stored credentials stay as they were.
                if ( uploadUrl != null && uploadSignature != null && uploadPolicy != null )
                {
                    settings.updateUploadInfo( uploadUrl, uploadSignature, uploadPolicy );
                }
            }

            BCLog.dataLog.debug( "ServerInfo bootstrap listener, finished." );
            return new Promise<Boolean>().resolve( true );
        }
    }

    /**
     * Assigned in the constructor, after prefs is set and initServerInfo has run.
     */
    private final BootstrapListenerImpl bootstrapListener;

    /**
     * Each identity setter below writes one key, and its getter falls back to the SettingsKeys
     * default. The defaults are an empty string for text, -1 for ids, false for the privacy flag
     * and an empty set for emails.
     */
    @Deprecated
    public void setIdentityUsername( String identityUsername )
    {
        putStringPref( SettingsKeys.PREF_IDENTITY_USERNAME, identityUsername );
    }

    @Override
    @Deprecated
    public String getIdentityUsername()
    {
        return prefs.getString( SettingsKeys.PREF_IDENTITY_USERNAME, SettingsKeys.DEFAULT_IDENTITY_USERNAME );
    }

    @Deprecated
    public void setIdentityName( String identityName )
    {
        putStringPref( SettingsKeys.PREF_IDENTITY_NAME, identityName );
    }

    @Override
    @Deprecated
    public String getIdentityName()
    {
        return prefs.getString( SettingsKeys.PREF_IDENTITY_NAME, SettingsKeys.DEFAULT_IDENTITY_NAME );
    }

    @Deprecated
    public void setIdentityId( long identityId )
    {
        putLongPref( SettingsKeys.PREF_IDENTITY_ID, identityId );
    }

    @Override
    @Deprecated
    public long getIdentityId()
    {
        return prefs.getLong( SettingsKeys.PREF_IDENTITY_ID, SettingsKeys.DEFAULT_IDENTITY_ID );
    }

    @Deprecated
    public void setIdentityImageId( long identityImageId )
    {
        putLongPref( SettingsKeys.PREF_IDENTITY_IMAGE_ID, identityImageId );
    }

    @Override
    @Deprecated
    public long getIdentityImageId()
    {
        return prefs.getLong( SettingsKeys.PREF_IDENTITY_IMAGE_ID, SettingsKeys.DEFAULT_IDENTITY_IMAGE_ID );
    }

    @Deprecated
    private void setIdentityEmails( Set<String> identityEmails )
    {
        putStringSetPref( SettingsKeys.PREF_IDENTITY_EMAILS, identityEmails );
    }

    @Override
    @Deprecated
    public Set<String> getIdentityEmails()
    {
        // Returned as a fresh HashSet, so callers can change it without touching the set held by
        // the preferences.
        return new HashSet<String>( prefs.getStringSet( SettingsKeys.PREF_IDENTITY_EMAILS, SettingsKeys.DEFAULT_IDENTITY_EMAILS ) );
    }

    @Deprecated
    private void setIdentityPrimaryEmail( String identityPrimaryEmail )
    {
        putStringPref( SettingsKeys.PREF_IDENTITY_PRIMARY_EMAIL, identityPrimaryEmail );
    }

    @Override
    @Deprecated
    public String getIdentityPrimaryEmail()
    {
        return prefs.getString( SettingsKeys.PREF_IDENTITY_PRIMARY_EMAIL, SettingsKeys.DEFAULT_IDENTITY_PRIMARY_EMAIL );
    }

    @Override
    @Deprecated
    public String getIdentityLink()
    {
        // No method in this class writes this key; an absent key gives the empty default.
        return prefs.getString( SettingsKeys.PREF_IDENTITY_LINK, SettingsKeys.DEFAULT_IDENTITY_LINK );
    }

    @Deprecated
    public void setIdentityBio( String identityBio )
    {
        putStringPref( SettingsKeys.PREF_IDENTITY_BIO, identityBio );
    }

    @Override
    @Deprecated
    public String getIdentityBio()
    {
        return prefs.getString( SettingsKeys.PREF_IDENTITY_BIO, SettingsKeys.DEFAULT_IDENTITY_BIO );
    }

    @Deprecated
    public void setIdentityLocation( String identityLocation )
    {
        putStringPref( SettingsKeys.PREF_IDENTITY_LOCATION, identityLocation );
    }

    @Override
    @Deprecated
    public String getIdentityLocation()
    {
        return prefs.getString( SettingsKeys.PREF_IDENTITY_LOCATION, SettingsKeys.DEFAULT_IDENTITY_LOCATION );
    }

    @Deprecated
    public void setIsPrivateFan( boolean isPrivateFan )
    {
        putBooleanPref( SettingsKeys.PREF_IDENTITY_IS_PRIVATE, isPrivateFan );
    }

    @Override
    @Deprecated
    public boolean isPrivateFan()
    {
        // Reads PREF_IDENTITY_IS_PRIVATE, the same key setIsPrivateFan writes.
        return prefs.getBoolean( SettingsKeys.PREF_IDENTITY_IS_PRIVATE, SettingsKeys.DEFAULT_IS_PRIVATE_FAN );
    }

    @Deprecated
    public void setIdentityBannerImageId( long bannerImageId )
    {
        putLongPref( SettingsKeys.PREF_IDENTITY_BANNER_IMAGE_ID, bannerImageId );
    }

    @Override
    @Deprecated
    public long getIdentityBannerImageId()
    {
        return prefs.getLong( SettingsKeys.PREF_IDENTITY_BANNER_IMAGE_ID, SettingsKeys.DEFAULT_BANNER_IMAGE_ID );
    }

    /**
     * The album and track counts are only written in this class; it has no getters for them.
     */
    public void setAlbumCount( long count )
    {
        putLongPref( SettingsKeys.PREF_ALBUM_COUNT, count );
    }

    public void setTrackCount( long count )
    {
        putLongPref( SettingsKeys.PREF_TRACK_COUNT, count );
    }

    /**
     * Builds the site domain from the API environment. DEV appends a suffix to the API host name,
     * so host box1 gives box1.devsite.example. STAGING uses a fixed staging domain, and every
     * other environment, PROD included, uses a fixed production domain. The host name is read in
     * every case but kept only for DEV.
     */
    public String getSiteDomain()
    {
        String siteRoot;
        API.Environment apiEnv = API.getEnvironment();

        siteRoot = API.getHostName();

        switch ( apiEnv )
        {
            case DEV:
            {
                siteRoot += ".devsite.example";
                break;
            }
            case STAGING:
            {
                siteRoot = "staging.devsite.example";
                break;
            }
            default:
            {
                siteRoot = "music.example";
                break;
            }
        }
        return siteRoot;
    }


    public void setBandServiceInfo( JSONObject bandServiceInfo )
    {
        if ( bandServiceInfo != null )
        {
            putStringPref( SettingsKeys.PREF_BAND_SERVICE_INFO, bandServiceInfo.toString() );
        }
        else
        {
            putStringPref( SettingsKeys.PREF_BAND_SERVICE_INFO, null );
        }
    }

    /**
     * Same rules as getSubscriptionInfo, but parsed as a JSON object. A missing key or malformed
     * text gives null, and malformed text is also logged.
     */
    public JSONObject getBandServiceInfo()
    {
        String val = prefs.getString( SettingsKeys.PREF_BAND_SERVICE_INFO, SettingsKeys.DEFAULT_BAND_SERVICE_INFO );
        if ( val == null )
        {
            return null;
        }
        else
        {
            try
            {
                JSONObject bandServiceInfo = new JSONObject( val );
                return bandServiceInfo;
            }
            catch ( JSONException e )
            {
                LOG.error( e, "Error parsing band service info." );
            }
        }

        return null;
    }

    /**
     * Called by the app logger's Observable. Any AccountChangeEvent resets the identity whatever
     * the event holds, and other notifications are ignored.
     */
    @Override
    public void update( Observable observable,
                        Object data )
    {
        if ( data instanceof AccountChangeEvent )
        {
            resetIdentity();
        }
    }

    /**
     * Updates the in-memory choice at once and sends only this key to the server on a background
     * task. If the request throws, the key is set to the opposite of value on the list held at
     * that moment, undoing the early change. No caller learns of the failure except through the
     * log.
     */
    public void setEmailOpt( final String key, final boolean value )
    {
        if ( opts == null )
        {
            return;
        }

        storeOpts( EmailOptsResponse.EmailOpt.setOpt( opts, key, value ) );

        AsyncTask.execute( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ApiClient.getInstance().setEmailOpts( Collections.singletonMap( key, value ) ).call();
                }
                catch ( Exception ex )
                {
                    LOG.error( ex, "error setting opts" );
                    storeOpts( EmailOptsResponse.EmailOpt.setOpt( opts, key, !value ) );
                }
            }
        } );
    }

    private void storeOpts( List<EmailOptsResponse.EmailOpt> opts )
    {
        this.opts = opts;
    }

    /**
     * Returns the pending promise if there is one, so callers that arrive before it completes
     * share a single request. Otherwise it runs getEmailOpts off the caller's thread and stores
     * the resulting list in opts while mapping. It clears optsPromise on the main thread once the
     * promise completes.
     */
    public Promise<List<EmailOptsResponse.EmailOpt>> fetchEmailOpts( boolean force )
    {
        if ( optsPromise != null )
        {
            return optsPromise;
        }

        optsPromise = Promise.async( new Callable<EmailOptsResponse>()
        {
            @Override
            public EmailOptsResponse call()
            throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException
            {
                return ApiClient.getInstance().getEmailOpts().call();
            }
        } ).map( new Promise.Mapper<EmailOptsResponse, List<EmailOptsResponse.EmailOpt>>()
        {
            @Override
            public List<EmailOptsResponse.EmailOpt> apply( EmailOptsResponse emailOptsResponse )
            {
                // Storing the list here, before callers receive it, makes setEmailOpt active as
                // soon as the promise resolves.
                storeOpts( emailOptsResponse.getOpts() );

                return emailOptsResponse.getOpts();
            }
        } ).onCompletion( new Promise.MainThreadCompletionCallback()
        {
            @Override
            public void runOnMain()
            {
                optsPromise = null;
            }
        } );
        return optsPromise;
    }

    /**
     * Each put helper commits with apply(), which updates the in-memory preferences immediately,
     * so getters see the new value at once. The write to disk happens in the background and
     * reports no errors.
     */
    private void putLongPref( String key, long value )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong( key, value );
        editor.apply();
    }

    private void putBooleanPref( String key, boolean value )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean( key, value );
        editor.apply();
    }

    /**
     * A null value removes the key, and the getter then returns its default.
     */
    private void putStringPref( String key, String value )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( key, value );
        editor.apply();
    }

    private void putStringSetPref( String key, Set<String> values )
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet( key, values );
        editor.apply();
    }

    // Preference keys and defaults
    private interface SettingsKeys
    {
        /**
         * These strings are the keys under which values are persisted; renaming one leaves values
         * stored under the old name unread.
         */
        String PREF_SUBSCRIPTION_COUNT = "subscriptionCount";
        String PREF_BAND_SERVICE_INFO = "bandServiceInfo";
        String PREF_SUBSCRIPTION_INFO = "subscriptionInfo";
        String PREF_HTTP_DELAY = "http_delay";
        String PREF_MAX_NAV_DEPTH = "max_nav_depth";
        String PREF_SHOW_PODCAST_PLAYER_CONTROLS = "showPodcastPlayerControls";
        String PREF_SHOW_TRACK_VISIBILITY = "showTrackVisibility";
        String PREF_TRACK_CACHE_INDICATORS = "trackCacheIndicators";
        String PREF_ADMIN_DEFAULT_ON = "adminDefaultOn";
        String PREF_DISMISSED_BANNERS = "dismissedBanners";
        String PREF_UPLOAD_URL = "uploadUrl";
        String PREF_UPLOAD_SIGNATURE = "uploadSignature";
        String PREF_UPLOAD_POLICY = "uploadPolicy";
        String PREF_IDENTITY_USERNAME = "identityUsername";
        String PREF_IDENTITY_NAME = "identityName";
        String PREF_IDENTITY_ID = "identityID";
        String PREF_IDENTITY_IMAGE_ID = "identityImageID";
        String PREF_IDENTITY_EMAILS = "identityEmails";
        String PREF_IDENTITY_PRIMARY_EMAIL = "identityPrimaryEmail";
        String PREF_IDENTITY_LINK = "identityLink";
        String PREF_IDENTITY_BIO = "identityBio";
        String PREF_IDENTITY_LOCATION = "identityLocation";
        String PREF_IDENTITY_IS_PRIVATE = "identityIsPrivate";
        String PREF_PRIVATE_FAN = "privateFan";
        String PREF_IDENTITY_BANNER_IMAGE_ID = "identityBannerImageId";
        String PREF_ALBUM_COUNT = "bandcamp_album_count";
        String PREF_TRACK_COUNT = "bandcamp_track_count";

        String DEFAULT_SUBSCRIPTION_INFO = null;
        String DEFAULT_BAND_SERVICE_INFO = null;
        /**
         * The default sets are single shared instances, and the getters copy what getStringSet
         * returns, so these are never handed out for modification.
         */
        Set<String> DEFAULT_IDENTITY_EMAILS = new HashSet<>( 0 );
        Set<String> DEFAULT_DISMISSED_BANNERS = new HashSet<>( 0 );
        String DEFAULT_UPLOAD_URL = null;
        String DEFAULT_UPLOAD_SIGNATURE = null;
        String DEFAULT_UPLOAD_POLICY = null;

        int DEFAULT_MAX_NAV_DEPTH = 0;
        boolean DEFAULT_SHOW_PODCAST_PLAYER_CONTROLS = false;
        boolean DEFAULT_SHOW_TRACK_VISIBILITY = false;
        boolean DEFAULT_TRACK_CACHE_INDICATORS = false;
        String DEFAULT_IDENTITY_USERNAME = "";
        String DEFAULT_IDENTITY_NAME = "";
        /**
         * -1 marks ids that are not set, the same value resetIdentity writes.
         */
        long DEFAULT_IDENTITY_ID = -1L;
        long DEFAULT_IDENTITY_IMAGE_ID = -1L;
        String DEFAULT_IDENTITY_PRIMARY_EMAIL = "";
        String DEFAULT_IDENTITY_LINK = "";
        String DEFAULT_IDENTITY_BIO = "";
        String DEFAULT_IDENTITY_LOCATION = "";
        boolean DEFAULT_IS_PRIVATE_FAN = false;
        long DEFAULT_BANNER_IMAGE_ID = -1L;
    }
}
