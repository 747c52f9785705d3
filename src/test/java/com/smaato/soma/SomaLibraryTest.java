/*
 * Each test starts with a newly configured library and empty record stores, then drives it through
 * its public calls. It checks what the server returned or received and what the App callback
 * recorded. The library keeps its configured instance in a static field, which forgetInstance
 * clears. The emulator and the proxy settings are set up once for the whole class.
 */
package com.smaato.soma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.AdServer;
import unnamed.BannerImageItem;
import unnamed.BannerStore;
import unnamed.UserSession;

/**
 * The ad library as another MIDlet's code calls it, on MicroEmulator's headless host with the ad
 * server stand-in behind the proxy settings.
 */
public class SomaLibraryTest {

    /**
     * The same ad space that the game requests; every banner request in these tests uses it.
     */
    private static final long AD_SPACE = 153;
    private static AdServer adServer;
    private static Display display;
    private App app;
    private SomaLibrary library;

    /** The other MIDlet's side of the library. */
    static final class App implements SomaActionCallback {
        /**
         * URLs the library asked the platform to open, in the order asked.
         */
        final List<String> requests = new ArrayList<>();
        /**
         * Set when the library ends the application; the tests expect this after a link is opened.
         */
        boolean destroyed;

        public boolean platformRequest(String url) {
            requests.add(url);
            return true;
        }

        public void destroyApp(boolean unconditional) {
            destroyed = true;
        }

        public Display getDisplay() {
            return display;
        }
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // Port 0 lets the system choose a free port, which then becomes the HTTP proxy, so the
        // library's HTTP requests reach this server whatever host they name.
        adServer = AdServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.port()));
        // Starts MicroEmulator without a window, so the display below can come from its current
        // MIDlet.
        Headless.main(new String[] {"--appclassloader", "system"});
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Drops the configured library, as a new start of the phone does. */
    private static void forgetInstance() throws Exception {
        Field instance = SomaLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passes null as the object because the field is static.
        instance.set(null, null);
    }

    @Before
    public void newPhoneMemory() throws Exception {
        forgetInstance();
        // Deletes every record store, so no saved session or cached banners carry over from an
        // earlier test.
        MIDletBridge.getRecordStoreManager().deleteStores();
        app = new App();
        library = SomaLibrary.getInstance(0, 1, new long[] {AD_SPACE}, display, app);
    }

    @Test
    public void getBannerReturnsABannerMadeByTheAdServer() {
        BannerItem banner = library.getBanner(AD_SPACE);
        BannerDescription description = banner.getDescription();
        assertEquals(BannerAction.ACTION_LINK, description.getAction().getType());
        // The click target ends with the banner's own id.
        assertEquals("http://dev.adserver.example:8080/wap/click/" + description.getId(), description.getAction().getTarget());
        Displayable shown = display.getCurrent();
        Image image = (Image) description.getData();
        assertEquals(shown.getWidth(), image.getWidth());
        // Expects a banner as wide as the current screen and half as high.
        assertEquals(shown.getHeight() / 2, image.getHeight());
        assertEquals("Ad site", banner.getCommand().getLabel());
    }

    @Test
    public void bannersRotateAndTheirViewsCountDown() {
        long[] ids = new long[3];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = library.getBanner(AD_SPACE).getDescription().getId();
        }
        // Three requests give three different banners and the fourth gives the first again, so
        // three banners rotate. The first has been shown twice by then, which leaves maxViews
        // minus 2.
        assertTrue(ids[0] != ids[1] && ids[1] != ids[2] && ids[0] != ids[2]);
        BannerDescription again = library.getBanner(AD_SPACE).getDescription();
        assertEquals(ids[0], again.getId());
        assertEquals(again.getMaxViews() - 2, again.getRemainingViews());
    }

    @Test
    public void aLaterRequestReportsTheViewsWithTheUserIdOfTheFirst() throws Exception {
        long adId = library.getBanner(AD_SPACE).getDescription().getId();
        // The first banner request saved this session, and its id must appear in every report.
        long userId = UserSession.restore().userId;
        library.startManualSynchronization(AD_SPACE);
        // One view of the first banner has been made since the start, hence x1.
        assertEquals("views reported by user " + userId + ": ad " + adId + " x1", adServer.lastReport());

        // Views once reported are not reported again, nor after a restart.
        long nextAdId = library.getBanner(AD_SPACE).getDescription().getId();
        library.startManualSynchronization(AD_SPACE);
        String report = "views reported by user " + userId + ": ad " + nextAdId + " x1";
        assertEquals(report, adServer.lastReport());
        forgetInstance();
        // A new instance with the same settings, as after a restart; lastReport must still equal
        // the earlier report.
        SomaLibrary.getInstance(0, 1, new long[] {AD_SPACE}, display, app).startManualSynchronization(AD_SPACE);
        assertEquals(report, adServer.lastReport());
    }

    @Test
    public void anErrorAnswerCarriesTheServersReason() {
        try {
            // The server refuses ad space 0. Its error text becomes the message, and the reason is
            // OTHER because neither a SecurityException nor an IOException caused it.
            library.getBanner(0);
            fail();
        } catch (SynchronizationException e) {
            assertEquals("error: adspace must be a positive number", e.getMessage());
            assertEquals(SynchronizationException.REASON_OTHER, e.getReason());
        }
    }

    @Test
    public void noServerIsAnIoFailureUnlessBannersAreCached() throws Exception {
        library.getBanner(AD_SPACE);
        // Binding a socket and closing it gives a port that nothing listens on, so proxied
        // requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            // One banner more is wanted than is cached, so the server is asked first.
            library.setNumberOfCachedBanners(4);
            // Expected to succeed without the server, because banners fetched earlier are cached.
            library.getBanner(AD_SPACE);

            // Clears the stores and the instance, so nothing is cached and the same request must
            // fail with REASON_IO.
            newPhoneMemory();
            try {
                library.getBanner(AD_SPACE);
                fail();
            } catch (SynchronizationException e) {
                assertEquals(SynchronizationException.REASON_IO, e.getReason());
            }
        } finally {
            // System properties are shared across the whole JVM, so the working proxy port must be
            // restored for the later tests.
            System.setProperty("http.proxyPort", String.valueOf(adServer.port()));
        }
    }

    @Test
    public void onlyALinkActionGoesToThePlatform() {
        BannerItem banner = library.getBanner(AD_SPACE);
        // A link action returns true, passes the target to platformRequest and ends the
        // application.
        assertTrue(library.handleBannerAction(banner));
        assertEquals(banner.getDescription().getAction().getTarget(), app.requests.get(0));
        assertTrue(app.destroyed);

        // Fire pressed and released on the banner does the same.
        banner.handleKeyPressed(0, Canvas.FIRE);
        // Only the release, after a press, runs the action again, so there is one more request.
        banner.handleKeyReleased(0, Canvas.FIRE);
        assertEquals(2, app.requests.size());

        BannerDescription call = new BannerDescription(1, "image", true, "log", 0, Long.MAX_VALUE, 1,
                new BannerAction(BannerAction.ACTION_CALL, "local", "+100", null));
        // A call action wrapped in a new BannerImageItem is declined: the result is false and the
        // platform gets no new request.
        assertFalse(library.handleBannerAction(new BannerImageItem((Image) banner.getDescription().getData(), call)));
        assertEquals(2, app.requests.size());
    }

    @Test
    public void customItemPaintsTheBannerAndCarriesItsCommand() {
        BannerCustomItem item = library.getBannerAsCustomItem(AD_SPACE);
        Image banner = (Image) currentBanner(item).getDescription().getData();
        assertEquals(banner.getWidth(), item.getMinContentWidth());
        // The preferred height does not depend on the width; -1 means that no width is set.
        assertEquals(banner.getHeight(), item.getPrefContentHeight(-1));

        // Paints into a mutable image of the banner's size and compares one pixel, in the middle
        // column four rows down, to check that the banner is drawn unshifted.
        Image canvas = Image.createImage(banner.getWidth(), banner.getHeight());
        item.paint(canvas.getGraphics(), banner.getWidth(), banner.getHeight());
        int[] painted = new int[1], expected = new int[1];
        canvas.getRGB(painted, 0, 1, banner.getWidth() / 2, 4, 1, 1);
        banner.getRGB(expected, 0, 1, banner.getWidth() / 2, 4, 1, 1);
        assertEquals(expected[0], painted[0]);

        // commandAction ignores its arguments and runs the wrapped banner's action.
        item.commandAction(currentBanner(item).getCommand(), item);
        assertEquals(currentBanner(item).getDescription().getAction().getTarget(), app.requests.get(0));
    }

    /**
     * Reads the private banner field, because the item has no getter for the banner it wraps.
     */
    private static BannerItem currentBanner(BannerCustomItem item) {
        try {
            Field banner = BannerCustomItem.class.getDeclaredField("banner");
            banner.setAccessible(true);
            return (BannerItem) banner.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fetchedBannersAreStillStoredAfterARestart() {
        long id = library.getBanner(AD_SPACE).getDescription().getId();
        // A new BannerStore reads what the fetch saved: three active banners, and only the one
        // that was shown has one view fewer.
        BannerStore restarted = new BannerStore();
        assertEquals(3, restarted.countActive());
        for (BannerDescription stored : restarted.snapshot()) {
            assertEquals(stored.getMaxViews() - (stored.getId() == id ? 1 : 0), stored.getRemainingViews());
        }
    }

    @Test
    public void configurationErrors() throws Exception {
        forgetInstance();
        try {
            // With no configured instance, the no-argument getInstance throws
            // RegistrationException.
            SomaLibrary.getInstance();
            fail();
        } catch (RegistrationException expected) {
        }
        try {
            // A null callback is rejected with IllegalArgumentException, and so is a null display
            // below.
            SomaLibrary.getInstance(0, 1, new long[] {AD_SPACE}, display, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            SomaLibrary.getInstance(0, 1, new long[] {AD_SPACE}, null, app);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
