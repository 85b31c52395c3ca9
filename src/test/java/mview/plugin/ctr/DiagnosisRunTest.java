/*
 * Runs the segmentation drawer's diagnosis end to end against an AnalysisServerStandIn shared by
 * the class, with images coming from a HostViewerStandIn or a local image. Each run opens a new
 * report window, and the rows of its #fxLesionTable are checked. Other tests cover re-runs with
 * the first image ticked or unticked, custom segmentations from the server, heat-map colours, the
 * final verdict, and the conversion of mass-list JSON into table rows. Controller calls go through
 * FxTestSupport.onFx, and results that arrive later are awaited with waitFor.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.mview.plugin.PluginStubClt;

import mview.plugin.FxTestSupport;

import stubs.AnalysisServerStandIn;
import stubs.HostViewerStandIn;

class DiagnosisRunTest {

    static AnalysisServerStandIn server;
    /**
     * The sample images for the host viewer sit under the basedir system property or, when it is
     * absent, under the working directory.
     */
    static File samples = new File(System.getProperty("basedir", "."), "stubs/samples");

    @BeforeAll
    static void startServer() throws Exception {
        // The server holds one segmentation, a three-point outline, for the image with SOP
        // instance UID known-uid; customSegmentationsOfAKnownImageAreAdded depends on it.
        server = new AnalysisServerStandIn(freePort(), JsonParser.parseString(
                "{\"known-uid\": [{\"x\": [1, 5, 5], \"y\": [1, 1, 5]}]}").getAsJsonObject());
        server.start();
        useAnalysisServer(server.getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * The lesion table of a report window that was not open before.
     */
    @SuppressWarnings("unchecked")
    private static TableView<TableModel> reportTable(List<Window> before) {
        // Only a showing window absent from the before snapshot counts, since report windows from
        // earlier runs may still be open. The method returns null until the new window shows,
        // which is why callers poll with waitFor.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !before.contains(w) && w.getScene().lookup("#fxLesionTable") != null) {
                return (TableView<TableModel>) w.getScene().lookup("#fxLesionTable");
            }
        }
        return null;
    }

    @Test
    void hostImagesAreDiagnosedAndTheReportListsTheirLesions() throws Exception {
        int port = freePort();
        // The host viewer serves the samples for patient Jane^Doe, P001 on a free port under the
        // name DIAGHOST. The plugin client looks it up before the drawer opens.
        new HostViewerStandIn(samples, "Jane^Doe", "P001").bind("DIAGHOST", port);
        PluginStubClt.getInstance().lookup("DIAGHOST", port);

        SegDrawerController ctr = openDrawer();
        // The window list is copied before afterInit, so the report that this run opens can be
        // told apart from older ones.
        List<Window> before = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        FxTestSupport.onFx(() -> { ctr.afterInit(); return null; });

        // Two or more rows are awaited before the diagnosis list is read.
        waitFor(() -> reportTable(before) != null && reportTable(before).getItems().size() >= 2);
        List<SingleDiagInfoModel> diags = diagList(ctr);
        SingleDiagInfoModel mass = diags.get(0);
        // diags.get(0) is the first image. It must have one crop rectangle and a finished
        // diagnosis with one segment and a disease score above 0.5.
        assertEquals(1, mass.getCropRcList().size());
        // the side-by-side image is split into two ROIs
        assertEquals(2, diags.get(1).getCropRcList().size());
        assertTrue(mass.getDiagDone());
        assertEquals(1, mass.getSegList().size());
        assertTrue(mass.getDisease() > 0.5, "dark mass found: " + mass.getDisease());
        assertTrue(ctr.listView.getItems().contains("0"));
        assertFalse(FxTestSupport.onFx(() -> ((Stage) ctr.fxContApn.getScene().getWindow()).isShowing()),
                "the drawer hides while the report shows");

        List<TableModel> rows = new ArrayList<>(reportTable(before).getItems());
        // Report rows number images from 1, so the first image, listed as "0" in the list view, is
        // image 1 here.
        assertEquals(1, rows.get(0).getImage_number());
        assertEquals(mass.getSegList().get(0), rows.get(0).getSegmentation());
        assertTrue(rows.stream().anyMatch(r -> r.getImage_number() == 2));

        // "Run diagnosis" again: the images diagnosed before keep their lesions
        List<Window> beforeRerun = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        FxTestSupport.onFx(() -> { ctr.fxApplyAllBtn.fire(); return null; });
        waitFor(() -> reportTable(beforeRerun) != null);
        List<TableModel> rerun = reportTable(beforeRerun).getItems();
        // Row count, image numbers and segmentations must match the first report row for row.
        assertEquals(rows.size(), rerun.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i).getImage_number(), rerun.get(i).getImage_number());
            assertEquals(rows.get(i).getSegmentation(), rerun.get(i).getSegmentation());
        }

        // unticked for one run, the first image gets a placeholder row; ticked again, its lesion is back
        assertEquals("0", runWithFirstImageTicked(ctr, false).get(0).getModifiableCategory().get());
        // Once ticked again, the lesion must return with the same segmentation and category as in
        // the first report.
        TableModel again = runWithFirstImageTicked(ctr, true).get(0);
        assertEquals(rows.get(0).getSegmentation(), again.getSegmentation());
        assertEquals(rows.get(0).getModifiableCategory().get(), again.getModifiableCategory().get());
    }

    /**
     * Sets the first list entry's checkbox as a click does, runs the diagnosis and returns the
     * rows of the report it opens.
     */
    private static List<TableModel> runWithFirstImageTicked(SegDrawerController ctr, boolean ticked) throws Exception {
        List<Window> before = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        FxTestSupport.onFx(() -> {
            CheckBox first = (CheckBox) ctr.listView.lookupAll(".check-box").stream()
                    .filter(n -> "0".equals(n.getId())).findFirst().get();
            if (first.isSelected() != ticked) first.fire();
            ctr.fxApplyAllBtn.fire();
            return null;
        });
        waitFor(() -> reportTable(before) != null);
        return new ArrayList<>(reportTable(before).getItems());
    }

    @Test
    void aLocalImageWithoutAHostUserIsDiagnosedOnTheRoisFound() throws Exception {
        List<Window> before = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        SegDrawerController ctr = drawerWithLocalImage();
        // The report is awaited right after drawerWithLocalImage with no other call, so that
        // helper itself starts the run.
        waitFor(() -> reportTable(before) != null);
        SingleDiagInfoModel diag = diagList(ctr).get(0);
        assertTrue(diag.getDiagDone());

        // two ROIs asked for where auto-crop found one, on an image not diagnosed yet
        List<Window> beforeRerun = FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
        FxTestSupport.onFx(() -> {
            diag.setDiagDone(false);
            ctr.fxCBoxRoiCount.setValue(2);
            ctr.fxApplyAllBtn.fire();
            return null;
        });
        waitFor(() -> reportTable(beforeRerun) != null);
        // The requested count is kept on the model, while the crop list still holds the one
        // rectangle that auto-crop found.
        assertEquals(2, diag.getRoiCount());
        assertEquals(1, diag.getCropRcList().size());
    }

    @Test
    void customSegmentationsOfAKnownImageAreAdded() throws Exception {
        SegDrawerController ctr = openDrawer();
        BiRadsImageModel known = new BiRadsImageModel();
        known.setStrSopInstUid("known-uid");
        BiRadsImageModel unknown = new BiRadsImageModel();
        unknown.setStrSopInstUid("other-uid");
        FxTestSupport.onFx(() -> {
            // Only known-uid has server data, which gives one custom segmentation; calling checkDB
            // again for it must not add a second.
            ctr.checkDB(known);
            ctr.checkDB(unknown);
            // the report opens again for the same image
            ctr.checkDB(known);
            return null;
        });

        assertEquals(1, known.getListCustomSeg().size());
        assertEquals(0, unknown.getListCustomSeg().size());
    }

    @Test
    void heatMapRampAndEmptyHeatMap() throws Exception {
        SegDrawerController ctr = openDrawer();
        // getHeatMap maps 255 to opaque red and 0 to opaque blue. At 128, green must be full once
        // red and blue are masked off. An empty base64 string gives no image.
        assertEquals(0xffff0000, call(ctr, "getHeatMap", 255));
        assertEquals(0xff0000ff, call(ctr, "getHeatMap", 0));
        assertEquals(0xff00ff00, (int) call(ctr, "getHeatMap", 128) & 0xff00ff00);
        assertNull(call(ctr, "getBiHeatMapFromBase64", "", false));
    }

    @Test
    void diagnosisVerdictFromScoresAndSegmentWidth() throws Exception {
        SegDrawerController ctr = openDrawer();
        SingleDiagInfoModel d = new SingleDiagInfoModel();
        // Disease 0.6 with malignant 0.8 gives Malignant, and with 0.5 gives Benign. Disease 0.05
        // gives Normal with malignant still at 0.5.
        d.setDisease(0.6);
        d.setMalignant(0.8);
        assertEquals("Malignant", call(ctr, "diagFinal", d));
        d.setMalignant(0.5);
        assertEquals("Benign", call(ctr, "diagFinal", d));
        d.setDisease(0.05);
        assertEquals("Normal", call(ctr, "diagFinal", d));
    }

    @Test
    void massListEntriesBecomeTableRows() throws Exception {
        SegDrawerController ctr = openDrawer();
        // Every field arrives as a JSON string. The row must hold segment id 6, image 2 and group
        // 1 as numbers, keep category 4A as given, and show shape code 3 as Irregular.
        JsonArray masses = JsonParser.parseString("[{\"segment_id\": \"6\", \"img_num\": \"2\", \"img_num2\": \"0\","
                + " \"anatomical_plane\": \"0\", \"size\": \"1.20\", \"nature\": \"0\", \"position\": \"L 2-3\","
                + " \"category\": \"4A\", \"echo_pattern\": \"2\", \"shape\": \"3\", \"orientation\": \"1\", \"margin\": \"5\","
                + " \"lesion_boundary\": \"1\", \"acoustic_posterior\": \"0\", \"tissue\": \"DC, E\", \"calcifications\": \"0\","
                + " \"lymph_nodes\": \"0\", \"vascularity\": \"0\", \"groupIdx\": \"1\"}]").getAsJsonArray();
        List<TableModel> rows = new ArrayList<>();
        // loadTableModel fills the list passed in, and exactly one row is expected from the one
        // entry.
        FxTestSupport.onFx(() -> { ctr.loadTableModel(masses, rows); return null; });

        assertEquals(1, rows.size());
        TableModel row = rows.get(0);
        assertEquals(6, row.getSegment_ID());
        assertEquals(2, row.getImage_number());
        assertEquals("4A", row.getModifiableCategory().get());
        assertEquals("Irregular", row.getShape_P().get());
        assertEquals(1, row.getGroup_number());
    }
}
