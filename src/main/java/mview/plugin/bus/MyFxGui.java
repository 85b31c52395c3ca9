/*
 * Static JavaFX helpers shared across the plugin. They build or restyle labels and buttons with an
 * image above the text, send focus away from a control, and place nodes in an AnchorPane. They
 * also show alert boxes, attached to EtcUtil.getOwner() as owner when that is non-null, and draw
 * text with a blurred shadow, either onto a canvas or as a pair of Text nodes added to a list. No
 * state is held between calls.
 */
package mview.plugin.bus;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import elbelor.util.EtcUtil;

public class MyFxGui {

    /**
     * Swapping the scene and calling sizeToScene would resize the window to the new scene's
     * preferred size, so the old stage width and height are read first and put back afterwards.
     */
    public static void sceneChange(Stage stg, Scene scn) {
        double old_stg_w = stg.getWidth(), old_stg_h = stg.getHeight();
        stg.setScene(scn);
        stg.sizeToScene();
        stg.setWidth(old_stg_w);
        stg.setHeight(old_stg_h);
    }

    /**
     * The image, when given, sits above the text and is stretched to the label's graphic area
     * because its aspect ratio is not preserved; a null URL gives a text-only label.
     */
    public static Label makeLabel(URL imgurl, String text)
    {
        Label lbl = new Label(text);
        lbl.setMnemonicParsing(false);
        lbl.setContentDisplay(ContentDisplay.TOP);
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            lbl.setGraphic(iv);
        }
        return lbl;
    }

    /**
     * Same layout as makeLabel applied to an existing label. A null URL leaves any earlier graphic
     * in place, since it is neither replaced nor cleared.
     */
    public static void setLabel(Label lbl, URL imgurl, String text)
    {
        lbl.setText(text);
        lbl.setMnemonicParsing(false);
        lbl.setContentDisplay(ContentDisplay.TOP);
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            lbl.setGraphic(iv);
        }
    }

    /**
     * The content display stays TOP only when there is both an image and non-empty text. If either
     * is missing, the single remaining item is centred in the w by h preferred size.
     */
    public static Button makeButton(URL imgurl, String text, double w, double h)
    {
        Button btn = new Button(text);
        btn.setPrefWidth(w);
        btn.setPrefHeight(h);
        btn.setMnemonicParsing(false);
        btn.setContentDisplay(ContentDisplay.TOP);
        if (imgurl==null || text==null || text.isEmpty()) {
            btn.setContentDisplay(ContentDisplay.CENTER);
        }
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btn.setGraphic(iv);
        }
        return btn;
    }

    /**
     * Same rules as makeButton for a ToggleButton, but mnemonic parsing is left at its default, so
     * an underscore in the text may be read as a mnemonic.
     */
    public static ToggleButton makeToggleButton(URL imgurl, String text, double w, double h)
    {
        ToggleButton btn = new ToggleButton(text);
        btn.setPrefWidth(w);
        btn.setPrefHeight(h);
        btn.setContentDisplay(ContentDisplay.TOP);
        if (imgurl==null || text==null || text.isEmpty()) {
            btn.setContentDisplay(ContentDisplay.CENTER);
        }
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btn.setGraphic(iv);
        }
        return btn;
    }

    /**
     * Restyles an existing button by makeButton's rules. With a null URL the old graphic stays,
     * even though the display switches to CENTER.
     */
    public static void setButton(Button btn, URL imgurl, String text, double w, double h)
    {
        btn.setText(text);
        btn.setPrefWidth(w);
        btn.setPrefHeight(h);
        btn.setMnemonicParsing(false);
        btn.setContentDisplay(ContentDisplay.TOP);
        if (imgurl==null || text==null || text.isEmpty()) {
            btn.setContentDisplay(ContentDisplay.CENTER);
        }
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btn.setGraphic(iv);
        }
    }

    /**
     * ToggleButton counterpart of setButton, and like makeToggleButton it leaves mnemonic parsing
     * at its default.
     */
    public static void setToggleButton(ToggleButton btn, URL imgurl, String text, double w, double h)
    {
        btn.setText(text);
        btn.setPrefWidth(w);
        btn.setPrefHeight(h);
        btn.setContentDisplay(ContentDisplay.TOP);

        if (imgurl==null || text==null || text.isEmpty()) {
            btn.setContentDisplay(ContentDisplay.CENTER);
        }
        if (imgurl!=null) {
            ImageView iv = new ImageView(imgurl.toString());
            iv.setPreserveRatio(false);
            iv.setPickOnBounds(true);
            btn.setGraphic(iv);
        }
    }

    /**
     * Whenever node gains focus, focus is passed on to focusNode, so the control never keeps it. A
     * null focusNode makes the listener do nothing, and a null node adds no listener.
     */
    public static void avoidCtlFocus(Node node, Node focusNode)
    {
        if (node==null) return;

        node.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable,
                                Boolean oldValue, Boolean newValue) {
                if (newValue && focusNode!=null) {
                    focusNode.requestFocus();
                }
            }
        });
    }

    public static void setAnchor(AnchorPane apn, Node node, double n)
    {
        // The check !(n>=0) rejects both negative values and NaN. A valid n pins all four sides at
        // the same inset, so the node stretches with the pane.
        if (apn==null || node==null || !(n>=0)) return;
        AnchorPane.setLeftAnchor(node, n);
        AnchorPane.setTopAnchor(node, n);
        AnchorPane.setRightAnchor(node, n);
        AnchorPane.setBottomAnchor(node, n);
    }

    /**
     * Each negative side is skipped and keeps whatever anchor it had before. For example, l=10,
     * t=10, r=-1, b=-1 pins only the left and top sides.
     */
    public static void setAnchor(AnchorPane apn, Node node, double l, double t, double r, double b)
    {
        if (apn==null || node==null) return;
        if (l>=0) AnchorPane.setLeftAnchor(node, l);
        if (t>=0) AnchorPane.setTopAnchor(node, t);
        if (r>=0) AnchorPane.setRightAnchor(node, r);
        if (b>=0) AnchorPane.setBottomAnchor(node, b);
    }

    /**
     * Uses the pane's current width, so it must run after layout has sized the pane. For example,
     * a pane 1124 wide and cw=200 give layoutX 1124/2-100 = 462.
     */
    public static void setCenterX(AnchorPane apn, Node node, double cw)
    {
        if (apn==null || node==null) return;
        double pw = apn.getWidth();
        node.setLayoutX(pw/2-cw/2);
    }

    /**
     * Vertical counterpart of setCenterX: a pane 800 high and ch=100 give layoutY 400-50 = 350.
     */
    public static void setMiddleY(AnchorPane apn, Node node, double ch)
    {
        if (apn==null || node==null) return;
        double ph = apn.getHeight();
        node.setLayoutY(ph/2-ch/2);
    }

    /**
     * Non-blocking: show returns at once and the caller goes on while the box is open.
     */
    public static void showMsgBox(String msg)
    {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if (EtcUtil.getOwner()!=null) alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Infomation");
        alert.setContentText(msg);
        alert.show();
    }

    /**
     * Unlike the information and warning boxes, this one blocks in showAndWait until the user
     * closes it.
     */
    public static void showErrBox(String err)
    {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        if (EtcUtil.getOwner()!=null) alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Error!!!");
        alert.setContentText(err);
        alert.showAndWait();
    }

    public static void showWarningBox(String wng)
    {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        if (EtcUtil.getOwner()!=null) alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle("Warning!!!");
        alert.setContentText(wng);
        alert.show();
    }

    /**
     * Blocks until the user answers and returns true only when OK was chosen; Cancel returns
     * false.
     */
    public static boolean showComfirmBox(String title, String conf)
    {
        Alert alert = new Alert(Alert.AlertType.WARNING, conf, ButtonType.OK, ButtonType.CANCEL);
        if (EtcUtil.getOwner()!=null) alert.initOwner(EtcUtil.getOwner());
        alert.setResizable(true);
        alert.setTitle(title);
        Optional<ButtonType> rs = alert.showAndWait();
        if( rs.get() == ButtonType.OK )  return true;
        return false;
    }

    /**
     * Plain holder for a string and the x, y position where shadowText draws it.
     */
    public static class PosText {
        public String s; public double x; public double y;
        public PosText(String ss, double xx, double yy)
        {
            s=ss; x=xx; y=yy;
        }
    }

    /**
     * Every string is first drawn in bgcol with a 1-pixel Gaussian blur, then all are drawn again
     * sharp in fgcol at the same positions, which leaves a soft halo around the text. The effect
     * is reset to null so later drawing on gc is not blurred, but the fill is left set to fgcol.
     */
    public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, List<PosText> postxs)
    {
        gc.setFill(bgcol);
        gc.setEffect(new GaussianBlur(1));
        for (PosText ptx : postxs) {
            gc.fillText(ptx.s, ptx.x, ptx.y);
        }

        gc.setFill(fgcol);
        gc.setEffect(null);
        for (PosText ptx : postxs) {
            gc.fillText(ptx.s, ptx.x, ptx.y);
        }
    }

    public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, PosText postx)
    {
        gc.setFill(bgcol);
        gc.setEffect(new GaussianBlur(1));
        gc.fillText(postx.s, postx.x, postx.y);

        gc.setFill(fgcol);
        gc.setEffect(null);
        gc.fillText(postx.s, postx.x, postx.y);
    }

    /**
     * Adds two nodes at the same position: the blurred background copy first, then the sharp
     * foreground copy. Nodes added later are painted on top, so the foreground must stay second in
     * the list.
     */
    public static void shadowText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx)
    {
        Text txtBg = new Text(postx.x, postx.y, postx.s);
        txtBg.setFill(bgcol);
        txtBg.setEffect(new GaussianBlur(1));
        txtBg.setFont(font);
        listNode.add(txtBg);

        Text txtFg = new Text(postx.x, postx.y, postx.s);
        txtFg.setFill(fgcol);
        txtFg.setEffect(null);
        txtFg.setFont(font);
        listNode.add(txtFg);
    }

    /**
     * shadowText for text read bottom to top: both nodes are turned -90 degrees about (x, y).
     */
    public static void shadowVerticalText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx)
    {
        // Records the list size before shadowText appends its two nodes, so the loop rotates only
        // those two and leaves any earlier entries untouched.
        int first = listNode.size();
        shadowText(listNode, font, fgcol, bgcol, postx);
        for (int i = first; i < listNode.size(); i++) {
            listNode.get(i).getTransforms().add(new Rotate(-90, postx.x, postx.y));
        }
    }
}
