/*
 * Draws an outline on a JavaFX Pane as either a closed Polygon or an open Polyline, chosen by
 * bUsePolyline, and keeps its vertices in source coordinates in spts. resetSorc converts the
 * displayed points to source points through a Viewport, and resetDest rebuilds the displayed
 * points from them. Style setters apply to both shapes, but point access and adding to the pane
 * use only the selected one, so usePolyline must be set before attach.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmPolygon {
	private Color color = Color.CYAN;
	private double lineWidth = 2.0;
	/**
	 * Selects the fill colour in setColor; only known codes change the fill.
	 */
	private String type = "0";

	public void setType(String type) { this.type = type; }
	
	public  double getLineWidth() { return lineWidth; }
	public Color getColor() { return color; }
	

	private Pane opn = null;
	private boolean bAttach = false;
	
	private Polygon polyg = new Polygon();
	private Polyline polyl = new Polyline();
	private List<Pt> spts = new ArrayList<Pt>();

	public List<Pt> getSorcPoints() { return spts; }
	/**
	 * Copies into the existing list, so the caller's list is not kept.
	 */
	public void setSorcData(List<Pt> pts) { spts.clear(); spts.addAll(pts); }

	
	public AmPolygon() {
		polyg_setStrokeWidth(lineWidth);
		polyg_setStroke(color);
		polyg_setFill  (null);
	}

	/**
	 * ps holds flat x,y pairs; they are appended, so calling attach twice accumulates points.
	 */
	public void attach(Pane opn, List<Double> ps) {
		this.opn = opn;
		
		polyg_setStrokeWidth(lineWidth);
		polyg_setStroke(color);
		polyg_setFill  (null);

		polyg_getPoints().addAll(ps);
		polyg_getChildren_add(opn);
		bAttach = true;
	}

	/**
	 * When already attached, this only swaps the stored pane without moving the shape.
	 */
	public void reattach(Pane opn) {
		this.opn = opn;
		if (!bAttach) {
			polyg_getChildren_add(opn);
		}
		bAttach = true;
	}
	
	/**
	 * Removes both shapes, since either may be on the pane; removing one that is absent leaves the
	 * list unchanged.
	 */
	public void detach() {
		if (bAttach) {
			opn.getChildren().remove(polyg);
			opn.getChildren().remove(polyl);
		}
		bAttach = false;
	}
	
	public void show() {
		polyg_setVisible(true);
	}
	
	public void hide() {
		polyg_setVisible(false);
	}

	// ----------------------------------------------------- public
	
	public void resetSorc(Viewport vp) {
		spts.clear();
		int cnt = polyg_getPoints().size();
		// The index advances twice per pass, reading pairs; with an odd count the last lone value
		// is ignored, e.g. 5 values give 2 points.
		for (int i = 0; i < cnt - 1; i++) {
			double dx = polyg_getPoints().get(i);
			double dy = polyg_getPoints().get(++i);
			Pt pt = vp.dst2src(dx, dy, 0);
			spts.add(pt);
		}
	}
	
	/**
	 * Rebuilds from spts, so spts must already hold source points from resetSorc or setSorcData.
	 */
	public void resetDest(Viewport vp) {
		polyg_getPoints().clear();
		for (Pt spt : spts) {
			Pt dpt = vp.src2dst(spt.x, spt.y, 0);
			polyg_getPoints().add(dpt.x);
			polyg_getPoints().add(dpt.y);
		}
		
	}
	
	public void setLineWidth(double d) {
		lineWidth = d; polyg_setStrokeWidth(lineWidth);
	}
	
	
	public void setColor(Color c) {
		color = c;
		polyg_setStroke(color);

		// An unrecognised type leaves the previous fill untouched.
		switch (type) {
			case "0" :  polyg_setFill(null);               break;
			case "1" :  polyg_setFill(Color.WHITE);        break;
			case "2" :  polyg_setFill(Color.YELLOW);       break;
			case "3" :  polyg_setFill(Color.LIGHTGREEN);   break;
			case "4" :  polyg_setFill(Color.ORANGE);       break;
			case "4A" : polyg_setFill(Color.ORANGE);       break;
			case "4B" : polyg_setFill(Color.CHOCOLATE);    break;
			case "4C" : polyg_setFill(Color.DARKRED);      break;
			case "5" :  polyg_setFill(Color.RED);          break;
			case "6" :  polyg_setFill(Color.RED);          break;
		}
		
	}
	
	
	private void polyg_setStrokeWidth (double v)   { polyl.setStrokeWidth (v); polyg.setStrokeWidth (v); }
	private void polyg_setStroke      (Paint v)    { polyl.setStroke      (v); polyg.setStroke      (v); }
	private void polyg_setFill        (Paint v)    { polyl.setFill        (v); polyg.setFill        (v); }
	/**
	 * Returns the live list of the selected shape, so callers edit the drawn points directly.
	 */
	private ObservableList<Double> polyg_getPoints() { 
		if (bUsePolyline) {
			return polyl.getPoints();
		} else {
			return polyg.getPoints();
		}
	}
	private void polyg_setVisible     (boolean v)  { polyl.setVisible     (v); polyg.setVisible     (v); }
	private void polyg_getChildren_add(Pane opn)   { 
		if (bUsePolyline) {
			opn.getChildren().add(polyl);
		} else {
			opn.getChildren().add(polyg);
		}
	}

	//----------------------------------------------------------------------------------------------------- polylineもサポート
	boolean bUsePolyline = false;
	/**
	 * Switching after attach leaves the other shape on the pane while point edits go to the newly
	 * selected one.
	 */
	public void usePolyline (boolean v) { bUsePolyline = v; }
		
}
