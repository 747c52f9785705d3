/*
 * Checks CardDeck's pile rules through its public calls: a filled deck holds eight of each card
 * from 1 to 17 however often it is shuffled, and a cleared pile answers -1 until cards are added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardDeckTest {

    /**
     * Draws until the deck answers -1, so the deck is empty afterwards. Index 0 is there only so a
     * card value can index the array directly.
     */
    private static int[] countCards(CardDeck deck) {
        int[] counts = new int[18];
        for (int card = deck.drawCard(); card > -1; card = deck.drawCard()) {
            counts[card]++;
        }
        return counts;
    }

    @Test
    public void fillAndShuffleKeepEightOfEveryCard() {
        CardDeck deck = new CardDeck();
        deck.fill();
        deck.shuffle();
        deck.shuffle();
        int[] counts = countCards(deck);
        assertEquals(0, counts[0]);
        for (int card = 1; card <= 17; card++) {
            assertEquals("card " + card, 8, counts[card]);
        }
    }

    @Test
    public void aDrainedPileAnswersNegativeAndTakesCardsAgain() {
        CardDeck pile = new CardDeck();
        pile.clear();
        assertEquals(-1, pile.drawCard());
        // A discard pile takes more cards than a full deck holds.
        pile.addCard(12, 200);
        pile.addCard(3, 1);
        // The 3 added last comes out first, and the 200 copies of 12 follow it.
        assertEquals(3, pile.drawCard());
        assertEquals(200, countCards(pile)[12]);
        assertEquals(-1, pile.drawCard());
    }
}
