/*
 * Checks how TableModel rows sort and merge. Each row is built by a helper that sets only the
 * segment ID, the image number and the category, and attaches a new Segmentation.
 */
package mview.plugin.ctr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;
import mview.plugin.mod.Segmentation;

class TableModelTest {

    @BeforeAll
    static void startFx() {
        // a Segmentation holds JavaFX controls
        FxTestSupport.startFx();
    }

    private static TableModel row(int segId, int imageNumber, String category) {
        // Every other constructor argument is 0, an empty string or null, and the category string
        // is passed into two arguments.
        TableModel row = new TableModel(segId, imageNumber, 0, "", 0, "", category, category, 0, 0, 0, 0, 0, 0, null, 0, 0, 0);
        row.setSegmentation(new Segmentation());
        return row;
    }

    @Test
    void rowsSortByImageThenSegmentWithImagelessRowsLast() {
        // The image numbers are 2, 0, 2 and 1. The image-1 row (segment 8) comes first, the two
        // image-2 rows follow by segment ID (2, then 4), and the image-0 row (segment 6) goes
        // last, which gives 8, 2, 4, 6.
        List<TableModel> rows = new ArrayList<>(List.of(row(4, 2, "3"), row(6, 0, "3"), row(2, 2, "3"), row(8, 1, "3")));
        Collections.sort(rows);
        List<Integer> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getSegment_ID()));
        assertEquals(List.of(8, 2, 4, 6), ids);
    }

    @Test
    void mergingKeepsTheHigherCategoryAndJoinsImageNumbers() {
        TableModel merged = row(2, 1, "4");
        // findMax folds the given row into this one: "4B" replaces "4", and the later "3" leaves
        // "4B" in place. Image numbers merged in the order 1, 3, 2 are expected back as 1, 2, 3.
        merged.findMax(row(4, 3, "4B"));
        assertEquals("4B", merged.getCategory().get());
        merged.findMax(row(6, 2, "3"));
        assertEquals("4B", merged.getCategory().get());
        assertEquals(List.of(1, 2, 3), merged.getImage_number_list());
    }
}
