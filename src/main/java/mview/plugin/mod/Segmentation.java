/*
 * Holds one segmented region of an image: its outline vertices, a pixel area, two axis endpoints
 * and a pixel spacing, and draws them on a JavaFX Pane as a polygon, an arrow and a text label.
 * Callers fill in the geometry and spacing, then call attachGui or attachGui2 with a Pane and
 * Viewport. Those methods pick a vertex list by type, measure distance and area, build the label
 * and attach the overlays. detachGui removes all three overlays and resetDest re-applies a
 * viewport to them.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class Segmentation
{
    private int _id = -1;
    public int getId() { return _id; }
    public void setId(int id) { _id = id; }

    private String _strSopInstUid = "";
    public String getSopInstUid() { return _strSopInstUid; }
    public void setSopInstUid(String strSopInstUid) { _strSopInstUid = strSopInstUid; }

    private Rectangle _rectBound = new Rectangle();
    public Rectangle getBound() { return _rectBound; }
    public void setBound(Rectangle rectBound) { _rectBound = rectBound; }
    /**
     * Width in pixels times horizontal spacing; for example, 40 px at spacing 0.5 gives 20.0.
     */
    public double getBoundWidthAsMm() { return getBound().getWidth() * pxlspc_x; }
    public double getBoundHeightAsMm() { return getBound().getHeight() * pxlspc_y; }

    private int _iGroupId = 0;
    public int getGroupId() { return _iGroupId; }
    public void setGroupId(int iGroupId) { _iGroupId = iGroupId; }
    private boolean _bGroupLock = false;
    public boolean getGroupLock() { return _bGroupLock; }
    public void setGroupLock(boolean bGroupLock) { _bGroupLock = bGroupLock; }

    double[] volume = {0,0,0};
    public double[] getVolume() { return volume; }
    public void setVolume(double[] volume) { this.volume = volume; }

    private String type = "0";
    /**
     * "Custom" colours the polygon red, and any type other than "0" colours it black at width 0.5.
     * Type "0" keeps the current colour, and every type is also passed to the polygon.
     */
    public void setType(String type) {
        this.type =  type;
        this.amPoly.setType(type);
        if(type.equals("Custom")) {
            this.amPoly.setColor(Color.RED);
        }
        else if(!type.equals("0")) {
            this.amPoly.setColor(Color.BLACK);
            this.amPoly.setLineWidth(0.5);
        }
    }

    private List<Pt> vtx = new ArrayList<Pt>();
    /**
     * Drawn instead of vtx for the non-default types; which types count depends on the attach
     * method used.
     */
    private List<Pt> vtx2 = new ArrayList<Pt>();

    /**
     * Pixel count; getAreaByPixelSpacing scales it by both spacings.
     */
    private double area = 1.0;   
    private Pt pt1 = new Pt();
    private Pt pt2 = new Pt();

    public List<Pt> getVtx() { return vtx; }
    /**
     * Checks only vtx, so a segment holding points only in vtx2 reports invalid.
     */
    public boolean isValid() { return vtx.size() > 0; }
    public double getArea() { return area; }
    public Pt getPt1() { return pt1; }
    public Pt getPt2() { return pt2; }
 
    public void setVtx(List<Pt> vtx) { this.vtx = vtx; }
    public void setVtx2(List<Pt> vtx) { this.vtx2 = vtx; }
    public void setArea(double d) { area = d; }
    public void setPt1(double x, double y) { pt1 = new Pt(x, y); }
    public void setPt2(double x, double y) { pt2 = new Pt(x, y); }
  
    public Segmentation() {}
    public Segmentation(List<Pt> vtx, double area, Pt pt1, Pt pt2)
    {
        this.vtx = vtx;       
        this.area = area;
        this.pt1 = pt1;
        this.pt2 = pt2;
    }

    /**
     * Vertices go into a new list but share their Pt objects, and the bound Rectangle is shared
     * too. Type, group, vtx2 and volume are not copied, and the overlays start fresh.
     */
    public Segmentation(Segmentation seg)
    {
        _id = seg._id;
        _rectBound = seg.getBound();

        for(Pt pt: seg.vtx) vtx.add(pt);
        area = seg.getArea();
        pt1 = new Pt(seg.pt1.x,seg.pt1.y);
        pt2 = new Pt(seg.pt2.x,seg.pt2.y);
        
        pxlspc_x = seg.pxlspc_x;
        pxlspc_y = seg.pxlspc_y;

        opn = seg.opn;
    }

    private double pxlspc_x = 1.0;
    private double pxlspc_y = 1.0;
    public void setPixelSpacing(double x, double y) { pxlspc_x = x; pxlspc_y = y; }
    public Pt getPixelSpacing() { return new Pt(pxlspc_x,pxlspc_y); }

    private Pane opn = null;

    private AmPolygon amPoly = new AmPolygon();
    private AmText amInfo = new AmText();
    private AmArrow amAxis = new AmArrow();
    public void setAxisVisible(boolean b) { amAxis.setVisible(b); }
    public void setColor(Color c) { amPoly.setColor(c); }

    /**
     * Loads the endpoints into the arrow before asking it, so it also updates the arrow's drawn
     * data.
     */
    public double getDistance()
    {
        double x1 = pt1.x; double y1 = pt1.y;
        double x2 = pt2.x; double y2 = pt2.y;
        amAxis.setSorcData(x1, y1, x2, y2);
        return amAxis.getDistance(pxlspc_x, pxlspc_y);  
    }

    /**
     * For example, 200 px at 0.5 × 0.5 spacing gives 50.0.
     */
    public double getAreaByPixelSpacing() { return area * pxlspc_x * pxlspc_y; }

    /**
     * Places the label 5 units right of and below the endpoint with the larger x; on a tie it uses
     * pt2. For example, pt1 (10,20) and pt2 (30,5) give (35,10).
     */
    public Pt getInfoPos()
    {
        double x1 = pt1.x; double y1 = pt1.y;
        double x2 = pt2.x; double y2 = pt2.y;
        amAxis.setSorcData(x1, y1, x2, y2);

        Pt resultPt = null;
        int xOffset = 5;
        int yOffset = 5;

        if(x1 > x2) resultPt = new Pt(x1+xOffset, y1+yOffset);
        else        resultPt = new Pt(x2+xOffset, y2+yOffset);

        return resultPt;
    }

    public String getStringAmInfo() {
        return amInfo.getText();
    }

    public void attachGui(Pane pn, Viewport vp)
    {
        opn = pn;

        // Type "0" and "Custom" draw vtx; other types draw vtx2.
        if(type.equals("0") || type.equals("Custom")) {
            amPoly.setSorcData(vtx);
        }
        else{
            amPoly.setSorcData(vtx2);
        }
        Pt posInfo = getInfoPos();
        double dist = getDistance();
        double area = getAreaByPixelSpacing();

        // For example, 45.0 becomes 4.50 and an area of 1250 becomes 12.50 in the label.
        double distCm = dist / 10.0;
        double areaCm = area / 100.0;

        // Leaves without attaching anything if either measure is zero or below, though opn and the
        // polygon data are already set.
        if(dist <= 0.0 || area <= 0.0) return;

        // No label is set when either coordinate of pt1 is zero.
        if(pt1.x != 0 && pt1.y != 0)
            amInfo.setSorcData(String.format("D:%.02f(cm), \nA:%.02f(cm\u00B2)", distCm, areaCm), posInfo.x, posInfo.y);

        amPoly.reattach(opn);
        amPoly.resetDest(vp);

        // Only type "0" shows the axis arrow and label.
        if(type.equals("0")) {
            amAxis.reattach(opn);
            amInfo.reattach(opn);

            amAxis.resetDest(vp);
            amInfo.resetDest(vp);
        }
    }

    /**
     * Differs from attachGui in two ways: "Custom" draws vtx2 here, and detailChk decides whether
     * the label is built and attached.
     */
    public void attachGui2(Pane pn, Viewport vp, boolean detailChk)
    {
        opn = pn;

        if(type.equals("0")) {
            amPoly.setSorcData(vtx);
        }
        else{
            amPoly.setSorcData(vtx2);
        }
        Pt posInfo = getInfoPos();
        double dist = getDistance();
        double area = getAreaByPixelSpacing();

        double distCm = dist / 10.0;
        double areaCm = area / 100.0;

        if(dist <= 0.0 || area <= 0.0) return;

        if(detailChk) {
            if(pt1.x != 0 && pt1.y != 0)
               amInfo.setSorcData(String.format("D:%.02f(cm), \nA:%.02f(cm\u00B2)", distCm, areaCm), posInfo.x, posInfo.y);
        }
        amPoly.reattach(opn);
        amPoly.resetDest(vp);

        if(type.equals("0")) {
            amAxis.reattach(opn);
            if(detailChk) amInfo.reattach(opn);

            amAxis.resetDest(vp);
            if(detailChk) amInfo.resetDest(vp);
        }
    }

    /**
     * Removes all three overlays; opn keeps the last Pane.
     */
    public void detachGui()
    {
        amPoly.detach();
        amAxis.detach();
        amInfo.detach();
    }

    /**
     * Re-applies the viewport to all three overlays, including ones never attached.
     */
    public void resetDest(Viewport vp)
    {
        amPoly.resetDest(vp);
        amAxis.resetDest(vp);
        amInfo.resetDest(vp);
    }

    public void usePolyline(boolean v) {
        amPoly.usePolyline(v);
    }
}
