/*
 * Checks how SmartReportDataModel reads a position text such as "L 2-3": the side letter gives 1
 * for L or 2 for R, the number before the dash gives the clock direction, and the number after it
 * gives the distance.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;

class SmartReportDataModelTest {

    @Test
    void positionTextGivesSideClockAndDistance() throws Exception {
        SmartReportDataModel model = FxTestSupport.onFx(SmartReportDataModel::new);

        assertEquals(1, model.leftRightPosition("L 2-3"));
        assertEquals(2, model.leftRightPosition("R 10-1"));
        // A text that does not start with the side letter gives -1.
        assertEquals(-1, model.leftRightPosition("x L 2-3"));

        assertEquals(2, model.directionPosition("L 2-3"));
        assertEquals(3, model.distancePosition("L 2-3"));
        // "SA" after the side carries no clock number, so the direction is 0, not -1.
        assertEquals(0, model.directionPosition("R SA"));
        // decimals are rounded, and a direction off the clock is none
        assertEquals(3, model.directionPosition("L 2.5-1.5"));
        assertEquals(2, model.distancePosition("L 2.5-1.5"));
        assertEquals(-1, model.directionPosition("L 25-3"));
    }
}
