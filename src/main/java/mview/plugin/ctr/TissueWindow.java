/*
 * Controller for a small window of six surrounding-tissue check boxes that sends the choices back
 * to one row of the parent report table. Each box's listener writes 1 or 0 into its own slot of
 * sur_data. afterInit then watches the window's focus and, when focus is lost, stores the array in
 * parent.data at index pos and closes the window, so setParent and setPos must be called before
 * that happens. Dragging the pane moves the window, dimmed while it moves.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class TissueWindow implements Initializable {

    @FXML
	private CheckBox tissueChkidx0;
    @FXML
	private CheckBox tissueChkidx1;
    @FXML
	private CheckBox tissueChkidx2;
    @FXML
	private CheckBox tissueChkidx3;
    @FXML
	private CheckBox tissueChkidx4;
	@FXML
	private CheckBox tissueChkidx5;

	@FXML
	private AnchorPane checkBoxSetPane;
	
	private Stage stage = null;
	private double xOffset = 0.0;
	private double yOffset = 0.0;
	private int pos = 0;
	
	private SmartReportController parent = null;
	
	public void setParent(SmartReportController src) {
		parent = src;
	}

	public ObservableList<TableModel> data = FXCollections.observableArrayList();

	/**
	 * Seven slots, but the check boxes write only slots 0 to 5, so slot 6 stays 0.
	 */
	private int[] sur_data = new int[7];

	/**
	 * Press records where the pointer sits inside the scene; drag moves the window so that point
	 * stays under the pointer at 0.8 opacity, and release restores full opacity.
	 */
	private void stageDragableMoveWindow() {
		checkBoxSetPane.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		checkBoxSetPane.setOnMouseDragged(event -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.8f);
		});

		checkBoxSetPane.setOnDragDone(event -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

		checkBoxSetPane.setOnMouseReleased(event -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		stageDragableMoveWindow();

		// Listeners fire only on changes, so a box already selected when loaded leaves its slot at
		// 0 until it is toggled.
		tissueChkidx0.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[0] = newVal ? 1 : 0;
		} );
		tissueChkidx1.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[1] = newVal ? 1 : 0;
		} );
		tissueChkidx2.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[2] = newVal ? 1 : 0;
		} );
		tissueChkidx3.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[3] = newVal ? 1 : 0;
		} );
		tissueChkidx4.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[4] = newVal ? 1 : 0;
		} );
		tissueChkidx5.selectedProperty().addListener((observable, oldVal, newVal) -> {
			sur_data[5] = newVal ? 1 : 0;
		} );
	}
	
	public void afterInit() {
		// Needs the pane to be in a scene with a window, since getScene() returns null before
		// that; each call adds one more focus listener.
		Stage stage2 = (Stage) checkBoxSetPane.getScene().getWindow();

		if (stage2 != null) {
			// On losing focus, store the selection in the parent's row and close
			stage2.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					// oldValue is the focus before the change, so true means focus was just lost.
					if(oldValue == true) {
						// The same array object is passed every time, and it goes to parent.data
						// rather than this class's data list, so pos must be a valid index in the
						// parent's list.
						parent.data.get(getPos()).setSurrounding_tissue(sur_data);
						stage2.close();
					}
				}
			});
		}

	}
	
	 public void setSpecialTable(TableView<TableModel> table) {
	    	
	    }

	/**
	 * Kept only for getData; the focus handler writes through parent.data instead.
	 */
	public void setData(ObservableList<TableModel> data) {
		this.data = data;
	}
	
	public ObservableList<TableModel> getData() {
		return data;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return pos;
	}

}
