package banner;

import com.mivevex.androix.support.model.Banner;
import com.mivevex.fanapp.sync.data.ServerInfo;
import com.mivevex.shared.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import services.AppServices;

/**
 * Holds the notice banners the server sends with its server info and hands each new set to the
 * banner display.
 */
public class BannerStore {

    private static BannerStore instance;

    private List<Banner> banners = new ArrayList<>();

    public static synchronized BannerStore getInstance() {
        if (instance == null) {
            instance = new BannerStore();
        }
        return instance;
    }

    /** Replaces the banners with the server's current ones; null means none. */
    public synchronized void setBanners(List<ServerInfo.Banner> serverBanners) {
        banners = serverBanners != null ? Banner.fromServerInfoBanners(serverBanners) : new ArrayList<Banner>();
        final List<Banner> current = getBanners();
        Platform.getDispatcher().post(new Runnable() {
            @Override
            public void run() {
                AppServices.getSupportController().showBanners(current);
            }
        });
    }

    public synchronized List<Banner> getBanners() {
        return new ArrayList<>(banners);
    }
}
