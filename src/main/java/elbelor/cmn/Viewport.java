package elbelor.cmn;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import elbelor.geom.Pt;
import elbelor.geom.Sz;
import elbelor.vm.StudyModel;

/**
 * Shows one image in a destination area of dstW x dstH screen pixels. The view is a zoom rate and
 * the image point (VwpX, VwpY) that sits at the area's top-left corner:
 * screen = (image - Vwp) * zoom, image = screen / zoom + Vwp.
 */
public class Viewport {
    /**
     * Each wheel step multiplies or divides the zoom by this; two steps in from 1.0 give 1.21.
     */
    private static final double ZOOM_STEP = 1.1;

    private DicomImage dcmImg = null;
    private Image fxImg = null;
    private double dstW;
    private double dstH;
    private double zoomRate = 1.0;
    private double vwpX = 0;
    private double vwpY = 0;
    private double lastX = 0;
    private double lastY = 0;

    /**
     * @param smo the study the image belongs to; showing one image does not need it
     */
    public Viewport(StudyModel smo, double w, double h) {
        this.dstW = w;
        this.dstH = h;
    }

    /**
     * Sets the image and fits the view to it.
     */
    public void setDcmImg(DicomImage dcmImg, boolean bKeepView) {
        this.dcmImg = dcmImg;
        // Drops the cached FX image so that setImg converts the new pixels.
        fxImg = null;
        fit();
    }

    public DicomImage getImgFirst() {
        return dcmImg;
    }

    public void release() {
        dcmImg = null;
        fxImg = null;
    }

    /**
     * Changes the destination size and fits the image into it; the same size again keeps zoom and
     * pan.
     */
    public void resize(double w, double h, boolean bFit, boolean bUnused) {
        if (w == dstW && h == dstH) return;
        dstW = w;
        dstH = h;
        fit();
    }

    /**
     * Largest zoom that shows the whole image, centred in the area.
     */
    private void fit() {
        // Without an image, or with an empty area, the view is left as it was and no division by
        // zero happens.
        if (getOrgW() <= 0 || getOrgH() <= 0 || dstW <= 0 || dstH <= 0) return;
        zoomRate = Math.min(dstW / getOrgW(), dstH / getOrgH());
        // A 200 x 100 image in a 400 x 400 area gives zoom 2.0, vwpX (200 - 200) / 2 = 0 and vwpY
        // (100 - 200) / 2 = -50, so the image starts 100 screen pixels down.
        vwpX = (getOrgW() - dstW / zoomRate) / 2;
        vwpY = (getOrgH() - dstH / zoomRate) / 2;
    }

    /**
     * Starts a drag at this screen point.
     */
    public void click(double x, double y) {
        lastX = x;
        lastY = y;
    }

    /**
     * Moves the image with the mouse from the last click or pan point.
     */
    public void pan(double x, double y) {
        // Dividing by the zoom keeps the image under the cursor: a 20-pixel drag at zoom 2 moves
        // the view 10 image pixels, against the drag.
        vwpX -= (x - lastX) / zoomRate;
        vwpY -= (y - lastY) / zoomRate;
        lastX = x;
        lastY = y;
    }

    /**
     * Mouse wheel: zooms in for a positive delta and out for a negative one, about the area's
     * centre.
     */
    public void zoom(double delta) {
        if (delta == 0) return;
        // The image point at the area's centre, held fixed while the zoom changes.
        double cx = vwpX + dstW / 2 / zoomRate;
        double cy = vwpY + dstH / 2 / zoomRate;
        zoomRate = delta > 0 ? zoomRate * ZOOM_STEP : zoomRate / ZOOM_STEP;
        vwpX = cx - dstW / 2 / zoomRate;
        vwpY = cy - dstH / 2 / zoomRate;
    }

    /**
     * Puts the image into the view.
     */
    public void setImg(ImageView iv) {
        if (dcmImg == null || dcmImg.getBi() == null) {
            iv.setImage(null);
            return;
        }
        // The FX copy is made once per image and reused until setDcmImg or release clears it.
        if (fxImg == null) fxImg = SwingFXUtils.toFXImage(dcmImg.getBi(), null);
        iv.setImage(fxImg);
    }

    /**
     * Applies zoom and pan to the view: it fills the area and shows the image part under it.
     */
    public void setVp(ImageView iv) {
        // Until the area has a size the view keeps its previous settings.
        if (dstW <= 0 || dstH <= 0) return;
        // Fitting dstW/zoom x dstH/zoom image pixels onto dstW x dstH screen pixels is what
        // applies the zoom.
        iv.setPreserveRatio(false);
        iv.setX(0);
        iv.setY(0);
        iv.setFitWidth(dstW);
        iv.setFitHeight(dstH);
        iv.setViewport(new Rectangle2D(vwpX, vwpY, dstW / zoomRate, dstH / zoomRate));
    }

    /**
     * Image point to screen point; iFrame is the frame of a multi-frame image (one frame here).
     */
    public Pt src2dst(double x, double y, int iFrame) {
        // The exact inverse of dst2src for the same zoom and pan.
        return new Pt((x - vwpX) * zoomRate, (y - vwpY) * zoomRate);
    }

    /**
     * Screen point to image point.
     */
    public Pt dst2src(double x, double y, int iFrame) {
        return new Pt(x / zoomRate + vwpX, y / zoomRate + vwpY);
    }

    public double getZoomRate() {
        return zoomRate;
    }

    public double getVwpX() {
        return vwpX;
    }

    public double getVwpY() {
        return vwpY;
    }

    /**
     * 0 without pixels, which fit() takes as no image.
     */
    public double getOrgW() {
        return (dcmImg == null || dcmImg.getBi() == null) ? 0 : dcmImg.getBi().getWidth();
    }

    public double getOrgH() {
        return (dcmImg == null || dcmImg.getBi() == null) ? 0 : dcmImg.getBi().getHeight();
    }

    public Sz getOrgSz() {
        return new Sz(getOrgW(), getOrgH());
    }

    public double getDstW() {
        return dstW;
    }

    public double getDstH() {
        return dstH;
    }
}
