/*
 * Static helpers over AWT images that copy an image into another pixel type, encode it as Base64
 * PNG text, or scale it with bilinear or bicubic interpolation. Each helper returns a new image or
 * string and only reads the input.
 */
package elbelor.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class ImgProc {

    /**
     * A copy of the image drawn into the given BufferedImage type.
     */
    public static BufferedImage convert(BufferedImage bi, int type) {
        // Drawing onto a fresh image of the target type lets Java2D convert every pixel, e.g. a
        // grey image into 3-byte BGR.
        BufferedImage res = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
        Graphics2D g = res.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return res;
    }

    /**
     * Base64 text of the image as PNG; null when it cannot be encoded.
     */
    public static String bi2str(BufferedImage bi) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(bi, "png", baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    public static BufferedImage resize(BufferedImage bi, int w, int h) {
        return resize(bi, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    public static BufferedImage resize_Bicubic(BufferedImage bi, int w, int h) {
        return resize(bi, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    }

    private static BufferedImage resize(BufferedImage bi, int w, int h, Object interpolation) {
        // The BufferedImage constructor rejects TYPE_CUSTOM, so such images are scaled into
        // TYPE_INT_RGB, which has no alpha.
        int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_RGB : bi.getType();
        BufferedImage res = new BufferedImage(w, h, type);
        Graphics2D g = res.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
        // The source is stretched to fill w x h without keeping its aspect ratio, e.g. 400x200
        // into 100x100 shrinks x by 4 but y by 2.
        g.drawImage(bi, 0, 0, w, h, null);
        g.dispose();
        return res;
    }
}
