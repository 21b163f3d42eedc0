package app.state;

import com.mivevex.androix.settings.model.EditableBio;
import com.mivevex.androix.settings.model.LocationItem;
import com.mivevex.androix.settings.model.MakeImageResponse;
import com.mivevex.androix.settings.model.PrecannedBanner;
import com.mivevex.androix.upload.model.BitmapUploadResponse;
import com.mivevex.androix.util.Promise;
import com.mivevex.fanapp.fan.FanController;
import com.mivevex.fanapp.fan.data.FanBio;
import com.mivevex.fanapp.sync.data.NewnessResponse;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.NamedObservable;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.account.AccountChangeEvent;
import app.auth.LoginController;
import app.profile.api.ProfileApi;
import app.profile.api.ProfileApiImpl;
import app.session.UserSession;
import app.startup.BootstrapController;

/**
 * The signed-in fan's own profile for the collection header and the profile editor: the fan's bio
 * as the server has it, overlaid by the edits last saved until the server answers with them.
 * Saving, and turning uploaded pictures into profile and banner images, go through the profile API.
 */
public class FanState implements Observer {
    private static final BCLog LOG = BCLog.dataLog;

    /** Notified with a ProfileUpdateEvent whenever the own profile is saved or loaded again. */
    public final NamedObservable changes = new NamedObservable("fan state");

    private final ProfileApi profileApi = new ProfileApiImpl();

    private FanBio bio;
    private EditableBio saved;
    private EditableBio pending;

    public FanState(NamedObservable appEvents) {
        appEvents.addObserver(this);
        BootstrapController.getInstance().addListener(response -> {
            boolean stored = response != null && response.getBanners() != null;
            if (stored) {
                FanController.getInstance().setBanners(response.getBanners());
            }
            return new Promise<Boolean>().resolve(stored);
        });
        reload();
    }

    /** Loads the own bio again; it replaces the saved edits once it arrives. */
    public void reload() {
        reload(UserSession.getFanInfo() != null ? UserSession.getFanInfo().getID() : 0);
    }

    private void reload(long fanId) {
        if (fanId <= 0) {
            return;
        }
        FanController.getInstance().loadBio(fanId, true, (loaded, error) -> {
            if (loaded == null) {
                LOG.warn(error, "FanState: own bio not loaded");
                return;
            }
            synchronized (FanState.this) {
                bio = loaded;
                saved = null;
            }
            changes.notifyObservers(new ProfileUpdateEvent());
        });
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof AccountChangeEvent) {
            EditableBio toSave;
            synchronized (this) {
                bio = null;
                saved = null;
                toSave = LoginController.isLoggedIn() ? pending : null;
                pending = null;
            }
            changes.notifyObservers(new ProfileUpdateEvent());
            if (toSave != null) {
                saveBio(toSave);
            } else {
                reload();
            }
        } else if (event instanceof NewnessResponse && ((NewnessResponse) event).getFanInfo() != null) {
            boolean known;
            synchronized (this) {
                known = bio != null;
            }
            // after a login the fan is known once the session's first answer names them
            if (!known) {
                reload(((NewnessResponse) event).getFanInfo().getID());
            }
        }
    }

    public synchronized String getFanName() {
        if (saved != null) {
            return saved.getName();
        }
        return bio != null ? bio.getDisplayName() : null;
    }

    /** 0 when none. */
    public synchronized long getFanImageId() {
        if (saved != null && saved.getImageId() > 0) {
            return saved.getImageId();
        }
        return bio != null ? idOf(bio.getImageID()) : 0;
    }

    /** The local file of a picture just picked for the avatar, else null. */
    public synchronized String getFanImagePath() {
        return saved != null ? saved.getImageStoragePath() : null;
    }

    /** 0 when none. */
    public synchronized long getBannerId() {
        if (saved != null && saved.getBannerId() > 0) {
            return saved.getBannerId();
        }
        if (bio == null) {
            return 0;
        }
        long headerId = idOf(bio.getHeaderImageID());
        return headerId > 0 ? headerId : idOf(bio.getBannerImageID());
    }

    /** Whether the banner was uploaded by the fan rather than picked from the stock ones. */
    public synchronized boolean isBannerCustom() {
        if (saved != null && saved.getBannerId() > 0) {
            return saved.getPrecannedBannerIdentifier() <= 0;
        }
        return bio != null && bio.isHeaderImageCustom();
    }

    /** The local file of a picture just picked for the banner, else null. */
    public synchronized String getBannerPath() {
        return saved != null ? saved.getBannerImageStoragePath() : null;
    }

    public synchronized String getLocation() {
        if (saved != null) {
            return saved.getLocation() != null ? saved.getLocation().toString() : null;
        }
        return bio != null ? bio.getLocation() : null;
    }

    public synchronized String getWebsite() {
        if (saved != null) {
            return saved.getWebsite();
        }
        return bio != null ? bio.getWebsiteUrl() : null;
    }

    /** The bio text shown under the header. */
    public synchronized String getLocationLink() {
        if (saved != null) {
            return saved.getBio();
        }
        return bio != null ? bio.getBio() : null;
    }

    /** A fresh copy of the profile to edit. */
    public synchronized EditableBio loadEditableBio() {
        if (pending != null) {
            return pending;
        }
        EditableBio editable = new EditableBio();
        editable.setName(getFanName());
        editable.setBio(getLocationLink());
        editable.setWebsite(getWebsite());
        String location = getLocation();
        if (location != null && !location.isEmpty()) {
            editable.setLocation(new LocationItem(location, location, 0));
        }
        editable.setImageId(getFanImageId());
        editable.setBannerId(getBannerId());
        return editable;
    }

    public EditableBio getEditableBio() {
        return loadEditableBio();
    }

    /**
     * Resolves true once the server has the profile; false when nobody is signed in yet, in which
     * case it is sent after the next login.
     */
    public Promise<Boolean> saveBio(final EditableBio edited) {
        if (!LoginController.isLoggedIn()) {
            synchronized (this) {
                pending = edited;
            }
            return new Promise<Boolean>().resolve(false);
        }
        return profileApi.updateProfile(edited).map(new Promise.Mapper<Void, Boolean>() {
            @Override
            public Boolean apply(Void ignored) {
                synchronized (FanState.this) {
                    saved = edited;
                }
                changes.notifyObservers(new ProfileUpdateEvent());
                reload();
                return true;
            }
        });
    }

    /** Turns an uploaded picture into the fan's profile image. */
    public Promise<MakeImageResponse> uploadBioImage(BitmapUploadResponse upload) {
        return profileApi.makeProfileImage(upload);
    }

    public Promise<MakeImageResponse> makeImage(BitmapUploadResponse upload) {
        return uploadBioImage(upload);
    }

    /** Turns an uploaded picture into the fan's custom banner. */
    public Promise<MakeImageResponse> uploadBannerImage(BitmapUploadResponse upload) {
        return profileApi.makeBannerImage(upload);
    }

    /** The stock banners the bootstrap offered, for the banner picker. */
    public PrecannedBanner[] getPrecannedBanners() {
        List<com.mivevex.fanapp.settings.data.PrecannedBanner> banners = FanController.getInstance().banners;
        if (banners == null) {
            return new PrecannedBanner[0];
        }
        PrecannedBanner[] result = new PrecannedBanner[banners.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new PrecannedBanner(banners.get(i));
        }
        return result;
    }

    private static long idOf(ImageId id) {
        return id != null ? id.id : 0;
    }
}
