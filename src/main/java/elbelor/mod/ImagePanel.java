/*
 * Reports the image's size as its preferred size, so a layout or scroll pane shows the image at
 * 1:1.
 */
package elbelor.mod;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that paints one image at its top-left corner.
 */
public class ImagePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final BufferedImage bi;

    public ImagePanel(BufferedImage bi) {
        this.bi = bi;
        setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The super call fills the background first.
        super.paintComponent(g);
        g.drawImage(bi, 0, 0, null);
    }
}
