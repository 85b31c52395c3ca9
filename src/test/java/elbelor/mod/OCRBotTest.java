/*
 * Checks two OCR paths: local reading through OCRBot, and the server calls getStrByEasyOcr and
 * getStrByBatchedSelvyOcr against an AnalysisServerStandIn started once for the class. It also
 * checks screen capture and the drag-to-select window that stores the capture rectangle in Config.
 * Labels come from OcrTestSupport, whose tessdata link is made before any OCR runs. Settings
 * written to the shared Config, such as the OCR api version, stay set after each test.
 */
package elbelor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

import mview.plugin.FxTestSupport;

import stubs.AnalysisServerStandIn;

class OCRBotTest {

    static AnalysisServerStandIn server;
    static String address;

    @BeforeAll
    static void startOcrServer() throws Exception {
        // as in the program, JavaFX starts before AWT does
        FxTestSupport.startFx();
        OcrTestSupport.linkTessdata();
        // Port 0 is passed and the actual port is read back with getPort. The address is host:port
        // with no scheme, the form both server calls take.
        server = new AnalysisServerStandIn(0, null);
        server.start();
        address = "localhost:" + server.getPort();
    }

    @AfterAll
    static void stopOcrServer() {
        server.stop();
    }

    @Test
    void tesseractReadsADrawnNumber() {
        OCRBot bot = new OCRBot(OCRBot.OCRTYPE.singleLine);
        assertEquals("12.5", bot.getStrFromTextLabelOverDirt(OcrTestSupport.label("12.5")).trim());
    }

    @Test
    void serverOcrReadsTheNumberThroughEachExchange() {
        // The fully qualified mview.plugin.mod.OCRBot is a different class from the
        // elbelor.mod.OCRBot used elsewhere in this test.
        assertEquals("12.5", mview.plugin.mod.OCRBot.getStrByEasyOcr(OcrTestSupport.label("12.5"), address).trim());

        List<BufferedImage> labels = List.of(OcrTestSupport.label("34"), OcrTestSupport.label("7.5"));
        // The bus/ocr/apiversion setting selects the reply format: under "0" each label comes back
        // as bare text, under "1" wrapped in brackets. The setting is left at "1" afterwards.
        Config.getInstance().setString("bus/ocr/apiversion", "0");
        assertEquals(List.of("34", "7.5"), OCRBot.getStrByBatchedSelvyOcr("demo_user", labels, address));
        Config.getInstance().setString("bus/ocr/apiversion", "1");
        assertEquals(List.of("[34]", "[7.5]"), OCRBot.getStrByBatchedSelvyOcr("demo_user", labels, address));

        // no server: no text
        assertEquals(List.of(), OCRBot.getStrByBatchedSelvyOcr("demo_user", labels, "localhost:1"));
        assertEquals("", mview.plugin.mod.OCRBot.getStrByEasyOcr(OcrTestSupport.label("1"), "localhost:1"));
    }

    @Test
    void capturesTheConfiguredScreenArea() {
        Config.getInstance().setCapturePidRc(new Rectangle(10, 20, 200, 100));
        // capture grabs the rectangle stored by setCapturePidRc, so the image size must match its
        // 200 x 100.
        BufferedImage bi = new OCRBot(OCRBot.OCRTYPE.singleLine).capture();
        assertEquals(200, bi.getWidth());
        assertEquals(100, bi.getHeight());
    }

    @Test
    void aRectangleDraggedOverTheImageBecomesTheCaptureArea() throws Exception {
        AtomicBoolean done = new AtomicBoolean(false);
        OCRBot bot = new OCRBot(OCRBot.OCRTYPE.singleLine);
        // setCaptureArea is called on the Swing thread and opens its selection window there. The
        // callback only flags that the area was accepted.
        SwingUtilities.invokeAndWait(() -> bot.setCaptureArea(v -> { done.set(true); return null; },
                new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), false, "viewer", "viewer.exe", null));

        JFrame frame = null;
        // The selection window is found as the visible JFrame whose content pane is an ImagePanel.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof ImagePanel) frame = (JFrame) f;
        }
        assertNotNull(frame);
        JFrame chooser = frame;
        SwingUtilities.invokeAndWait(() -> {
            // Press at (30, 40), drag to (130, 90), then Enter. The stored rectangle is expected
            // at x 30, y 40, with width 130 - 30 = 100 and height 90 - 40 = 50.
            chooser.dispatchEvent(new MouseEvent(chooser, MouseEvent.MOUSE_PRESSED, 0, 0, 30, 40, 1, false, MouseEvent.BUTTON1));
            chooser.dispatchEvent(new MouseEvent(chooser, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 130, 90, 1, false));
            chooser.dispatchEvent(new KeyEvent(chooser, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        });
        // The callback may arrive later, so this polls up to 100 times at 50 ms each, about five
        // seconds.
        for (int i = 0; i < 100 && !done.get(); i++) Thread.sleep(50);

        assertTrue(done.get());
        assertEquals(new Rectangle(30, 40, 100, 50), Config.getInstance().getCapturePidRc());
        // The first name passed to setCaptureArea, "viewer", is stored as the target program.
        assertEquals("viewer", Config.getInstance().getString("mView/ocr/capture/pid/targetprogram", ""));
    }
}
