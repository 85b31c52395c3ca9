/*
 * Builds a two-image study, loads the report controller from FXML without showing a stage, and
 * checks how convertDataModel turns the model into table rows. The first image holds one empty
 * lesion; the second holds one fully described lesion plus one custom segmentation, and each
 * yields a row of its own, giving three. The assertions check the patient name, image numbering
 * from 1, the category text, and descriptors turned into words or codes.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;
import mview.plugin.ctr.BiRadsDataModel.Category;
import mview.plugin.mod.Segmentation;

class SmartReportControllerTest {

    @Test
    void dataModelBecomesOneRowPerSegmentationWithItsDescriptors() throws Exception {
        SmartReportController ctr = FxTestSupport.onFx(() -> {
            BiRadsDataModel lesion = new BiRadsDataModel();
            // These descriptor values are expected to give Shape Irregular and Orientation
            // Parallel in the row.
            lesion.setIrregularity(0.2);
            lesion.setOvality(0.5);
            lesion.setSizeRatio(1.5);
            lesion.setSizeAsMm_UserDefined("1.20");
            lesion.setListSurroundingTissue(List.of(BiRadsDataModel.SurroundingTissue.EDEMA));
            Segmentation seg = new Segmentation();
            // The segmentation id becomes the row's Segment_ID.
            seg.setId(4);
            lesion.setSegmentation(seg);

            BiRadsImageModel img = new BiRadsImageModel();
            img.setImg(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
            img.getListBiRadsDataModel().add(lesion);
            img.setCategory(Category.C4B);
            img.setPosStr("L 2-3");
            // A custom segmentation with no lesion model is still expected to become a row,
            // carrying its image's number and category.
            img.getListCustomSeg().add(new Segmentation());

            List<BiRadsImageModel> images = new ArrayList<>();
            // The first image exists so the described lesion lands in row 1 and its image is
            // numbered 2, not 1.
            images.add(new BiRadsImageModel());
            images.get(0).getListBiRadsDataModel().add(new BiRadsDataModel());
            images.add(img);
            BiRadsStudyModel study = new BiRadsStudyModel("Jane", "P001", "F", "045Y", "US", "BREAST", "20240102", "", "", images);

            SmartReportDataModel model = new SmartReportDataModel(study);
            model.setListImgModel(images);

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
            Parent root = loader.load();
            SmartReportController report = loader.getController();
            report.setSmtDataModel(model);
            report.convertDataModel();
            return report;
        });

        assertEquals("Jane", ctr.fxPatientName.getText());
        // One row from the first image, plus the second image's lesion and custom segmentation.
        assertEquals(3, ctr.data.size());
        assertEquals(ctr.data, ctr.fxLesionTable.getItems());

        TableModel row = ctr.data.get(1);
        assertEquals(4, row.getSegment_ID());
        assertEquals(2, row.getImage_number());
        // Category C4B is shown as 4B.
        assertEquals("4B", row.getCategory().get());
        assertEquals("L 2-3", row.getPosition().get());
        assertEquals("1.20", row.getSizeAsMm_UserDefined().get());
        assertEquals("Irregular", row.getShape_P().get());
        assertEquals("Parallel", row.getOrientation_P().get());
        // EDEMA is shown as its code E.
        assertEquals("E", row.getSurrounding_tissue_P().get());

        // the image's custom segmentation is a row of its own
        assertEquals(2, ctr.data.get(2).getImage_number());
        assertEquals("4B", ctr.data.get(2).getCategory().get());
    }
}
