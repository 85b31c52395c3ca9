/*
 * Tests of the OCR range dialog loaded from SetOcrRange.fxml, listing optional imageless ROIs
 * followed by ROI1 with a blank 800x600 image. Drags are fired as mouse events on the dialog's
 * root in scene coordinates, and the ranges they draw are read back through getOcrRangeList in
 * image pixels. One test also writes the ranges to ocr_range.json in the working directory and
 * reads them back into a second dialog.
 */
package mview.plugin.ctr;

import static mview.plugin.ctr.DrawerTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.geom.Rc;

import mview.plugin.FxTestSupport;

class SetOcrRangeControllerTest {

    /** The root of the last dialog opened: the pane the controller draws on. */
    private static Parent root;

    private static SetOcrRangeController openDialog(String... imagelessRois) throws Exception {
        return FxTestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(SetOcrRangeControllerTest.class.getResource("/mview/plugin/vw/SetOcrRange.fxml"));
            root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            SetOcrRangeController ctr = loader.getController();
            // Imageless ROIs are added first and take the lower list indices, putting ROI1 last;
            // with one such ROI, ROI1 is at index 1.
            for (String roi : imagelessRois) {
                ctr.addData(roi, null);
            }
            ctr.addData("ROI1", new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB));
            return ctr;
        });
    }

    private static void mouse(EventType<MouseEvent> type, double sceneX, double sceneY) {
        // Scene and screen coordinates are equal, the primary button is down, and the event is
        // neither synthesized nor still since the press.
        root.fireEvent(new MouseEvent(type, sceneX, sceneY, sceneX, sceneY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    @Test
    void aDrawnRangeIsWrittenOnImageScaleAndReadBackByANewDialog() throws Exception {
        Path json = Path.of(System.getProperty("user.dir"), "ocr_range.json");
        // Deleted first so the later file check sees only what this test writes.
        Files.deleteIfExists(json);

        SetOcrRangeController ctr = openDialog();
        FxTestSupport.onFx(() -> { ((ListView<?>) root.lookup("#listView")).getSelectionModel().select(0); return null; });
        // The image view being filled shows that selecting ROI1 has taken effect.
        waitFor(() -> ctr.imgView.getImage() != null);

        // the 800x600 image shows at 400x300 in the pane at (200, 10): a 100x100 drag is about 200x200
        FxTestSupport.onFx(() -> {
            // With the scale factor of 2, the press at (250, 60) lands at ((250 - 200) * 2, (60 -
            // 10) * 2) = (100, 100) in the image, and the drag to (350, 160) ends at (300, 300).
            mouse(MouseEvent.MOUSE_PRESSED, 250, 60);
            mouse(MouseEvent.MOUSE_DRAGGED, 350, 160);
            mouse(MouseEvent.MOUSE_RELEASED, 350, 160);
            // Written only after the release, so the file holds the finished range.
            ctr.write_json();
            return null;
        });
        Rc drawn = ctr.getOcrRangeList().get(0);
        // Two pixels of slack allow for rounding when scaling back to the image.
        assertTrue(Math.abs(drawn.x - 100) <= 2 && Math.abs(drawn.y - 100) <= 2
                && Math.abs(drawn.w - 200) <= 2 && Math.abs(drawn.h - 200) <= 2, drawn.toString());
        // The file keys each range by ROI name, with the range's string form as its value.
        assertTrue(Files.readString(json).contains("\"ROI1\": \"" + drawn + "\""));

        SetOcrRangeController reread = openDialog();
        // A fresh dialog starts with no ranges, so anything read must come from the file.
        FxTestSupport.onFx(() -> { reread.read_json(); return null; });
        assertEquals(drawn.toString(), reread.getOcrRangeList().get(0).toString());
    }

    @Test
    void aRangeIsKeptWithItsRoiAndOnlyADragOverAnImageDrawsOne() throws Exception {
        SetOcrRangeController ctr = openDialog("ROI0");
        FxTestSupport.onFx(() -> { ((ListView<?>) root.lookup("#listView")).getSelectionModel().select(1); return null; });
        waitFor(() -> ctr.imgView.getImage() != null);

        // a drag up and to the left gives the same range as the one down and to the right
        FxTestSupport.onFx(() -> {
            // Pressing at the far corner and dragging back to (250, 60) covers the same area as
            // the forward drag.
            mouse(MouseEvent.MOUSE_PRESSED, 350, 160);
            mouse(MouseEvent.MOUSE_DRAGGED, 250, 60);
            mouse(MouseEvent.MOUSE_RELEASED, 250, 60);
            return null;
        });
        Rc drawn = ctr.getOcrRangeList().get(1);
        assertTrue(Math.abs(drawn.x - 100) <= 2 && Math.abs(drawn.y - 100) <= 2
                && Math.abs(drawn.w - 200) <= 2 && Math.abs(drawn.h - 200) <= 2, drawn.toString());

        // a press outside the image pane draws nothing
        FxTestSupport.onFx(() -> {
            // x = 100 lies left of the image pane at x = 200, so this press starts no range and
            // the earlier one must remain.
            mouse(MouseEvent.MOUSE_PRESSED, 100, 100);
            mouse(MouseEvent.MOUSE_DRAGGED, 300, 200);
            mouse(MouseEvent.MOUSE_RELEASED, 300, 200);
            return null;
        });
        assertEquals(drawn.toString(), ctr.getOcrRangeList().get(1).toString());

        // nor does a drag over a ROI that has no image
        FxTestSupport.onFx(() -> { ((ListView<?>) root.lookup("#listView")).getSelectionModel().select(0); return null; });
        // Waits until the controller's own selection index follows the list before dragging.
        waitFor(() -> ctr.selecterIndex == 0);
        FxTestSupport.onFx(() -> {
            mouse(MouseEvent.MOUSE_PRESSED, 250, 60);
            mouse(MouseEvent.MOUSE_DRAGGED, 350, 160);
            mouse(MouseEvent.MOUSE_RELEASED, 350, 160);
            return null;
        });
        // The imageless ROI keeps an all-zero range despite the same drag that drew on ROI1.
        assertEquals("0,0,0,0", ctr.getOcrRangeList().get(0).toString());
    }
}
