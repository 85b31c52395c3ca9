package elbelor.geom;

/**
 * Rectangle of x, y, width and height in double precision.
 */
public class Rc {
    public double x;
    public double y;
    public double w;
    public double h;

    public Rc(double x, double y, double w, double h) {
        resize(x, y, w, h);
    }

    public void resize(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * True when the point lies inside the rectangle, edges included.
     */
    public boolean ptInRc(double px, double py) {
        // With a negative width or height no point is inside. The rectangle 10,20,300,40 holds its
        // corner (310, 60).
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }

    /**
     * "x,y,w,h" rounded to whole numbers, e.g. "10,20,300,40".
     */
    @Override
    public String toString() {
        return Math.round(x) + "," + Math.round(y) + "," + Math.round(w) + "," + Math.round(h);
    }
}
