/*
 * Runs three exits in name order on one phone, each step relying on what the step before left
 * there. The first step quits at the notice on a fresh launch. The second relaunches with the HTTP
 * proxy aimed at a port where nothing listens, so no ad can load. The third relaunches with a
 * working ad server and leaves through the ad's link.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.await;
import static unnamed.Phone.awaitText;
import static unnamed.Phone.choose;
import static unnamed.Phone.current;
import static unnamed.Phone.game;
import static unnamed.Phone.press;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The ways out of the game before play starts, on one phone launched again for each.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitPathsTest {

    @Test
    public void step1_refusingTheNoticeExits() throws Exception {
        Phone.launch();
        await("the notice", () -> current() instanceof Alert);
        choose("Quit");
        await("the exit", () -> Phone.midlet.Exiting);
    }

    @Test
    public void step2_noAdServerExitsAtTheStartUpAd() throws Exception {
        // The socket closes when the block ends, so the port it was given is free but unserved,
        // and requests sent through the proxy are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Phone.relaunch();
        await("the notice", () -> current() instanceof Alert);
        // The notice and key setup both show again, as the first step left before either was
        // completed.
        choose("I Accept");
        awaitText("Select Left");
        press(LEFT_SOFT);
        awaitText("on the Right.");
        press(RIGHT_SOFT);
        // Once the key setup is done the game exits, and no banner has been loaded.
        await("the exit", () -> Phone.midlet.Exiting);
        assertNull(game().bannerItem);
    }

    @Test
    public void step3_adSoftKeyOpensTheAdLinkAndExits() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // The listener may be called off the test thread, hence the copy-on-write list. Its first
        // text is the host's report of the URL the game asked it to open.
        Message.addListener((level, title, text, throwable) -> messages.add(text));
        Phone.startAdServer();
        Phone.relaunch();
        await("the start-up ad", () -> game().bannerItem != null && !game().downloadingAd);
        String target = game().bannerItem.getDescription().getAction().getTarget();
        assertTrue(target.startsWith("http://dev.adserver.example:8080/wap/click/"));
        press(LEFT_SOFT);
        await("the exit", () -> Phone.midlet.Exiting);
        await("the link request", () -> !messages.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: " + target, messages.get(0));
    }
}
