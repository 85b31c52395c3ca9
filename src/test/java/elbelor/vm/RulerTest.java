package elbelor.vm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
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

        assertTrue(nodes.stream().anyMatch(n -> n instanceof Line));
        assertTrue(nodes.stream().anyMatch(n -> n instanceof Text && ((Text) n).getText().endsWith("cm")));
    }
}
