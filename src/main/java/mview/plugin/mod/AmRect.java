/*
 * Draws an editable rectangle on a JavaFX Pane, with eight square handles, and lets a pointer drag
 * either the whole rectangle or one handle to resize it. The rcx/rcy/rcw/rch fields hold the
 * displayed geometry, and the s fields hold a second pair of corners that resetSorc and resetDest
 * exchange with it through a Viewport. A caller attaches the shapes to a pane, calls select with
 * the pointer position on press, then move for each drag position, and deselect on release. select
 * decides whether move resizes (a handle index in hdSel) or translates (the stored grab offset).
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

public class AmRect
{
	/**
	 * Side length of each square handle; every handle is placed at its anchor point minus half
	 * this value, so it is centred on a corner or edge midpoint.
	 */
	private final double handleWidth = 10.0;

	private Color color = Color.CYAN;
	public Color getColor()
	{
		return color;
	}

	/**
	 * Null leaves the rectangle unfilled; applied in attach and setFill.
	 */
	private Color fill = null;

	private double lineWidth = 1.0;
	public double getLineWidth()
	{
		return lineWidth;
	}

	/**
	 * The drawn shape, kept in step with the rc fields by attach, setRc, move and resetDest.
	 */
	private Rectangle rect = new Rectangle();

	private double rcx = 0.0;
	private double rcy = 0.0;
	private double rcw = 0.0;
	private double rch = 0.0;
	public double getX() { return rcx; }
	public double getY() { return rcy; }
	public double getW() { return rcw; }
	public double getH() { return rch; }
	/**
	 * Builds a new Rc from the current doubles on each call, so changing the returned object does
	 * not move the rectangle; use setRc for that.
	 */
	public Rc getRc() { return new Rc(rcx, rcy, rcw, rch); }

	/**
	 * Updates the geometry only; handle positions stay where they were until the next move or
	 * resetDest.
	 */
	public void setRc(Rc rc)
	{
		rcx = rc.x;
		rcy = rc.y;
		rcw = rc.w;
		rch = rc.h;
		rect.setX(rcx);
		rect.setY(rcy);
		rect.setWidth(rcw);
		rect.setHeight(rch);
	}

	/**
	 * Handle indices: 0 top-left, 1 top-middle, 2 top-right, 3 right-middle, 4 bottom-right, 5
	 * bottom-middle, 6 bottom-left, 7 left-middle. hdSel is the index being dragged, or -1 when
	 * move should translate.
	 */
	private List<Rectangle> hdpts = new ArrayList<>();
	private int hdSel = -1;
	public int getSelectedHandleId() { return hdSel; }

	/**
	 * Controls whether attach adds the handles, whether move, resetDest, setLineWidth and setColor
	 * update them, and whether select accepts any hit at all.
	 */
	private boolean bShowHdpts = false;
	public boolean getShowHandlePoints()
	{
		return bShowHdpts;
	}
	public void setShowHandlePoints(boolean bShow)
	{
		bShowHdpts = bShow;
	}

	/**
	 * Pointer position minus the top-left corner, recorded when select hits the interior, so move
	 * keeps the same point of the rectangle under the pointer.
	 */
	private double moveOffsX = 0.0;
	private double moveOffsY = 0.0;

	private Pane opn = null;

	/**
	 * True while the shapes are children of opn; attach, reattach and detach use it so nodes are
	 * not added twice or removed from a pane that lacks them.
	 */
	private boolean bAttach = false;

	/**
	 * Second pair of corners (left-top, right-bottom), set directly by setSorcData or from the
	 * displayed rectangle by resetSorc, and turned back into displayed geometry by resetDest.
	 */
	private double sx1 = 0.0;
	private double sy1 = 0.0;
	private double sx2 = 0.0;
	private double sy2 = 0.0;
	public Pt getSorcLtPt() { return new Pt(sx1, sy1); }
	public Pt getSorcRbPt() { return new Pt(sx2, sy2); }
	public void setSorcData(double x1, double y1, double x2, double y2)
	{
		sx1 = x1;
		sy1 = y1;
		sx2 = x2;
		sy2 = y2;
	}

	/**
	 * The handle squares are created once and reused across attach and detach cycles; later calls
	 * change only their position, stroke, fill and visibility.
	 */
	public AmRect()
	{
		for (int i = 0; i < 8; i++)
		{
			Rectangle hdpt = new Rectangle();
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			hdpts.add(hdpt);
		}
	}

	/**
	 * Handles are added only if bShowHdpts is already true here; turning it on later does not put
	 * them in the pane until a detach and reattach.
	 */
	public void attach(Pane opn, double x, double y, double w, double h)
	{
		this.opn = opn;
		rcx = x;
		rcy = y;
		rcw = w;
		rch = h;

		// handle points
		if (bShowHdpts)
		{
			// Each handle gets a 1.0 outline in the rectangle colour with no fill and is centred
			// on its anchor; for example, with x=100 and w=40, handle 1 sits at 100 + 20 - 5 =
			// 115.
			hdpts.get(0).setStrokeWidth(1.0);
			hdpts.get(0).setStroke(color);
			hdpts.get(0).setFill(null);
			hdpts.get(0).setX(x - handleWidth/2);
			hdpts.get(0).setY(y - handleWidth/2);
			hdpts.get(0).setWidth(handleWidth);
			hdpts.get(0).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(0));
	
			hdpts.get(1).setStrokeWidth(1.0);
			hdpts.get(1).setStroke(color);
			hdpts.get(1).setFill(null);
			hdpts.get(1).setX(x + w/2 - handleWidth/2);
			hdpts.get(1).setY(y - handleWidth/2);
			hdpts.get(1).setWidth(handleWidth);
			hdpts.get(1).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(1));
	
			hdpts.get(2).setStrokeWidth(1.0);
			hdpts.get(2).setStroke(color);
			hdpts.get(2).setFill(null);
			hdpts.get(2).setX(x + w - handleWidth/2);
			hdpts.get(2).setY(y - handleWidth/2);
			hdpts.get(2).setWidth(handleWidth);
			hdpts.get(2).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(2));
	
			hdpts.get(3).setStrokeWidth(1.0);
			hdpts.get(3).setStroke(color);
			hdpts.get(3).setFill(null);
			hdpts.get(3).setX(x + w - handleWidth/2);
			hdpts.get(3).setY(y + h/2 - handleWidth/2);
			hdpts.get(3).setWidth(handleWidth);
			hdpts.get(3).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(3));
	
			hdpts.get(4).setStrokeWidth(1.0);
			hdpts.get(4).setStroke(color);
			hdpts.get(4).setFill(null);
			hdpts.get(4).setX(x + w - handleWidth/2);
			hdpts.get(4).setY(y + h - handleWidth/2);
			hdpts.get(4).setWidth(handleWidth);
			hdpts.get(4).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(4));
	
			hdpts.get(5).setStrokeWidth(1.0);
			hdpts.get(5).setStroke(color);
			hdpts.get(5).setFill(null);
			hdpts.get(5).setX(x + w/2 - handleWidth/2);
			hdpts.get(5).setY(y + h - handleWidth/2);
			hdpts.get(5).setWidth(handleWidth);
			hdpts.get(5).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(5));
	
			hdpts.get(6).setStrokeWidth(1.0);
			hdpts.get(6).setStroke(color);
			hdpts.get(6).setFill(null);
			hdpts.get(6).setX(x - handleWidth/2);
			hdpts.get(6).setY(y + h - handleWidth/2);
			hdpts.get(6).setWidth(handleWidth);
			hdpts.get(6).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(6));
			
			hdpts.get(7).setStrokeWidth(1.0);
			hdpts.get(7).setStroke(color);
			hdpts.get(7).setFill(null);
			hdpts.get(7).setX(x - handleWidth/2);
			hdpts.get(7).setY(y + h/2 - handleWidth/2);
			hdpts.get(7).setWidth(handleWidth);
			hdpts.get(7).setHeight(handleWidth);
			opn.getChildren().add(hdpts.get(7));
		}

		// rectangle
		rect.setX(x);
		rect.setY(y);
		rect.setWidth(w);
		rect.setHeight(h);
		rect.setStrokeWidth(lineWidth);
		rect.setStroke(color);
		rect.setFill(fill);
		// Added after the handles, so in the pane's child order the rectangle is drawn above them.
		opn.getChildren().add(rect);

		bAttach = true;
	}
	
	/**
	 * Adds the existing nodes to the pane at their current positions without changing geometry;
	 * when already attached, it only replaces the stored pane reference.
	 */
	public void reattach(Pane opn)
	{
		this.opn = opn;
		if (!bAttach)
		{
			opn.getChildren().add(rect);
			System.out.printf("AmRect.reattach() %.0f,%.0f,%.0f,%.0f\n", rcx, rcy, rcw, rch);
			if (bShowHdpts)
			{
				for (Rectangle hdpt : hdpts)
				{
					opn.getChildren().add(hdpt);
				}
			}
		}
		bAttach = true;
	}

	/**
	 * Removes the rectangle and all eight handles from opn; removing a handle that was never added
	 * leaves the child list unchanged.
	 */
	public void detach()
	{
		if (bAttach)
		{
			opn.getChildren().remove(rect);
			for (Rectangle hdpt : hdpts)
			{
				opn.getChildren().remove(hdpt);
			}
		}
		bAttach = false;
	}

	/**
	 * With a handle selected, moves the edges that handle controls to the pointer; otherwise
	 * translates the rectangle by the offset from select, so select must run first.
	 */
	public void move(double x, double y)
	{
		if (hdSel > -1)
		{
			// save data of last rectangle state
			double l = rect.getX();
			// l, t, r and b start as the current edges; each branch replaces only the edges its
			// handle owns, so the opposite edges stay fixed.
			double t = rect.getY();
			double r = rect.getX() + rect.getWidth();
			double b = rect.getY() + rect.getHeight();

			// adjust width/height of rectangle
			if (hdSel == 0)
			{
				// Corner handle: passing both opposite edges jumps to the diagonal handle (0 to
				// 4); passing only one switches to the corner on that side (0 to 2 or 6), so the
				// index keeps naming the corner under the pointer.
				if (x > rcx + rcw && y > rcy + rch)
				{
					r = x;
					b = y;
					hdSel = 4;
				}
				else
				{
					if (x >= rcx + rcw)
					{
						r = x;
						hdSel = 2;
					}
					else
						l = x;
					if (y >= rcy + rch)
					{
						b = y;
						hdSel = 6;
					}
					else
						t = y;
				}
			}
			else if (hdSel == 1)
			{
				// Edge-midpoint handles change one edge only; 1 becomes 5 once the pointer is
				// below the bottom edge.
				if (y > rcy + rch)
				{
					b = y;
					hdSel = 5;
				}
				else
				{
					t = y;
				}
			}
			else if (hdSel == 2)
			{
				if (x < rcx && y > rcy + rch)
				{
					l = x;
					b = y;
					hdSel = 6;
				}
				else
				{
					if (x < rcx)
					{
						l = x;
						hdSel = 0;
					}
					else
						r = x;
					if (y > rcy + rch)
					{
						b = y;
						hdSel = 4;
					}
					else
						t = y;
				}
			}
			else if (hdSel == 3)
			{
				// For example, with rcx=10 and rcw=20, dragging handle 3 to x=5 sets l=5 and keeps
				// r=30, giving rcx=5 and rcw=25; the drag then continues as handle 7.
				if (x < rcx)
				{
					l = x;
					hdSel = 7;
				}
				else
					r = x;
			}
			else if (hdSel == 4)
			{
				if (x < rcx && y < rcy)
				{
					l = x;
					t = y;
					hdSel = 0;
				}
				else
				{
					if (x < rcx)
					{
						l = x;
						hdSel = 6;
					}
					else
						r = x;
					if (y < rcy)
					{
						t = y;
						hdSel = 2;
					}
					else
						b = y;
				}
			}
			else if (hdSel == 5)
			{
				if (y < rcy)
				{
					t = y;
					hdSel = 1;
				}
				else
					b = y;
			}
			else if (hdSel == 6)
			{
				if (x > rcx + rcw && y < rcy)
				{
					r = x;
					t = y;
					hdSel = 2;
				}
				else
				{
					if (x > rcx + rcw)
					{
						r = x;
						hdSel = 4;
					}
					else
						l = x;
					if (y < rcy)
					{
						t = y;
						hdSel = 0;
					}
					else
						b = y;
				}
			}
			else if (hdSel == 7)
			{
				if (x > rcx + rcw)
				{
					r = x;
					hdSel = 3;
				}
				else
					l = x;
			}

			// set rectangle to new size
			rcx = l;
			rcy = t;
			// Math.abs gives a non-negative width and height.
			rcw = Math.abs(r - l);
			rch = Math.abs(b - t);
			rect.setX(rcx);
			rect.setY(rcy);
			rect.setWidth(rcw);
			rect.setHeight(rch);

			// set new handler points
			if (bShowHdpts)
			{
				// Handles are recomputed from the new rc fields with the same anchors attach uses.
				hdpts.get(0).setX(rcx - handleWidth/2);
				hdpts.get(0).setY(rcy - handleWidth/2);
				hdpts.get(1).setX(rcx + rcw/2 - handleWidth/2);
				hdpts.get(1).setY(rcy - handleWidth/2);
				hdpts.get(2).setX(rcx + rcw - handleWidth/2);
				hdpts.get(2).setY(rcy - handleWidth/2);
				hdpts.get(3).setX(rcx + rcw - handleWidth/2);
				hdpts.get(3).setY(rcy + rch/2 - handleWidth/2);
				hdpts.get(4).setX(rcx + rcw - handleWidth/2);
				hdpts.get(4).setY(rcy + rch - handleWidth/2);
				hdpts.get(5).setX(rcx + rcw/2 - handleWidth/2);
				hdpts.get(5).setY(rcy + rch - handleWidth/2);
				hdpts.get(6).setX(rcx - handleWidth/2);
				hdpts.get(6).setY(rcy + rch - handleWidth/2);
				hdpts.get(7).setX(rcx - handleWidth/2);
				hdpts.get(7).setY(rcy + rch/2 - handleWidth/2);
			}
		}
		else
		{
			// Only the position changes; width and height stay as they were.
			rcx = x - moveOffsX;
			rcy = y - moveOffsY;

			rect.setX(rcx);
			rect.setY(rcy);
			if (bShowHdpts)
			{
				hdpts.get(0).setX(rcx - handleWidth/2);
				hdpts.get(0).setY(rcy - handleWidth/2);
				hdpts.get(1).setX(rcx + rcw/2 - handleWidth/2);
				hdpts.get(1).setY(rcy - handleWidth/2);
				hdpts.get(2).setX(rcx + rcw - handleWidth/2);
				hdpts.get(2).setY(rcy - handleWidth/2);
				hdpts.get(3).setX(rcx + rcw - handleWidth/2);
				hdpts.get(3).setY(rcy + rch/2 - handleWidth/2);
				hdpts.get(4).setX(rcx + rcw - handleWidth/2);
				hdpts.get(4).setY(rcy + rch - handleWidth/2);
				hdpts.get(5).setX(rcx + rcw/2 - handleWidth/2);
				hdpts.get(5).setY(rcy + rch - handleWidth/2);
				hdpts.get(6).setX(rcx - handleWidth/2);
				hdpts.get(6).setY(rcy + rch - handleWidth/2);
				hdpts.get(7).setX(rcx - handleWidth/2);
				hdpts.get(7).setY(rcy + rch/2 - handleWidth/2);
			}
		}
	}

	/**
	 * Makes only the rectangle visible; select, deselect and hide control the handles.
	 */
	public void show()
	{
		rect.setVisible(true);
	}

	public void hide()
	{
		rect.setVisible(false);
		for (Rectangle hdpt : hdpts)
		{
			hdpt.setVisible(false);
		}
	}

	/**
	 * Returns true when the point hits a handle or the inside of the rectangle, and shows all
	 * handles in that case. It returns false at once when handles are not shown, so neither
	 * resizing nor translating can start; hdSel is cleared only after that check.
	 */
	public boolean select(double x, double y)
	{
		if (!bShowHdpts)
			return false;

		hdSel = -1;

		if (!bAttach)
			return false;

		boolean b = false;
		int n = 0;
		for (Rectangle hdpt : hdpts)
		{
			// Handles are tested before the interior and in index order, so a handle wins over the
			// inside, and the lowest index wins where handles overlap, as on a rectangle narrower
			// than handleWidth.
			if (x >= hdpt.getX() &&
				y >= hdpt.getY() &&
				x <= hdpt.getX()+hdpt.getWidth() &&
				y <= hdpt.getY()+hdpt.getHeight())
			{
				hdSel = n;
				break;
			}
			n++;
		}

		if (hdSel > -1)
		{
			b = true;
		}
		else
		{
			if (x >= rcx &&
				x <= rcx + rcw &&
				y >= rcy &&
				y <= rcy + rch)
			{
				// Grab offset for translation; hdSel stays -1, so move will translate.
				moveOffsX = x - rcx;
				moveOffsY = y - rcy;
				b = true;
			}
		}

		if (b)
		{
			for (Rectangle hdpt : hdpts)
			{
				hdpt.setVisible(true);
			}
			return b;
		}

		return b;
	}

	/**
	 * Clears the handle choice and the offsets, so a move before the next select puts the top-left
	 * corner at the pointer, and hides the handles.
	 */
	public void deselect()
	{
		hdSel = -1;
		moveOffsX = 0;
		moveOffsY = 0;

		for (Rectangle hdpt : hdpts)
		{
			hdpt.setVisible(false);
		}
	}

	/**
	 * Stores vp.dst2src of the displayed top-left and bottom-right corners as the s corners, for
	 * resetDest to map back later.
	 */
	public void resetSorc(Viewport vp)
	{
		Pt s1 = vp.dst2src(rcx, rcy, 0);
		Pt s2 = vp.dst2src(rcx + rcw, rcy + rch, 0);
		sx1 = s1.x;
		sy1 = s1.y;
		sx2 = s2.x;
		sy2 = s2.y;
	}

	/**
	 * Maps both s corners through vp.src2dst and takes width and height as their differences; for
	 * example, corners mapped to (50,40) and (150,100) give rcx=50, rcy=40, rcw=100, rch=60.
	 */
	public void resetDest(Viewport vp)
	{
		Pt d1 = vp.src2dst(sx1, sy1, 0);
		Pt d2 = vp.src2dst(sx2, sy2, 0);
		rcx = d1.x;
		rcy = d1.y;
		rcw = d2.x - d1.x;
		rch = d2.y - d1.y;

		rect.setX(rcx);
		rect.setY(rcy);
		rect.setWidth(rcw);
		rect.setHeight(rch);
		if (bShowHdpts)
		{
			hdpts.get(0).setX(rcx - handleWidth/2);
			hdpts.get(0).setY(rcy - handleWidth/2);
			hdpts.get(1).setX(rcx + rcw/2 - handleWidth/2);
			hdpts.get(1).setY(rcy - handleWidth/2);
			hdpts.get(2).setX(rcx + rcw - handleWidth/2);
			hdpts.get(2).setY(rcy - handleWidth/2);
			hdpts.get(3).setX(rcx + rcw - handleWidth/2);
			hdpts.get(3).setY(rcy + rch/2 - handleWidth/2);
			hdpts.get(4).setX(rcx + rcw - handleWidth/2);
			hdpts.get(4).setY(rcy + rch - handleWidth/2);
			hdpts.get(5).setX(rcx + rcw/2 - handleWidth/2);
			hdpts.get(5).setY(rcy + rch - handleWidth/2);
			hdpts.get(6).setX(rcx - handleWidth/2);
			hdpts.get(6).setY(rcy + rch - handleWidth/2);
			hdpts.get(7).setX(rcx - handleWidth/2);
			hdpts.get(7).setY(rcy + rch/2 - handleWidth/2);
		}
	}

	/**
	 * Handles keep a 1.0 stroke whatever width the rectangle uses.
	 */
	public void setLineWidth(double d)
	{
		lineWidth = d;
		rect.setStrokeWidth(lineWidth);
		if (bShowHdpts)
		{
			for (Rectangle rc : hdpts)
				rc.setStrokeWidth(1.0);
		}
	}

	/**
	 * Sets the rectangle's fill to null without changing the fill field; call setFill afterwards
	 * to fill it again.
	 */
	public void setColor(Color c)
	{
		color = c;
		rect.setStroke(c);
		rect.setFill(null);
		if (bShowHdpts)
		{
			for (Rectangle rc : hdpts)
			{
				rc.setStroke(c);
				rc.setFill(null);
			}
		}
	}

	/**
	 * Fills only the rectangle; handles stay unfilled.
	 */
	public void setFill(Color c)
	{
		fill = c;
		rect.setFill(c);
	}
}
