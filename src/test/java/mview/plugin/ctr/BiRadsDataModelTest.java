package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import mview.plugin.ctr.BiRadsDataModel.Margin;
import mview.plugin.ctr.BiRadsDataModel.Orientation;
import mview.plugin.ctr.BiRadsDataModel.Shape;

class BiRadsDataModelTest {

    private static BiRadsDataModel shape(double irregularity, double ovality) {
        BiRadsDataModel m = new BiRadsDataModel();
        m.setIrregularity(irregularity);
        m.setOvality(ovality);
        return m;
    }

    @Test
    void shapeFromIrregularityThenOvality() {
        assertEquals(Shape.EMPTY, shape(0, 0.5).getShape());
        assertEquals(Shape.IRREGULAR, shape(0.2, 0.5).getShape());
        assertEquals(Shape.OVAL, shape(0.05, 0.5).getShape());
        assertEquals(Shape.ROUND, shape(0.05, 0.2).getShape());
    }

    @Test
    void orientationFromSizeRatio() {
        BiRadsDataModel m = new BiRadsDataModel();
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
        assertEquals(Margin.EMPTY, margin(0, List.of(), List.of(30.0, 30.0)));
        assertEquals(Margin.SPICULATED, margin(30, List.of(1.0), List.of(30.0, 50.0)));
        assertEquals(Margin.ANGULATED, margin(30, List.of(1.0), List.of(50.0, 100.0)));
        assertEquals(Margin.MICROLOBULATED, margin(30, List.of(1.0, 1.0, 1.0, 1.0, 1.0), List.of()));
        assertEquals(Margin.CIRCUMSCRIBED, margin(25, List.of(1.0), List.of()));
        assertEquals(Margin.INDISTINCT, margin(10, List.of(1.0), List.of()));
    }
}
