/*
 * Picks random indexes that avoid recently returned ones. A single Random seeded from the uptime
 * clock is shared by every instance, while each instance keeps its own queue of recent picks.
 */
package com.brivonor.jvocab.romaji;

import android.os.SystemClock;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class NonRepeatingRandom {
    private static final Random random = new Random(SystemClock.elapsedRealtime());
    private final Queue<Integer> recent;

    public NonRepeatingRandom() {
        this.recent = new LinkedList<Integer>();
    }

    public static int randomBelow(final int n) {
        if (n > 0) {
            return random.nextInt(n);
        }
        return 0;
    }

    // Avoids repeating any of the last (elements / window) returned values.
    public int nextUnique(final int elements, final int window) {
        if (elements < 1) {
            return 0;
        }
        if (window < 1) {
            return randomBelow(elements);
        }
        while (true) {
            // The queue is trimmed below elements / window entries, then draws repeat until one
            // misses the queue. With elements 10 and window 2 at most 4 earlier picks remain, so
            // the result differs from the previous 4.
            while (this.recent.size() >= elements / window) {
                this.recent.remove();
            }
            final int next = randomBelow(elements);
            if (!this.recent.contains(next)) {
                this.recent.add(next);
                return next;
            }
        }
    }

    public int nextUniqueHalf(final int elements) {
        // For 10 elements the window is 5 and the cap 2, so only the previous pick is avoided. One
        // element gives window 0 and always 0.
        return this.nextUnique(elements, elements / 2);
    }
}
