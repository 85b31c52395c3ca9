package elbelor.util;

import javafx.collections.ObservableList;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class ScreenPositionUtil {

    /**
     * The screen holding the stage's centre; the primary screen when there is no stage or no
     * screen holds it.
     */
    public static Screen getStageScreen(Stage stage) {
        if (stage != null) {
            double cx = stage.getX() + stage.getWidth() / 2;
            double cy = stage.getY() + stage.getHeight() / 2;
            // A 1 x 1 rectangle at the centre, so a stage spanning two screens goes to the one
            // holding its middle.
            ObservableList<Screen> screens = Screen.getScreensForRectangle(cx, cy, 1, 1);
            if (!screens.isEmpty()) return screens.get(0);
        }
        return Screen.getPrimary();
    }
}
