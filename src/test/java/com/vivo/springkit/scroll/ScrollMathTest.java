/*
 * Checks ScrollMath's fling landing point and velocity clamping with fixed numbers.
 */
package com.vivo.springkit.scroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The fling maths that the float-message bubble uses to find where a thrown bubble lands. */
public class ScrollMathTest {

    @Test
    public void flingTravelsInTheThrowDirectionAndStops() {
        // Throws of 3000 and -3000 from 100 land at mirror points around 100.
        float right = ScrollMath.computeFlingPosition(100f, 3000f, 16L, 2.0f);
        float left = ScrollMath.computeFlingPosition(100f, -3000f, 16L, 2.0f);
        assertTrue(right > 100f);
        assertEquals(100f - (right - 100f), left, 0.01f);
        // below the stop speed the bubble stays put
        assertEquals(100f, ScrollMath.computeFlingPosition(100f, 40f, 16L, 2.0f), 0f);
    }

    @Test
    public void velocityIsDroppedBelowMinAndClampedAboveMax() {
        // -999 is below the 1000 minimum in size, so it gives 0; -9000 is over 7500 and keeps its
        // sign as -7500; 2000 is in range and passes through unchanged.
        assertEquals(0f, ScrollMath.clampVelocity(-999f, 1000f, 7500f), 0f);
        assertEquals(-7500f, ScrollMath.clampVelocity(-9000f, 1000f, 7500f), 0f);
        assertEquals(2000f, ScrollMath.clampVelocity(2000f, 1000f, 7500f), 0f);
    }
}
