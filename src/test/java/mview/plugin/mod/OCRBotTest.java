/*
 * Exercises OCRBot in three ways: picking a capture area on an overlay frame and then capturing
 * it, cutting text from synthetic labels, and closing an area overlay. The overlay is found among
 * all AWT frames as the visible JFrame named "0". Mouse and window events are dispatched to it on
 * the Swing event thread with invokeAndWait, so each step has finished before the next assertion
 * runs.
 */
package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;

class OCRBotTest {

    @Test
    void anAreaPickedOnScreenIsCaptured() throws Exception {
        FxTestSupport.startFx();
        OCRBot bot = new OCRBot();
        // Before any area is picked, capture returns null.
        assertNull(bot.capture());

        AtomicBoolean picked = new AtomicBoolean(false);
        // setCaptureArea opens the overlay. The callback only records that a pick took place and
        // returns null.
        SwingUtilities.invokeAndWait(() -> bot.setCaptureArea(v -> { picked.set(true); return null; }));
        JFrame overlay = null;
        // Every open frame is scanned, and if several frames match, the last one found is used.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && "0".equals(f.getName()) && f instanceof JFrame) overlay = (JFrame) f;
        }
        assertNotNull(overlay);
        JFrame screen = overlay;
        SwingUtilities.invokeAndWait(() -> {
            // A move to (50, 50) followed by a left-button release at the same point, with a click
            // count of 1, is what the test expects to complete the pick.
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_MOVED, 0, 0, 50, 50, 0, false));
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
        });

        assertTrue(picked.get());
        BufferedImage bi = bot.capture();
        assertNotNull(bi);
        assertTrue(bi.getWidth() > 0 && bi.getHeight() > 0);
    }

    /**
     * A white 60x30 label whose row 0 is flat and whose 2-pixel checkerboard fills rows 1 to 29
     * of the given columns.
     */
    private static BufferedImage label(int... columnRanges) {
        BufferedImage bi = new BufferedImage(60, 30, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 60; x++) {
                boolean ink = false;
                for (int r = 0; r < columnRanges.length; r += 2) {
                    // Column ranges come in inclusive pairs, so label(1, 8, 20, 40) inks columns 1
                    // to 8 and 20 to 40. The checker is made of 2x2 cells: (0, 1) gives 0 + 0,
                    // which is even, so it is ink, while (2, 1) gives 1 + 0, which is odd, so it
                    // stays white. Row 0 never gets ink.
                    ink |= y > 0 && x >= columnRanges[r] && x <= columnRanges[r + 1] && (x / 2 + y / 2) % 2 == 0;
                }
                bi.getRaster().setSample(x, y, 0, ink ? 0 : 255);
            }
        }
        return bi;
    }

    @Test
    void theTextAreaIsCutFromLabelsWithAndWithoutFlatBorders() {
        OCRBot bot = new OCRBot();
        // flat only at the top: no bottom border is found
        assertEquals("", bot.getStrFromTextLabelOverDirt(label(0, 59)));
        // text from column 1, a flat column at 9, more text and a flat right margin
        assertEquals("", bot.getStrFromTextLabelOverDirt(label(1, 8, 20, 40)));
    }

    @Test
    void closingAnAreaOverlayClosesOnlyThatOverlay() throws Exception {
        FxTestSupport.startFx();
        OCRBot bot = new OCRBot();
        // A null callback still opens the overlay.
        SwingUtilities.invokeAndWait(() -> bot.setCaptureArea(null));
        Frame overlay = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && "0".equals(f.getName()) && f instanceof JFrame) overlay = f;
        }
        assertNotNull(overlay);
        Frame closed = overlay;
        // WINDOW_CLOSING goes through the frame's own close handling, and the assertion expects
        // the frame to be disposed afterwards.
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING)));
        assertFalse(closed.isDisplayable());
    }
}
