package mview.plugin.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;

class OCRBotTest {

    @Test
    void anAreaPickedOnScreenIsCaptured() throws Exception {
        FxTestSupport.startFx();
        OCRBot bot = new OCRBot();
        assertNull(bot.capture());

        AtomicBoolean picked = new AtomicBoolean(false);
        SwingUtilities.invokeAndWait(() -> bot.setCaptureArea(v -> { picked.set(true); return null; }));
        JFrame overlay = null;
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && "0".equals(f.getName()) && f instanceof JFrame) overlay = (JFrame) f;
        }
        assertNotNull(overlay);
        JFrame screen = overlay;
        SwingUtilities.invokeAndWait(() -> {
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_MOVED, 0, 0, 50, 50, 0, false));
            screen.dispatchEvent(new MouseEvent(screen, MouseEvent.MOUSE_RELEASED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
        });

        assertTrue(picked.get());
        BufferedImage bi = bot.capture();
        assertNotNull(bi);
        assertTrue(bi.getWidth() > 0 && bi.getHeight() > 0);
    }
}
