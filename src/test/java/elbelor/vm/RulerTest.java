/*
 * Draws a Ruler on the JavaFX thread into a node list and inspects the nodes. The first test
 * checks that scale lines and centimetre labels appear. The second checks that a zoomed view
 * spanning under a centimetre still gets millimetre marks under every draw type.
 */
package elbelor.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;

class RulerTest {

    @Test
    void drawsScaleLinesAndCentimetreLabels() throws Exception {
        List<Node> nodes = FxTestSupport.onFx(() -> {
            // 0.1 mm per pixel at zoom 1: 1 cm is 100 screen pixels
            Ruler ruler = new Ruler(0.1, 0.1, "mm");
            ruler.resize(800, 600);
            ruler.zoom(1.0);
            List<Node> list = new ArrayList<>();
            ruler.draw(list, false);
            return list;
        });

        // At least one Line and one Text ending in "cm" are required; their count and placement
        // are not checked here.
        assertTrue(nodes.stream().anyMatch(n -> n instanceof Line));
        assertTrue(nodes.stream().anyMatch(n -> n instanceof Text && ((Text) n).getText().endsWith("cm")));
    }

    @Test
    void aSpanUnderOneCentimetreStillDrawsOneCentimetreInMillimetres() throws Exception {
        for (Ruler.RULER_DRAW_TYPE type : Ruler.RULER_DRAW_TYPE.values()) {
            List<Node> nodes = FxTestSupport.onFx(() -> {
                // two thirds of 600 px at zoom 8 cover 5 mm
                Ruler ruler = new Ruler(0.1, 0.1, "mm");
                ruler.drawType = type;
                ruler.resize(600, 600);
                ruler.zoom(8.0);
                List<Node> list = new ArrayList<>();
                ruler.draw(list, false);
                return list;
            });
            // hy is the horizontal bar's y, 15 px above the 600 px bottom edge.
            double hy = 600 - 15;
            // millimetre marks on the horizontal bar: 80 px apart, centred on the viewport
            long mmMarks = nodes.stream().filter(n -> n instanceof Circle
                    ? ((Circle) n).getCenterY() == hy && ((Circle) n).getRadius() < 2
                    : n instanceof Line && ((Line) n).getStartY() < hy && ((Line) n).getEndY() > hy
                            && ((Line) n).getStrokeWidth() < 1).count();
            // With marks 80 px apart around the centre 300, the positions 60, 140, 220, 300, 380,
            // 460 and 540 fall inside 0 to 600, while -20 and 620 do not, giving 7.
            assertEquals(7, mmMarks, type.toString());
        }
    }
}
