package unnamed;

import static org.junit.Assert.fail;

import SportsCardBaseball.GameMIDlet;

import com.smaato.soma.SomaLibrary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.DisplayableImplUI;
import org.microemu.device.ui.CommandUI;

import stubs.AdServer;

/**
 * The phone of the game tests: MicroEmulator's headless host with in-memory record stores, the ad
 * server stand-in in-process behind the proxy settings, and the keys and commands a player uses.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, POUND = 35;

    static AdServer adServer;
    static GameMIDlet midlet;
    private static Thread gameThread;

    private Phone() {
    }

    /** Starts the ad server stand-in on a free port and points the HTTP proxy at it. */
    static void startAdServer() throws Exception {
        adServer = AdServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(adServer.port()));
    }

    /** Starts the game on a new phone, as the host's command line does. */
    static GameMIDlet launch() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", GameMIDlet.class.getName()});
        return awaitMidlet();
    }

    /**
     * Starts the game again on the same phone, as the host's launcher does. What a new VM would
     * start without (the game's static state and the ad library's instance) is cleared first.
     */
    static GameMIDlet relaunch() throws Exception {
        gameThread.join(5000);
        GameCanvas.quitRequested = false;
        Field instance = SomaLibrary.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        midlet = null;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return awaitMidlet();
    }

    private static GameMIDlet awaitMidlet() throws Exception {
        await("the game started", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && MIDletBridge.getCurrentMIDlet() != midlet && GameCanvas.screen != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        await("the game thread", () -> get(game(), "gameThread") != null);
        gameThread = (Thread) get(game(), "gameThread");
        return midlet;
    }

    static BaseballGame game() throws Exception {
        return (BaseballGame) get(midlet, "game");
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void press(int keyCode) {
        GameCanvas.screen.keyPressed(keyCode);
        GameCanvas.screen.keyReleased(keyCode);
    }

    /** Presses the key until the game answers, since a key pressed between two screens is dropped. */
    static void pressUntil(int keyCode, String what, Callable<Boolean> condition) {
        await(what, () -> {
            if (condition.call()) {
                return true;
            }
            press(keyCode);
            Thread.sleep(200);
            return false;
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Chooses the current screen's command with this label, as its soft key does. */
    static void choose(String label) {
        for (Object ui : ((DisplayableImplUI) display().getCurrentUI()).getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                display().commandAction(command, current());
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    /** The texts that the game screen draws in its next frame. */
    static List<String> texts() {
        TextRecorder recorder = new TextRecorder();
        GameCanvas.screen.paint(recorder);
        return recorder.texts;
    }

    static String record(String store) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        try {
            return new String(recordStore.getRecord(1));
        } finally {
            recordStore.closeRecordStore();
        }
    }

    static void await(String what, Callable<Boolean> condition) {
        await(what, 30000, condition);
    }

    static void await(String what, long millis, Callable<Boolean> condition) {
        long until = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > until) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void awaitText(String text) {
        await("the text " + text, () -> texts().contains(text));
    }

    /** Graphics that keeps the strings drawn, in order, and draws nothing. */
    static final class TextRecorder extends Graphics {
        final List<String> texts = new ArrayList<>();
        private Font font = Font.getDefaultFont();

        public void drawString(String text, int x, int y, int anchor) {
            if (!texts.contains(text)) {
                texts.add(text);
            }
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }
    }
}
