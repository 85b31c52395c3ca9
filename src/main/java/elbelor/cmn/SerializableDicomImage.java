package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import elbelor.dcm.DcmDataSet;

/**
 * A DicomImage as the host sends it over RMI: the pixels as PNG bytes beside the data set.
 */
public class SerializableDicomImage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] png;
    private final DcmDataSet ds;
    private final String filepath;

    /**
     * The pixels are encoded here, so the object holds no BufferedImage, which is not
     * Serializable. A null image throws at once.
     */
    public SerializableDicomImage(DicomImage dcmImg) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(dcmImg.getBi(), "png", baos);
        png = baos.toByteArray();
        ds = dcmImg.getDs();
        filepath = dcmImg.getFilepath();
    }

    /**
     * The image rebuilt from its bytes; its BufferedImage is null when they cannot be decoded.
     */
    public DicomImage getDcmImg() {
        BufferedImage bi = null;
        try {
            bi = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException e) {
            // A decoding failure is printed, not thrown. Callers see it only through
            // DicomImage.isValid().
            e.printStackTrace();
        }
        return new DicomImage(bi, ds, filepath);
    }
}
