package unnamed;

/**
 * A pile of cards 1–17, drawn from the top.
 */
public final class CardDeck
{
    private static final String[] CARD_NAMES = { "", "Home Run", "Triple", "Double", "Single", "Walk", "Hit by Pitch", "Single", "Stolen Base", "Wild Pitch", "Passed Ball", "Balk", "Bonus Card", "Ground Out", "Strike Out", "Fly Out", "Sacrifice Fly", "Double Play" };
    /**
     * Copies of each card that fill() puts in, enough that three innings never empty the pile.
     */
    private static final int COPIES = 8;
    private int[] cards;
    private int count;
    
    public CardDeck() {
        this.cards = new int[17 * COPIES];
        this.count = 0;
    }
    
    public void fill() {
        this.clear();
        for (int card = 1; card <= 17; ++card) {
            this.addCard(card, COPIES);
        }
    }
    
    public void shuffle() {
        for (int i = this.count - 1; i > 0; --i) {
            final int j = GameCanvas.randomInt(i + 1);
            final int card = this.cards[i];
            this.cards[i] = this.cards[j];
            this.cards[j] = card;
        }
    }
    
    public void clear() {
        this.count = 0;
    }
    
    /**
     * Takes the top card, or returns -1 when the pile is empty.
     */
    public int drawCard() {
        if (this.count == 0) {
            return -1;
        }
        return this.cards[--this.count];
    }
    
    public void addCard(final int card, final int copies) {
        for (int i = 0; i < copies; ++i) {
            if (this.count == this.cards.length) {
                final int[] larger = new int[this.cards.length * 2];
                System.arraycopy(this.cards, 0, larger, 0, this.count);
                this.cards = larger;
            }
            this.cards[this.count++] = card;
        }
    }
    
    /**
     * The name of the play that the card makes, shown in the status line.
     */
    public static String cardName(final int card) {
        if (card < 0 || card >= CARD_NAMES.length) {
            return "";
        }
        return CARD_NAMES[card];
    }
}
