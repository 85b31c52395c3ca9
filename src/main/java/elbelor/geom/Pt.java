/*
 * Mutable point whose public x and y start at zero.
 */
package elbelor.geom;

/**
 * Point in double precision.
 */
public class Pt {
    public double x;
    public double y;

    public Pt() {
    }

    public Pt(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
