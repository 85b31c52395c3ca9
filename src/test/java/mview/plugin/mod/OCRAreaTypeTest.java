/*
 * Checks that OCRAreaType converts an area drawn in screen pixels to the image's scale and stores
 * it under its name, so that a new instance with the same name reads it back. It also checks that
 * a stored area is clamped to the image.
 */
package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

class OCRAreaTypeTest {

    @Test
    void areaIsStoredOnImageScaleAndReadBackByANewInstance() {
        // a 200x100 image fitted into 400x200 screen pixels: zoom 2, no offset
        Viewport vp = new Viewport(null, 400, 200);
        vp.setDcmImg(new DicomImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), null, "a.png"), false);

        OCRAreaType type = new OCRAreaType("TestArea");
        // At zoom 2 the screen rectangle 20,40,60,20 halves to 10,20,30,10 on the image, and
        // getOcrArea scales it back up.
        type.addOcrType(vp, new Rc(20, 40, 60, 20));

        OCRAreaType reread = new OCRAreaType("TestArea");
        assertEquals("10,20,30,10", reread.getOcrAreaOnImageScale(vp).toString());
        assertEquals("20,40,60,20", reread.getOcrArea(vp).toString());

        Viewport other = new Viewport(null, 400, 200);
        other.setDcmImg(new DicomImage(new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB), null, "b.png"), false);
        // For a viewport that shows another image (300x100, b.png), the stored area is not given
        // back.
        assertNull(reread.getOcrArea(other));
    }

    @Test
    void areaIsClampedToTheImage() {
        Viewport vp = new Viewport(null, 200, 100);
        vp.setDcmImg(new DicomImage(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), null, "c.png"), false);

        OCRAreaType type = new OCRAreaType("ClampArea");
        // The zoom is 1 here. x = -10 clamps to 0, and the width of 50 from -10 ends at 40. y = 80
        // with a height of 50 is cut at the image bottom of 100, which leaves a height of 20.
        type.addOcrType(vp, new Rc(-10, 80, 50, 50));
        assertEquals("0,80,40,20", type.getOcrAreaOnImageScale(vp).toString());
    }
}
