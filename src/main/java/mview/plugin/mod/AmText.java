/*
 * Shows a text label on a JavaFX Pane that a pointer can select and drag, and keeps a source point
 * from which its position can be recomputed through a Viewport. select records the grab offset
 * that move then uses. resetSorc and resetDest map the label's layout position to and from the
 * sx/sy point, and with scaling on, the label is also scaled by a zoom value.
 */
package mview.plugin.mod;

import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

public class AmText
{
	private String fontFamily = "Arial";
	private FontWeight fontWeight = FontWeight.BOLD;
	private double txSize = 15.0;

	public String getFontFamily()
	{
		return fontFamily;
	}
	public FontWeight getFontWeight()
	{
		return fontWeight;
	}
	public double getTextSize()
	{
		return txSize;
	}

	private Color color = Color.YELLOW;
	public Color getColor()
	{
		return color;
	}

	/**
	 * A single label reused across attach and detach; its text, font, style and transforms hold
	 * the displayed state.
	 */
	private Label lbl = new Label();
	private boolean bSel = false;
	private double moveOffsX = 0.0;
	private double moveOffsY = 0.0;

	public String getText()
	{
		return lbl.getText();
	}
	public void setText(String s)
	{
		lbl.setText(s);
	}

	private Pane opn = null;

	private boolean bAttach = false;

	/**
	 * Read by attach and resetDest only, so it must be set before those calls to take effect.
	 */
	private boolean bScaling = false;
	public void setScaling(boolean b)
	{
		bScaling = b;
	}

	private double sx = 0.0;
	private double sy = 0.0;
	public Pt getSorcPt()
	{
		return new Pt(sx, sy);
	}
	public void setSorcData(String s, double x, double y)
	{
		lbl.setText(s);
		sx = x;
		sy = y;
	}

	public AmText()
	{
		// Color.toString gives "0x" followed by hex digits; here the "0x" prefix and the last two
		// digits are cut, and the rest follows "#" in the CSS text fill.
		String scolor = color.toString().toLowerCase();
		scolor = scolor.substring(2, scolor.length()-2);
		lbl.setStyle("-fx-background-color: " 
			+ "#00005500" 
			+ "; -fx-text-fill: #" + scolor + ";");
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}

	/**
	 * z is used only when bScaling is set; the pivot at 0,0 makes the label grow right and down
	 * from its layout position.
	 */
	public void attach(Pane opn, String s, double x, double y, double z)
	{
		this.opn = opn;
		
		lbl.setText(s);
		opn.getChildren().add(lbl);
		lbl.setLayoutX(x);
		lbl.setLayoutY(y);

		if (bScaling)
		{
			Scale scale = new Scale(z, z);
			scale.setPivotX(0);
			scale.setPivotY(0);
			lbl.getTransforms().add(scale);
		}

		bAttach = true;
	}

	public void reattach(Pane opn)
	{
		this.opn = opn;	
		if (!bAttach)
		{
			opn.getChildren().add(lbl);
		}
		bAttach = true;
	}

	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(lbl);
		}
		bAttach = false;
	}

	/**
	 * Places the label so the point grabbed in select stays under the pointer; it does not check
	 * that select succeeded.
	 */
	public void move(double x, double y)
	{
		lbl.setLayoutX(x - moveOffsX);
		lbl.setLayoutY(y - moveOffsY);
	}

	public boolean select(double x, double y)
	{
		bSel = false;
		if (!bAttach)
			return false;

		// Hit test uses the label's laid-out width and height as shown, after any scaling; they stay
		// zero until the label has been through a layout pass.
		Bounds shown = lbl.localToParent(lbl.getLayoutBounds());
		double dx = lbl.getLayoutX();
		double dy = lbl.getLayoutY();
		double dw = shown.getWidth();
		double dh = shown.getHeight();

		Rc rc = new Rc(dx, dy, dw, dh);
		if (rc.ptInRc(x, y) == true)
		{
			// Offset of the pointer from the label's top-left corner, kept for move.
			moveOffsX = x - dx;
			moveOffsY = y - dy;
			bSel = true;
		}

		return bSel;
	}

	public void show()
	{
		lbl.setVisible(true);
	}

	public void hide()
	{
		lbl.setVisible(false);
	}

	public void deselect()
	{
		if (!lbl.getText().isEmpty())
		{
		}

		bSel = false;
	}

	public void resetSorc(Viewport vp)
	{
		double x = lbl.getLayoutX();
		double y = lbl.getLayoutY();

		Pt s = vp.dst2src(x, y, 0);
		sx = s.x;
		sy = s.y;
	}
	
	/**
	 * With scaling, clearing the transforms first leaves exactly one Scale, set to
	 * vp.getZoomRate(), instead of stacking a new one on each call.
	 */
	public void resetDest(Viewport vp)
	{
		Pt d = vp.src2dst(sx, sy, 0);
		lbl.setLayoutX(d.x);
		lbl.setLayoutY(d.y);

		if (bScaling)
		{
			lbl.getTransforms().clear();
			double z = vp.getZoomRate();
			Scale scale = new Scale(z, z);
			lbl.getTransforms().add(scale);
		}
	}

	public void setColor(Color c)
	{
		color = c;
		String scolor = color.toString().toLowerCase();
		// Here every character after "0x" is kept for the CSS text fill.
		scolor = scolor.substring(2, scolor.length());
		lbl.setStyle("-fx-background-color: " 
			+ "#00005500" 
			+ "; -fx-text-fill: #" + scolor + ";");
	}

	/**
	 * Each font setter rebuilds the font from all three fields, so they can be called in any
	 * order.
	 */
	public void setFontFamily(String s)
	{
		fontFamily = s;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}
	public void setFontWeight(FontWeight fw)
	{
		fontWeight = fw;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}
	public void setTextSize(double d)
	{
		txSize = d;
		lbl.setFont(Font.font(fontFamily, fontWeight, txSize));
	}
}
