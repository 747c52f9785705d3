package unnamed;

import SportsCardBaseball.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen Canvas that the game is shown on. Its repaint loop ticks the game and repaints
 * until the midlet exits; keys and the Alerts' commands are passed on to the game.
 */
public final class GameScreen extends Canvas implements CommandListener, Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    public static SpriteEngine sprites;
    /**
     * 1 while the game loads, 0 once tick and drawFrame may run.
     */
    public static int loadingState;
    private final GameMIDlet midlet;
    private final GameCanvas game;
    
    public GameScreen(final GameMIDlet midlet, final Display display, final GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
        // Full-screen mode hands the soft keys to keyPressed as plain key codes.
        this.setFullScreenMode(true);
        GameScreen.screenWidth = this.getWidth();
        GameScreen.screenHeight = this.getHeight();
        GameScreen.sprites = new SpriteEngine(GameScreen.screenWidth, GameScreen.screenHeight);
        new Thread(this).start();
    }
    
    public final void run() {
        while (!this.midlet.Exiting) {
            this.game.tick();
            this.repaint();
            this.serviceRepaints();
            GameCanvas.sleep(30);
        }
    }
    
    protected final void paint(final Graphics graphics) {
        if (!GameCanvas.suspended) {
            GameScreen.sprites.paint(graphics);
        }
        this.game.drawFrame(graphics);
    }
    
    protected final void keyPressed(final int keyCode) {
        this.game.onKeyDown(keyCode);
    }
    
    protected final void keyReleased(final int keyCode) {
        this.game.onKeyUp(keyCode);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        this.game.handleCommand(command);
    }
    
    protected final void showNotify() {
        GameCanvas.suspended = false;
    }
    
    protected final void hideNotify() {
        GameCanvas.suspended = true;
    }
}
