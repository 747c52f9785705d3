/*
 * Tests the game's play and save rules by calling BaseballGame's private methods through
 * reflection. The calls go to the game instance the launch created, and the tests then check
 * fields such as the base flags, outs and run totals. Every test shares that one game, and this
 * class fixes no test order. So bases, outs and runs are reset before each test, and each test
 * sets any other field it depends on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.await;
import static unnamed.Phone.current;
import static unnamed.Phone.get;
import static unnamed.Phone.set;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run on the game that GameMIDlet starts. The game thread waits at
 * the notice meanwhile, so the rules run undisturbed.
 */
public class PlayRulesTest {

    /**
     * Names for the half-inning argument of play. As the assertions show, a top half adds to
     * visitorRuns and a bottom half to homeRuns.
     */
    private static final boolean TOP = true, BOTTOM = false;
    private static BaseballGame game;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.launch();
        await("the notice", () -> current() instanceof Alert);
        game = Phone.game();
    }

    @Before
    public void clearTheField() throws Exception {
        bases(false, false, false);
        set(game, "outs", 0);
        set(game, "homeRuns", 0);
        set(game, "visitorRuns", 0);
    }

    /**
     * Takes the first declared method with this name, whatever its parameters. invoke unboxes the
     * boxed arguments, and an exception thrown by the method reaches the test wrapped in
     * InvocationTargetException.
     */
    private static Object call(String method, Object... args) throws Exception {
        for (Method m : BaseballGame.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static void play(int card, boolean topHalf) throws Exception {
        call("applyPlayOutcome", card, topHalf);
    }

    private static void bases(boolean first, boolean second, boolean third) throws Exception {
        set(game, "onFirst", first);
        set(game, "onSecond", second);
        set(game, "onThird", third);
    }

    private static boolean[] bases() throws Exception {
        return new boolean[] {(Boolean) get(game, "onFirst"), (Boolean) get(game, "onSecond"), (Boolean) get(game, "onThird")};
    }

    private static int intField(String name) throws Exception {
        return (Integer) get(game, name);
    }

    @Test
    public void walkMovesOnlyForcedRunnersAndScoresOneWithTheBasesLoaded() throws Exception {
        // A runner alone on second is not forced and stays. With the bases loaded, the runner on
        // third is forced home for one run, and no out is made.
        bases(false, true, false);
        play(5, TOP);
        assertArrayEquals(new boolean[] {true, true, false}, bases());

        bases(true, true, true);
        play(6, TOP);
        assertArrayEquals(new boolean[] {true, true, true}, bases());
        assertEquals(1, intField("visitorRuns"));
        assertEquals(0, intField("outs"));
    }

    @Test
    public void hitsPutTheBatterOnBaseAndAHomeRunClearsTheBases() throws Exception {
        // Card 1 with the bases loaded scores four and empties the bases. Card 3 with a runner on
        // first leaves runners on second and third and scores nothing. Card 7 from there scores
        // one and leaves runners on first and third.
        bases(true, true, true);
        play(1, BOTTOM);
        assertArrayEquals(new boolean[] {false, false, false}, bases());
        assertEquals(4, intField("homeRuns"));

        bases(true, false, false);
        play(3, BOTTOM);
        assertArrayEquals(new boolean[] {false, true, true}, bases());
        assertEquals(4, intField("homeRuns"));

        play(7, BOTTOM);
        assertArrayEquals(new boolean[] {true, false, true}, bases());
        assertEquals(5, intField("homeRuns"));
    }

    @Test
    public void outsMoveRunnersOnlyBeforeTheSecondOut() throws Exception {
        // With one out, card 13 moves the runner on first to second, scores the one on third, and
        // makes the second out. Card 16 with two outs leaves the runner on third where he is and
        // makes the third out.
        bases(true, false, true);
        set(game, "outs", 1);
        play(13, TOP);
        assertArrayEquals(new boolean[] {false, true, false}, bases());
        assertEquals(1, intField("visitorRuns"));
        assertEquals(2, intField("outs"));

        bases(false, false, true);
        play(16, TOP);
        assertArrayEquals(new boolean[] {false, false, true}, bases());
        assertEquals(1, intField("visitorRuns"));
        assertEquals(3, intField("outs"));
    }

    @Test
    public void doublePlayBranches() throws Exception {
        // bases before, outs before -> bases after, outs after, runs scored
        Object[][] cases = {
            {new boolean[] {false, false, false}, 0, new boolean[] {false, false, false}, 1, 0},
            {new boolean[] {true, false, false}, 2, new boolean[] {true, false, false}, 4, 0},
            {new boolean[] {true, true, false}, 1, new boolean[] {true, true, false}, 3, 0},
            {new boolean[] {false, true, false}, 0, new boolean[] {false, false, false}, 2, 0},
            {new boolean[] {true, true, false}, 0, new boolean[] {false, false, true}, 2, 0},
            {new boolean[] {true, false, true}, 0, new boolean[] {false, false, false}, 2, 1},
            {new boolean[] {false, true, true}, 0, new boolean[] {false, false, false}, 2, 1},
            {new boolean[] {true, true, true}, 0, new boolean[] {false, false, true}, 2, 1},
        };
        // Card 17 is played with each row's bases and outs. With the bases empty it adds one out.
        // With outs already made the runners stay put. With none out it adds two outs, a runner on
        // third scores, and at most one runner is left, on third.
        for (Object[] c : cases) {
            boolean[] before = (boolean[]) c[0];
            bases(before[0], before[1], before[2]);
            set(game, "outs", c[1]);
            set(game, "homeRuns", 0);
            play(17, BOTTOM);
            assertArrayEquals(Arrays.toString(before), (boolean[]) c[2], bases());
            assertEquals(c[3], intField("outs"));
            assertEquals(c[4], intField("homeRuns"));
        }
    }

    @Test
    public void cpuBatsWithItsBestCardOrAHeldBonusCard() throws Exception {
        int[] cpuHand = (int[]) get(game, "cpuHand");
        bases(true, false, false);
        // Slot 3 holds the bonus card, and 0 there means none is held.
        cpuHand[3] = 0;

        setHand(cpuHand, 14, 1, 15);
        // With a runner on first, card 1 in slot 1 is chosen over 14 and 15.
        assertEquals(1, call("pickBestBattingSlot"));
        // Equal ratings leave the last slot, even a weaker one.
        setHand(cpuHand, 2, 2, 14);
        assertEquals(2, call("pickBestBattingSlot"));
        // Below 25 a held bonus card is played instead.
        cpuHand[3] = 4;
        setHand(cpuHand, 14, 15, 17);
        assertEquals(3, call("pickBestBattingSlot"));
    }

    @Test
    public void cpuFieldsWithTheCardMostLikelyToEndTheTurn() throws Exception {
        int[] cpuHand = (int[]) get(game, "cpuHand");
        cpuHand[3] = 0;
        // With two outs, card 16 in slot 1 is chosen. With none out, card 14 in slot 0 is chosen.
        // Card 1 is the pick in neither case.
        setHand(cpuHand, 14, 16, 1);
        set(game, "outs", 2);
        assertEquals(1, call("pickBestFieldingSlot"));
        set(game, "outs", 0);
        assertEquals(0, call("pickBestFieldingSlot"));
    }

    private static void setHand(int[] hand, int a, int b, int c) {
        hand[0] = a;
        hand[1] = b;
        hand[2] = c;
    }

    @Test
    public void savedDataThatIsMissingReadsAsNothingSaved() throws Exception {
        // Deleting the data store leaves nothing saved, so consent reads false and the left key
        // code reads 0.
        GameCanvas.deleteDataStore();
        call("loadSavedData");
        assertFalse((Boolean) get(game, "eulaAcceptedFlag"));
        assertEquals(0, game.leftKeyCode);

        // Consent saved without the keys: the notice is skipped but key setup runs.
        RecordStore store = RecordStore.openRecordStore("scbbdata", true);
        // This is the same text that step01 of GameJourneyTest finds in this store after consent
        // is given.
        store.addRecord("YA".getBytes(), 0, 2);
        store.closeRecordStore();
        // Deleting only the left key record is enough for the keys to read as unset.
        GameCanvas.deleteRecordStore("scbbl");
        call("loadSavedData");
        assertTrue((Boolean) get(game, "eulaAcceptedFlag"));
        assertEquals(0, game.leftKeyCode);
    }
}
