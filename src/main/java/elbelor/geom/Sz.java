package elbelor.geom;

import java.io.Serializable;

/**
 * Width and height in double precision; crosses RMI as the host's pixel spacing.
 */
public class Sz implements Serializable {
    /**
     * Host and plug-in must agree on this class for RMI to deserialize it.
     */
    private static final long serialVersionUID = 1L;

    public double w;
    public double h;

    public Sz(double w, double h) {
        this.w = w;
        this.h = h;
    }
}
