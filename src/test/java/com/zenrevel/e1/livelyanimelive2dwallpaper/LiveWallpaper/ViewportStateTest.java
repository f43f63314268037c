/*
 * Checks ViewportState's mapping from screen pixels to view coordinates on a 1080 by 1920 portrait
 * screen, and the static bounds that computeBounds sets for the same size.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ViewportStateTest {

    @Test
    public void resizeMapsScreenPixelsToView() {
        ViewportState viewport = new ViewportState();
        viewport.resize(1080, 1920);
        // The width spans -1..1; y is measured up from the top edge, so the top is at 1920 / 1080.
        assertEquals(-1f, viewport.toViewX(0), 1e-6);
        // A width of 1080 pixels spans 2 units, so one pixel is 2 / 1080 units: pixel 540 maps to
        // -1 + 540 * 2 / 1080 = 0.
        assertEquals(0f, viewport.toViewX(540), 1e-6);
        assertEquals(1f, viewport.toViewX(1080), 1e-6);
        assertEquals(1.7777778f, viewport.toViewY(0), 1e-6);
        // 960 pixels are 960 * 2 / 1080 ≈ 1.7777778 units, so moving -960 pixels from the top
        // value reaches 0.
        assertEquals(0f, viewport.toViewY(-960), 1e-6);
        assertEquals(1.7777778f, viewport.getCamera().getTop(), 1e-6);

        viewport.computeBounds(1080, 1920);
        // maxLeft, maxRight and maxBottom are static, so every ViewportState shares them, and they
        // hold whatever the last computeBounds call set.
        assertEquals(-1f, ViewportState.maxLeft, 1e-6);
        assertEquals(1f, ViewportState.maxRight, 1e-6);
        assertEquals(-1.7777778f, ViewportState.maxBottom, 1e-6);
    }
}
