package app.model;

import static com.mivevex.androix.AppStartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivevex.androix.AppStartTest;
import com.mivevex.androix.imager.Imager;
import com.mivevex.fanapp.sync.data.ServerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The server's info: image roots, flags and the upload host, from server_info and the bootstrap. */
@RunWith(RobolectricTestRunner.class)
public class ServerInfoTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.startStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void serverInfoAndBootstrapSetTheSiteRoots() throws Exception {
        // made at start-up, the server info asks the server for its image root and flags
        Imager.setSiteRoot(null);
        ServerInfo2 info = new ServerInfo2();
        assertTrue(idleUntil(() -> info.hasKey("feed_comments_enabled"), 10000));
        assertEquals(Boolean.TRUE, info.serverInfo.get("discover_custom_genres"));
        String devHost = "http://127.0.0.1:" + server.getPort();
        assertEquals(devHost, Imager.getSiteRoot());

        // the bootstrap's server info reaches the image cache and the upload client
        AppStartTest.launch();
        ServerInfo bootstrap = ServerInfo.get();
        assertEquals(devHost, bootstrap.getImageSiteroot());
        assertEquals(devHost, bootstrap.getImageSiterootHttps());
        assertEquals("/terms_of_use", bootstrap.getTosPath());
    }
}
