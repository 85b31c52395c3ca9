/*
 * Checks how BiRadsDataModel turns measured features into BI-RADS terms. Shape comes from
 * irregularity and ovality, orientation from the size ratio, and margin from sharpness, convex
 * defects and margin angles. It also covers parsing of the position string, the lookup of terms
 * from their display text and the written lesion description.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import java.util.List;

import org.junit.jupiter.api.Test;

import mview.plugin.ctr.BiRadsDataModel.AcousticPosterior;
import mview.plugin.ctr.BiRadsDataModel.Calcification;
import mview.plugin.ctr.BiRadsDataModel.Category;
import mview.plugin.ctr.BiRadsDataModel.EchoPattern;
import mview.plugin.ctr.BiRadsDataModel.LesionBoundary;
import mview.plugin.ctr.BiRadsDataModel.LymphNode;
import mview.plugin.ctr.BiRadsDataModel.Margin;
import mview.plugin.ctr.BiRadsDataModel.Nature;
import mview.plugin.ctr.BiRadsDataModel.Orientation;
import mview.plugin.ctr.BiRadsDataModel.Shape;
import mview.plugin.ctr.BiRadsDataModel.Vascularity;

class BiRadsDataModelTest {

    /**
     * Builds a model with only the two shape inputs set; every other input keeps its default.
     */
    private static BiRadsDataModel shape(double irregularity, double ovality) {
        BiRadsDataModel m = new BiRadsDataModel();
        m.setIrregularity(irregularity);
        m.setOvality(ovality);
        return m;
    }

    @Test
    void shapeFromIrregularityThenOvality() {
        // Irregularity is checked first. 0 leaves the shape EMPTY, and 0.2 gives IRREGULAR at
        // ovality 0.5. At 0.05, ovality decides: 0.5 gives OVAL and 0.2 gives ROUND.
        assertEquals(Shape.EMPTY, shape(0, 0.5).getShape());
        assertEquals(Shape.IRREGULAR, shape(0.2, 0.5).getShape());
        assertEquals(Shape.OVAL, shape(0.05, 0.5).getShape());
        assertEquals(Shape.ROUND, shape(0.05, 0.2).getShape());
    }

    @Test
    void orientationFromSizeRatio() {
        BiRadsDataModel m = new BiRadsDataModel();
        // An unset ratio gives EMPTY. The cases shown put the PARALLEL cut somewhere between 1.2
        // and 1.5.
        assertEquals(Orientation.EMPTY, m.getOrientation());
        m.setSizeRatio(1.5);
        assertEquals(Orientation.PARALLEL, m.getOrientation());
        m.setSizeRatio(1.2);
        assertEquals(Orientation.NOT_PARALLEL, m.getOrientation());
    }

    private static Margin margin(double sharpness, List<Double> defects, List<Double> angles) {
        BiRadsDataModel m = new BiRadsDataModel();
        m.setSharpness(sharpness);
        m.setConvexDefects(defects);
        m.setMarginAngles(angles);
        return m.getMargin();
    }

    @Test
    void marginByPrecedence() {
        // Sharpness 0 gives EMPTY even with angles present. Angles are judged before defects: 30
        // and 50 give SPICULATED, and 50 and 100 give ANGULATED. With no angles, five defects give
        // MICROLOBULATED. One defect falls back to sharpness: 25 gives CIRCUMSCRIBED and 10 gives
        // INDISTINCT.
        assertEquals(Margin.EMPTY, margin(0, List.of(), List.of(30.0, 30.0)));
        assertEquals(Margin.SPICULATED, margin(30, List.of(1.0), List.of(30.0, 50.0)));
        assertEquals(Margin.ANGULATED, margin(30, List.of(1.0), List.of(50.0, 100.0)));
        assertEquals(Margin.MICROLOBULATED, margin(30, List.of(1.0, 1.0, 1.0, 1.0, 1.0), List.of()));
        assertEquals(Margin.CIRCUMSCRIBED, margin(25, List.of(1.0), List.of()));
        assertEquals(Margin.INDISTINCT, margin(10, List.of(1.0), List.of()));
    }

    @Test
    void positionStringIsParsedAfreshAndAShortOneFailsRecognition() throws Exception {
        BiRadsDataModel m = new BiRadsDataModel();
        // In "L 2.5-1.5-4", side L maps to 1, followed by clock 2.5 and a distance of 1.5 cm.
        m.setPositionString("L 2.5-1.5-4");
        assertTrue(m.isPositionRecogSuccess());
        assertEquals(1, m.getPositionLR());
        assertEquals(2.5, m.getMassDirectionAsClock());
        assertEquals(1.5, m.getMassDistanceFromNippleAsCm());

        // An unknown side fails and clears the values of the previous parse, back to 0 and -1.
        m.setPositionString("X 3-4-5");
        assertFalse(m.isPositionRecogSuccess());
        assertEquals(0, m.getPositionLR());
        assertEquals(-1, m.getMassDirectionAsClock());

        // A config.xml in the working directory supplies the side words. The test overwrites it,
        // and the finally block restores the old text or deletes the file the test created.
        Path xml = Path.of(System.getProperty("user.dir"), "config.xml");
        String saved = Files.exists(xml) ? Files.readString(xml) : null;
        Files.writeString(xml, "<PositionConfig><LeftBreast>Lt</LeftBreast><RightBreast>Rt</RightBreast></PositionConfig>");
        try {
            // A side alone, with no clock or distance parts, fails recognition.
            m.setPositionString("L");
            assertFalse(m.isPositionRecogSuccess());
        } finally {
            if (saved != null) Files.writeString(xml, saved);
            else Files.delete(xml);
        }
    }

    @Test
    void termsMapBackFromTheirDisplayTextAndSizesAreWrittenInCentimetres() {
        assertEquals(Margin.MICROLOBULATED, Margin.getEnumValue(Margin.MICROLOBULATED.toString()));
        assertEquals(AcousticPosterior.COMBINED_PATTERN, AcousticPosterior.getEnumValue("Combined pattern"));

        // Sizes 8 and 12 are written largest first as 1.2cm, 0.8cm, with nothing for the zero
        // third size before "mass". The text begins with a space.
        String text = BiRadsDataModel.getBiRadsDescription(-1, -1, -1, new double[] {8, 12, 0}, Nature.MASS, Category.C3,
                EchoPattern.EMPTY, Shape.EMPTY, Orientation.EMPTY, Margin.EMPTY, LesionBoundary.EMPTY, AcousticPosterior.EMPTY,
                Vascularity.EMPTY, Calcification.EMPTY, LymphNode.EMPTY, List.of());
        assertTrue(text.startsWith(" 1.2cm, 0.8cm mass"), text);
    }
}
