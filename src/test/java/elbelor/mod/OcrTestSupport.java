/*
 * Builds the OCR test inputs: a rendered number label, and a tessdata link in the working
 * directory.
 */
package elbelor.mod;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Number labels for the OCR tests, and the tessdata folder the OCR code looks for in the working
 * directory (a link to Debian's English data).
 */
public class OcrTestSupport {

    /**
     * Draws the text in black bold 32 pt sans serif at x 20, baseline 44, on a white 220 x 60
     * image with anti-aliasing, so a short number fits with margins on every side.
     */
    public static BufferedImage label(String text) {
        BufferedImage bi = new BufferedImage(220, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        g.drawString(text, 20, 44);
        g.dispose();
        return bi;
    }

    /**
     * The link is created only when nothing named tessdata exists in the working directory. It
     * points at the first tessdata folder found under /usr/share/tesseract-ocr, and Files.list
     * gives no fixed order, so with several such folders any one may be chosen. With none,
     * orElseThrow fails the setup.
     */
    public static void linkTessdata() throws Exception {
        Path link = Path.of(System.getProperty("user.dir"), "tessdata");
        if (!Files.exists(link)) {
            try (var dirs = Files.list(Path.of("/usr/share/tesseract-ocr"))) {
                Path data = dirs.map(d -> d.resolve("tessdata")).filter(Files::isDirectory).findFirst().orElseThrow();
                Files.createSymbolicLink(link, data);
            }
        }
    }
}
