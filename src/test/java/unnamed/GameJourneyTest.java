/*
 * Plays one player's sessions on a single phone. The steps run from first-launch consent through
 * key setup, the start-up ad, two games and the in-game menu, then to the exits and relaunches
 * that read the saved settings back. The steps run in name order, which the zero-padded numbers
 * keep correct past step09. Game fields are read and written by reflection to force cards, outs
 * and scores. Countdowns are cut to one second so the waits stay short.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.LEFT_SOFT;
import static unnamed.Phone.POUND;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.await;
import static unnamed.Phone.awaitText;
import static unnamed.Phone.choose;
import static unnamed.Phone.current;
import static unnamed.Phone.game;
import static unnamed.Phone.get;
import static unnamed.Phone.press;
import static unnamed.Phone.pressUntil;
import static unnamed.Phone.record;
import static unnamed.Phone.set;
import static unnamed.Phone.texts;

import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One player's way through the game on one phone, a job a step: each step starts where the one
 * before it left the game. Keys go to the game screen and Alert commands to their listener, as
 * the host sends them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJourneyTest {

    /**
     * MIDP key codes for the number keys, each the character code of its digit, so 48 is '0'. Key
     * n plays hand slot n-1 during play.
     */
    private static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55;
    /**
     * Card values that the steps put into a hand to force an outcome.
     */
    private static final int WALK = 5, STRIKE_OUT = 14;
    /** A key code that no screen of the game reads. */
    private static final int UNREAD_KEY = 1;

    /**
     * The ad server is started before the launch, so the game's first ad request already goes
     * through the proxy to it.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startAdServer();
        Phone.launch();
    }

    /**
     * Opens the menu during the player's turn and waits until it takes keys: the menu clears
     * lastKey once it is ready.
     */
    private static void openMenu(int key) throws Exception {
        BaseballGame game = game();
        // lastKey is set to a non-zero value first, so the wait below holds until the menu itself
        // resets it. A 0 left over from earlier play would otherwise pass the check before the
        // menu takes keys.
        game.lastKey = UNREAD_KEY;
        press(key);
        await("the menu", () -> texts().contains("Cancel") && game.lastKey == 0);
    }

    /** Waits until an Alert of the menu has returned to the game screen with the menu open. */
    private static void awaitMenuAgain() {
        await("the menu again", () -> current() == GameCanvas.screen && texts().contains("Cancel"));
    }

    @Test
    public void step01_firstLaunchAsksForConsentAndSavesIt() throws Exception {
        await("the notice", () -> current() instanceof Alert);
        assertEquals("Important Notice", ((Alert) current()).getTitle());
        choose("I Accept");
        // Consent is written as soon as it is chosen, before the game screen returns.
        assertEquals("YA", record("scbbdata"));
        await("the game screen", () -> current() == GameCanvas.screen);
    }

    @Test
    public void step02_logoThenSoftKeySetupIsSaved() throws Exception {
        awaitText("\u00a9 2008 Example Games");
        awaitText("Select Left");
        assertTrue(texts().contains("Set Soft Keys"));
        assertTrue(texts().contains("on the Left."));
        press(LEFT_SOFT);
        awaitText("on the Right.");
        assertTrue(texts().contains("Select Right "));
        press(RIGHT_SOFT);
        // The right key is set last, so its record appearing shows both keys are saved. Key codes
        // are stored as their decimal text.
        await("the keys saved", () -> "-7".equals(record("scbbr")));
        assertEquals("-6", record("scbbl"));
        assertEquals("YA", record("scbbdata"));
    }

    @Test
    public void step03_startUpAdShowsTheBannerFromTheAdServer() throws Exception {
        awaitText("Brought to you by:");
        BaseballGame game = game();
        assertTrue(game.bannerItem.getDescription().getAction().getTarget().startsWith("http://dev.adserver.example:8080/wap/click/"));
        List<String> texts = texts();
        assertTrue(texts.contains("Ad site"));
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Next Game: ")));
        // The countdown is first seen to fall. It is then cut to one second so the next step
        // reaches the title without waiting out the whole count.
        int left = game.secondsUntilNext;
        await("the countdown", () -> game.secondsUntilNext < left);
        game.secondsUntilNext = 1;
    }

    @Test
    public void step04_titleGoesOnToTheMainMenuOnAnyKey() throws Exception {
        awaitText("Start");
        // "Quit" on the left soft key is how the steps recognise the main menu.
        pressUntil(KEY_5, "the main menu", () -> "Quit".equals(get(game(), "leftLabel")));
    }

    @Test
    public void step05_mainMenuStartsAGameOnTheChosenSide() throws Exception {
        // Key 2 starts a game with the player as visitor. The steps treat screenMode 2 as a game
        // in progress and 1 as the title.
        pressUntil(KEY_2, "a game", () -> GameCanvas.screenMode == 2);
        assertFalse((Boolean) get(game(), "humanIsHome"));
    }

    @Test
    public void step06_playerPlaysAHandCardThenTheCpuFields() throws Exception {
        BaseballGame game = game();
        awaitText("Select a Card");
        assertEquals(1, get(game, "inning"));
        int[] hand = (int[]) get(game, "playerHand");
        // Slots 0 to 2 are the dealt hand, and a 12 is never dealt into them.
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(hand[slot] >= 1 && hand[slot] <= 17 && hand[slot] != 12);
        }
        // Key 3 plays slot 2, so the forced walk is the card played, and it puts the player on
        // first.
        hand[2] = WALK;
        press(KEY_3);
        awaitText("Walk");
        assertTrue((Boolean) get(game, "onFirst"));
        // Seventeen kinds times eight copies gives 136, the full deck that CardDeckTest checks,
        // and every card must still be accounted for after the play.
        assertEquals(17 * 8, cardsInPlay(game));
        awaitText("Home is thinking...");
    }

    /** The cards in the piles and hands; a held bonus card also stands for the 12 that brought it. */
    private static int cardsInPlay(BaseballGame game) throws Exception {
        // The count field of each pile is read by reflection. Held cards are added below.
        int cards = (Integer) get(get(game, "drawPile"), "count") + (Integer) get(get(game, "discardPile"), "count");
        for (String hand : new String[] {"playerHand", "cpuHand"}) {
            int[] slots = (int[]) get(game, hand);
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] > 0) {
                    // A bonus card in slot 3 counts twice, for itself and its 12. For example, a
                    // draw pile of 118, a discard pile of 10, three cards in each hand and one
                    // bonus give 118 + 10 + 6 + 2 = 136.
                    cards += slot < 3 ? 1 : 2;
                }
            }
        }
        return cards;
    }

    @Test
    public void step07_threeOutsEndTheHalfInning() throws Exception {
        BaseballGame game = game();
        awaitText("Select a Card");
        set(game, "outs", 2);
        ((int[]) get(game, "playerHand"))[0] = STRIKE_OUT;
        // With two outs already made, the forced strike out is the third. Outs return to 0, and
        // the runner walked on in step06 leaves the bases.
        press(KEY_1);
        awaitText("Strike Out");
        await("the bottom half", () -> !(Boolean) get(game, "homeAtBat"));
        assertEquals(0, get(game, "outs"));
        assertFalse((Boolean) get(game, "onFirst"));
    }

    @Test
    public void step08_aTieAfterNineGoesOnAfterTheAdAndTheReshuffle() throws Exception {
        BaseballGame game = game();
        awaitText("Select a Card");
        set(game, "inning", 9);
        set(game, "homeRuns", 2);
        set(game, "visitorRuns", 2);
        set(game, "outs", 2);
        ((int[]) get(game, "playerHand"))[0] = STRIKE_OUT;
        // A 2-2 tie after the ninth needs another inning. This third out leads to the
        // between-innings ad, its countdown, a reshuffle and then inning 10.
        press(KEY_1);
        // The ad is ready once a banner is set and no download is still running.
        await("the ad between innings", () -> game.inningMode && game.bannerItem != null && !game.downloadingAd);
        assertTrue(texts().toString(), texts().stream().anyMatch(text -> text.startsWith("Next Inning: ")));
        game.secondsUntilNext = 1;
        awaitText("Shuffling...");
        awaitText("Select a Card");
        assertEquals(10, get(game, "inning"));
    }

    @Test
    public void step09_homeAheadAfterTheTopHalfWinsTheGame() throws Exception {
        BaseballGame game = game();
        set(game, "homeRuns", 3);
        set(game, "outs", 2);
        ((int[]) get(game, "playerHand"))[0] = STRIKE_OUT;
        // A third out in the top of the tenth with home ahead 3-2 ends the game without a bottom
        // half. scoreHidden turning true is what the step takes as the winner screen.
        press(KEY_1);
        await("the winner", () -> (Boolean) get(game, "scoreHidden"));
        assertEquals(10, get(game, "inning"));
        // Key 5 leaves the result screen for the title.
        pressUntil(KEY_5, "the title", () -> GameCanvas.screenMode == 1);
    }

    @Test
    public void step10_nextGameAsHomeShowsItsBoard() throws Exception {
        pressUntil(KEY_5, "the main menu", () -> "Quit".equals(get(game(), "leftLabel")));
        // Key 1 starts a game as home, so the computer bats first and its thinking message shows
        // before the player's turn.
        pressUntil(KEY_1, "a game", () -> GameCanvas.screenMode == 2);
        assertTrue((Boolean) get(game(), "humanIsHome"));
        awaitText("Visitor is thinking...");
        awaitText("Select a Card");
    }

    @Test
    public void step11_nothingIsDrawnWhilePausedAndPlayGoesOnAfter() throws Exception {
        // The pause goes through the host's MIDlet access, as the host would send it. While
        // paused, the screen draws no text at all.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(texts().isEmpty());
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        awaitText("Select a Card");
        // Key 2 plays slot 1. The prompt going away shows the key was taken after the resume.
        press(KEY_2);
        await("the card played", () -> !texts().contains("Select a Card"));
    }

    @Test
    public void step12_inGameMenuHelpAndResetWinnings() throws Exception {
        awaitText("Select a Card");
        // During play the right soft key opens the in-game menu, where key 1 is help.
        openMenu(RIGHT_SOFT);
        press(KEY_1);
        await("the help", () -> current() instanceof Alert && "Help".equals(((Alert) current()).getTitle()));
        // While the help Alert is current, the game screen draws no text.
        await("the game hidden", () -> texts().isEmpty());
        choose("OK");
        awaitMenuAgain();
        // Reset winnings is asked twice so that both answers are seen to return to the menu.
        press(KEY_7);
        await("the reset winnings question", () -> current() instanceof Alert);
        assertEquals("Reset Winnings", ((Alert) current()).getTitle());
        choose("No");
        awaitMenuAgain();
        press(KEY_7);
        await("the reset winnings question", () -> current() instanceof Alert);
        choose("Yes");
        awaitMenuAgain();
        // Key 6 asks to reset the setup. Only No is chosen here, because Yes ends in an exit, as
        // step17 shows.
        press(KEY_6);
        await("the reset setup question", () -> current() instanceof Alert);
        assertEquals("Reset Set Up", ((Alert) current()).getTitle());
        choose("No");
        awaitMenuAgain();
        assertFalse(Phone.midlet.Exiting);
    }

    @Test
    public void step13_inGameMenuClosesOnZeroPoundAndRightSoftKey() throws Exception {
        // Key 0 closes the menu that step12 left open. The "Menu" label being drawn marks the menu
        // as closed.
        press(KEY_0);
        await("the menu closed", () -> texts().contains("Menu"));
        // The pound key both opens and closes the menu.
        openMenu(POUND);
        press(POUND);
        await("the menu closed", () -> texts().contains("Menu"));
        openMenu(POUND);
        press(RIGHT_SOFT);
        await("the menu closed", () -> texts().contains("Menu"));
    }

    @Test
    public void step14_leftSoftKeyEndsTheGame() throws Exception {
        // The left soft key during play ends the game and returns to the title.
        press(LEFT_SOFT);
        awaitText("Start");
    }

    @Test
    public void step15_menuSaveAndExitLeaves() throws Exception {
        press(RIGHT_SOFT);
        awaitText("Cancel");
        // Key 2 in the title's menu saves and exits.
        pressUntil(KEY_2, "the exit", () -> Phone.midlet.Exiting);
    }

    @Test
    public void step16_secondLaunchSkipsConsentAndSetup() throws Exception {
        // The relaunch keeps the phone's record stores, so the consent and keys saved earlier
        // apply.
        Phone.relaunch();
        // The asserts run on every poll, so the notice or the key setup showing at any moment
        // fails the step at once.
        await("the start-up ad", () -> {
            assertFalse(current() instanceof Alert);
            assertFalse(texts().contains("Set Soft Keys"));
            return game().bannerItem != null && !game().downloadingAd;
        });
        // The key codes come back from the records saved in step02.
        assertEquals(-6, game().leftKeyCode);
        assertEquals(-7, game().rightKeyCode);
        game().secondsUntilNext = 1;
    }

    @Test
    public void step17_resetSetupExitsAndSetupRunsAtTheNextLaunch() throws Exception {
        awaitText("Start");
        press(RIGHT_SOFT);
        awaitText("Cancel");
        pressUntil(KEY_6, "the reset setup question", () -> current() instanceof Alert);
        choose("Yes");
        await("the exit", () -> Phone.midlet.Exiting);
        // Resetting the setup leaves "0" in the left key record, which is why key setup runs again
        // on the next launch.
        assertEquals("0", record("scbbl"));
        Phone.relaunch();
        awaitText("Select Left");
        press(LEFT_SOFT);
        awaitText("on the Right.");
        press(RIGHT_SOFT);
        // After the repeated setup, the start-up ad follows as on the first launch.
        await("the start-up ad", () -> game().bannerItem != null && !game().downloadingAd);
        game().secondsUntilNext = 1;
    }

    @Test
    public void step18_mainMenuRandomSideAndQuit() throws Exception {
        awaitText("Start");
        pressUntil(KEY_5, "the main menu", () -> "Quit".equals(get(game(), "leftLabel")));
        // Key 3 starts a game on a side chosen at random.
        pressUntil(KEY_3, "a game", () -> GameCanvas.screenMode == 2);
        // The left soft key leaves a game for the title. Pressed again at the title, it exits.
        pressUntil(LEFT_SOFT, "the title", () -> GameCanvas.screenMode == 1);
        pressUntil(LEFT_SOFT, "the exit", () -> Phone.midlet.Exiting);
    }
}
