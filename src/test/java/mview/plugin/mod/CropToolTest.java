package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import elbelor.geom.Rc;

public class CropToolTest {

    /**
     * Two textured ultrasound panes side by side on a flat black frame: the left pane dark, the
     * right one bright, meeting at x = 400.
     */
    static BufferedImage sideBySide() {
        BufferedImage bi = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(7);
        for (int y = 50; y < 450; y++) {
            for (int x = 40; x < 760; x++) {
                // Each pane's grey is its base, 70 or 170, plus 0 to 19 of noise; seed 7 makes
                // every run draw the same image.
                int v = (x < 400 ? 70 : 170) + rnd.nextInt(20);
                bi.setRGB(x, y, v << 16 | v << 8 | v);
            }
        }
        return bi;
    }

    /**
     * A bright pane whose top and left parts are a dark band, on a black frame, with an alpha band:
     * the pane spans (40, 40) to (760, 560), its bright part starts at (250, 200).
     */
    public static BufferedImage bandedPaneWithAlpha() {
        BufferedImage bi = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB);
        Random rnd = new Random(3);
        for (int y = 40; y < 560; y++) {
            for (int x = 40; x < 760; x++) {
                // The bright part is 150 to 169 and the dark band 8 to 10, just above the frame's
                // 0; pane pixels are opaque, while the frame keeps alpha 0.
                int v = x >= 250 && y >= 200 ? 150 + rnd.nextInt(20) : 8 + rnd.nextInt(3);
                bi.setRGB(x, y, 0xff000000 | v << 16 | v << 8 | v);
            }
        }
        return bi;
    }

    @Test
    void theDarkBandOfAPaneWithAlphaIsInTheCrop() {
        List<Rc> rois = new CropTool().autoCrop_v2(bandedPaneWithAlpha(), true);
        assertEquals(1, rois.size());
        // The crop must start at the pane corner (40, 40), within 10 pixels, not at the bright
        // part's (250, 200).
        assertTrue(Math.abs(rois.get(0).x - 40) < 10 && Math.abs(rois.get(0).y - 40) < 10, rois.get(0).toString());
    }

    @Test
    void sideBySideImageGivesTwoSquareRois() {
        List<Rc> rois = new CropTool().autoCrop_v2(sideBySide(), true);

        assertEquals(2, rois.size());
        Rc left = rois.get(0);
        Rc right = rois.get(1);
        assertTrue(Math.abs(left.x - 40) < 10, "left edge " + left);
        assertTrue(Math.abs(right.x - 400) < 10, "split " + right);
        assertTrue(Math.abs(right.x + right.w - 760) < 10, "right edge " + right);
        // Each pane is 360 wide and 400 tall, so this passes only if the height is cut to at most
        // the width.
        assertTrue(left.h <= left.w && right.h <= right.w);
    }

    @Test
    void withoutCroppingTheWholeImageIsOneRoi() {
        List<Rc> rois = new CropTool().autoCrop_v2(sideBySide(), false);
        assertEquals(1, rois.size());
        // With cropping off, the ROI is the whole 800x500 image at the origin, written as x,y,w,h.
        assertEquals("0,0,800,500", rois.get(0).toString());
    }
}
