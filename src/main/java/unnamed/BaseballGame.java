/*
 * Runs a card-driven baseball game on a phone canvas, where a worker thread started by startGame
 * walks through consent, a logo, optional soft-key capture and an ad, then loops through the
 * title, side selection and a nine-inning game. Key and command handlers (onKeyDown, onKeyUp,
 * handleCommand) only set flags such as leftPressed, rightPressed, menuOpen, lastKey and the
 * consent flags, which the blocking loops on the game thread poll every few milliseconds. Drawing
 * is split: tick places base-runner sprites from onFirst, onSecond and onThird, while drawFrame
 * paints scoreboard digits, status text, soft-key labels, the menu and ad screens according to
 * GameCanvas.screenMode. Hands, the two CardDeck piles, bases, outs, runs and inning are plain
 * fields read by both paths without locking. The consent choice and the two soft-key codes persist
 * in three record stores that loadSavedData reads and saveData rewrites.
 */
package unnamed;

import SportsCardBaseball.GameMIDlet;

import com.smaato.soma.BannerItem;
import com.smaato.soma.SynchronizationException;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so startGame can run the whole game flow on its own thread; run keeps
 * looping until stopGame clears gameThread or quitRequested is set.
 */
public final class BaseballGame extends GameCanvas implements Runnable
{
    /**
     * The five dialog commands are created in loadResources, so they are null until run has called
     * it and no alert may be built earlier.
     */
    private Command resetSetupCommand;
    private Command resetScoreCommand;
    private Command noCommand;
    private Command acceptCommand;
    private Command quitCommand;
    /**
     * Persisted consent: loadSavedData sets it from the first character of the data record,
     * saveData writes it back as 'Y' or 'N', and run skips confirmEula when it is true.
     */
    private boolean eulaAcceptedFlag;
    private Image menuImage;
    private Image numbersImage;
    private Image backgroundImage;
    /**
     * boardX and boardY are the top-left corner of the centred game background set in playGame;
     * every scoreboard digit, base and card position in tick, drawFrame and playGame is an offset
     * from them.
     */
    private int boardY;
    private int boardX;
    /**
     * Set by showWinner so drawFrame stops painting the scoreboard over the result screen;
     * playGame clears it when a new game starts.
     */
    private boolean scoreHidden;
    /**
     * Banner fetched by showAd, or null when none arrived; drawAdScreen paints it and onKeyDown
     * and onKeyUp forward keys to it while bannerShown is true.
     */
    public BannerItem bannerItem;
    /**
     * eulaRefused and eulaAccepted are written by handleCommand for the consent alert's two
     * commands and polled by the wait loop in confirmEula.
     */
    public boolean eulaRefused;
    public boolean eulaAccepted;
    /**
     * True while showAd waits for a banner; drawFrame then draws only the downloading text and
     * returns.
     */
    public boolean downloadingAd;
    /**
     * True while playGame runs its between-innings ad; it keeps screenMode at 2, makes drawFrame
     * paint the ad over the board and switches the countdown caption.
     */
    public boolean inningMode;
    /**
     * Gates forwarding of key presses and releases to bannerItem; showAd sets it on entry and
     * clears it on every exit.
     */
    public boolean bannerShown;
    /**
     * Countdown of the ad screen, started at 15 by showAd and decremented once per elapsed second.
     */
    public int secondsUntilNext;
    /**
     * leftKeyCode and rightKeyCode hold raw key codes captured in setupSoftKeys; 0 means not
     * captured, and a left code of 0 at start makes run enter setup.
     */
    public int leftKeyCode;
    public int rightKeyCode;
    /**
     * While true, onKeyDown handles keys for soft-key capture instead of for play.
     */
    private boolean setupMode;
    /**
     * Soft-key captions drawn in the bottom corners by drawFrame; showMenuOverlay saves and
     * restores them, and most screens set their own.
     */
    private String leftLabel;
    private String rightLabel;
    /**
     * Values 1 and 2 mean the left or right soft key is being captured; drawFrame also has
     * sound-test text for 3, 4 and 5, and 0 means setup is idle.
     */
    private int setupStep;
    /**
     * leftPressed and rightPressed are latched by onKeyDown and cleared only by clearInput, so
     * polling loops read each press as a one-shot event.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Set by onKeyDown on '#' or on the right soft key while its label is "Menu"; the polling
     * loops then call showMenuOverlay, which clears it when the menu closes, and drawFrame draws
     * menuImage while it is true.
     */
    private boolean menuOpen;
    /**
     * Owning MIDlet, used for the display, the help screen, exiting, the banner library and its
     * Exiting flag, which saveData checks.
     */
    private final GameMIDlet midlet;
    /**
     * Absolute time in milliseconds at which drawFrame clears statusMessage; 0 keeps the message
     * until showMessage replaces it.
     */
    private long messageExpiry;
    /**
     * Image index for runner sprites: playGame sets 9 for the first half and 7 for the second, and
     * tick uses the next index (10 or 8) for the runner on third.
     */
    private int runnerImage;
    /**
     * Base occupancy flags changed by applyPlayOutcome, read by tick to place runners and by both
     * rating methods to count runners.
     */
    private boolean onFirst;
    private boolean onSecond;
    private boolean onThird;
    /**
     * Seven slots per hand: 0 to 2 are the normal hand and 3 to 5 hold extra cards gained whenever
     * a 12 is drawn, with 0 meaning empty; playGame zeroes 3 to 6 before dealing.
     */
    private int[] playerHand;
    private int[] cpuHand;
    /**
     * Cards are drawn from drawPile and every played card is added to discardPile; playGame
     * rebuilds drawPile from both every third inning.
     */
    private CardDeck drawPile;
    private CardDeck discardPile;
    private boolean humanIsHome;
    /**
     * True during the first half of each inning; runs scored then go to the visitor because
     * playGame passes topHalf as true.
     */
    private boolean homeAtBat;
    private int homeRuns;
    private int visitorRuns;
    private int inning;
    private int outs;
    /**
     * Text centred over the board by drawFrame while in screen mode 2; showMessage sets it
     * together with its expiry.
     */
    private String statusMessage;
    private Font font;
    /**
     * Volatile so the loop check in run sees the null written by stopGame, or a newer thread
     * written by startGame, from another thread.
     */
    private volatile Thread gameThread;
    /**
     * digitIndex and currentDigit are the loop state of drawDigits, kept in fields rather than
     * locals.
     */
    public int digitIndex;
    public char currentDigit;
    
    /**
     * Sets every field to its start value, creates the GameScreen that becomes GameCanvas.screen,
     * and copies the screen size and sprite layer into GameCanvas; images and commands are loaded
     * later by loadResources on the game thread.
     */
    public BaseballGame(final GameMIDlet midlet) {
        this.eulaAcceptedFlag = false;
        this.boardY = 0;
        this.boardX = 0;
        this.scoreHidden = false;
        this.bannerItem = null;
        this.eulaRefused = false;
        this.eulaAccepted = false;
        this.downloadingAd = false;
        this.inningMode = false;
        this.bannerShown = false;
        this.secondsUntilNext = 0;
        this.leftKeyCode = 0;
        this.rightKeyCode = 0;
        this.setupMode = false;
        this.leftLabel = "";
        this.rightLabel = "";
        this.setupStep = 0;
        this.leftPressed = false;
        this.rightPressed = false;
        this.menuOpen = false;
        this.messageExpiry = 0L;
        this.onFirst = false;
        this.onSecond = false;
        this.onThird = false;
        this.playerHand = new int[7];
        this.cpuHand = new int[7];
        this.humanIsHome = true;
        this.homeAtBat = true;
        this.statusMessage = "";
        this.gameThread = null;
        this.midlet = midlet;
        // GameCanvas.screen is the object the key handlers query for game actions and the alerts
        // use as their command listener.
        GameCanvas.screen = new GameScreen(midlet, Display.getDisplay(midlet), this);
        // loadingState 1 makes tick and drawFrame idle until loadResources sets it back to 0.
        GameScreen.loadingState = 1;
        GameCanvas.suspended = false;
        // Seeding with the current time gives randomInt a different sequence on each start, which
        // showMainMenu uses for the random side choice.
        GameCanvas.seedRandom(System.currentTimeMillis());
        GameCanvas.screenHeight = GameScreen.screenHeight;
        GameCanvas.screenWidth = GameScreen.screenWidth;
        GameCanvas.sprites = GameScreen.sprites;
    }
    
    /**
     * Runs first on the game thread: sizes the sprite layer to the screen, reads saved settings,
     * loads the three overlay images and creates the dialog commands, and only then lets drawing
     * start.
     */
    private void loadResources() {
        GameCanvas.screenHeight = GameScreen.screenHeight;
        GameCanvas.screenWidth = GameScreen.screenWidth;
        GameCanvas.sprites.width = GameCanvas.screenWidth;
        GameCanvas.sprites.height = GameCanvas.screenHeight;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Runs before anything else reads eulaAcceptedFlag or leftKeyCode, which run checks right
        // after this method returns.
        this.loadSavedData();
        try {
            this.menuImage = Image.createImage("/menu.png");
            this.backgroundImage = Image.createImage("/Background.png");
            this.numbersImage = Image.createImage("/NumbersWhiteOutlined.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.backgroundImage = null;
        }
        // handleCommand tells the two "Yes" commands apart by identity, not by label.
        this.resetSetupCommand = new Command("Yes", Command.OK, 2);
        this.resetScoreCommand = new Command("Yes", Command.OK, 2);
        this.noCommand = new Command("No", Command.CANCEL, 1);
        this.acceptCommand = new Command("I Accept", Command.OK, 2);
        this.quitCommand = new Command("Quit", Command.CANCEL, 1);
        // Mode 0 and loadingState 0 are set last, so tick and drawFrame stay idle until the images
        // and commands exist.
        GameCanvas.screenMode = 0;
        GameScreen.loadingState = 0;
    }
    
    /**
     * Reacts to the commands of the alerts built in showMenuOverlay and confirmEula; every branch
     * except reset-setup puts the game canvas back on the display, and reset-setup saves and
     * exits.
     */
    public final void handleCommand(final Command command) {
        if (command == this.resetSetupCommand) {
            // Saving a left key code of 0 makes run call setupSoftKeys on the next start, because
            // run checks for exactly that value.
            this.leftKeyCode = 0;
            this.saveData();
            this.midlet.exitGame();
        }
        if (command == this.resetScoreCommand) {
            // Saves the current settings and returns to the game canvas.
            this.saveData();
            Display.getDisplay(this.midlet).setCurrent(GameCanvas.screen);
        }
        if (command == this.noCommand) {
            Display.getDisplay(this.midlet).setCurrent(GameCanvas.screen);
        }
        if (command == this.acceptCommand) {
            // eulaAccepted ends the wait loop in confirmEula with true, and eulaAcceptedFlag is
            // the persisted copy that lets later starts skip the notice once saveData has written
            // it.
            this.eulaAccepted = true;
            this.eulaAcceptedFlag = true;
            this.saveData();
            Display.getDisplay(this.midlet).setCurrent(GameCanvas.screen);
        }
        if (command == this.quitCommand) {
            // Ends the wait in confirmEula with false, after which run exits the MIDlet.
            this.eulaRefused = true;
            Display.getDisplay(this.midlet).setCurrent(GameCanvas.screen);
        }
    }
    
    /**
     * Turns raw key presses into the flags and lastKey value that the game thread polls; it does
     * not act on the game itself.
     */
    public final void onKeyDown(final int keyCode) {
        final int gameAction = GameCanvas.screen.getGameAction(keyCode);
        if (this.setupMode) {
            // During soft-key capture every key, the soft keys included, goes to lastKey so
            // setupSoftKeys can store its code.
            if (this.setupStep <= 2) {
                this.lastKey = keyCode;
                return;
            }
            // In later setup steps only the captured soft keys are latched; any other key falls
            // through to the checks below.
            if (keyCode == this.leftKeyCode) {
                this.leftPressed = true;
                return;
            }
            if (keyCode == this.rightKeyCode) {
                this.rightPressed = true;
                return;
            }
        }
        // The banner sees each key press while an ad is shown, and game handling still runs
        // afterwards.
        if (this.bannerShown && this.bannerItem != null) {
            this.bannerItem.handleKeyPressed(keyCode, gameAction);
        }
        // Screen modes 0 and 5 ignore game keys, so nothing is latched while the logo is shown,
        // which uses mode 0.
        if (GameCanvas.screenMode != 0 && GameCanvas.screenMode != 5) {
            if (keyCode == this.leftKeyCode) {
                this.leftPressed = true;
                return;
            }
            if (keyCode == this.rightKeyCode) {
                // The first right soft-key press while the label is "Menu" opens the menu; once
                // open, the same key latches rightPressed, which is what closes showMenuOverlay.
                if (this.rightLabel == "Menu" && !this.menuOpen) {
                    this.menuOpen = true;
                    return;
                }
                this.rightPressed = true;
                return;
            }
            else {
                // Every other key is kept in lastKey, which the polling loops compare with the
                // Canvas.KEY_NUM constants.
                this.lastKey = keyCode;
                // While the menu is open nothing beyond lastKey is recorded, so number keys act
                // only as menu choices.
                if (this.menuOpen) {
                    return;
                }
                // '#' is a second way to open the menu.
                if (keyCode == Canvas.KEY_POUND) {
                    this.menuOpen = true;
                    return;
                }
                // Up, left and right actions are recognised here but change nothing beyond
                // lastKey.
                if (isUpAction(keyCode)) {
                    return;
                }
                if (isLeftAction(keyCode)) {
                    return;
                }
                if (isRightAction(keyCode)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Only forwards releases to the banner; game flags are latched on press and cleared by
     * clearInput, never on release.
     */
    public final void onKeyUp(final int keyCode) {
        final int gameAction = GameCanvas.screen.getGameAction(keyCode);
        if (this.bannerShown && this.bannerItem != null) {
            this.bannerItem.handleKeyReleased(keyCode, gameAction);
        }
    }
    
    /**
     * isUpAction, isLeftAction and isRightAction map raw codes through getGameAction, so direction
     * keys are recognised however the device lays them out.
     */
    private static boolean isUpAction(final int keyCode) {
        return GameCanvas.screen.getGameAction(keyCode) == Canvas.UP;
    }
    
    private static boolean isLeftAction(final int keyCode) {
        return GameCanvas.screen.getGameAction(keyCode) == Canvas.LEFT;
    }
    
    private static boolean isRightAction(final int keyCode) {
        return GameCanvas.screen.getGameAction(keyCode) == Canvas.RIGHT;
    }
    
    /**
     * Centres text horizontally with the current font's width, for example a 60-pixel string on a
     * 176-pixel screen starts at x 58; y is the top edge because drawOutlinedText uses anchor 0,
     * which MIDP treats as top-left.
     */
    private void drawCenteredText(final Graphics graphics, final String text, final int y, final int red, final int green, final int blue) {
        drawOutlinedText(graphics, (GameCanvas.screenWidth - this.font.stringWidth(text)) / 2, y, text, red, green, blue);
    }
    
    /**
     * Per-frame sprite update: in game mode it redraws the runners on the bases and the extra-card
     * marker from the current state.
     */
    public final void tick() {
        // Sleeping 10 ms keeps this call from spinning while suspended or loading.
        if (GameCanvas.suspended || GameScreen.loadingState != 0) {
            sleep(10);
        }
        else if (GameCanvas.screenMode == 2) {
            // All three runner sprites and the marker are hidden first, and placeSprite is then
            // called only for occupied bases, so a runner who scored or was cleared disappears.
            GameCanvas.sprites.setSpriteVisible(2, false);
            GameCanvas.sprites.setSpriteVisible(3, false);
            GameCanvas.sprites.setSpriteVisible(4, false);
            GameCanvas.sprites.setSpriteVisible(12, false);
            // Sprite 12 shows image 14 beside the board whenever the player holds at least one
            // extra card in slots 3 to 5.
            if (this.playerHand[3] > 0 || this.playerHand[4] > 0 || this.playerHand[5] > 0) {
                GameCanvas.sprites.placeSprite(12, this.boardX + 107, this.boardY + 35, 14);
                GameCanvas.sprites.setSpriteVisible(12, true);
            }
            if (this.onFirst) {
                GameCanvas.sprites.placeSprite(2, this.boardX + 103, this.boardY + 54, this.runnerImage);
            }
            if (this.onSecond) {
                GameCanvas.sprites.placeSprite(3, this.boardX + 57, this.boardY + 8, this.runnerImage);
            }
            if (this.onThird) {
                // The runner on third uses the image after runnerImage, 10 in the first half and 8
                // in the second.
                GameCanvas.sprites.placeSprite(4, this.boardX + 16, this.boardY + 56, this.runnerImage + 1);
            }
        }
    }
    
    /**
     * Paints the ad screen, falling back step by step: downloading text alone, then background or
     * solid fill, then the banner and countdown if present.
     */
    private void drawAdScreen(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // While the banner is still being fetched only this text is drawn, over whatever the frame
        // already holds.
        if (this.downloadingAd) {
            this.drawCenteredText(graphics, "Downloading data...", 15, 250, 250, 250);
            return;
        }
        if (this.backgroundImage == null) {
            graphics.setColor(119, 158, 248);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        else {
            graphics.drawImage(this.backgroundImage, 0, 0, 0);
        }
        // The banner sits below two text lines: with a 12-pixel font it starts at y 39 and is the
        // screen height minus 51 pixels tall.
        if (this.bannerItem != null) {
            this.drawCenteredText(graphics, "Brought to you by:", 15, 250, 250, 250);
            try {
                this.bannerItem.paint(0, 15 + this.font.getHeight() * 2, GameCanvas.screenWidth, GameCanvas.screenHeight - (15 + this.font.getHeight() * 3), graphics);
            }
            catch (Exception ex) {}
        }
        // secondsUntilNext counts down in showAd. The label shows whether the ad interrupts a
        // running game (inningMode).
        if (this.secondsUntilNext > 0) {
            if (!this.inningMode) {
                this.drawCenteredText(graphics, "Next Game: " + String.valueOf(this.secondsUntilNext), GameCanvas.screenHeight - 3 * this.font.getHeight(), 250, 250, 0);
            }
            else {
                this.drawCenteredText(graphics, "Next Inning: " + String.valueOf(this.secondsUntilNext), GameCanvas.screenHeight - 3 * this.font.getHeight(), 250, 250, 0);
            }
        }
    }
    
    /**
     * Overlay painter for each frame, choosing what to draw from the loading, download,
     * screen-mode, inning-ad and menu flags in that order; it never returns early in game mode, so
     * several overlays can stack.
     */
    public final void drawFrame(final Graphics graphics) {
        // A 1 ms sleep keeps frames cheap while loading or suspended.
        if (GameCanvas.suspended || GameScreen.loadingState != 0) {
            sleep(1);
            return;
        }
        if (this.downloadingAd) {
            this.drawAdScreen(graphics);
            return;
        }
        // Mode 6 draws the full-screen ad and then continues, so the soft-key labels below are
        // still drawn over it.
        if (GameCanvas.screenMode == 6) {
            this.drawAdScreen(graphics);
        }
        // The setup screen returns early, so no score, menu or game label is drawn over it.
        if (GameCanvas.screenMode == 4) {
            graphics.setFont(this.font);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.drawCenteredText(graphics, "Game Setup", 1, 0, 200, 0);
            // Steps 1 and 2 ask for the left or right soft key; any higher step shows the
            // sound-test text instead.
            if (this.setupStep <= 2) {
                this.drawCenteredText(graphics, "Set Soft Keys", this.font.getHeight() * 3, 250, 250, 0);
                this.drawCenteredText(graphics, "Press the button", this.font.getHeight() * 5, 250, 250, 250);
                this.drawCenteredText(graphics, "under the screen", this.font.getHeight() * 6, 250, 250, 250);
                if (this.setupStep == 1) {
                    this.drawCenteredText(graphics, "on the Left.", this.font.getHeight() * 7, 250, 250, 250);
                }
                else {
                    this.drawCenteredText(graphics, "on the Right.", this.font.getHeight() * 7, 250, 250, 250);
                }
            }
            else {
                this.drawCenteredText(graphics, "Setup Sound", this.font.getHeight() * 3, 250, 250, 0);
                if (this.setupStep == 3) {
                    this.drawCenteredText(graphics, "Trying MP3", this.font.getHeight() * 5, 250, 250, 250);
                }
                if (this.setupStep == 4) {
                    this.drawCenteredText(graphics, "Trying MPEG", this.font.getHeight() * 5, 250, 250, 250);
                }
                if (this.setupStep == 5) {
                    this.drawCenteredText(graphics, "Trying AMR", this.font.getHeight() * 5, 250, 250, 250);
                }
                this.drawCenteredText(graphics, "Did you hear the sound?", this.font.getHeight() * 7, 250, 250, 250);
            }
            // Labels are drawn in light blue during setup, unlike the yellow labels of other
            // modes.
            drawOutlinedText(graphics, 2, GameCanvas.screenHeight - this.font.getHeight() - 1, this.leftLabel, 153, 204, 255);
            drawOutlinedText(graphics, GameCanvas.screenWidth - this.font.stringWidth(this.rightLabel) - 2, GameCanvas.screenHeight - this.font.getHeight() - 2, this.rightLabel, 153, 204, 255);
            return;
        }
        // Expiry is checked only when a frame is drawn, so a message lasts at least its duration
        // and disappears on the first frame after it.
        if (this.messageExpiry > 0L && this.messageExpiry < System.currentTimeMillis()) {
            this.messageExpiry = 0L;
            this.statusMessage = "";
        }
        if (GameCanvas.screenMode == 2 && !this.scoreHidden) {
            // An asterisk marks the team at bat; homeAtBat is set while the visitor bats in the first half
            if (this.homeAtBat) {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 7, 24 + this.boardY, String.valueOf(this.homeRuns));
            }
            else {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 7, 24 + this.boardY, "*" + String.valueOf(this.homeRuns));
            }
            if (this.homeAtBat) {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 105, 23 + this.boardY, "*" + String.valueOf(this.visitorRuns));
            }
            else {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 105, 23 + this.boardY, String.valueOf(this.visitorRuns));
            }
            // The inning is drawn as plain digits, so from inning 10 on it takes two glyphs.
            this.drawDigits(graphics, this.numbersImage, this.boardX + 33, 36 + this.boardY, String.valueOf(this.inning));
            // Outs are capped at "3" on screen because applyPlayOutcome can add two outs at once,
            // for example a 17 played with 2 outs leaves outs at 4.
            if (this.outs < 3) {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 27, 45 + this.boardY, String.valueOf(this.outs));
            }
            else {
                this.drawDigits(graphics, this.numbersImage, this.boardX + 27, 45 + this.boardY, "3");
            }
            // The status message is centred horizontally and drawn 55 pixels below the board's
            // top.
            if (this.statusMessage.length() > 0) {
                final int x = (GameCanvas.screenWidth - this.font.stringWidth(this.statusMessage)) / 2;
                graphics.setFont(this.font);
                graphics.setColor(255, 255, 255);
                this.drawShadowText(graphics, x, this.boardY + 55, this.statusMessage);
            }
        }
        // Mode 0 draws two footer lines right-aligned at the bottom, the first one font height
        // above the second.
        if (GameCanvas.screenMode == 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            final int copyrightX = GameCanvas.screenWidth - this.font.stringWidth("\u00a9 2008 Example Games");
            final int lineY = GameCanvas.screenHeight - this.font.getHeight();
            graphics.setColor(200, 200, 200);
            graphics.setFont(this.font);
            graphics.drawString("\u00a9 2008 Example Games", copyrightX, lineY - this.font.getHeight(), 0);
            graphics.drawString("www.examplegames.example", GameCanvas.screenWidth - this.font.stringWidth("www.examplegames.example"), lineY, 0);
        }
        // The between-innings ad is drawn over the board while screenMode stays 2.
        if (this.inningMode) {
            this.drawAdScreen(graphics);
        }
        // The menu image is centred on screen; showMenuOverlay handles the keys while it is
        // visible.
        if (this.menuOpen) {
            graphics.drawImage(this.menuImage, (GameCanvas.screenWidth - this.menuImage.getWidth()) / 2, (GameCanvas.screenHeight - this.menuImage.getHeight()) / 2, 0);
        }
        // Soft-key labels appear in every mode except 0, the logo and footer screen.
        if (GameCanvas.screenMode != 0) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawOutlinedText(graphics, 2, GameCanvas.screenHeight - this.font.getHeight(), this.leftLabel, 255, 255, 0);
            drawOutlinedText(graphics, GameCanvas.screenWidth - this.font.stringWidth(this.rightLabel) - 2, GameCanvas.screenHeight - this.font.getHeight(), this.rightLabel, 255, 255, 0);
        }
    }
    
    /**
     * White outlined text at the given position, using whatever font the caller set on the
     * graphics.
     */
    private void drawShadowText(final Graphics graphics, final int x, final int y, final String text) {
        drawOutlinedText(graphics, x, y, text, 255, 255, 255);
    }
    
    /**
     * Draws the text nine times in black at every offset from -1 to 1 in both directions, then
     * once in the given colour at x, y, leaving a one-pixel black border around each glyph.
     */
    private static void drawOutlinedText(final Graphics graphics, final int x, final int y, final String text, final int red, final int green, final int blue) {
        graphics.setColor(0, 0, 0);
        for (int i = -1; i < 2; ++i) {
            for (int j = -1; j < 2; ++j) {
                graphics.drawString(text, x + j, y + i, 0);
            }
        }
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, 0);
    }
    
    /**
     * Reads settings from three record stores: consent from "scbbdata", the left soft-key code
     * from "scbbl" and the right one from "scbbr"; any failure leaves the affected key code at 0,
     * which makes run start setup.
     */
    private void loadSavedData() {
        try {
            // readRecord takes no store argument, so each store is opened into the inherited
            // recordStore field right before the read and closed after it; open failures here are
            // ignored.
            recordStore = RecordStore.openRecordStore("scbbdata", true);
        }
        catch (Exception ex) {}
        final String data = readRecord();
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        // A record that starts with '*' resets both key codes and consent, so the notice and setup
        // both run on this start.
        if (data.charAt(0) == '*') {
            this.leftKeyCode = 0;
            this.rightKeyCode = 0;
            this.eulaAcceptedFlag = false;
            return;
        }
        this.eulaAcceptedFlag = false;
        if (data.charAt(0) == 'Y') {
            this.eulaAcceptedFlag = true;
        }
        data.charAt(1);
        try {
            recordStore = RecordStore.openRecordStore("scbbl", true);
            final String leftText = readRecord();
            recordStore.closeRecordStore();
            // Key codes are stored as decimal text and parsed back, so a saved "-7" becomes -7.
            this.leftKeyCode = (int)Long.parseLong(leftText, 10);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            this.leftKeyCode = 0;
        }
        catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
            this.leftKeyCode = 0;
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
            this.leftKeyCode = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("scbbr", true);
            final String rightText = readRecord();
            recordStore.closeRecordStore();
            this.rightKeyCode = (int)Long.parseLong(rightText, 10);
        }
        catch (NumberFormatException ex) {
            ex.printStackTrace();
            this.leftKeyCode = 0;
            this.rightKeyCode = 0;
        }
        catch (RecordStoreNotOpenException ex) {
            this.leftKeyCode = 0;
            this.rightKeyCode = 0;
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            this.leftKeyCode = 0;
            this.rightKeyCode = 0;
            ex.printStackTrace();
        }
    }
    
    /**
     * Rewrites all three stores from the current fields: a two-character consent record and the
     * two key codes as decimal text.
     */
    private void saveData() {
        // Nothing is written once the MIDlet is exiting.
        if (this.midlet.Exiting) {
            return;
        }
        String flags = "";
        // The data record is 'Y' or 'N' for consent followed by 'A', so an accepted notice saves
        // "YA" and loadSavedData reads back only the first character.
        if (this.eulaAcceptedFlag) {
            flags = flags + 'Y';
        }
        else {
            flags = flags + 'N';
        }
        final String data = flags + 'A';
        // Each store is deleted before it is reopened with create set to true, so writeRecord
        // always writes into a freshly created store.
        GameCanvas.deleteDataStore();
        try {
            recordStore = RecordStore.openRecordStore("scbbdata", true);
        }
        catch (Exception ex) {}
        writeRecord(data);
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        GameCanvas.deleteRecordStore("scbbl");
        GameCanvas.deleteRecordStore("scbbr");
        // Decimal text matches the Long.parseLong call in loadSavedData, including the sign of
        // negative key codes.
        final String leftValue = String.valueOf(this.leftKeyCode);
        try {
            recordStore = RecordStore.openRecordStore("scbbl", true);
        }
        catch (Exception ex) {}
        writeRecord(leftValue);
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        final String rightValue = String.valueOf(this.rightKeyCode);
        try {
            recordStore = RecordStore.openRecordStore("scbbr", true);
        }
        catch (Exception ex) {}
        writeRecord(rightValue);
        try {
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Shows the logo centred on black for about three seconds, then clears the sprites and unloads
     * image 1 so the next screen can reuse that slot.
     */
    private void showLogo() {
        GameCanvas.sprites.clearSprites();
        GameCanvas.sprites.setMode(-1);
        GameCanvas.sprites.setBackgroundColor(0, 0, 0);
        sleep(100);
        GameCanvas.sprites.loadImage(1, "SGNSports");
        GameCanvas.sprites.placeSprite(1, (GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(1)) / 2, (GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(1)) / 2, 1);
        // Mode 0 makes onKeyDown ignore game keys, so a press during the logo is not latched.
        GameCanvas.screenMode = 0;
        sleep(3000);
        GameCanvas.sprites.clearSprites();
        GameCanvas.sprites.unloadImage(1);
    }
    
    /**
     * Side-selection screen: blocks until the player picks home, visitor or random with keys 1 to
     * 3, or quits with the left soft key.
     */
    private void showMainMenu() {
        this.setLoading(true);
        GameCanvas.sprites.clearSprites();
        GameCanvas.sprites.setBackgroundColor(0, 0, 0);
        this.leftLabel = "Quit";
        this.rightLabel = "Menu";
        GameCanvas.sprites.loadImage(1, "StartGameMenu");
        final int x = (GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(1)) / 2;
        GameCanvas.sprites.placeSprite(1, x, (GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(1)) / 2, 1);
        this.setLoading(false);
        // Mode 1 turns on key latching and soft-key labels for this screen.
        GameCanvas.screenMode = 1;
        // Clearing here drops the key that ended the title screen, so it cannot count as a choice.
        this.clearInput();
        this.setLoading(false);
        boolean chosen = false;
        while (!quitRequested && !chosen) {
            sleep(10);
            if (this.menuOpen) {
                this.showMenuOverlay();
            }
            // Setting quitRequested ends this loop and the loop in run as well as asking the
            // MIDlet to exit.
            if (this.leftPressed) {
                quitRequested = true;
                this.midlet.exitGame();
            }
            // '1' plays as home, '2' as visitor, and '3' lets randomInt decide.
            if (this.lastKey == Canvas.KEY_NUM1) {
                this.humanIsHome = true;
                chosen = true;
            }
            if (this.lastKey == Canvas.KEY_NUM2) {
                this.humanIsHome = false;
                chosen = true;
            }
            if (this.lastKey == Canvas.KEY_NUM3) {
                this.humanIsHome = false;
                // A roll below 50 makes the player home, for example 37 gives home and 50 gives
                // visitor.
                if (GameCanvas.randomInt(100) < 50) {
                    this.humanIsHome = true;
                }
                chosen = true;
            }
        }
        // Input is cleared so the choosing key is not seen by the first card prompt in playGame.
        this.clearInput();
        this.leftLabel = "Quit";
        GameCanvas.sprites.clearSprites();
    }
    
    /**
     * Waits the full time in 1 ms wait slices; wait releases this object's monitor between slices,
     * so the synchronized startGame and stopGame are not held off, and an interrupt is only
     * printed.
     */
    private void pauseMillis(final long millis) {
        final long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis) {
            try {
                synchronized (this) {
                    this.wait(1L);
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Slides a banner for the half-inning in from the left, holds it for two seconds and slides it
     * back out, with the runner sprites and soft-key labels hidden meanwhile.
     */
    private void slideInAnnouncement() {
        this.leftLabel = "";
        this.rightLabel = "";
        GameCanvas.sprites.setSpriteVisible(2, false);
        GameCanvas.sprites.setSpriteVisible(3, false);
        GameCanvas.sprites.setSpriteVisible(4, false);
        // The image depends on the half and on the player's side: first half with the player home
        // loads "IsHome", second half with the player home loads "IsHomeAtBat", and so on.
        if (this.homeAtBat) {
            if (this.humanIsHome) {
                GameCanvas.sprites.loadImage(6, "IsHome");
            }
            else {
                GameCanvas.sprites.loadImage(6, "IsVisitorAtBat");
            }
        }
        else if (this.humanIsHome) {
            GameCanvas.sprites.loadImage(6, "IsHomeAtBat");
        }
        else {
            GameCanvas.sprites.loadImage(6, "IsVisitor");
        }
        // Sprite 14 starts fully off the left edge, one and a half image heights above the bottom:
        // with a 208-pixel screen and a 40-pixel image, y is 208 minus 40 minus 20, which is 148.
        GameCanvas.sprites.addSprite(14, 0 - GameCanvas.sprites.imageWidth(6), GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(6) - GameCanvas.sprites.imageHeight(6) / 2, 6, true);
        // Moves 2 pixels about every 10 ms until x reaches 0 or more; a 120-pixel image needs 60
        // steps, roughly 0.6 seconds.
        while (GameCanvas.sprites.getSpriteX(14) < 0) {
            this.pauseMillis(10L);
            GameCanvas.sprites.setSpriteX(14, GameCanvas.sprites.getSpriteX(14) + 2);
        }
        this.pauseMillis(2000L);
        // Slides back out the same way until the image is fully off screen again.
        while (GameCanvas.sprites.getSpriteX(14) > 0 - GameCanvas.sprites.imageWidth(6)) {
            this.pauseMillis(10L);
            GameCanvas.sprites.setSpriteX(14, GameCanvas.sprites.getSpriteX(14) - 2);
        }
        this.leftLabel = "New Game";
        this.rightLabel = "Menu";
    }
    
    /**
     * Clears the board and slides in the result image for the player's side, waits for input for
     * up to ten seconds, then slides it out.
     */
    private void showWinner() {
        this.leftLabel = "";
        this.rightLabel = "";
        GameCanvas.sprites.clearSprites();
        this.onFirst = false;
        this.onSecond = false;
        this.onThird = false;
        GameCanvas.sprites.loadImage(1, "WinBkg");
        final int x = (GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(1)) / 2;
        GameCanvas.sprites.placeSprite(1, x, (GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(1)) / 2, 1);
        // playGame reaches this only with unequal runs, so the else branch is always a visitor
        // win.
        if (this.homeRuns > this.visitorRuns) {
            if (this.humanIsHome) {
                GameCanvas.sprites.loadImage(6, "HomeWon");
            }
            else {
                GameCanvas.sprites.loadImage(6, "VisitorLost");
            }
        }
        else if (this.humanIsHome) {
            GameCanvas.sprites.loadImage(6, "HomeLost");
        }
        else {
            GameCanvas.sprites.loadImage(6, "VisitorWon");
        }
        GameCanvas.sprites.addSprite(14, 0 - GameCanvas.sprites.imageWidth(6), GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(6) - GameCanvas.sprites.imageHeight(6) / 2, 6, true);
        // Hides the scoreboard so drawFrame does not paint digits over the result screen.
        this.scoreHidden = true;
        while (GameCanvas.sprites.getSpriteX(14) < 0) {
            this.pauseMillis(10L);
            GameCanvas.sprites.setSpriteX(14, GameCanvas.sprites.getSpriteX(14) + 2);
        }
        // Input is cleared first so a press left over from the last play does not end the wait at
        // once.
        this.clearInput();
        this.waitForInput(10000);
        while (GameCanvas.sprites.getSpriteX(14) > 0 - GameCanvas.sprites.imageWidth(6)) {
            this.pauseMillis(10L);
            GameCanvas.sprites.setSpriteX(14, GameCanvas.sprites.getSpriteX(14) - 2);
        }
    }
    
    /**
     * Plays one full game: sets up the board, deck and sprites, deals three cards to each hand,
     * then runs half-innings until the game is decided or the player quits.
     */
    private void playGame() {
        this.setLoading(true);
        GameCanvas.sprites.clearSprites();
        GameCanvas.sprites.setBackgroundColor(0, 0, 0);
        this.leftLabel = "";
        this.rightLabel = "";
        GameCanvas.sprites.loadImage(1, "GameBkg");
        // The background is centred, and boardX and boardY anchor every other sprite and digit of
        // the game screen.
        this.boardY = (GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(1)) / 2;
        this.boardX = (GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(1)) / 2;
        GameCanvas.sprites.placeSprite(1, this.boardX, this.boardY, 1);
        this.homeRuns = 0;
        this.visitorRuns = 0;
        this.outs = 0;
        this.inning = 1;
        this.homeAtBat = true;
        this.scoreHidden = false;
        (this.drawPile = new CardDeck()).fill();
        this.drawPile.shuffle();
        this.drawPile.shuffle();
        (this.discardPile = new CardDeck()).clear();
        GameCanvas.sprites.loadImage(4, "cards");
        GameCanvas.sprites.loadImage(5, "cardback");
        GameCanvas.sprites.loadImage(7, "BlueDudeLeft");
        GameCanvas.sprites.loadImage(9, "RedDudeLeft");
        GameCanvas.sprites.loadImage(8, "BlueDudeRight");
        GameCanvas.sprites.loadImage(10, "RedDudeRight");
        GameCanvas.sprites.loadImage(11, "Card4");
        GameCanvas.sprites.loadImage(12, "Card5");
        GameCanvas.sprites.loadImage(13, "Card6");
        GameCanvas.sprites.loadImage(14, "CardBackSmall");
        // Sprites 5 to 7 show the player's three cards using image 4 as a grid of 5 columns by 4
        // rows; dealCardToSlot picks the frame from the card value.
        GameCanvas.sprites.addSprite(5, this.boardX + 5, this.boardY + 90, 4, false);
        GameCanvas.sprites.setFrameGrid(5, 5, 4);
        GameCanvas.sprites.setSpriteFrame(5, 0, 0);
        GameCanvas.sprites.setSpriteVisible(5, false);
        GameCanvas.sprites.addSprite(6, this.boardX + 45, this.boardY + 90, 4, false);
        GameCanvas.sprites.setFrameGrid(6, 5, 4);
        GameCanvas.sprites.setSpriteFrame(6, 0, 0);
        GameCanvas.sprites.setSpriteVisible(6, false);
        GameCanvas.sprites.addSprite(7, this.boardX + 85, this.boardY + 90, 4, false);
        GameCanvas.sprites.setFrameGrid(7, 5, 4);
        GameCanvas.sprites.setSpriteFrame(7, 0, 0);
        GameCanvas.sprites.setSpriteVisible(7, false);
        // Sprites 8 to 10 show the extra cards in slots 3 to 5 beside the board, hidden until a
        // slot is filled.
        GameCanvas.sprites.addSprite(8, this.boardX + 98, this.boardY + 33, 11, false);
        GameCanvas.sprites.addSprite(9, this.boardX + 98, this.boardY + 42, 12, false);
        GameCanvas.sprites.addSprite(10, this.boardX + 98, this.boardY + 51, 13, false);
        this.setLoading(false);
        // Mode 2 makes tick place runners and drawFrame paint the scoreboard.
        GameCanvas.screenMode = 2;
        // Extra slots must be empty before dealing, because dealing fills the first empty one
        // whenever a 12 comes up.
        this.playerHand[3] = 0;
        this.playerHand[4] = 0;
        this.playerHand[5] = 0;
        this.playerHand[6] = 0;
        this.cpuHand[3] = 0;
        this.cpuHand[4] = 0;
        this.cpuHand[5] = 0;
        this.cpuHand[6] = 0;
        // Dealing alternates player and CPU; the player's cards are animated into their sprites
        // while the CPU's are drawn silently.
        this.dealCardToSlot(0);
        this.cpuHand[0] = this.drawPlayableCard(false);
        this.dealCardToSlot(1);
        this.cpuHand[1] = this.drawPlayableCard(false);
        this.dealCardToSlot(2);
        this.cpuHand[2] = this.drawPlayableCard(false);
        this.clearInput();
        boolean gameOver = false;
        while (!quitRequested && !gameOver) {
            sleep(10);
            if (this.homeAtBat && !quitRequested) {
                // Bases are cleared at the start of each half.
                this.onFirst = false;
                this.onSecond = false;
                this.onThird = false;
                this.slideInAnnouncement();
                this.runnerImage = 9;
                // A half ends once outs reach 3 or more; each pass is one batting play followed by
                // one fielding play.
                while (!quitRequested && this.outs < 3) {
                    if (this.leftPressed) {
                        quitRequested = true;
                    }
                    // When the player is home, the CPU bats in this half and the player fields;
                    // otherwise the roles swap. Both cards go through applyPlayOutcome with the
                    // same topHalf, so the fielding side's card also moves the batting side's
                    // runners.
                    if (this.humanIsHome) {
                        this.cpuBatTurn(true);
                        if (quitRequested || this.outs >= 3) {
                            // continue returns to the loop test, so the second play of a pass is
                            // skipped once the half has ended.
                            continue;
                        }
                        this.humanChooseCardNoRedraw(true);
                    }
                    else {
                        this.humanChooseCard(true);
                        if (quitRequested || this.outs >= 3) {
                            continue;
                        }
                        this.cpuFieldTurn(true);
                    }
                }
                // Switches to the second half and resets outs for it.
                this.homeAtBat = false;
                this.outs = 0;
            }
            this.runnerImage = 7;
            // From inning 9 on, a home lead after the first half ends the game without a second
            // half, for example home 4 to visitor 3 in the ninth.
            if (this.inning >= 9 && this.homeRuns > this.visitorRuns) {
                gameOver = true;
            }
            // The second half swaps roles: the player bats when home, and the CPU bats otherwise.
            if (!this.homeAtBat && !quitRequested && !gameOver) {
                this.onFirst = false;
                this.onSecond = false;
                this.onThird = false;
                this.slideInAnnouncement();
                while (!quitRequested && this.outs < 3) {
                    if (this.humanIsHome) {
                        this.humanChooseCard(false);
                        if (quitRequested || this.outs >= 3) {
                            continue;
                        }
                        this.cpuFieldTurn(false);
                    }
                    else {
                        this.cpuBatTurn(false);
                        if (quitRequested || this.outs >= 3) {
                            continue;
                        }
                        this.humanChooseCardNoRedraw(false);
                    }
                }
                this.homeAtBat = true;
                this.outs = 0;
            }
            // From inning 9 on any difference after both halves ends the game; a tie plays another
            // inning, so the game can go past nine.
            if (this.inning >= 9 && this.homeRuns != this.visitorRuns) {
                gameOver = true;
            }
            System.gc();
            // Every third inning: show an ad and reshuffle all cards into a fresh deck
            if (this.inning % 3 == 0 && !quitRequested && !gameOver) {
                this.onFirst = false;
                this.onSecond = false;
                this.onThird = false;
                this.inningMode = true;
                this.showAd();
                this.inningMode = false;
                GameCanvas.sprites.setSpriteVisible(5, false);
                GameCanvas.sprites.setSpriteVisible(6, false);
                GameCanvas.sprites.setSpriteVisible(7, false);
                this.showMessage("Shuffling...", 4000L);
                sleep(3000);
                // The loop stops once drawCard returns a value of -1 or less, which marks the pile
                // as empty.
                for (int card = this.drawPile.drawCard(); card > -1; card = this.drawPile.drawCard()) {
                    this.discardPile.addCard(card, 1);
                }
                // Only slots 0 to 2 of both hands go back into the deck; extra cards in slots 3 to
                // 5 stay where they are.
                this.discardPile.addCard(this.cpuHand[0], 1);
                this.discardPile.addCard(this.cpuHand[1], 1);
                this.discardPile.addCard(this.cpuHand[2], 1);
                this.discardPile.addCard(this.playerHand[0], 1);
                this.discardPile.addCard(this.playerHand[1], 1);
                this.discardPile.addCard(this.playerHand[2], 1);
                // drawPile is cleared before it is refilled from the discard pile and shuffled
                // twice.
                this.drawPile.clear();
                for (int card = this.discardPile.drawCard(); card > -1; card = this.discardPile.drawCard()) {
                    this.drawPile.addCard(card, 1);
                }
                this.drawPile.shuffle();
                this.drawPile.shuffle();
                this.discardPile.clear();
                // Fresh hands are dealt after the shuffle, in the same alternating order as at
                // game start.
                this.dealCardToSlot(0);
                this.cpuHand[0] = this.drawPlayableCard(false);
                this.dealCardToSlot(1);
                this.cpuHand[1] = this.drawPlayableCard(false);
                this.dealCardToSlot(2);
                this.cpuHand[2] = this.drawPlayableCard(false);
            }
            // The inning advances only while the game goes on.
            if (!gameOver) {
                ++this.inning;
            }
        }
        // The result screen appears only for a finished game, not after a quit.
        if (gameOver && !quitRequested) {
            this.showWinner();
        }
        this.clearInput();
        this.leftLabel = "Quit";
        GameCanvas.sprites.clearSprites();
    }
    
    /**
     * A duration of 0 keeps the message until it is replaced, which is how "Select a Card" stays
     * up while the player chooses.
     */
    private void showMessage(final String statusMessage, final long durationMillis) {
        this.statusMessage = statusMessage;
        if (durationMillis > 0L) {
            this.messageExpiry = System.currentTimeMillis() + durationMillis;
        }
        else {
            this.messageExpiry = 0L;
        }
    }
    
    /**
     * Chooses the CPU's batting card: a slot wins only with a rating strictly higher than both
     * others, so ratings 50, 50 and 10 pick slot 2; if the chosen rating is below 25, the first
     * filled extra slot among 3 to 5 is played instead, without rating it.
     */
    private int pickBestBattingSlot() {
        final int[] scores = new int[3];
        int best = 2;
        scores[0] = this.rateCardOffense(this.cpuHand[0]);
        scores[1] = this.rateCardOffense(this.cpuHand[1]);
        scores[2] = this.rateCardOffense(this.cpuHand[2]);
        if (scores[0] > scores[1] && scores[0] > scores[2]) {
            best = 0;
        }
        if (scores[1] > scores[0] && scores[1] > scores[2]) {
            best = 1;
        }
        if (this.cpuHand[3] != 0 && scores[best] < 25) {
            return 3;
        }
        if (this.cpuHand[4] != 0 && scores[best] < 25) {
            return 4;
        }
        if (this.cpuHand[5] != 0 && scores[best] < 25) {
            return 5;
        }
        return best;
    }
    
    /**
     * Example: with 2 outs and third base empty, a 13 rates 50 and beats a 14 at 35, so the 13 is
     * played.
     */
    private int pickBestFieldingSlot() {
        final int[] scores = new int[3];
        int best = 2;
        scores[0] = this.rateCardDefense(this.cpuHand[0]);
        scores[1] = this.rateCardDefense(this.cpuHand[1]);
        scores[2] = this.rateCardDefense(this.cpuHand[2]);
        // Same selection rule as pickBestBattingSlot, applied to the fielding ratings.
        if (scores[0] > scores[1] && scores[0] > scores[2]) {
            best = 0;
        }
        if (scores[1] > scores[0] && scores[1] > scores[2]) {
            best = 1;
        }
        if (this.cpuHand[3] != 0 && scores[best] < 25) {
            return 3;
        }
        if (this.cpuHand[4] != 0 && scores[best] < 25) {
            return 4;
        }
        if (this.cpuHand[5] != 0 && scores[best] < 25) {
            return 5;
        }
        return best;
    }
    
    // Moves the runners for the played card and records the resulting runs or outs;
    // runs go to the visitor in the top half of the inning.
    private void applyPlayOutcome(final int card, final boolean topHalf) {
        // Most cases repeat one step: the runner on third scores, second moves to third and first
        // moves to second; a return inside that step ends the same way as the break after it.
        switch (card) {
            // Cases 10, 9 and 8 make one advance of the runners already on base; the batter is not
            // placed on a base.
            case 10: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            case 9: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            case 8: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            // Case 1 puts the batter on first after one advance and then advances three more times
            // with 500 ms pauses so tick can show each move; every runner and the batter score, so
            // loaded bases give 4 runs.
            case 1: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                this.onFirst = true;
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            // Case 2 leaves the batter on third: with a runner on first, the first step leaves
            // runners on second and first, the second step on third and second, and the third
            // scores one run with the batter ending on third.
            case 2: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                this.onFirst = true;
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            // Case 3 makes two advances around placing the batter, leaving the batter on second
            // and scoring anyone who started on second or third.
            case 3: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                this.onFirst = true;
                sleep(500);
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            // Cases 4 and 7 move every runner one base and put the batter on first.
            case 4:
            case 7: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                }
                this.onFirst = true;
                return;
            }
            // Cases 5 and 6 move only forced runners: loaded bases score one run and stay loaded,
            // first and second become loaded, a runner on first gains a runner on second, and
            // otherwise the batter takes first while runners on second or third stay.
            case 5:
            case 6: {
                if (this.onThird && this.onSecond && this.onFirst) {
                    if (topHalf) {
                        ++this.visitorRuns;
                        return;
                    }
                    ++this.homeRuns;
                    return;
                }
                else {
                    if (this.onSecond && this.onFirst) {
                        this.onSecond = true;
                        this.onThird = true;
                        this.onFirst = true;
                        return;
                    }
                    if (this.onFirst) {
                        this.onFirst = true;
                        this.onSecond = true;
                        return;
                    }
                    this.onFirst = true;
                    return;
                }
            }
            // Case 11 makes the same single advance as cases 8 to 10.
            case 11: {
                if (this.onThird) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                if (this.onSecond) {
                    this.onSecond = false;
                    this.onThird = true;
                }
                if (this.onFirst) {
                    this.onFirst = false;
                    this.onSecond = true;
                    return;
                }
                break;
            }
            // Case 13 advances every runner one base before the out when fewer than 2 outs are
            // recorded, so a runner on third scores; with 2 outs only the out counts.
            case 13: {
                if (this.outs < 2) {
                    if (this.onThird) {
                        this.onThird = false;
                        if (topHalf) {
                            ++this.visitorRuns;
                        }
                        else {
                            ++this.homeRuns;
                        }
                    }
                    if (this.onSecond) {
                        this.onSecond = false;
                        this.onThird = true;
                    }
                    if (this.onFirst) {
                        this.onFirst = false;
                        this.onSecond = true;
                    }
                }
                ++this.outs;
                return;
            }
            // Cases 14 and 15 add one out and leave the runners where they are.
            case 14:
            case 15: {
                ++this.outs;
                return;
            }
            // Case 16 scores a runner on third only if fewer than 2 outs were recorded before the
            // play, then adds one out.
            case 16: {
                if (this.onThird && this.outs < 2) {
                    this.onThird = false;
                    if (topHalf) {
                        ++this.visitorRuns;
                    }
                    else {
                        ++this.homeRuns;
                    }
                }
                ++this.outs;
                return;
            }
            // Case 17 adds one out with empty bases; with runners on it usually adds two outs,
            // which can push outs to 3 or 4 and end the half at once.
            case 17: {
                if (!this.onFirst && !this.onSecond && !this.onThird) {
                    ++this.outs;
                    return;
                }
                if (this.outs == 2) {
                    this.outs += 2;
                    return;
                }
                // With 1 out and any runner on, two outs end the half, and the bases are cleared
                // when the next half starts.
                if (this.outs == 1 && (this.onFirst || this.onSecond || this.onThird)) {
                    this.outs += 2;
                    return;
                }
                if (this.outs == 0) {
                    int runners = 0;
                    if (this.onFirst) {
                        ++runners;
                    }
                    if (this.onSecond) {
                        ++runners;
                    }
                    if (this.onThird) {
                        ++runners;
                    }
                    // With no outs and a single runner, that runner and the batter are both out
                    // and the bases are cleared.
                    if (runners == 1) {
                        this.onFirst = false;
                        this.onSecond = false;
                        this.onThird = false;
                        this.outs += 2;
                        return;
                    }
                    // Runners on first and second leave a runner on third with 2 outs; runners on
                    // first and third score one run and leave the bases empty.
                    if (this.onFirst && runners == 2) {
                        this.onFirst = false;
                        this.outs += 2;
                        if (this.onThird) {
                            this.onThird = false;
                            if (topHalf) {
                                ++this.visitorRuns;
                            }
                            else {
                                ++this.homeRuns;
                            }
                        }
                        if (this.onSecond) {
                            this.onSecond = false;
                            this.onThird = true;
                            return;
                        }
                    }
                    else {
                        // Runners on second and third without first: third scores, the runner on
                        // second is removed and two outs are added.
                        if (this.onSecond && this.onThird && !this.onFirst) {
                            this.onThird = false;
                            if (topHalf) {
                                ++this.visitorRuns;
                            }
                            else {
                                ++this.homeRuns;
                            }
                            this.onSecond = false;
                            this.outs += 2;
                            return;
                        }
                        // Loaded bases score one run, clear first and second and leave the runner
                        // on third, with two outs.
                        if (runners == 3) {
                            if (topHalf) {
                                ++this.visitorRuns;
                            }
                            else {
                                ++this.homeRuns;
                            }
                            this.onSecond = false;
                            this.onFirst = false;
                            this.outs += 2;
                            return;
                        }
                        ++this.outs;
                        return;
                    }
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Higher ratings favour cards that score or advance runners given the current bases, outs and
     * score. Used by pickBestBattingSlot when the CPU bats.
     */
    private int rateCardOffense(final int card) {
        int rating = 0;
        int runners = 0;
        if (this.onFirst) {
            ++runners;
        }
        if (this.onSecond) {
            ++runners;
        }
        if (this.onThird) {
            ++runners;
        }
        switch (card) {
            // Case 1 rates 25 plus 50 per runner, raised to 75 plus 50 per runner while the CPU
            // trails, so trailing with two on rates 175.
            case 1: {
                if (this.homeRuns > this.visitorRuns && this.humanIsHome) {
                    rating = 75 + 50 * runners;
                    break;
                }
                if (this.homeRuns < this.visitorRuns && !this.humanIsHome) {
                    rating = 75 + 50 * runners;
                    break;
                }
                rating = 25 + 50 * runners;
                break;
            }
            // Case 3 rates 30 plus 25 per runner, so with one runner on it rates 55.
            case 3: {
                rating = 30 + 25 * runners;
                break;
            }
            case 2: {
                rating = 40 + 25 * runners;
                break;
            }
            // Cases 4 and 7 rate 25 with empty bases and 75 with anyone on.
            case 4:
            case 7: {
                rating = 25;
                if (runners > 0) {
                    rating = 75;
                    break;
                }
                break;
            }
            case 5:
            case 6: {
                rating = 45;
                break;
            }
            // Cases 8 to 11 only advance existing runners, so they rate 50 with runners and 10
            // without.
            case 11:
            case 10:
            case 9:
            case 8: {
                rating = 50;
                if (runners == 0) {
                    rating = 10;
                    break;
                }
                break;
            }
            // Case 13 rates 25 per runner with fewer than 2 outs, which is 0 with empty bases, and
            // 10 otherwise.
            case 13: {
                rating = 10;
                if (this.outs < 2) {
                    rating = 25 * runners;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                rating = 15;
                break;
            }
            // Case 16 rates 55 when fewer than 2 outs are recorded and a runner on third would
            // score, otherwise 15; any card value not listed rates 0.
            case 16: {
                rating = 15;
                if (this.outs < 2 && this.onThird) {
                    rating = 55;
                    break;
                }
                break;
            }
            case 17: {
                rating = 5;
                break;
            }
        }
        return rating;
    }
    
    /**
     * Higher ratings favour cards that end the batter's turn with an out. Used by
     * pickBestFieldingSlot when the CPU is fielding.
     */
    private int rateCardDefense(final int card) {
        int rating = 0;
        int runners = 0;
        if (this.onFirst) {
            ++runners;
        }
        if (this.onSecond) {
            ++runners;
        }
        if (this.onThird) {
            ++runners;
        }
        switch (card) {
            case 1: {
                // Cards that only move runners get low values from 2 to 15, so an out-making card
                // is preferred whenever one is held.
                rating = 2;
                break;
            }
            case 2: {
                rating = 5;
                break;
            }
            case 3: {
                rating = 10;
                break;
            }
            case 4:
            case 7: {
                rating = 15;
                break;
            }
            case 5:
            case 6: {
                rating = 13;
                break;
            }
            case 11:
            case 10:
            case 9:
            case 8: {
                rating = 5;
                break;
            }
            // Case 13 rates 5 with fewer than 2 outs, 35 with 2 outs, and 50 with 2 outs and third
            // base empty.
            case 13: {
                rating = 35;
                if (this.outs < 2) {
                    rating = 5;
                }
                if (this.outs == 2 && !this.onThird) {
                    rating = 50;
                    break;
                }
                break;
            }
            case 14:
            case 15: {
                rating = 35;
                break;
            }
            // Case 16 rates 25, or 55 with 2 outs and third base empty.
            case 16: {
                rating = 25;
                if (this.outs == 2 && !this.onThird) {
                    rating = 55;
                    break;
                }
                break;
            }
            // Case 17 is the only case that uses the runner count: 5 with empty bases and 40 with
            // anyone on.
            case 17: {
                rating = 5;
                if (runners > 0) {
                    rating = 40;
                    break;
                }
                break;
            }
        }
        return rating;
    }
    
    /**
     * CPU turn at bat: plays the slot chosen by pickBestBattingSlot, refills it, then applies the
     * card.
     */
    private void cpuBatTurn(final boolean topHalf) {
        // The label names the CPU's side, the opposite of the player's.
        String player = "Home";
        if (this.humanIsHome) {
            player = "Visitor";
        }
        this.leftLabel = "";
        this.rightLabel = "";
        this.showMessage(player + " is thinking...", 5000L);
        // A one-second pause before choosing keeps the thinking message visible.
        sleep(1000);
        final int slot = this.pickBestBattingSlot();
        int card = this.cpuHand[slot];
        // The played card goes to the discard pile before its slot is refilled.
        this.discardPile.addCard(card, 1);
        // Slots 0 to 2 are refilled through drawPlayableCard, which keeps drawing past any 12; an
        // extra slot is emptied instead, and a 12 is added to the discard pile with its card, as
        // in the player's turns.
        if (slot < 3) {
            this.cpuHand[slot] = this.drawPlayableCard(false);
            while (this.cpuHand[slot] == 12) {
                if (this.cpuHand[3] == 0) {
                    this.cpuHand[3] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[4] == 0) {
                    this.cpuHand[4] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[5] == 0) {
                    this.cpuHand[5] = this.drawPlayableCard(false);
                }
            }
        }
        else {
            this.discardPile.addCard(12, 1);
            this.cpuHand[slot] = 0;
        }
        // A played 12 is replaced by a drawn playable card, which is discarded and applied in its
        // place.
        if (card == 12) {
            card = this.drawPlayableCard(false);
            this.discardPile.addCard(card, 1);
            while (card == 12) {
                if (this.cpuHand[3] == 0) {
                    this.cpuHand[3] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[4] == 0) {
                    this.cpuHand[4] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[5] == 0) {
                    this.cpuHand[5] = this.drawPlayableCard(false);
                }
            }
        }
        // The card name is shown for five seconds, the play is applied, and a three-second pause
        // leaves the result visible before the next play.
        this.showMessage(CardDeck.cardName(card), 5000L);
        this.applyPlayOutcome(card, topHalf);
        sleep(3000);
    }
    
    /**
     * CPU fielding turn; identical to cpuBatTurn except that the slot comes from
     * pickBestFieldingSlot.
     */
    private void cpuFieldTurn(final boolean topHalf) {
        String player = "Home";
        if (this.humanIsHome) {
            player = "Visitor";
        }
        this.leftLabel = "";
        this.rightLabel = "";
        this.showMessage(player + " is thinking...", 5000L);
        sleep(1000);
        final int slot = this.pickBestFieldingSlot();
        int card = this.cpuHand[slot];
        this.discardPile.addCard(card, 1);
        if (slot < 3) {
            this.cpuHand[slot] = this.drawPlayableCard(false);
            while (this.cpuHand[slot] == 12) {
                if (this.cpuHand[3] == 0) {
                    this.cpuHand[3] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[4] == 0) {
                    this.cpuHand[4] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[5] == 0) {
                    this.cpuHand[5] = this.drawPlayableCard(false);
                }
            }
        }
        else {
            this.discardPile.addCard(12, 1);
            this.cpuHand[slot] = 0;
        }
        if (card == 12) {
            card = this.drawPlayableCard(false);
            this.discardPile.addCard(card, 1);
            while (card == 12) {
                if (this.cpuHand[3] == 0) {
                    this.cpuHand[3] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[4] == 0) {
                    this.cpuHand[4] = this.drawPlayableCard(false);
                }
                if (this.cpuHand[5] == 0) {
                    this.cpuHand[5] = this.drawPlayableCard(false);
                }
            }
        }
        this.showMessage(CardDeck.cardName(card), 5000L);
        this.applyPlayOutcome(card, topHalf);
        sleep(3000);
    }
    
    /**
     * The player's card choice when batting: waits for a number key that selects a filled slot,
     * discards and refills it, then applies the card; the left soft key instead sets quitRequested
     * and returns without playing.
     */
    private void humanChooseCard(final boolean topHalf) {
        this.showMessage("Select a Card", 0L);
        int card = 0;
        this.clearInput();
        this.leftLabel = "Quit";
        this.rightLabel = "Menu";
        // Sprites 8 to 10 are shown only for extra slots that hold a card.
        if (this.playerHand[3] > 0) {
            GameCanvas.sprites.setSpriteVisible(8, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(8, false);
        }
        if (this.playerHand[4] > 0) {
            GameCanvas.sprites.setSpriteVisible(9, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(9, false);
        }
        if (this.playerHand[5] > 0) {
            GameCanvas.sprites.setSpriteVisible(10, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(10, false);
        }
        // Polls every 100 ms; the loop ends only when a key yields a nonzero card or quit is
        // requested.
        while (card == 0) {
            sleep(100);
            if (this.menuOpen) {
                this.showMenuOverlay();
            }
            if (this.leftPressed) {
                this.clearInput();
                quitRequested = true;
            }
            // Keys 1 to 3 always select a hand slot; the card is discarded and dealCardToSlot
            // deals an animated replacement, which may also fill an extra slot if a 12 comes up.
            if (this.lastKey == Canvas.KEY_NUM1) {
                card = this.playerHand[0];
                this.discardPile.addCard(card, 1);
                GameCanvas.sprites.setSpriteVisible(5, false);
                this.dealCardToSlot(0);
            }
            if (this.lastKey == Canvas.KEY_NUM2) {
                card = this.playerHand[1];
                this.discardPile.addCard(card, 1);
                GameCanvas.sprites.setSpriteVisible(6, false);
                this.dealCardToSlot(1);
            }
            // Key 3 first puts a drawPlayableCard result into slot 2 and discards that as well, so
            // two cards leave the pile before dealCardToSlot deals the replacement.
            if (this.lastKey == Canvas.KEY_NUM3) {
                card = this.playerHand[2];
                this.playerHand[2] = this.drawPlayableCard(true);
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(this.playerHand[2], 1);
                GameCanvas.sprites.setSpriteVisible(7, false);
                this.dealCardToSlot(2);
            }
            // Keys 4 to 6 work only when that extra slot holds a card; the slot is emptied, the
            // card and a 12 are discarded, and an extra card that is itself a 12 is replaced by a
            // drawn playable card.
            if (this.lastKey == Canvas.KEY_NUM4 && this.playerHand[3] > 0) {
                card = this.playerHand[3];
                this.playerHand[3] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(8, false);
            }
            if (this.lastKey == Canvas.KEY_NUM5 && this.playerHand[4] > 0) {
                card = this.playerHand[4];
                this.playerHand[4] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(9, false);
            }
            if (this.lastKey == Canvas.KEY_NUM6 && this.playerHand[5] > 0) {
                card = this.playerHand[5];
                this.playerHand[5] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(10, false);
            }
            // Quitting returns before any card is applied, leaving the half loop in playGame to
            // see quitRequested.
            if (quitRequested) {
                return;
            }
        }
        // Labels are cleared while the result of the chosen card is shown.
        this.leftLabel = "";
        this.rightLabel = "";
        this.showMessage(CardDeck.cardName(card), 5000L);
        this.applyPlayOutcome(card, topHalf);
        sleep(3000);
    }
    
    /**
     * The player's card choice when fielding; it matches humanChooseCard except that key 3
     * discards slot 2 and deals its replacement directly, without the extra draw.
     */
    private void humanChooseCardNoRedraw(final boolean topHalf) {
        this.showMessage("Select a Card", 0L);
        int card = 0;
        this.clearInput();
        this.leftLabel = "Quit";
        this.rightLabel = "Menu";
        if (this.playerHand[3] > 0) {
            GameCanvas.sprites.setSpriteVisible(8, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(8, false);
        }
        if (this.playerHand[4] > 0) {
            GameCanvas.sprites.setSpriteVisible(9, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(9, false);
        }
        if (this.playerHand[5] > 0) {
            GameCanvas.sprites.setSpriteVisible(10, true);
        }
        else {
            GameCanvas.sprites.setSpriteVisible(10, false);
        }
        while (card == 0) {
            sleep(100);
            if (this.menuOpen) {
                this.showMenuOverlay();
            }
            if (this.leftPressed) {
                this.clearInput();
                quitRequested = true;
            }
            if (this.lastKey == Canvas.KEY_NUM1) {
                card = this.playerHand[0];
                this.discardPile.addCard(card, 1);
                GameCanvas.sprites.setSpriteVisible(5, false);
                this.dealCardToSlot(0);
            }
            if (this.lastKey == Canvas.KEY_NUM2) {
                card = this.playerHand[1];
                this.discardPile.addCard(card, 1);
                GameCanvas.sprites.setSpriteVisible(6, false);
                this.dealCardToSlot(1);
            }
            if (this.lastKey == Canvas.KEY_NUM3) {
                card = this.playerHand[2];
                this.discardPile.addCard(card, 1);
                GameCanvas.sprites.setSpriteVisible(7, false);
                this.dealCardToSlot(2);
            }
            if (this.lastKey == Canvas.KEY_NUM4 && this.playerHand[3] > 0) {
                card = this.playerHand[3];
                this.playerHand[3] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(8, false);
            }
            if (this.lastKey == Canvas.KEY_NUM5 && this.playerHand[4] > 0) {
                card = this.playerHand[4];
                this.playerHand[4] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(9, false);
            }
            if (this.lastKey == Canvas.KEY_NUM6 && this.playerHand[5] > 0) {
                card = this.playerHand[5];
                this.playerHand[5] = 0;
                this.discardPile.addCard(card, 1);
                this.discardPile.addCard(12, 1);
                while (card == 12) {
                    card = this.drawPlayableCard(true);
                    this.discardPile.addCard(card, 1);
                }
                GameCanvas.sprites.setSpriteVisible(10, false);
            }
            if (quitRequested) {
                return;
            }
        }
        this.leftLabel = "";
        this.rightLabel = "";
        this.showMessage(CardDeck.cardName(card), 5000L);
        this.applyPlayOutcome(card, topHalf);
        sleep(3000);
    }
    
    // Slides a card sprite in fixed steps, using coordinates scaled by 100 for sub-pixel movement
    private void animateCardMove(final int fromX, final int fromY, final int toX, final int toY, final int steps, final int stepDelay) {
        int x = fromX * 100;
        int y = fromY * 100;
        final int targetX = toX * 100;
        final int targetY = toY * 100;
        // Per-step deltas are in hundredths of a pixel: from (50, 208) to (5, 90) in 15 steps,
        // stepX is -300 and stepY is -786, so y ends at 20800 minus 11790, which is 9010, drawn at
        // 90.
        final int stepX = (targetX - x) / steps;
        final int stepY = (targetY - y) / steps;
        // Sprite 13 uses image 5 and is hidden again at the end; the caller shows the real card
        // sprite at the destination.
        GameCanvas.sprites.addSprite(13, x / 100, y / 100, 5, true);
        for (int i = 0; i < steps; ++i) {
            x += stepX;
            y += stepY;
            GameCanvas.sprites.moveSprite(13, x / 100, y / 100);
            // Each step waits stepDelay milliseconds in 10 ms sleeps, so 15 steps of 15 ms take at
            // least about 225 ms.
            final long until = System.currentTimeMillis() + stepDelay;
            while (until > System.currentTimeMillis()) {
                sleep(10);
            }
        }
        GameCanvas.sprites.setSpriteVisible(13, false);
    }
    
    /**
     * Deals one card into the player's slot 0 to 2 with an animation from the bottom centre; a 12
     * gives the player an extra card and the deal repeats until a card other than 12 lands in the
     * slot.
     */
    private int dealCardToSlot(final int slot) {
        int card = this.drawPile.drawCard();
        final int slotX = GameCanvas.sprites.getSpriteX(5 + slot);
        final int slotY = GameCanvas.sprites.getSpriteY(5 + slot);
        GameCanvas.sprites.setSpriteVisible(5 + slot, false);
        // The card value picks the frame from the 5-column grid: card 7 gives column 1, row 1, and
        // card 1 gives column 0, row 0.
        GameCanvas.sprites.setSpriteFrame(5 + slot, (card - 1) % 5, (card - 1) / 5);
        this.animateCardMove((GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(5)) / 2, GameCanvas.screenHeight, slotX, slotY, 15, 15);
        GameCanvas.sprites.setSpriteVisible(5 + slot, true);
        while (card == 12) {
            // For a drawn 12, after a one-second pause, the next card goes into the first empty
            // extra slot, overwriting slot 5 when all three are full, and its sprite is shown.
            sleep(1000);
            if (this.playerHand[3] == 0) {
                this.playerHand[3] = this.drawPile.drawCard();
                GameCanvas.sprites.setSpriteVisible(8, true);
            }
            else if (this.playerHand[4] == 0) {
                this.playerHand[4] = this.drawPile.drawCard();
                GameCanvas.sprites.setSpriteVisible(9, true);
            }
            else {
                this.playerHand[5] = this.drawPile.drawCard();
                GameCanvas.sprites.setSpriteVisible(10, true);
            }
            card = this.drawPile.drawCard();
            GameCanvas.sprites.setSpriteVisible(5 + slot, false);
            GameCanvas.sprites.setSpriteFrame(5 + slot, (card - 1) % 5, (card - 1) / 5);
            this.animateCardMove((GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(5)) / 2, GameCanvas.screenHeight, slotX, slotY, 15, 15);
            GameCanvas.sprites.setSpriteVisible(5 + slot, true);
        }
        // Only the final card other than 12 is stored in the hand slot.
        this.playerHand[slot] = card;
        return card;
    }
    
    /**
     * Draws until a card other than 12 comes up, giving the owner an extra card for each 12
     * without any animation; for the player nothing is stored when slots 3 to 5 are all full,
     * while for the CPU slot 5 receives the card.
     */
    private int drawPlayableCard(final boolean forPlayer) {
        int card = this.drawPile.drawCard();
        while (card == 12) {
            if (forPlayer) {
                if (this.playerHand[3] == 0) {
                    this.playerHand[3] = this.drawPile.drawCard();
                }
                else if (this.playerHand[4] == 0) {
                    this.playerHand[4] = this.drawPile.drawCard();
                }
                else if (this.playerHand[5] == 0) {
                    this.playerHand[5] = this.drawPile.drawCard();
                }
            }
            else if (this.cpuHand[3] == 0) {
                this.cpuHand[3] = this.drawPile.drawCard();
            }
            else if (this.cpuHand[4] == 0) {
                this.cpuHand[4] = this.drawPile.drawCard();
            }
            else {
                this.cpuHand[5] = this.drawPile.drawCard();
            }
            card = this.drawPile.drawCard();
        }
        return card;
    }
    
    /**
     * Fetches a banner and shows it with a countdown of about 15 seconds; without a banner it
     * returns at once, and some fetch failures make the game exit.
     */
    private void showAd() {
        this.leftLabel = "";
        this.rightLabel = "";
        // State is set before the fetch, so drawFrame shows the downloading text while getBanner
        // runs.
        this.bannerShown = true;
        this.secondsUntilNext = 15;
        this.downloadingAd = true;
        this.bannerItem = null;
        this.setLoading(false);
        try {
            this.bannerItem = this.midlet.somaLibrary.getBanner(153L);
        }
        catch (SynchronizationException ex) {
            this.downloadingAd = false;
            ex.printStackTrace();
            // An access-not-allowed or I/O reason exits the game; any other reason continues with
            // bannerItem null, which skips the countdown.
            if (ex.getReason() == SynchronizationException.REASON_ACCESS_NOT_ALLOWED_BY_USER || ex.getReason() == SynchronizationException.REASON_IO) {
                this.midlet.exitGame();
                quitRequested = true;
                return;
            }
        }
        if (this.bannerItem != null) {
            // Outside inning mode the ad takes the full screen in mode 6; in inning mode the board
            // stays and drawFrame paints the ad over it.
            if (!this.inningMode) {
                GameCanvas.screenMode = 6;
            }
            this.clearInput();
            this.leftLabel = "View Full Ad";
            // The left soft-key label is taken from the banner's own command.
            this.leftLabel = this.bannerItem.getCommand().getLabel();
            this.rightLabel = "";
            this.downloadingAd = false;
            // Each outer pass waits about one second in 100 ms sleeps before decrementing, so the
            // start value of 15 gives about 15 seconds.
            while (this.secondsUntilNext > 0) {
                final long until = System.currentTimeMillis() + 1000L;
                while (until > System.currentTimeMillis()) {
                    sleep(100);
                    // The left soft key saves settings, hands the banner to the library's action
                    // handler and asks the MIDlet to exit; the break ends only the wait for the
                    // current second.
                    if (this.leftPressed) {
                        this.saveData();
                        this.midlet.somaLibrary.handleBannerAction(this.bannerItem);
                        this.midlet.exitGame();
                        this.clearInput();
                        break;
                    }
                }
                --this.secondsUntilNext;
            }
            // Sprites are cleared only for a full-screen ad, so the board stays intact after an
            // inning ad.
            if (!this.inningMode) {
                GameCanvas.sprites.clearSprites();
            }
        }
        this.downloadingAd = false;
        this.bannerShown = false;
    }
    
    /**
     * Title screen: shows the title image until any key or the left soft key is pressed; the right
     * soft key opens the menu instead.
     */
    private void showTitle() {
        this.setLoading(true);
        GameCanvas.sprites.clearSprites();
        GameCanvas.sprites.setBackgroundColor(16, 127, 11);
        this.leftLabel = "Start";
        this.rightLabel = "Menu";
        GameCanvas.sprites.loadImage(1, "TitleBkg");
        final int x = (GameCanvas.screenWidth - GameCanvas.sprites.imageWidth(1)) / 2;
        GameCanvas.sprites.placeSprite(1, x, (GameCanvas.screenHeight - GameCanvas.sprites.imageHeight(1)) / 2, 1);
        GameCanvas.screenMode = 1;
        // lastKey is reset so only a press made after the title appears starts the game.
        this.lastKey = 0;
        this.setLoading(false);
        boolean started = false;
        while (!quitRequested && !started) {
            sleep(10);
            if (this.menuOpen) {
                this.showMenuOverlay();
            }
            // Any nonzero lastKey starts, but the right soft key sets menuOpen rather than
            // lastKey, so it never starts the game.
            if (this.lastKey != 0 || this.leftPressed) {
                started = true;
            }
        }
        this.clearInput();
        this.leftLabel = "Quit";
        GameCanvas.sprites.clearSprites();
    }
    
    @Override
    public final void run() {
        // The loop below ends once gameThread no longer refers to this thread, which happens after
        // stopGame or a later startGame.
        final Thread currentThread = Thread.currentThread();
        this.loadResources();
        // The notice is shown only when consent was not saved before; refusing it exits before
        // anything else runs.
        if (!this.eulaAcceptedFlag && !this.confirmEula()) {
            this.midlet.exitGame();
            return;
        }
        this.showLogo();
        // A left key code of 0 means no code was saved or setup was reset, so the soft keys are
        // captured again and saved.
        if (this.leftKeyCode == 0) {
            GameCanvas.screenMode = 4;
            this.setupSoftKeys();
            this.saveData();
        }
        // One ad is shown at start, before the title loop.
        this.showAd();
        while (currentThread == this.gameThread && !quitRequested) {
            this.showTitle();
            if (!quitRequested) {
                this.showMainMenu();
                if (!quitRequested) {
                    this.playGame();
                    // An in-game quit only ends playGame; resetting quitRequested returns to the
                    // title instead of ending run.
                    quitRequested = false;
                }
            }
        }
    }
    
    /**
     * Each call starts a new thread; replacing gameThread makes any older run loop stop at its
     * next check.
     */
    public final synchronized void startGame() {
        (this.gameThread = new Thread(this)).start();
    }
    
    /**
     * Clearing gameThread and setting quitRequested stops run's loop and the polling loops that
     * check quitRequested.
     */
    public final synchronized void stopGame() {
        this.gameThread = null;
        quitRequested = true;
    }
    
    /**
     * Drops any pending key and soft-key press; called before and after each input wait so one
     * press is never read twice.
     */
    private void clearInput() {
        this.lastKey = 0;
        this.leftPressed = false;
        this.rightPressed = false;
    }
    
    /**
     * Captures the left then the right soft key as raw codes from lastKey; '#' skips a step and
     * leaves that code at 0, so a skipped left key makes the next start run setup again.
     */
    private void setupSoftKeys() {
        this.setupMode = true;
        this.setupStep = 1;
        this.lastKey = 0;
        this.leftKeyCode = 0;
        this.rightKeyCode = 0;
        GameCanvas.screenMode = 4;
        this.leftLabel = "Select Left";
        this.rightLabel = "";
        while (this.leftKeyCode == 0) {
            if (this.lastKey != Canvas.KEY_POUND && this.lastKey != 0) {
                this.leftKeyCode = this.lastKey;
            }
            if (this.lastKey == Canvas.KEY_POUND) {
                break;
            }
            // Polls lastKey every 100 ms while onKeyDown fills it during setup mode.
            sleep(100);
        }
        // Resetting lastKey and pausing 500 ms keeps the left key's press from being taken as the
        // right key.
        this.lastKey = 0;
        this.leftLabel = "";
        this.rightLabel = "";
        sleep(500);
        this.leftLabel = "";
        this.rightLabel = "Select Right ";
        this.setupStep = 2;
        while (this.rightKeyCode == 0) {
            if (this.lastKey != Canvas.KEY_POUND && this.lastKey != 0) {
                this.rightKeyCode = this.lastKey;
            }
            if (this.lastKey == Canvas.KEY_POUND) {
                break;
            }
            sleep(100);
        }
        this.leftLabel = "";
        this.rightLabel = "";
        // The captured codes are saved at once, before setup mode is left.
        this.saveData();
        this.setupStep = 0;
        this.lastKey = 0;
        this.setupMode = false;
        this.setLoading(true);
    }
    
    /**
     * Modal menu run from the polling loops: saves the soft-key labels, offers help, exit,
     * reset-setup and reset-score choices, and restores the labels when closed.
     */
    private void showMenuOverlay() {
        final String leftLabel = this.leftLabel;
        final String rightLabel = this.rightLabel;
        this.leftLabel = "";
        this.rightLabel = "Cancel";
        System.gc();
        // Input is cleared so the key that opened the menu does not pick a menu item.
        this.lastKey = 0;
        this.clearInput();
        boolean open = true;
        // The menu closes on the right soft key, '0' or '#'.
        while (open && !this.rightPressed && this.lastKey != Canvas.KEY_NUM0) {
            if (this.lastKey == Canvas.KEY_POUND) {
                break;
            }
            // Key 1 saves settings, shows help, then clears input so the menu loop keeps running.
            if (this.lastKey == Canvas.KEY_NUM1) {
                this.saveData();
                this.midlet.showHelp();
                this.lastKey = 0;
                this.clearInput();
            }
            // Key 2 ends the loop, sets quitRequested and asks the MIDlet to exit after saving.
            if (this.lastKey == Canvas.KEY_NUM2) {
                open = false;
                quitRequested = true;
                this.saveData();
                this.midlet.exitGame();
                this.lastKey = 0;
                this.clearInput();
            }
            // Key 6 shows a confirmation alert; the answer arrives through handleCommand, where
            // "Yes" zeroes the left key code, saves and exits.
            if (this.lastKey == Canvas.KEY_NUM6) {
                final Alert alert = new Alert("Reset Set Up", "Set up will be enabled and the game will exit. Restart the game to enter set up. Are you sure you want to do this?", null, AlertType.WARNING);
                alert.setTimeout(Alert.FOREVER);
                alert.addCommand(this.resetSetupCommand);
                alert.addCommand(this.noCommand);
                alert.setCommandListener(GameCanvas.screen);
                Display.getDisplay(this.midlet).setCurrent(alert);
                this.lastKey = 0;
                this.clearInput();
            }
            // Key 7 shows a confirmation alert whose "Yes" is resetScoreCommand, handled in
            // handleCommand.
            if (this.lastKey == Canvas.KEY_NUM7) {
                final Alert alert2 = new Alert("Reset Winnings", "This will set the Score back to the default. Are you sure you want to do this?", null, AlertType.WARNING);
                alert2.setTimeout(Alert.FOREVER);
                alert2.addCommand(this.resetScoreCommand);
                alert2.addCommand(this.noCommand);
                alert2.setCommandListener(GameCanvas.screen);
                Display.getDisplay(this.midlet).setCurrent(alert2);
                this.lastKey = 0;
                this.clearInput();
            }
            sleep(100);
        }
        // Input is cleared so the closing key is not seen by the loop that opened the menu.
        this.lastKey = 0;
        this.clearInput();
        this.menuOpen = false;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }
    
    // Draws each character by clipping its glyph out of the numbers strip image
    private void drawDigits(final Graphics graphics, final Image image, int x, final int y, final String digits) {
        for (this.digitIndex = 0; this.digitIndex < digits.length(); ++this.digitIndex) {
            // Each glyph clips a box of its width by 8 at x and draws the whole strip shifted left
            // by the glyph's offset: for '3' the clip is 7 wide and the strip is drawn at x minus
            // 23, so strip columns 23 to 29 show.
            switch (this.currentDigit = digits.charAt(this.digitIndex)) {
                case '*': {
                    graphics.setClip(x, y, 8, 8);
                    graphics.drawImage(image, x - 76, y, 0);
                    x += 9;
                    break;
                }
                case '1': {
                    graphics.setClip(x, y, 5, 8);
                    graphics.drawImage(image, x - 9, y, 0);
                    x += 5;
                    break;
                }
                case '0': {
                    graphics.setClip(x, y, 7, 8);
                    graphics.drawImage(image, x - 1, y, 0);
                    x += 7;
                    break;
                }
                case '4': {
                    graphics.setClip(x, y, 7, 8);
                    graphics.drawImage(image, x - 30, y, 0);
                    x += 7;
                    break;
                }
                case '3': {
                    graphics.setClip(x, y, 7, 8);
                    graphics.drawImage(image, x - 23, y, 0);
                    x += 7;
                    break;
                }
                case '2': {
                    graphics.setClip(x, y, 6, 8);
                    graphics.drawImage(image, x - 16, y, 0);
                    x += 6;
                    break;
                }
                case '5': {
                    graphics.setClip(x, y, 7, 8);
                    graphics.drawImage(image, x - 38, y, 0);
                    x += 7;
                    break;
                }
                case '6': {
                    graphics.setClip(x, y, 6, 8);
                    graphics.drawImage(image, x - 46, y, 0);
                    x += 6;
                    break;
                }
                case '7': {
                    graphics.setClip(x, y, 6, 8);
                    graphics.drawImage(image, x - 54, y, 0);
                    x += 6;
                    break;
                }
                case '8': {
                    graphics.setClip(x, y, 6, 8);
                    graphics.drawImage(image, x - 61, y, 0);
                    x += 6;
                    break;
                }
                case '9': {
                    graphics.setClip(x, y, 7, 8);
                    graphics.drawImage(image, x - 68, y, 0);
                    x += 7;
                    break;
                }
            }
            // Glyphs overlap by one pixel: in "10", the '1' at x is followed by the '0' at x plus
            // 4; characters with no case draw nothing but still move x back by one.
            --x;
        }
        // The full-screen clip is restored so later drawing is not cut to the last glyph.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    
    /**
     * Shows the notice alert and blocks the game thread until the player accepts or quits,
     * returning true only for acceptance.
     */
    private boolean confirmEula() {
        this.eulaAccepted = false;
        this.eulaRefused = false;
        final Alert alert = new Alert("Important Notice", "BY CHOOSING TO RUN THE SOFTWARE, YOU EXPRESSLY AGREE TO THE EULA AND THE PRIVACY STATEMENT, AND CONSENT TO AUTOMATICALLY RECEIVE ADVERTISEMENTS ON YOUR MOBILE DEVICE IN CONNECTION WITH YOUR RECEIPT OF THE SMAATO SERVICE. YOUR WIRELESS SERVICE PROVIDER IS LIKELY TO IMPOSE DATA CHARGES AND TAXES (WHICH MAY VARY SIGNIFICANTLY BASED ON YOUR DATA PLAN WITH THE CARRIER) TO DATA TRANSFERS WHEN YOU ACCESS THE SMAATO SERVICE ON YOUR MOBILE DEVICE, INCLUDING THE DOWNLOAD OF SOFTWARE, CONTENT, INFORMATION AND ADVERTISEMENTS FROM CLIENT OR A THIRD PARTY.\n\nVisit examplegames.example for more information.\n\n", null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(this.acceptCommand);
        alert.addCommand(this.quitCommand);
        alert.setCommandListener(GameCanvas.screen);
        Display.getDisplay(this.midlet).setCurrent(alert);
        this.lastKey = 0;
        this.clearInput();
        // Polls every 10 ms; the loop ends only when handleCommand sets eulaAccepted or
        // eulaRefused for the alert's two commands.
        while (!this.eulaAccepted && !this.eulaRefused) {
            sleep(10);
        }
        return this.eulaAccepted;
    }
}
