/*
 * Turns the many width and height changes of a Region during a drag into a single onResized
 * callback once the size has settled. tracking hooks listeners that store the newest size and fold
 * both numbers into one property. That property's listener starts a polling thread unless one is
 * already running. The thread polls every 10 ms until two readings in a row match, then posts the
 * final size to the listener on the FX thread. The size fields and the busy flag are volatile
 * because both the FX thread and the polling thread use them.
 */
package mview.plugin.bus;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxResizedTracker {
    protected Logger log = LoggerFactory.getLogger(getClass());

    private Region rgn = null;
    /**
     * Latest width and height seen by the listeners; refresh resizes the region back to these
     * values.
     */
    private volatile double pw=0, ph=0;
    /**
     * Size seen on the previous poll; the polling thread treats two equal readings in a row as the
     * end of a resize.
     */
    private volatile double pwOld=0, phOld=0;
    private volatile boolean bResizing = false;
    /**
     * Holds width*10000+height, so a change to either dimension fires one listener. For example,
     * 800 by 600 gives 8000600.
     */
    private DoubleProperty sizeChangeProp = new SimpleDoubleProperty(0.0);
    private IResizedTracker listener = null;

    private boolean bDebug = false;
    public void setDebug(boolean b) { bDebug = b; }

    public MyFxResizedTracker(Region rgn) {
        this.rgn = rgn;
    }

    /**
     * Must be called for any events to flow. With a null region it only stores the listener and
     * registers nothing.
     */
    public void tracking(IResizedTracker listener)
    {
        this.listener = listener;
        if (rgn != null) {
            rgn.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable,
                                    Number oldValue, Number newValue) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {}

                    pw = (double) newValue;
                    sizeChangeProp.set(pw * 10000.0 + ph);

                    if (bDebug) System.out.printf("MyFxResizedTracker.tracking() : w_prop(%d,%d)\n", (int)pw, (int)ph);
                }
            });

            rgn.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable,
                                    Number oldValue, Number newValue) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {}

                    ph = (double) newValue;
                    sizeChangeProp.set(pw * 10000.0 + ph);

                    if (bDebug) System.out.printf("MyFxResizedTracker.tracking() : h_prop(%d,%d)\n", (int)pw, (int)ph);
                }
            });

            sizeChangeProp.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable,
                                    Number oldValue, Number newValue) {
                    // While a polling thread is already running, further size changes just update
                    // pw and ph, which that thread reads, so no second thread is started.
                    if (!bResizing) {
                        beginTracking();
                    }
                }
            });
        }
    }

    // polls the size until it stops changing, then notifies the listener on the FX thread
    private void beginTracking()
    {
        bResizing = true;
        if (bDebug) log.trace("MyFxResizedTracker.beginTracking() tracking beg...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The first pass usually goes on, because pwOld and phOld still hold the size
                    // from the previous settle. For example, with old 800x600 and new 810x600, the
                    // loop copies 810 into pwOld, sleeps 10 ms and exits on the next pass if
                    // nothing has changed.
                    if (chkResizingEnd()) break;
                    if (bDebug) System.out.printf("MyFxResizedTracker.beginTracking() : tracking (%d,%d)\n", (int)pw, (int)ph);
                    pwOld = pw;
                    phOld = ph;

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {}
                }
                if (bDebug) log.trace("MyFxResizedTracker.beginTracking() tracking end...");
                pwOld = pw;
                phOld = ph;
                // Cleared before the report is posted, so a size change from now on starts a new
                // tracking thread, and one that came earlier is in the size the report reads.
                bResizing = false;
                Platform.runLater(()->{
                    // Runs on the FX thread and reads pw and ph at that moment, so a change that
                    // lands just before it is included in the reported size.
                    listener.onResized(pw, ph);
                });
            }
        }).start();
    }

    private boolean chkResizingEnd()
    {
        if (pw==pwOld && ph==phOld) return true;
        return false;
    }

    /**
     * Uses the last tracked size, which is 0 by 0 until a change has been seen.
     */
    public void refresh() {
        rgn.resize(pw, ph);
    }

    public static interface IResizedTracker {
        public void onResized(double width, double height);
    }
}
