/*
 * Holds the identifiers, file paths and optional loaded DICOM image for one image of a series. The
 * constructor and the UID setters trim the UIDs. The combined number ubdno is derived from the
 * series and image numbers in the constructor and in resetUbdno; setSrsno and setImgno leave it
 * unchanged, so call resetUbdno after changing either of them. The image and dataset getters
 * return null unless a valid DicomImage is attached.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;

/**
 * Series Image Model class
 */
public class SeriesImageModel {

    private String stdinstuid = null; //study instance uid
    private String srsinstuid = null; //series instance uid
    private String sopinstuid = null; //image instance uid
    private int srsno;
    private int imgno;
    /**
     * Derived as srsno * 10000 + imgno, so one int orders images by series and then by image
     * number, as long as imgno stays below 10000.
     */
    private int ubdno; //ubd image number
    private Enums.MGViewPosition mgViewPosition = Enums.MGViewPosition.Undefined; //Mamogram view position
    /**
     * Kept as a JavaFX property that never holds null, because setExternalPath stores "" in place
     * of null.
     */
    private StringProperty pathExternal = new SimpleStringProperty(""); //external image path if any
    private String fpath = null; //file path and file name
    private String fpath2 = null; //second file path and file name
    private DicomImage dcmImg = null; //DICOM image
    private boolean isBlank = false;
    
    public String getStdinstuid() {
        return stdinstuid;
    }
    public String getSrsinstuid() {
        return srsinstuid;
    }
    public String getSopinstuid() {
        return sopinstuid;
    }
    public int getSrsno() {
        return srsno;
    }
    public int getImgno() {
        return imgno;
    }
    public int getUbdno() {
        return ubdno;
    }
    public String getFpath() {
        return fpath;
    }
    public String getFpath2() {
        return fpath2;
    }
    public DicomImage getDcmImg() {
        return dcmImg;
    }
    /**
     * Returns null both when no image is attached and when the attached image reports itself
     * invalid, so callers cannot tell these two cases apart.
     */
    public BufferedImage getBi() {
        if (dcmImg != null && dcmImg.isValid()) {
            return dcmImg.getBi();
        }
        return null;
    }
    public DcmDataSet getDs() {
        if (dcmImg != null && dcmImg.isValid()) {
            return dcmImg.getDs();
        }
        return null;
    }
    public Enums.MGViewPosition getmgViewPosition() {
        return mgViewPosition;
    }
    public String getExternalPath() {
        return pathExternal.get();
    }
    public void setExternalPath(String path) {
        pathExternal.set((path != null) ? path : "");
    }
    /**
     * Trimming here keeps UIDs comparable with those set through the constructor.
     */
    public void setStdinstuid(String uid) {
        stdinstuid = (uid != null) ? uid.trim() : null;
    }
    public void setSrsinstuid(String uid) {
        srsinstuid = (uid != null) ? uid.trim() : null;
    }
    public void setSopinstuid(String uid) {
        sopinstuid = (uid != null) ? uid.trim() : null;
    }
    public void setSrsno(int srsno) {
        this.srsno = srsno;
    }
    public void setImgno(int imgno) {
        this.imgno = imgno;
    }
    /**
     * The argument is ignored. With srsno 3 and imgno 12, ubdno becomes 30012, which is also the
     * return value.
     */
    public int resetUbdno(int dummy) {
        this.ubdno = this.srsno * 10000 + this.imgno;
        return ubdno;
    }
    /**
     * The path is stored as given, without the trim that the constructor applies.
     */
    public void setFpath(String fpath) {
        this.fpath = fpath;
    }
    public void setFpath2(String fpath2) {
        this.fpath2 = fpath2;
    }
    public void setDcmImg(DicomImage dcmImg) {
        this.dcmImg = dcmImg;
    }
    /**
     * Replaces any attached image with a new DicomImage built from these three parts.
     */
    public void setDcmImg(BufferedImage bi, DcmDataSet ds, String filepath) {
        this.dcmImg = new DicomImage(bi, ds, filepath);
    }
    public boolean getIsBlank() {
        return isBlank;
    }
    public void setIsBlank(boolean isBlank) {
        this.isBlank = isBlank;
    }
    public void setmgViewPosition(Enums.MGViewPosition mgViewPosition) {
        this.mgViewPosition = mgViewPosition;
    }
    
    /**
     * default constructor
     */
    public SeriesImageModel() {
    }

    /**
     * constructor with parameters
     * @param stdinstuid    study instance uid
     * @param srsinstuid    series instance uid
     * @param sopinstuid    image instance uid
     * @param srsno         series number
     * @param imgno         image number
     * @param viewpos       mammogram view position
     * @param fpath         file path
     */
    public SeriesImageModel(String stdinstuid, String srsinstuid, String sopinstuid, int srsno, int imgno, Enums.MGViewPosition viewpos, String fpath) {
        this.stdinstuid = (stdinstuid != null) ? stdinstuid.trim() : null;
        this.srsinstuid = (srsinstuid != null) ? srsinstuid.trim() : null;
        this.sopinstuid = (sopinstuid != null) ? sopinstuid.trim() : null;
        this.srsno = srsno;
        this.imgno = imgno;
        // This is the same formula as resetUbdno, so both give the same ubdno for the same
        // numbers.
        this.ubdno = srsno * 10000 + imgno;
        this.mgViewPosition = viewpos;
        this.fpath = (fpath != null) ? fpath.trim() : null;
    }
}
