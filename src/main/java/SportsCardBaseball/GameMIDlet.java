package SportsCardBaseball;

import com.smaato.soma.SomaActionCallback;
import com.smaato.soma.SomaLibrary;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseballGame;
import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game. It is also the ad library's callback, so that the library can
 * open an ad's link and close the game.
 */
public final class GameMIDlet extends MIDlet implements SomaActionCallback
{
    /**
     * Set once the game exits; saveData stops saving and the screen stops repainting.
     */
    public boolean Exiting;
    public SomaLibrary somaLibrary;
    private BaseballGame game;
    
    /**
     * The first call sets up the ad library and the game and starts the game thread. Later calls
     * resume after a pause.
     */
    protected void startApp() {
        if (this.game != null) {
            GameCanvas.suspended = false;
            return;
        }
        // Publisher id 0 selects the ad library's dev server; 153 is the ad space that the game
        // asks for.
        this.somaLibrary = SomaLibrary.getInstance(0L, System.currentTimeMillis(), new long[] { 153L }, this.getDisplay(), this);
        this.game = new BaseballGame(this);
        this.getDisplay().setCurrent(GameCanvas.screen);
        this.game.startGame();
    }
    
    protected void pauseApp() {
        GameCanvas.suspended = true;
    }
    
    public void destroyApp(final boolean unconditional) {
        if (this.game != null) {
            this.game.stopGame();
        }
    }
    
    /**
     * Stops the game and leaves the application. A second call does nothing.
     */
    public void exitGame() {
        if (this.Exiting) {
            return;
        }
        this.Exiting = true;
        this.destroyApp(true);
        this.notifyDestroyed();
    }
    
    /**
     * Shows how to play until it is dismissed, then returns to the game screen.
     */
    public void showHelp() {
        final Alert alert = new Alert("Help", "Keys: 1-3 play a card from your hand and 4-6 a held bonus card. The left soft key starts, quits or ends a game; the right soft key or # opens the menu.\n\nHome Run, Triple, Double and Single put the batter on base and move the runners up. Walk and Hit by Pitch move only forced runners. Stolen Base, Wild Pitch, Passed Ball and Balk move every runner up one base. Ground Out, Strike Out, Fly Out and Sacrifice Fly are outs, and a Double Play can make two. A Bonus Card puts an extra card in your bonus slots.\n\nAfter nine innings the side with more runs wins; a tie goes to extra innings.", null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        // Shown from the menu over GameCanvas.screen, which the Alert returns to when dismissed.
        this.getDisplay().setCurrent(alert);
    }
    
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
}
