package app.audio;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/**
 * Shuffles a list so that items sharing a key do not run together.
 */
public abstract class ListShuffler {

    /**
     * Keys are compared with equals; null and empty keys never form a run.
     */
    public interface KeyExtractor {
        /** Returns the adjacency key of {@code item}, or null to exempt it. */
        String keyOf(Object item);
    }

    /**
     * Shuffles {@code items} in place, then breaks up runs of three items sharing a key from
     * {@code threeRunKeyExtractor} and runs of four items sharing a key from
     * {@code fourRunKeyExtractor}.
     * Items whose key is null or empty are exempt. Lists of up to three items are only shuffled.
     */
    public static void shuffleInto(List items,
            KeyExtractor threeRunKeyExtractor,
            KeyExtractor fourRunKeyExtractor) {
        // Three or fewer items are only shuffled, so all three may share a key.
        if (items.size() <= 3) {
            Collections.shuffle(items);
            return;
        }

        // For longer lists both extractors are called, so neither may be null.
        Collections.shuffle(items);
        separateAdjacent(items, threeRunKeyExtractor, fourRunKeyExtractor);
    }

    /** Breaks up runs position by position by swapping in later items. */
    private static void separateAdjacent(List items,
                                     KeyExtractor threeRunKeyExtractor,
                                     KeyExtractor fourRunKeyExtractor) {
        // Starts at 2, the first position that can end a run of three; positions before i are
        // already settled.
        for (int i = 2; i < items.size(); i++) {
            // Limits swaps at i to the number of later items.
            int maxSwaps = items.size() - i;
            int swaps = 0;
            while (swaps < maxSwaps
                    && (hasRunOfThree(items, i, threeRunKeyExtractor)
                    || hasRunOfFour(items, i, fourRunKeyExtractor))
                    && swapToSeparate(items, i, threeRunKeyExtractor, fourRunKeyExtractor)) {
                swaps++;
            }
        }
    }

    /** Swaps position {@code i} with the first later element that removes both violations there. */
    private static boolean swapToSeparate(List items, int i,
                                          KeyExtractor threeRunKeyExtractor,
                                          KeyExtractor fourRunKeyExtractor) {
        // Only later items are swapped in, so settled positions stay put. Example: keys A A A B at
        // i=2 become A A B A.
        for (int j = i + 1; j < items.size(); j++) {
            Object previous = items.get(i);
            items.set(i, items.get(j));
            items.set(j, previous);

            if (!hasRunOfThree(items, i, threeRunKeyExtractor)
                    && !hasRunOfFour(items, i, fourRunKeyExtractor)) {
                return true;
            }

            // Revert and try the next candidate.
            items.set(j, items.get(i));
            items.set(i, previous);
        }
        // No later item fixes position i, so the run is left in place.
        return false;
    }

    /**
     * True when position i ends three items that share one key.
     */
    private static boolean hasRunOfThree(List items, int i, KeyExtractor threeRunKeyExtractor) {
        if (i < 2) {
            return false;
        }
        String current = threeRunKeyExtractor.keyOf(items.get(i));
        if (TextUtils.isEmpty(current)) {
            return false;  // null or empty key is exempt
        }
        return current.equals(threeRunKeyExtractor.keyOf(items.get(i - 1)))
            && current.equals(threeRunKeyExtractor.keyOf(items.get(i - 2)));
    }

    /**
     * True when position i ends four items that share one key.
     */
    private static boolean hasRunOfFour(List items, int i, KeyExtractor fourRunKeyExtractor) {
        if (i < 3) {
            return false;
        }
        String current = fourRunKeyExtractor.keyOf(items.get(i));
        if (TextUtils.isEmpty(current)) {
            return false;  // null or empty key is exempt
        }
        return current.equals(fourRunKeyExtractor.keyOf(items.get(i - 1)))
            && current.equals(fourRunKeyExtractor.keyOf(items.get(i - 2)))
            && current.equals(fourRunKeyExtractor.keyOf(items.get(i - 3)));
    }
}
