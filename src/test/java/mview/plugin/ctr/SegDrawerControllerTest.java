/*
 * Tests of the segmentation drawer controller: an image passes through prepareDiag into the list
 * with one crop ROI, a diagnosis with no reachable server leaves it undiagnosed, reload with no
 * image must not fail, wheel zoom and a drag pan survive a same-size resize, and two private
 * helpers are checked on sample inputs. Before each test config.xml is pointed at a port with
 * nothing listening, so every diagnosis started by a load gets no answer. Private methods and the
 * diagnosis list are reached through DrawerTestSupport's reflection helpers.
 */
package mview.plugin.ctr;

import static mview.plugin.ctr.DrawerTestSupport.call;
import static mview.plugin.ctr.DrawerTestSupport.diagList;
import static mview.plugin.ctr.DrawerTestSupport.drawerWithLocalImage;
import static mview.plugin.ctr.DrawerTestSupport.freePort;
import static mview.plugin.ctr.DrawerTestSupport.openDrawer;
import static mview.plugin.ctr.DrawerTestSupport.useAnalysisServer;
import static mview.plugin.ctr.DrawerTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

import mview.plugin.FxTestSupport;
import mview.plugin.ctr.BiRadsDataModel.Category;
import mview.plugin.mod.CropToolTest;
import mview.plugin.mod.PrgsIndStkPn;

class SegDrawerControllerTest {

    /**
     * Resolved the same way as in DrawerTestSupport, so both name the same sample file.
     */
    static File samples = new File(System.getProperty("basedir", "."), "stubs/samples");

    @BeforeEach
    void noAnalysisServer() throws Exception {
        // the diagnosis that follows each load gets no answer
        useAnalysisServer(freePort());
    }

    @Test
    void aLocalImageGoesThroughPrepareDiagIntoTheList() throws Exception {
        SegDrawerController ctr = drawerWithLocalImage();
        SingleDiagInfoModel diag = diagList(ctr).get(0);
        // The first image's SOP instance UID is the absolute file path passed to DicomImage when
        // the local image was loaded.
        assertEquals(new File(samples, "us_mass.png").getAbsolutePath(), diag.getViewport().getImgFirst().getSopInstUid());
        assertEquals(1, diag.getCropRcList().size());
        // the diagnosis finds no server: the image stays undiagnosed and the controls come back
        waitFor(() -> !ctr.fxApplyAllBtn.isDisabled());
        assertEquals("No answer from the analysis server.", FxTestSupport.onFx(ctr.fxSttLbl1::getText));
        assertFalse(diag.getDiagDone());
    }

    @Test
    void theDarkBandOfAPaneWithAlphaIsInTheCropRoi() throws Exception {
        SegDrawerController ctr = openDrawer();
        DicomImage img = new DicomImage(CropToolTest.bandedPaneWithAlpha(), null, "banded.png");
        FxTestSupport.onFx(() -> {
            ctr.prgsiStkpn = new PrgsIndStkPn(ctr.fxContApn, 300, 300);
            call(ctr, "prepareDiag", List.of(img));
            return null;
        });
        waitFor(() -> ctr.listView.getItems().size() == 1);
        Rc roi = diagList(ctr).get(0).getCropRcList().get(0);
        // The ROI's top-left corner must lie within 10 pixels of (40, 40) on both axes; its string
        // form is the failure message.
        assertTrue(Math.abs(roi.x - 40) < 10 && Math.abs(roi.y - 40) < 10, roi.toString());
    }

    @Test
    void reloadWithNoImageLoaded() throws Exception {
        SegDrawerController ctr = openDrawer();
        FxTestSupport.onFx(() -> {
            ctr.prgsiStkpn = new PrgsIndStkPn(ctr.fxContApn, 300, 300);
            // throws when the handler fails
            ctr.fxReloadBtn.fire();
            return null;
        });
    }

    @Test
    void wheelZoomAndPanStayUntilTheAreaChangesSize() throws Exception {
        SegDrawerController ctr = drawerWithLocalImage();
        Viewport vp = diagList(ctr).get(0).getViewport();
        // The fit zoom, and the area size it was computed for, are recorded before any
        // interaction.
        double w = vp.getDstW(), h = vp.getDstH(), fit = vp.getZoomRate();

        // A positive wheel delta at the centre of the view is expected to zoom in, as the check
        // that zoomed is above fit confirms.
        FxTestSupport.onFx(() -> { ctr.onContApnMouseWheel(120, w / 2, h / 2); return null; });
        double zoomed = vp.getZoomRate();
        // Source pixel (400, 300) is the centre of the 800x600 image; its screen position is kept
        // to measure the pan.
        double x0 = vp.src2dst(400, 300, 0).x, y0 = vp.src2dst(400, 300, 0).y;
        // a drag outside the crop ROI pans; the tracker then reports the same size
        FxTestSupport.onFx(() -> {
            ctr.onContApnMouseClick(10, 10);
            // The drag from (10, 10) to (60, 30) moves by (50, 20), so the tracked pixel must
            // shift by exactly that.
            ctr.onContApnMouseDrag(60, 30);
            ctr.onContApnMouseRelease();
            // Reporting the unchanged size must keep both zoom and pan.
            ctr.onContApnResized(w, h, 0);
            return null;
        });
        assertTrue(zoomed > fit);
        assertEquals(zoomed, vp.getZoomRate());
        assertEquals(x0 + 50, vp.src2dst(400, 300, 0).x, 1e-6);
        assertEquals(y0 + 20, vp.src2dst(400, 300, 0).y, 1e-6);

        // a new size fits the whole image again
        FxTestSupport.onFx(() -> { ctr.onContApnResized(w / 2, h / 2, 0); return null; });
        // Fit zoom is min(width / 800, height / 600); if the area had been 800x600, the half size
        // gives min(0.5, 0.5) = 0.5.
        assertEquals(Math.min(w / 2 / 800, h / 2 / 600), vp.getZoomRate(), 1e-9);
    }

    @Test
    void lengthTextIsConvertedToCentimetres() throws Exception {
        SegDrawerController ctr = openDrawer();
        // Centimetres keep two decimals, millimetres are divided by ten (25mm gives 2.50), two
        // sizes join with x and no spaces, and text with no unit gives an empty string.
        assertEquals("1.50", call(ctr, "changeLengthFormat", "1.5cm"));
        assertEquals("2.50", call(ctr, "changeLengthFormat", "25mm"));
        assertEquals("1.20x3.40", call(ctr, "changeLengthFormat", "1.2 cm x 3.4 cm"));
        assertEquals("", call(ctr, "changeLengthFormat", "no unit"));
    }

    @Test
    void malignancyScoreGivesTheBiRadsCategory() throws Exception {
        SegDrawerController ctr = openDrawer();
        // Sample scores from high to low map to C5, C4C, C4B, C4A and C0; the double is boxed into
        // the varargs array and unboxed by invoke.
        assertEquals(Category.C5, call(ctr, "diagFinalCategory", 0.96));
        assertEquals(Category.C4C, call(ctr, "diagFinalCategory", 0.6));
        assertEquals(Category.C4B, call(ctr, "diagFinalCategory", 0.3));
        assertEquals(Category.C4A, call(ctr, "diagFinalCategory", 0.05));
        assertEquals(Category.C0, call(ctr, "diagFinalCategory", 0.02));
    }
}
