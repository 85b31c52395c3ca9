package elbelor.vm;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.geom.Rc;
import elbelor.geom.Sz;

import mview.plugin.bus.MyFxGui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds JavaFX nodes for a horizontal and a vertical scale bar over an image viewport. It
 * converts screen pixels to physical length using the pixel spacing (mm per pixel) and the zoom
 * ratio.
 */
public class Ruler {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Selects the rendering used by draw(). Anything other than line falls through to the dot
     * ruler.
     */
    public static enum RULER_DRAW_TYPE {dot, line};
    
    /**
     * Default dst rect
     */
    private Rc dstRc = new Rc(0.0, 0.0, 100.0, 100.0);

    /**
     * zoom ratio
     */
    private double zoom = 1.0;
    
    /**
     * pixel space of the image (mm/pixel)
     */
    private double psx = 1.0;
    private double psy = 1.0;
    public Sz getPixelSpace() { return new Sz(psx, psy); }
    public void setPixelSpace(double w, double h) { psx = w; psy = h; }

    RULER_DRAW_TYPE drawType = RULER_DRAW_TYPE.line;
    
    private String dimUnit = "mm";
    public void setDimUnit(String unit) { dimUnit = unit; }
    public String getDimUnit() { return dimUnit; }

    public Ruler() {
    }
    
    public Ruler(double psx, double psy, String dimUnit) {
        this.psx = psx;
        this.psy = psy;
        this.dimUnit = dimUnit;
    }

    /**
     * Resize the viewport
     * @param w     viewport width
     * @param h     viewport height
     */
    public void resize(double w, double h) {
        dstRc.w = w;
        dstRc.h = h;
    }
    
    /**
     * Zoom the ruler
     * @param z     zoom ratio
     */
    public void zoom(double z) {
        zoom = z;
    }
    
    /**
     * Draw the ruler
     * @param listNode  node list
     * @param bRightAlign  draw the vertical ruler at the right side of the viewport
     */
    public void draw(List<Node> listNode, boolean bRightAlign) {
        switch (drawType) {
            case line:
                drawLineRuler(listNode, bRightAlign);
                break;
            case dot:
            default:
                drawDotRuler(listNode, bRightAlign);
                break;
        }
    }
    
    /**
     * draw the ruler with dot marker
     * @param listNode  node list
     * @param bRightAlign  draw the vertical ruler at the right side of the viewport
     */
    protected void drawDotRuler(List<Node> listNode, boolean bRightAlign) {
        Font defaultFont = Font.font ("Arial", FontWeight.NORMAL, 10);
        
        /* initialize parameters */
        double dw = dstRc.w;
        double dh = dstRc.h;
        
        final double LEFTBORDER = 50;
        final double TOPBORDER = 50;
        final double RIGHTBORDER = 50;
        final double BOTTOMBORDER = 50;
        
        final double RULER_GAP = 15.0;
        final double DOT_SIZE_CM_SMALL = 2.0;
        final double DOT_SIZE_MM_BIG = 1.5;
        final double DOT_SIZE_MM_SMALL = 1.0;
        final double TICK_LENGTH = 3.0;

        final Color cmColor = Color.rgb(0, 255, 0);
        final Color mmColor = Color.MEDIUMSEAGREEN;

        int hcp = 2;  //horizontal cm number
        int vcp = 2;  //vertical cm number
        // A tall viewport (aspect under 0.75) lowers the horizontal mm threshold to 1. A wide one
        // (over 1.33) lowers the vertical one to 1. Otherwise both thresholds are 2.
        double aspect = dw / dh;
        if (aspect < 0.75) {
            hcp = 1;
            vcp = 2;
        } else if (aspect > 1.33) {
            hcp = 2;
            vcp = 1;
        }
        
        /* draw ruler */
        if(zoom > 0) { //ruler disabled if no zoom
            /* draw hor ruler */
            double th = dw * 2 / 3;
            // Two thirds of the viewport width in physical mm. For example, dw=600, zoom=2 and
            // psx=0.5 give 400/2*0.5 = 100 mm.
            double rw = th / zoom * psx; //real size
            // Truncates to whole centimetres, so 100 mm gives uw=10, and spans at least 1 cm.
            int uw = (int) (rw / 10); // multiples of 1cm
            if (uw >= 5) {
                // At 5 cm or more, the length is rounded down to a multiple of 5, so 13 becomes
                // 10.
                uw = uw / 5 * 5;
            }
            if (uw < 1) {
                uw = 1;
            }
            // Screen length of 1 cm. With psx=0.5 and zoom=2, that is 10/0.5*2 = 40 px.
            double pw = 10. / psx * zoom; //1cm width with current zoom
            double hw = pw * uw; //total width
            // Centres the bar horizontally. hy puts it RULER_GAP pixels above the bottom edge.
            double hx = dw / 2 - hw / 2;
            double hy = dh - RULER_GAP;
            
            /* two bar */
            Line line = new Line(hx, hy, hx + pw / 2, hy);
            line.setStroke(cmColor);
            line.setStrokeWidth(1);
            listNode.add(line);
            Line line2 = new Line(hx + hw, hy, hx + hw - pw / 2, hy);
            line2.setStroke(cmColor);
            line2.setStrokeWidth(1);
            listNode.add(line2);
            
            /* two vertical bar */
            Line lineVert = new Line(hx, hy-TICK_LENGTH, hx, hy+TICK_LENGTH);
            lineVert.setStroke(cmColor);
            lineVert.setStrokeWidth(1);
            listNode.add(lineVert);
            Line lineVert2 = new Line(hx+hw, hy-TICK_LENGTH, hx+hw, hy+TICK_LENGTH);
            lineVert2.setStroke(cmColor);
            lineVert2.setStrokeWidth(1);
            listNode.add(lineVert2);
            
            double vx = 0; //current pos
            // After the loop, vx holds the last centimetre position (hx+hw). The labels below are
            // anchored to it even when that dot was skipped.
            for (int i = 0; i <= uw; i++) {
                vx = hx + pw * i;
                //skip the dot out of viewport
                if(vx+RIGHTBORDER >= dstRc.x+dstRc.w
                    || vx - LEFTBORDER <= dstRc.x) {
                    continue;
                }

                Circle circleVert = new Circle(vx, hy, DOT_SIZE_CM_SMALL);
                circleVert.setFill(cmColor);

                /* add to group */
                listNode.add(circleVert);
            }

            // Short rulers, at or below the aspect-dependent threshold hcp, add millimetre dots
            // and a mm label. Longer ones get a cm label.
            if (uw <= hcp) { //if the viewport cannot display 2 unit number, display by mm
                int uww = uw * 10; //always show 10 * mm
                double ppw = 1. / psx * zoom; //1mm width with current zoom

                double vvx = 0;
                // Runs over millimetres 1 to uww-1. Multiples of 10 already have a centimetre dot,
                // and multiples of 5 get the larger dot.
                for (int i = 1; i < uww; i++) {
                    if(i % 10 == 0) {
                        continue; //skip cm dot
                    }
                    vvx = hx + ppw * i;
                    if(vvx+RIGHTBORDER >= dstRc.x+dstRc.w
                        || vvx - LEFTBORDER <= dstRc.x) {
                        continue;
                    }

                    //display big marker for each 5*mm
                    double thickness = DOT_SIZE_MM_SMALL;
                    if (i % 5 == 0) {
                        thickness = DOT_SIZE_MM_BIG;
                    }
                    Circle circleMm = new Circle(vvx, hy, thickness);
                    circleMm.setFill(mmColor);
                    
                    listNode.add(circleMm);
                }
                // The label starts 7 px right of the bar end. It is dropped if that would come
                // within about 60 px plus the border of the right edge, or sits too far left.
                if(vx + 60 + RIGHTBORDER >= dstRc.x+dstRc.w
                        || vx + 10 - LEFTBORDER <= dstRc.x) {
                    //too left or right, cannot display the label
                } else {
                //display the label
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uww), vx + 7, hy+4);
                    MyFxGui.shadowText(listNode, defaultFont, mmColor, null, ptxt);
                }
            } else { //display by cm
                if(vx + 60 + RIGHTBORDER >= dstRc.x+dstRc.w
                    || vx + 10 - LEFTBORDER <= dstRc.x) {
                    //too left or right, cannot display the label
                } else {
                //display the label
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uw), vx + 7, hy+4);
                    MyFxGui.shadowText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
                }
            }

            /* draw vertical ruler */
            double tw = dh * 2 / 3;
            double rh = tw / zoom * psy; //real size
            int uh = (int) (rh / 10); // multiples of 1cm
            if (uh >= 5) {
                uh = uh / 5 * 5;
            }
            // Like the horizontal ruler, the vertical ruler always spans at least 1 cm.
            if (uh < 1) {
                uh = 1;
            }
            double ph = 10. / psy * zoom; //1cm height with current zoom
            double vh = ph * uh; //total height

            // Centres the bar vertically. It sits RULER_GAP pixels from the left edge, or from the
            // right edge when bRightAlign is set.
            double vy = dh / 2 - vh / 2;
            double vx1 = RULER_GAP;
            if (bRightAlign) {
                vx1 = dw - RULER_GAP;
            }

            /* two bar */
            Line line1 = new Line(vx1, vy, vx1, vy + ph / 2);
            line1.setStroke(cmColor);
            line1.setStrokeWidth(1);
            listNode.add(line1);
            Line line21 = new Line(vx1, vy + vh, vx1, vy + vh - ph / 2);
            line21.setStroke(cmColor);
            line21.setStrokeWidth(1);
            listNode.add(line21);
            
            /* two horizontal bar */
            Line lineVert1 = new Line(vx1-TICK_LENGTH, vy, vx1+TICK_LENGTH, vy);
            lineVert1.setStroke(cmColor);
            lineVert1.setStrokeWidth(1);
            listNode.add(lineVert1);
            Line lineVert21 = new Line(vx1-TICK_LENGTH, vy+vh, vx1+TICK_LENGTH, vy+vh);
            lineVert21.setStroke(cmColor);
            lineVert21.setStrokeWidth(1);
            listNode.add(lineVert21);
            
            double hy1=0.0;
            // After the loop, hy1 is the bottom end of the bar (vy+vh). The vertical label is
            // placed 20 px below it.
            for (int i = 0; i <= uh; i++) {
                hy1 = vy + ph * i;
                
                //skip the dot out of viewport
                if(hy1+BOTTOMBORDER >= dstRc.y+dstRc.h
                    || hy1 - TOPBORDER <= dstRc.y) {
                    continue;
                }

                Circle circleHor = new Circle(vx1, hy1, DOT_SIZE_CM_SMALL);
                circleHor.setFill(cmColor);

                listNode.add(circleHor);
            }

            // The condition here is strict (uh > vcp), whereas the horizontal test uses uw <= hcp.
            // So uh == vcp displays in mm.
            if (uh > vcp) { //enough room for the cm units, display by cm
                //display the label
                if(hy1 + 20 >= dstRc.y+dstRc.h
                    || hy1 + 20 - TOPBORDER <= dstRc.y) {
                    // Returning here is only safe because the label is the last node added.
                    // Anything appended after it would also be skipped.
                    return; //the label is out of scope of view port
                }
                MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uh), vx1, hy1+20);
                MyFxGui.shadowVerticalText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
            } else { //display by mm
                int uhh = uh * 10; //always show 10 * mm
                double pph = 1. / psy * zoom; //1mm height with current zoom

                double hhy = 0;
                for (int i = 1; i < uhh; i++) {
                    if(i % 10 == 0) {
                        continue; //skip cm dot
                    }
                    hhy = vy + pph * i;
                    
                    //skip the dot out of viewport
                    if(hhy+BOTTOMBORDER >= dstRc.y+dstRc.h
                        || hhy - TOPBORDER <= dstRc.y) {
                        continue;
                    }

                    //display big marker for each 5*mm
                    double thickness = DOT_SIZE_MM_SMALL;
                    if (i % 5 == 0) {
                        thickness = DOT_SIZE_MM_BIG;
                    }
                    Circle circleMm = new Circle(vx1, hhy, thickness);
                    circleMm.setFill(mmColor);

                    listNode.add(circleMm);
                }
                //display the label
                if(hy1 + 20 >= dstRc.y+dstRc.h
                    || hy1 + 20 - TOPBORDER <= dstRc.y) {
                    // Same early return as the cm branch. The mm dots above have already been
                    // added at this point.
                    return; //the label is out of scope of view port
                }
                MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uhh), vx1, hy1+20);
                MyFxGui.shadowVerticalText(listNode, defaultFont, mmColor, null, ptxt);
            }
        }
    }
    
    /**
     * draw the ruler with line marker
     * @param listNode  node list
     * @param bRightAlign  draw the vertical ruler at the right side of the viewport
     */
    protected void drawLineRuler(List<Node> listNode, boolean bRightAlign) {
        Font defaultFont = Font.font ("Arial", FontWeight.NORMAL, 10);
        final Color defaultStrokeColor = Color.MEDIUMSEAGREEN;

        /* initialize parameters */
        double dw = dstRc.w;
        double dh = dstRc.h;
        
        final double LEFTBORDER = 50;
        final double TOPBORDER = 50;
        final double RIGHTBORDER = 50;
        final double BOTTOMBORDER = 50;
        
        final double RULER_GAP = 15.0;
        final double TICK_LENGTH = 3.0;

        final Color cmColor = Color.rgb(0, 255, 0);
        final Color mmColor = Color.MEDIUMSEAGREEN;

        int hcp = 2;  //horizontal cm number
        int vcp = 2;  //vertical cm number
        double aspect = dw / dh;
        if (aspect < 0.75) {
            hcp = 1;
            vcp = 2;
        } else if (aspect > 1.33) {
            hcp = 2;
            vcp = 1;
        }
        
        /* draw ruler */
        if(zoom > 0) { //ruler disabled if no zoom
            /* draw hor ruler */
            double th = dw * 2 / 3;
            double rw = th / zoom * psx; //real size
            // Same centimetre rounding as the dot ruler: truncate, then a multiple of 5 from 5 cm
            // up, and at least 1 cm.
            int uw = (int) (rw / 10); // multiples of 1cm
            if (uw >= 5) {
                uw = uw / 5 * 5;
            }
            if (uw < 1) {
                uw = 1;
            }
            double pw = 10. / psx * zoom; //1cm width with current zoom
            double hw = pw * uw; //total width
            double hx = dw / 2 - hw / 2;
            double hy = dh - RULER_GAP;
            
            /* one bar */
            Line line = new Line(hx, hy, hx + hw, hy);
            line.setStroke(defaultStrokeColor);
            line.setStrokeWidth(1);
            listNode.add(line);
            
            double vx = 0; //current pos
            for (int i = 0; i <= uw; i++) {
                vx = hx + pw * i;
                //skip the tick out of viewport
                if(vx+RIGHTBORDER >= dstRc.x+dstRc.w
                    || vx - LEFTBORDER <= dstRc.x) {
                    continue;
                }

                Line lineVert = new Line(vx, hy-TICK_LENGTH, vx, hy+TICK_LENGTH);
                lineVert.setStroke(defaultStrokeColor);
                lineVert.setStrokeWidth(1);

                /* add to group */
                listNode.add(lineVert);
            }

            if (uw <= hcp) { //if the viewport cannot display 2 unit number, display by mm
                int uww = uw * 10; //always show 10 * mm
                double ppw = 1. / psx * zoom; //1mm width with current zoom

                double vvx = 0;
                for (int i = 1; i < uww; i++) {
                    if(i % 10 == 0) {
                        continue; //skip cm tick
                    }
                    vvx = hx + ppw * i;
                    if(vvx+RIGHTBORDER >= dstRc.x+dstRc.w
                        || vvx - LEFTBORDER <= dstRc.x) {
                        continue;
                    }

                    // Millimetre ticks use a 0.25 stroke so they stay thinner than the 1 px
                    // centimetre ticks.
                    Line lineMm = new Line(vvx, hy-TICK_LENGTH, vvx, hy+TICK_LENGTH);
                    lineMm.setStroke(defaultStrokeColor);
                    lineMm.setStrokeWidth(0.25);
                    
                    listNode.add(lineMm);
                }
                if(vx + 60 + RIGHTBORDER >= dstRc.x+dstRc.w
                        || vx + 10 - LEFTBORDER <= dstRc.x) {
                    //too left or right, cannot display the label
                } else {
                //display the label
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uww), vx + 7, hy+4);
                    MyFxGui.shadowText(listNode, defaultFont, mmColor, null, ptxt);
                }
            } else { //display by cm
                if(vx + 60 + RIGHTBORDER >= dstRc.x+dstRc.w
                    || vx + 10 - LEFTBORDER <= dstRc.x) {
                    //too left or right, cannot display the label
                } else {
                //display the label
                    MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uw), vx + 7, hy+4);
                    MyFxGui.shadowText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
                }
            }

            /* draw vertical ruler */
            double tw = dh * 2 / 3;
            double rh = tw / zoom * psy; //real size
            int uh = (int) (rh / 10); // multiples of 1cm
            if (uh >= 5) {
                uh = uh / 5 * 5;
            }
            // The vertical ruler is forced to at least 1 cm, as in the dot ruler.
            if (uh < 1) {
                uh = 1;
            }
            double ph = 10. / psy * zoom; //1cm height with current zoom
            double vh = ph * uh; //total height

            double vy = dh / 2 - vh / 2;
            double vx1 = RULER_GAP;
            if (bRightAlign) {
                vx1 = dw - RULER_GAP;
            }

            /* one bar */
            Line line1 = new Line(vx1, vy, vx1, vy + vh);
            line1.setStroke(defaultStrokeColor);
            line1.setStrokeWidth(1);
            listNode.add(line1);
            
            double hy1=0.0;
            for (int i = 0; i <= uh; i++) {
                hy1 = vy + ph * i;
                
                //skip the tick out of viewport
                if(hy1+BOTTOMBORDER >= dstRc.y+dstRc.h
                    || hy1 - TOPBORDER <= dstRc.y) {
                    continue;
                }

                Line lineHor = new Line(vx1-TICK_LENGTH, hy1, vx1+TICK_LENGTH, hy1);
                lineHor.setStroke(defaultStrokeColor);
                lineHor.setStrokeWidth(1);

                listNode.add(lineHor);
            }

            // Strict comparison: uh equal to vcp still displays in millimetres.
            if (uh > vcp) { //enough room for the cm units, display by cm
                //display the label
                if(hy1 + 20 >= dstRc.y+dstRc.h
                    || hy1 + 20 - TOPBORDER <= dstRc.y) {
                    // Early return skips only the label, because it is the last node this method
                    // adds.
                    return; //the label is out of scope of view port
                }
                MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uh), vx1, hy1+20);
                MyFxGui.shadowVerticalText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
            } else { //display by mm
                int uhh = uh * 10; //always show 10 * mm
                double pph = 1. / psy * zoom; //1mm height with current zoom

                double hhy = 0;
                for (int i = 1; i < uhh; i++) {
                    if(i % 10 == 0) {
                        continue; //skip cm tick
                    }
                    hhy = vy + pph * i;
                    
                    //skip the tick out of viewport
                    if(hhy+BOTTOMBORDER >= dstRc.y+dstRc.h
                        || hhy - TOPBORDER <= dstRc.y) {
                        continue;
                    }

                    Line lineMm = new Line(vx1-TICK_LENGTH, hhy, vx1+TICK_LENGTH, hhy);
                    lineMm.setStroke(defaultStrokeColor);
                    lineMm.setStrokeWidth(0.25);

                    listNode.add(lineMm);
                }
                //display the label
                if(hy1 + 20 >= dstRc.y+dstRc.h
                    || hy1 + 20 - TOPBORDER <= dstRc.y) {
                    return; //the label is out of scope of view port
                }
                MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uhh), vx1, hy1+20);
                MyFxGui.shadowVerticalText(listNode, defaultFont, mmColor, null, ptxt);
            }
        }
    }

    /**
     * draw the ruler with number axis
     * 
     * @param listNode  node list
     * @param bRightAlign  unused
     */
    protected void drawNumberAxisRuler(List<Node> listNode, boolean bRightAlign) {
        
        // Not reachable from draw(). It only logs a warning and adds an axis across the full
        // width.
        log.warn("This function is not implemented yet.");
        
        /* initialize parameters */
        double dw = dstRc.w;

        final Color cmColor = Color.rgb(0, 255, 0);

        /* draw hor ruler */
        double rw = dw / zoom * psx; //real size

        /* Linear scale marked by number and mark */
        NumberAxis axisH =  new NumberAxis(0, rw, 100);
        axisH.setLayoutX(dstRc.x);
        // Placed 30 px above the bottom of the destination rectangle.
        axisH.setLayoutY(dstRc.y + dstRc.h - 30);
        axisH.setPrefWidth(dw);
        axisH.setPrefHeight(10);
        
        listNode.add(axisH);
    }

}
