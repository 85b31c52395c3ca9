/*
 * Draws a dashed line with a glyph at each end on a JavaFX Pane, keeping two copies of its
 * endpoints: display coordinates (dx/dy), which drive the shapes, and source coordinates (sx/sy).
 * resetSorc derives the source pair from the display pair through a Viewport. resetDest goes the
 * other way and re-places the line and glyphs, so the arrow can follow viewport changes. detach
 * removes nodes from the Pane last given to attach or reattach.
 */
package mview.plugin.mod;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;

public class AmArrow {
	private Color color = Color.YELLOW;
	private double lineWidth = 1.0;
	
	public  double getLineWidth() { return lineWidth; }
	public Color getColor() { return color; }
	
	/**
	 * Sets the line's stroke and both glyphs' fill, clearing the line's fill.
	 */
	public void setColor(Color c) {
		color = c;
		line.setStroke(color);
		line.setFill(null);
		simbol1.setFill(color);
		simbol2.setFill(color);
	}
	
	/**
	 * Hides by painting everything transparent rather than toggling node visibility, so showing
	 * again always restores yellow and drops any custom color.
	 */
	public void setVisible(boolean b) {
		if (b) {
			setColor(Color.YELLOW);
		} else {
			setColor(Color.TRANSPARENT);
		}
	}

	private Line line = new Line();
	/**
	 * Display-space endpoints; they are what the Line and glyph positions are built from.
	 */
	private double dx1 = 0.0, dy1 = 0.0, dx2 = 0.0, dy2 = 0.0;
	private Text   simbol1 = new Text();
	private Text   simbol2 = new Text();
	
	public Pt getPt1() { return new Pt (dx1, dy1); }
	public Pt getPt2() { return new Pt (dx2, dy2); }
	public double getSlop() { return (dy2 - dy1) / (dx2 - dx1); }
	public double getDegree() { return Math.toDegrees(Math.atan2(dy2 - dy1, dx2 - dx1)); }
	public double getDistance () {
		return Math.sqrt(Math.pow(Math.abs(dx2 - dx1), 2) + Math.pow(Math.abs(dy2 - dy1), 2));
	}
	/**
	 * Uses the source endpoints, scaling x by psx and y by psy before taking the Euclidean length.
	 */
	public double getDistance (double psx, double psy) {
		return Math.sqrt(Math.pow(Math.abs(sx2 * psx - sx1 * psx), 2) + Math.pow(Math.abs(sy2 * psy - sy1 * psy), 2));
	}
	

	private Pane opn = null;
	private boolean bAttach = false;
	private double sx1 = 0.0, sy1 = 0.0, sx2 = 0.0, sy2 = 0.0;
	public Pt getSorcPt1() { return new Pt (sx1, sy1); }
	public Pt getSorcPt2() { return new Pt (sx2, sy2); }

	public void setSorcData(double x1, double y1, double x2, double y2) { sx1 = x1; sy1 = y1; sx2 = x2; sy2 = y2; }
	
	public AmArrow() {
		line.setStrokeWidth(lineWidth);
		// Dash pattern of 2 units drawn, 4 units gap.
		line.getStrokeDashArray().addAll(2d, 4d);
		line  .setStroke(color);
		simbol1.setText(String.valueOf('\u25B2'));
		simbol2.setText(String.valueOf('\u25B2'));
		simbol1.setFill(color);
		simbol2.setFill(color);
		simbol1.setWrappingWidth (0);
		simbol2.setWrappingWidth (0);
		simbol1.setLineSpacing   (0);
		simbol2.setLineSpacing   (0);
	}
	
	/**
	 * The given points are stored as display coordinates; source coordinates stay as they were
	 * until resetSorc or setSorcData runs.
	 */
	public void attach(Pane opn, double x1, double y1, double x2, double y2) {
		this.opn = opn;
		dx1 = x1; dy1 = y1; dx2 = x2; dy2 = y2;
		line.setStartX(x1); line.setStartY(y1); line.setEndX(x2); line.setEndY(y2);
		opn.getChildren().add(line);
		
		// Glyphs are added only when both x1 and y1 are non-zero, so a start point on either axis
		// gets a bare line.
		if (x1 != 0.0 && y1 != 0.0) {
			opn.getChildren().add(simbol1);
			opn.getChildren().add(simbol2);
		}
		
		// The glyph points up unrotated; for a line from (0,0) to (10,0) deg is 0, so the start
		// glyph turns -90 and the end glyph +90, facing opposite ways along the line.
		double deg = slope2degree(x1, y1, x2, y2);
		simbolRotate(simbol1, deg - 90.0, x1, y1);
		simbolRotate(simbol2, deg + 90.0, x2, y2);
		
		bAttach = true;
	}
	
	public static double slope2degree(double x1, double y1, double x2, double y2) {
		return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
	}

	// 位置決め(Translate)と回転(Rotate)を組にして適用する
	private void simbolRotate(Text simbol, double deg, double x, double y) {
		
		// Clearing first keeps repeated calls from stacking transforms.
		simbol.getTransforms().clear();
		double tw = simbol.getBoundsInLocal().getWidth();
		double th = simbol.getBoundsInLocal().getHeight();

		// Text's origin is on its baseline; the pivot (tw/2, -th*4/7) sits at the glyph's
		// horizontal centre, 4/7 of its height above the baseline.
		double px = - tw / 2.0;
		double py =   th * 4.0/7.0;
		Translate t = new Translate(x + px, y + py);

		// The translate offset cancels the pivot, so after rotating about it the pivot lands
		// exactly on (x, y): x + px + tw/2 = x and y + py - th*4/7 = y.
		double pivot_x = - px; 
		double pivot_y = - py;
		Rotate r = new Rotate(deg);
		r.setPivotX(pivot_x);
		r.setPivotY(pivot_y);
		
		simbol.getTransforms().addAll(t, r);
	}
	
	
	/**
	 * When already attached, this only swaps the stored pane without moving nodes.
	 */
	public void reattach(Pane opn) {
		this.opn = opn;
		if (!bAttach) {
			opn.getChildren().add(line);
			if (dx1 != 0.0 && dy1 != 0.0) {
				opn.getChildren().add(simbol1);
				opn.getChildren().add(simbol2);
			}
			
			double deg = slope2degree(dx1, dy1, dx2, dy2);
			simbolRotate(simbol1, deg - 90.0, dx1, dy1);
			simbolRotate(simbol2, deg + 90.0, dx2, dy2);
		}
		bAttach = true;
	}
	
	public void detach() {
		if (bAttach) {
			opn.getChildren().remove(line);
			opn.getChildren().remove(simbol1);
			opn.getChildren().remove(simbol2);
		}
		bAttach = false;
	}
	
	public void show() {
		line   .setVisible (true);
		simbol1.setVisible (true);
		simbol2.setVisible (true);
	}
	
	public void hide() {
		line   .setVisible (false);
		simbol1.setVisible (false);
		simbol2.setVisible (false);
	}

	// ----------------------------------------------------- public
	
	public void resetSorc(Viewport vp) {
		Pt s1 = vp.dst2src(dx1, dy1, 0);
		Pt s2 = vp.dst2src(dx2, dy2, 0);
		sx1   = s1.x; sy1 = s1.y; sx2 = s2.x; sy2 = s2.y;
	}
	
	/**
	 * Display endpoints are replaced by converted source points, and the glyph rotations are
	 * rebuilt from the new slope.
	 */
	public void resetDest(Viewport vp) {
		Pt d1 = vp.src2dst(sx1, sy1, 0);
		Pt d2 = vp.src2dst(sx2, sy2, 0);
		dx1   = d1.x; dy1 = d1.y; dx2 = d2.x; dy2 = d2.y;
		line.setStartX(dx1);
		line.setStartY(dy1);
		line.setEndX  (dx2);
		line.setEndY  (dy2);
		
		double deg = slope2degree(dx1, dy1, dx2, dy2);
		simbolRotate(simbol1, deg - 90.0, dx1, dy1);
		simbolRotate(simbol2, deg + 90.0, dx2, dy2);
	}
}
