/*
 * Shows a rounded, translucent gray overlay holding a progress indicator, a message label and a
 * Close button. It is added to the given pane in the constructor and centred there. Progress is
 * kept as cur out of tot: setTot and setCur recompute the fraction, beg, inc and end step through
 * it, and waiting switches to the spinning indeterminate mode. Visibility of the stack pane is the
 * only active state, and Close simply hides it.
 */
package mview.plugin.mod;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class PrgsIndStkPn {
    private Pane    opn = null;
    private StackPane stkPn = new StackPane();
    private ProgressIndicator prgsi = new ProgressIndicator();
    private Label   lbl = new Label();
    private Button  closeBtn = new Button("Close");
    public void setText(String s) {
		lbl.setText(s);
	}

    private int tot = 0 ;
    /**
     * Stays -1 until beg or setCur is called.
     */
    private int cur = -1;
    public int getTot() {
		return tot;
	}
	public int getCur() {
		return cur;
	}
	public void setTot(int n) {
		this.tot = n;
        if ( this.tot > 0 ) {
            // Before beg, cur is -1, so for example tot=10 gives -0.1. ProgressIndicator treats
            // any negative value as indeterminate.
            prgsi.setProgress((double)this.cur/this.tot);
        } else {
            prgsi.setProgress(0);
        }
	}
	public void setCur(int n) {
        this.cur = n;
        // Example: tot=4 and cur=3 give 0.75. A cur of 0 or less, or a tot of 0 or less, shows 0.
        if ( this.tot > 0 && this.cur > 0 ) {
            prgsi.setProgress((double)this.cur/this.tot);
        } else {
            prgsi.setProgress(0);
        }
	}

    public void waiting() {
        prgsi.setProgress(-1);
    }

    /**
     * Resets cur to 0 but keeps tot, so a run of inc calls climbs toward the total set earlier.
     */
    public void beg() {
        prgsi.setProgress(0);
        this.cur = 0;
    }

    public void inc() {
        this.setCur(this.cur + 1);
    }

    public void end() {
        prgsi.setProgress(1);
        this.cur = this.tot;
    }

    public boolean isActive() {
        return stkPn.isVisible();
    }

    public PrgsIndStkPn(Pane opn, double w, double h) { 
        this.opn = opn;
        stkPn.setStyle("-fx-background-color: #888888df;-fx-background-radius:16px;");
        stkPn.setPrefWidth(w);
        stkPn.setPrefHeight(h);
        VBox vbox = new VBox();
        vbox.setAlignment(Pos.CENTER);
        vbox.setSpacing(50);
        stkPn.getChildren().add(vbox);
        
        prgsi.setPrefWidth (100);
        prgsi.setPrefHeight(100);
        prgsi.setMinSize(100, 100);
        prgsi.setProgress(-1);
        vbox.getChildren().addAll( prgsi, lbl, closeBtn );
        this.opn.getChildren().add(stkPn);
        // Centring uses the requested w and h and the pane's layout bounds at construction time.
        // reallocate repeats this with the panel's actual size after a resize.
        Bounds bnds = this.opn.getLayoutBounds();
        double ox = bnds.getCenterX();
        double oy = bnds.getCenterY();
        stkPn.setLayoutX(ox - (w / 2));
        stkPn.setLayoutY(oy - (h / 2));
        closeBtn.setOnAction((e)->{
            hide();
        });

    }

    public void reallocate() {
        Bounds bnds = this.opn.getLayoutBounds();
        double ox = bnds.getCenterX();
        double oy = bnds.getCenterY();
        double pw = stkPn.getWidth();
        double ph = stkPn.getHeight();
        stkPn.setLayoutX(ox - (pw / 2));
        stkPn.setLayoutY(oy - (ph / 2));
    }

    public void show() {
        stkPn.setVisible(true);
    }

    public void hide() {
        stkPn.setVisible(false);
    }
}
