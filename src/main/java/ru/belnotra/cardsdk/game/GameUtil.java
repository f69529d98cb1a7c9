package ru.belnotra.cardsdk.game;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public final class GameUtil {

    /**
     * Count the cards of source cards which match the filter
     * @param srcCards where search
     * @param cardFilter as criteria search
     * @return the count card whose valid
     */
    public static int getVolCards(Collection<Card> srcCards, CardFilter cardFilter){
        int result = 0;
        int type = cardFilter.type, suit = cardFilter.suit, where = cardFilter.where, whose = cardFilter.whose;
        for (final Card card: srcCards) {
            if ( ((type == 0 || type == card.getType()) &&
                    (suit == 0 || suit == card.getSuit()) &&
                    (where == 0 || (card.getWhere() & where) > 0 ) &&
                    (whose == 0 || whose == card.getWhose())
            )){
                result++;
            }
        }
        return result;
    }
    /**
     * Counts are summed per filter, so a card matching two filters is counted twice.
     */
    public static int getVolCards(Collection<Card> srcCards, CardFilter... cardFilters){
        int result = 0;
        for (final GameUtil.CardFilter mask: cardFilters) {
            result += getVolCards(srcCards, mask);
        }
        return result;
    }

    private static volatile long seedUniquifier = 8682522807148012L;
    public static long nextSeed() {
        // Combines an incrementing counter with nanoTime, so rapid successive calls still differ.
        return ++seedUniquifier + System.nanoTime();
    }

    public static void shuffle(long seed, final List<Card> cards){
        int targetIdx;
        final Random rand = new Random(seed);
        for (int i = cards.size() - 1; i > 1; i--) {
            // Exchange the last element with an element in a random position
            // in the array.
            int swapIdx = rand.nextInt(i);
            Card swapCard = cards.get(swapIdx);
            targetIdx = i;
            cards.set(swapIdx, cards.get(i));
            cards.set(targetIdx, swapCard);
        }
    }

    public static class CardFilter {
        public int type, suit, where, whose;
    }
}
