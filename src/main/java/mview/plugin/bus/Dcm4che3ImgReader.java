package mview.plugin.bus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ij.IJ;
import ij.ImageStack;
import ij.io.Opener;
import ij.plugin.DICOM;
import ij.util.DicomTools;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads DICOM files (uncompressed transfer syntaxes) through ImageJ's DICOM reader.
 */
public class Dcm4che3ImgReader {
    protected static Logger log = LoggerFactory.getLogger(Dcm4che3ImgReader.class);

    /**
     * DICOM tag of each attribute kept in the data set.
     */
    private static final String[][] ATTRIBUTES = {
        { "SOPInstanceUID", "0008,0018" },
        { "StudyInstanceUID", "0020,000D" },
        { "PatientName", "0010,0010" },
        { "PatientID", "0010,0020" },
        { "PatientSex", "0010,0040" },
        { "PatientAge", "0010,1010" },
        { "Modality", "0008,0060" },
        { "BodyPartExamined", "0018,0015" },
        { "StudyDate", "0008,0020" },
        { "ReferringPhysicianName", "0008,0090" },
        { "InstitutionName", "0008,0080" },
        { "PixelSpacing", "0028,0030" },
    };

    /**
     * One image per frame, as 3-channel colour, with the file's attributes; an empty list when the
     * file is not a DICOM image that can be read.
     */
    public static List<DicomImage> loadImgs(File f) {
        List<DicomImage> result = new ArrayList<>();
        // The file type is checked before ImageJ opens the file, so other files return empty
        // without a read attempt.
        if (f == null || !f.isFile() || new Opener().getFileType(f.getPath()) != Opener.DICOM) {
            return result;
        }
        // Sends ImageJ's error messages to its log instead of dialogs, so a bad file does not stop
        // on a message box.
        IJ.redirectErrorMessages(true);
        DICOM dcm = new DICOM();
        dcm.open(f.getPath());
        // ImageJ reports a failed read by leaving width 0 or no stack, not by throwing.
        if (dcm.getWidth() == 0 || dcm.getStack() == null) {
            log.warn("Dcm4che3ImgReader: cannot read {}", f);
            return result;
        }

        DcmDataSet ds = new DcmDataSet();
        for (String[] attr : ATTRIBUTES) {
            // setString skips a null from getTag, so an absent attribute reads back as "".
            ds.setString(attr[0], DicomTools.getTag(dcm, attr[1]));
        }
        ImageStack stack = dcm.getStack();
        // ImageStack slices are numbered from 1 to getSize, inclusive.
        for (int i = 1; i <= stack.getSize(); i++) {
            BufferedImage bi = stack.getProcessor(i).getBufferedImage();
            // Every frame gets its own 3-byte BGR copy but shares the one data set and path, so
            // all frames of a file have the same SOP instance UID.
            result.add(new DicomImage(ImgProc.convert(bi, BufferedImage.TYPE_3BYTE_BGR), ds, f.getAbsolutePath()));
        }
        return result;
    }
}
