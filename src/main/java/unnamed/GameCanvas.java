package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base of the game: the state that the game thread and GameScreen share, the random numbers and
 * the record store helpers. GameScreen calls tick, drawFrame and the input callbacks.
 */
public abstract class GameCanvas
{
    public static GameScreen screen;
    public static boolean suspended;
    public static int screenWidth;
    public static int screenHeight;
    public static SpriteEngine sprites;
    public static int screenMode;
    public static RecordStore recordStore;
    public static boolean quitRequested;
    private static Random random = new Random();
    public int lastKey;
    
    public static void seedRandom(final long seed) {
        random = new Random(seed);
    }
    
    /**
     * Returns 0 to n-1.
     */
    public static int randomInt(final int n) {
        return random.nextInt(n);
    }
    
    public static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }
    
    public static void deleteDataStore() {
        deleteRecordStore("scbbdata");
    }
    
    /**
     * A store that does not exist is no error.
     */
    public static void deleteRecordStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {}
    }
    
    /**
     * The first record of recordStore as text, or "**" when it holds none.
     */
    public String readRecord() {
        try {
            if (recordStore.getNumRecords() > 0) {
                return new String(recordStore.getRecord(1));
            }
        }
        catch (Exception ex) {}
        return "**";
    }
    
    /**
     * Stores the text as the first record of recordStore.
     */
    public void writeRecord(final String text) {
        final byte[] bytes = text.getBytes();
        try {
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
            else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void setLoading(final boolean loading) {
        GameScreen.loadingState = loading ? 1 : 0;
    }
    
    /**
     * Returns when a key arrives in lastKey, or after millis.
     */
    public void waitForInput(final int millis) {
        final long until = System.currentTimeMillis() + millis;
        while (this.lastKey == 0 && System.currentTimeMillis() < until) {
            sleep(10);
        }
    }
    
    public abstract void tick();
    
    public abstract void drawFrame(Graphics graphics);
    
    public abstract void onKeyDown(int keyCode);
    
    public abstract void onKeyUp(int keyCode);
    
    public abstract void handleCommand(Command command);
}
