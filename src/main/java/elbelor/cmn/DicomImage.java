package elbelor.cmn;

import java.awt.image.BufferedImage;

import elbelor.dcm.DcmDataSet;

/**
 * An image with its DICOM data set (null for a plain JPG/PNG) and the file it came from.
 */
public class DicomImage {
    private final BufferedImage bi;
    private final DcmDataSet ds;
    private final String filepath;

    public DicomImage(BufferedImage bi, DcmDataSet ds, String filepath) {
        this.bi = bi;
        this.ds = ds;
        this.filepath = filepath;
    }

    public BufferedImage getBi() {
        return bi;
    }

    public DcmDataSet getDs() {
        return ds;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * The data set's SOP instance UID; for an image without one, its file path.
     */
    public String getSopInstUid() {
        // The empty check lets an image whose data set lacks the UID fall back to its path, so it
        // still gets a key.
        if (ds != null && !ds.getSopInstUid().isEmpty()) return ds.getSopInstUid();
        return filepath;
    }

    /**
     * Valid means only that pixels exist; the data set may still be null.
     */
    public boolean isValid() {
        return bi != null;
    }
}
