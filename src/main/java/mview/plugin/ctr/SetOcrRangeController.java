/*
 * Keeps, for each ROI, an image and an OCR rectangle in original image pixels, and edits them
 * through a fixed 400 by 300 preview. Selecting an ROI in the list view posts draw_thumbnail to
 * the FX thread, which shows the image and redraws the stored rectangle scaled down. Mouse press,
 * drag and release on the outer pane draw a new rectangle in preview coordinates, and release
 * scales it up and stores it at the selected index. read_json and write_json move the rectangles
 * to and from ocr_range.json in the working directory, keyed by ROI name, and both match ROIs by
 * index in roi_list, so ROIs must be added first.
 */
package mview.plugin.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.geom.Rc;
import elbelor.util.JsonUtil;
import elbelor.vm.StudyModel;

import mview.plugin.mod.AmRect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the user drag a rectangle over each ROI's image to mark its OCR region. roi_list, img_list,
 * ocr_range_list and the list view grow together, one entry per ROI; a ROI without an image holds
 * null in img_list.
 */
public class SetOcrRangeController implements Initializable {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    List<String> roi_list = new ArrayList<>(); // ROI name
    List<BufferedImage> img_list = new ArrayList<>(); // 이미지
    List<Rc> ocr_range_list = new ArrayList<>(); // 이미지에 설정한 ocr 위치
    ImageView imgView = new ImageView();

    /**
     * Index of the ROI shown in the preview, -1 before any selection; draw_thumbnail sets it, and
     * draw_rect and the mouse handlers use it to pick the image and the range to read or
     * overwrite.
     */
    int selecterIndex = -1;

    @FXML
    private AnchorPane ocrRangePane;
    @FXML
    private AnchorPane fxContApn1;

    @FXML
    private ListView<String> listView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        stageDragableMoveWindow();

        // Every selection change rebuilds the preview; the mouse handlers were installed just
        // before, so they exist before any image is shown.
        listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                log.trace("Selected item: " + newValue);

                update_thumbnail();
            }
        });

    }

    /**
     * Empties the three parallel lists and the list view together so their indexes stay aligned;
     * selecterIndex is left as it was.
     */
    public void Clear() {
        roi_list.clear();
        img_list.clear();
        ocr_range_list.clear();

        listView.getItems().clear();
    }

    /**
     * A null image adds the ROI with no image to show or draw on.
     */
    public void addData(String roi, BufferedImage img) {
        roi_list.add(roi);
        img_list.add(img);
        // A zero rectangle marks a range not yet set; write_json does not save it, and draw_rect
        // shows it as an empty box.
        ocr_range_list.add(new Rc(0.0, 0.0, 0.0, 0.0));

        listView.getItems().add(roi);

    }

    /**
     * Returns the controller's own list, not a copy, in original image pixels; entry i belongs to
     * the i-th ROI passed to addData.
     */
    public List<Rc> getOcrRangeList() {
        return ocr_range_list;
    }

    /**
     * Reached only from draw_thumbnail, after that method has returned early for a missing
     * selection or image, so the image at selecterIndex is present here.
     */
    void draw_rect() {
        if (rect != null) {
            rect.detach();

            if (ocr_range_list.size() > selecterIndex && selecterIndex >= 0) {
                // The ratios map preview pixels to image pixels; with an 800 by 600 image in the
                // 400 by 300 preview both are 2, so a stored range of 20,40,100,80 is drawn at
                // 10,20,50,40.
                double ratio_x = img_list.get(selecterIndex).getWidth() / imgView.getFitWidth();
                double ratio_y = img_list.get(selecterIndex).getHeight() / imgView.getFitHeight();

                // A ratio of zero, from an image of zero width or height, becomes 1 so the
                // division below stays finite.
                ratio_x = ratio_x == 0 ? 1 : ratio_x;
                ratio_y = ratio_y == 0 ? 1 : ratio_y;

                Rc rc = ocr_range_list.get(selecterIndex);

                Rc rc2 = new Rc(rc.x/ratio_x, rc.y/ratio_y, rc.w/ratio_x, rc.h/ratio_y);

                if (rc2.x + rc2.w < imgView.getFitWidth() || rc2.y + rc2.h < imgView.getFitHeight()) {
                    rect.setRc(rc2);
                } else {
                    rect.setRc(new Rc(0.0, 0.0, 0.0, 0.0));
                }
                rect.reattach(fxContApn1);

                log.trace("rect : " + selecterIndex);
            }
        }
    }

    /**
     * selecterIndex is recorded before the early return, and update_thumbnail has already cleared
     * the preview image, so with no image the press handler ignores the mouse.
     */
    void draw_thumbnail() {

        int index = listView.getSelectionModel().getSelectedIndex();

        selecterIndex = index;

        if (index < 0 || index >= img_list.size() || img_list.get(index) == null) return;
        Image imgDcm = SwingFXUtils.toFXImage(img_list.get(index), null);

        // ImageView keeps no aspect ratio by default, so the image is stretched to exactly 400 by
        // 300 and the x and y ratios used for scaling can differ.
        imgView.setFitWidth(400);
        imgView.setFitHeight(300);
        imgView.setImage(imgDcm);

        // setAll leaves only the image in the pane, dropping the previous ROI's rectangle before
        // draw_rect adds the current one.
        fxContApn1.getChildren().setAll(imgView);

        // The rectangle is shared with the mouse handlers; whichever runs first creates it, with
        // the same colours in both places.
        if (rect == null) {
            rect = new AmRect();
            rect.setColor(new Color(1, 0, 1, 1));
            rect.setFill(new Color(1, 0, 0, 0));
        }

        draw_rect();
    }

    /**
     * Wraps one image in a viewport sized to the pane's preferred size, for mapping between
     * original and displayed sizes.
     */
    public Viewport loadAttach(StudyModel smo, BufferedImage bi, AnchorPane pane) {

        double w = pane.getPrefWidth();
        double h = pane.getPrefHeight();

        Viewport vp = new Viewport(smo, w, h);

        DcmDataSet ds = null;

        // Without a study model, or one with no series, the image is wrapped with no dataset.
        if (smo != null && smo.getSis() != null) ds = smo.getSis().get1stDs();

        vp.setDcmImg(new DicomImage(bi, ds, null), false);

        return vp;
    }

    void update_thumbnail() {

        imgView.setImage(null);

        // The new thread only hands draw_thumbnail to the FX application thread, so it reads the
        // selection after this change event has finished.
        new Thread(() -> { Platform.runLater(() -> {
            draw_thumbnail();
        }); }).start();

    }

    /**
     * Last mouse point in scene coordinates, overwritten on every press and drag.
     */
    private double xOffset = 0;
    private double yOffset = 0;

    /**
     * Start of the drag, relative to the top left of the image pane.
     */
    double x1 = 0;
    double y1 = 0;

    double x2 = 0;
    double y2 = 0;

    Viewport vpRange = null;

    /**
     * Set by a press inside the pane over an image and cleared by release; drags and releases do
     * nothing while it is false.
     */
    boolean is_drawing = false;
    AmRect rect = null;
    private void stageDragableMoveWindow() {

        ocrRangePane.setOnMousePressed(event -> {

            xOffset = event.getSceneX();
            yOffset = event.getSceneY();

            Bounds boundsInScreen = fxContApn1.localToScene(fxContApn1.getBoundsInLocal());

            // only start drawing when the press lies inside the image pane
            if ( xOffset < boundsInScreen.getMinX() || xOffset > boundsInScreen.getMaxX() ) return;

            if ( yOffset < boundsInScreen.getMinY() || yOffset > boundsInScreen.getMaxY() ) return;

            // and only over an image
            if (imgView.getImage() == null) return;

            // Start point relative to the image pane. Presses outside the pane or with no image
            // return early, leaving is_drawing false after the last release.
            x1 = xOffset - boundsInScreen.getMinX();
            y1 = yOffset - boundsInScreen.getMinY();

            if (rect == null) {
                rect = new AmRect();
                rect.setColor(new Color(1, 0, 1, 1));
                rect.setFill(new Color(1, 0, 0, 0));
            }

            is_drawing = true;
        });

        ocrRangePane.setOnMouseDragged(event -> {

            if (!is_drawing) return;

            xOffset = event.getSceneX();
            yOffset = event.getSceneY();

            if (vpRange == null) {
                // This viewport is built once from the image drawn on first and then reused for every
                // later image.
                vpRange = loadAttach(null, img_list.get(selecterIndex), fxContApn1);
            }

            if (vpRange == null) return;

            double dstw = vpRange.getDstW();
            double orgw = vpRange.getOrgW();

            double dsth = vpRange.getDstH();
            double orgh = vpRange.getOrgH();

            // The dragged point is measured from the image view's own scene bounds, then clamped
            // below to 0 through its width and height minus 1.
            Bounds boundsInScreen = imgView.localToScene(imgView.getBoundsInLocal());
            double pt_x = xOffset - boundsInScreen.getMinX();
            double pt_y = yOffset - boundsInScreen.getMinY();

            log.trace(pt_x + " / " + pt_y);

            // clamp the point to the image bounds
            if (pt_x < 0) pt_x = 0;
            if (pt_y < 0) pt_y = 0;

            if (pt_x > boundsInScreen.getMaxX() - boundsInScreen.getMinX() - 1) pt_x = boundsInScreen.getMaxX()
                    - boundsInScreen.getMinX() - 1;
            if (pt_y > boundsInScreen.getMaxY() - boundsInScreen.getMinY() - 1) pt_y = boundsInScreen.getMaxY()
                    - boundsInScreen.getMinY() - 1;

            if (rect != null) {
                rect.detach();

                // Dragging up or left of the start point moves the origin to the point.
                double w = Math.abs(pt_x - x1);
                double h = Math.abs(pt_y - y1);

                // Example: a start of 100,80 dragged to 40,120 gives origin 40,80 and size 60 by
                // 40.
                rect.setRc(new Rc(Math.min(x1, pt_x), Math.min(y1, pt_y), w, h));
                rect.reattach(fxContApn1);

            }
        });

        ocrRangePane.setOnMouseReleased(event -> {

            // store the drawn rectangle scaled back to original image coordinates
            if (rect != null && is_drawing) {
                is_drawing = false;

                if (img_list.size() > selecterIndex && selecterIndex >= 0 && img_list.get(selecterIndex) != null) {
                    double ratio_x = img_list.get(selecterIndex).getWidth() / imgView.getFitWidth();
                    double ratio_y = img_list.get(selecterIndex).getHeight() / imgView.getFitHeight();

                    ratio_x = ratio_x == 0 ? 1 : ratio_x;
                    ratio_y = ratio_y == 0 ? 1 : ratio_y;

                    Rc rc2 = rect.getRc();

                    // Example: with both ratios 2, a drawn box 10,20,50,40 is stored as
                    // 20,40,100,80; only the selected index is overwritten.
                    Rc rc = new Rc(rc2.x*ratio_x, rc2.y*ratio_y, rc2.w*ratio_x, rc2.h*ratio_y);

                    ocr_range_list.set(selecterIndex, rc);
                }
            }
        });

    } // end of stageDragableMoveWindow

    /**
     * Puts a rectangle onto the given pane again and then repositions it from the viewport.
     */
    public void drawRect(AmRect rect, AnchorPane anchor, Viewport vp) {
        rect.detach(); // clear and draw
        rect.reattach(anchor);
        rect.resetDest(vp);
    }

    @SuppressWarnings("unchecked")
    public void read_json() {

        try {
            Gson gson = JsonUtil.createGson();

            Map<String, String> map = null;
            File f = new File("ocr_range.json");

            if (f.exists()) {
                try (Reader reader = Files.newBufferedReader(Paths.get("ocr_range.json"))) {
                    map = gson.fromJson(reader, Map.class); // convert JSON file to map
                }
            }
            if (map == null) {
                map = new HashMap<String, String>();
            }

            // Only ROIs present as keys in the file change; the rest keep their current range.
            for (int i = 0; i < roi_list.size(); i++)
                if ( map.containsKey( roi_list.get(i) )) {
                    String rc_string = map.get(roi_list.get(i));
                    Rc rc = null;
                    try {
                        // Each value must be four comma-separated integers; a decimal, fewer parts
                        // or a non-number throws, and the catch sets a zero range, as does any
                        // negative part.
                        String [] strArr1 = rc_string.split("[,]");
                        rc = new Rc(Integer.parseInt(strArr1[0]),
                                Integer.parseInt(strArr1[1]),
                                Integer.parseInt(strArr1[2]),
                                Integer.parseInt(strArr1[3]));

                        if (rc.x < 0 || rc.y < 0 || rc.w < 0 || rc.h < 0) {
                            rc.resize(0.0, 0.0, 0.0, 0.0);
                        }
                    } catch (Exception e) {
                        rc = new Rc(0.0, 0.0, 0.0, 0.0);
                        e.printStackTrace();
                    }

                    ocr_range_list.set( i, rc );
                }
        }

        catch (Exception ex) {
            // A file that fails to parse ends up here before the loop, leaving every range
            // unchanged.
            ex.printStackTrace();
        }
    }

    public void write_json() {

        try {
            Gson gson = JsonUtil.createGson();

            Map<String, String> map = null;
            File f = new File("ocr_range.json");

            // Loads the existing file first, so ranges saved for ROIs not listed now are kept. An
            // empty file holds none, and one that is no JSON object is replaced.
            if (f.exists()) {
                try (Reader reader = Files.newBufferedReader(Paths.get("ocr_range.json"))) {
                    map = gson.fromJson(reader, Map.class); // convert JSON file to map
                } catch (JsonParseException e) {
                    log.warn("ocr_range.json is replaced: " + e.getMessage());
                }
            }
            if (map == null) {
                map = new HashMap<String, String>();
            }


            for (int i = 0; i < roi_list.size(); i++) {
                // Unset zero ranges are not written, so they never replace a range stored earlier
                // under the same ROI name.
                if (ocr_range_list.get(i).toString().equals("0,0,0,0") == false) {
                    map.put(roi_list.get(i), ocr_range_list.get(i).toString());
                }
            }

            try (FileWriter writer = new FileWriter("ocr_range.json")) {
                // The map is turned into text and parsed back as a JsonObject before writing;
                // FileWriter truncates the file, so it holds only this map.
                String json_string = gson.toJson(map);
                JsonObject json   = gson.fromJson(json_string, JsonObject.class);

                gson.toJson(json, writer);
                writer.flush();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Closes the window containing the clicked button.
     * @param event
     */
    @FXML
    public void handleCloseButtonAction(ActionEvent event) {

        ((Stage) ((Button) event.getSource()).getScene().getWindow()).close();
    }

}
