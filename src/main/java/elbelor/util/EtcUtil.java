package elbelor.util;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.stage.Window;

public class EtcUtil {

    /**
     * Parses a number, ignoring surrounding spaces.
     * @throws NumberFormatException when the text is null or not a number
     */
    public static double safeCastDbl(String s) {
        if (s == null) throw new NumberFormatException("null");
        return Double.parseDouble(s.trim());
    }

    /**
     * Parses a whole number; a decimal is truncated, e.g. "12.7" gives 12. Text that is null or not
     * a number gives 0.
     */
    public static int safeCastInt(String s) {
        try {
            // A null s throws here and again in safeCastDbl, so it ends as 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            try {
                // The cast saturates: "1e12" gives Integer.MAX_VALUE, and "NaN" gives 0.
                return (int) safeCastDbl(s);
            } catch (Exception e2) {
                return 0;
            }
        }
    }

    public static LocalDate date2localdate(Date date) {
        // Uses the JVM's default time zone, so the same instant can give a different day on
        // another machine.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * The focused showing window, else any showing window, else null. Call on the FX thread.
     */
    public static Window getOwner() {
        Window owner = null;
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) continue;
            if (w.isFocused()) return w;
            if (owner == null) owner = w;
        }
        return owner;
    }
}
