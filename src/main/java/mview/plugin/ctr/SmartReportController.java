package mview.plugin.ctr;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mview.plugin.mod.EditingCell;
import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the report window: the patient data of a SmartReportDataModel and a lesion table
 * with one row per segmentation of its images.
 */
public class SmartReportController implements Initializable {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML Label fxPatientName;
	@FXML Label fxPatientId;
	@FXML Label fxPatientAge;
	@FXML Label fxStudyDate;
	@FXML Label fxModality;
	@FXML Label fxReportWriter;
	@FXML TableView<TableModel> fxLesionTable;
	/**
	 * The report's text fields, in the order of their menu numbers (0 to 4) for the comment
	 * editor.
	 */
	@FXML TextArea fxRightBreast;
	@FXML TextArea fxLeftBreast;
	@FXML TextArea fxRightAxilla;
	@FXML TextArea fxLeftAxilla;
	@FXML TextArea fxComment;

	/**
	 * The lesion rows shown in the table; pop-ups such as TissueWindow write into them.
	 */
	public ObservableList<TableModel> data = FXCollections.observableArrayList();

	private SmartReportDataModel smtDataModel = null;
	/**
	 * Label maps that index() searches to turn a descriptor into its category-map key.
	 */
	private final SmartReportCategoryDataModel categoryModel = new SmartReportCategoryDataModel();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// EditingCell column types: 1 position, 4 number list, 5 category, 0 plain text
		addColumn("Image", TableModel::getImage_number_P, 4);
		addColumn("Position", TableModel::getPosition, 1);
		addColumn("Size (cm)", TableModel::getSizeAsMm_UserDefined, 4);
		addColumn("Category", TableModel::getCategory, 5);
		addColumn("Nature", TableModel::getNature_P, 0);
		addColumn("Echo pattern", TableModel::getEcho_pattern_P, 0);
		addColumn("Shape", TableModel::getShape_P, 0);
		addColumn("Orientation", TableModel::getOrientation_P, 0);
		addColumn("Margin", TableModel::getMargin_P, 0);
		addColumn("Lesion boundary", TableModel::getLesion_boundary_P, 0);
		addColumn("Posterior", TableModel::getAcoustic_posterior_P, 0);
		// a double-click on a surrounding-tissue cell opens the tissue pop-up for that row
		TableColumn<TableModel, String> tissueCol = addColumn("Surrounding tissue", TableModel::getSurrounding_tissue_P, 0);
		tissueCol.setEditable(false);
		// This cell factory replaces the one addColumn set, adding the double-click.
		tissueCol.setCellFactory(c -> {
			EditingCell cell = new EditingCell(0);
			cell.setOnMouseClicked(e -> {
				// Clicks on empty rows below the data are ignored. getIndex is the row's position
				// in data.
				if (e.getClickCount() == 2 && !cell.isEmpty()) openTissueWindow(cell.getIndex(), e.getScreenX(), e.getScreenY());
			});
			return cell;
		});
		addColumn("Calcifications", TableModel::getCalcifications_P, 0);
		// The table shows data itself, so changes made by convertDataModel or the pop-ups appear
		// at once.
		fxLesionTable.setItems(data);
	}

	private TableColumn<TableModel, String> addColumn(String title, Function<TableModel, StringProperty> property, int columnType) {
		TableColumn<TableModel, String> col = new TableColumn<>(title);
		// The cell is bound to the row's own property, so writes to it show without a refresh.
		col.setCellValueFactory(cell -> property.apply(cell.getValue()));
		col.setCellFactory(c -> new EditingCell(columnType));
		fxLesionTable.getColumns().add(col);
		return col;
	}

	/**
	 * Shows the surrounding-tissue pop-up at the given screen point; it writes into row pos of data
	 * when it loses focus.
	 */
	void openTissueWindow(int pos, double x, double y) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/TissueWindow.fxml"));
			Stage stage = popup(loader);
			// The controller exists only after load, which popup has already called.
			TissueWindow tissue = loader.getController();
			tissue.setParent(this);
			tissue.setPos(pos);
			stage.setX(x);
			stage.setY(y);
			// Parent and row are set before the window shows, and afterInit runs last, once it is
			// showing.
			stage.show();
			tissue.afterInit();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the view into an undecorated window owned by the report window, not yet shown.
	 */
	private Stage popup(FXMLLoader loader) throws IOException {
		Parent root = loader.load();
		Stage stage = new Stage(StageStyle.UNDECORATED);
		// As an owned window the pop-up stays above the report window and closes with it.
		stage.initOwner(fxLesionTable.getScene().getWindow());
		stage.setScene(new Scene(root));
		return stage;
	}

	/**
	 * Opens the comment editor for the text field whose menu number (0 right breast, 1 left
	 * breast, 2 right axilla, 3 left axilla, 4 comment) the clicked button carries.
	 */
	@FXML
	void onPhrases(ActionEvent e) {
		// The button's user data must be the menu number as text, such as "2". Anything else
		// throws before a window opens.
		int menu = Integer.parseInt((String) ((Node) e.getSource()).getUserData());
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/CommentWrite.fxml"));
			Stage stage = popup(loader);
			CommentWriteController3 editor = loader.getController();
			editor.setParent(this);
			editor.setSmtDataModel(smtDataModel);
			editor.setInsertText(menu);
			editor.setList();
			stage.show();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The text field of a comment-editor menu number.
	 */
	TextArea field(int menu) {
		// A menu number outside 0 to 4 throws ArrayIndexOutOfBoundsException.
		return new TextArea[] { fxRightBreast, fxLeftBreast, fxRightAxilla, fxLeftAxilla, fxComment }[menu];
	}

	public void setSmtDataModel(SmartReportDataModel smtDataModel) {
		// The model must not be null. Each call adds another set of listeners.
		this.smtDataModel = smtDataModel;
		fxPatientName.setText(smtDataModel.getPatient());
		fxPatientId.setText(smtDataModel.getPatientId());
		fxPatientAge.setText(smtDataModel.getPatientAge());
		fxStudyDate.setText(smtDataModel.studyDataFormat());
		fxModality.setText(smtDataModel.getModality());
		fxReportWriter.setText(smtDataModel.getReportWriter());

		// the text fields show the model's findings and write edits back into it
		fxRightBreast.setText(smtDataModel.getRightBreastTextArea());
		fxLeftBreast.setText(smtDataModel.getLeftBreastTextArea());
		fxRightAxilla.setText(smtDataModel.getRightAxillaTextArea());
		fxLeftAxilla.setText(smtDataModel.getLeftAxillaTextArea());
		fxComment.setText(smtDataModel.getComment());
		// The listeners are added after setText, so loading the model's text does not write it
		// back into the model.
		fxRightBreast.textProperty().addListener((o, old, text) -> smtDataModel.setRightBreastTextArea(text));
		fxLeftBreast.textProperty().addListener((o, old, text) -> smtDataModel.setLeftBreastTextArea(text));
		fxRightAxilla.textProperty().addListener((o, old, text) -> smtDataModel.setRightAxillaTextArea(text));
		fxLeftAxilla.textProperty().addListener((o, old, text) -> smtDataModel.setLeftAxillaTextArea(text));
		fxComment.textProperty().addListener((o, old, text) -> smtDataModel.setComment(text));
	}

	/**
	 * Builds the lesion rows: one per BiRadsDataModel of each image model, numbered by the image's
	 * place in the list, then one per custom segmentation of that image.
	 */
	public void convertDataModel() {
		// Rebuilds from nothing; rows edited in the table are replaced.
		data.clear();
		List<BiRadsImageModel> listImgModel = smtDataModel.getListImgModel();
		if (listImgModel == null) return;

		for (int i = 0; i < listImgModel.size(); i++) {
			BiRadsImageModel imgModel = listImgModel.get(i);
			// 1-based, matching the image's position in the list.
			int imageNumber = i + 1;
			for (BiRadsDataModel biRads : imgModel.getListBiRadsDataModel()) {
				// Six flags, one for each SurroundingTissue constant after the first; ordinal 0
				// sets none. Ordinals 1 and 3 set tissue[0] and tissue[2], and ordinals above 6 do
				// not fit.
				int[] tissue = new int[6];
				for (BiRadsDataModel.SurroundingTissue t : biRads.getListSurroundingTissue()) {
					if (t.ordinal() > 0) tissue[t.ordinal() - 1] = 1;
				}
				Segmentation seg = biRads.getSegmentation();
				String category = biRads.getCategory().toString();
				// A lesion without a segmentation gets id 0.
				TableModel row = new TableModel(seg != null ? seg.getId() : 0, imageNumber,
						biRads.getAnatomicalPlane().ordinal(), biRads.getSizeAsMm_UserDefined(),
						biRads.getNature().ordinal(), biRads.getPositionString(), category, category,
						index(categoryModel.echopattern_map, biRads.getEchoPattern()),
						index(categoryModel.shape_map, biRads.getShape()),
						index(categoryModel.orientation_map, biRads.getOrientation()),
						index(categoryModel.margin_map, biRads.getMargin()),
						index(categoryModel.lesion_map, biRads.getLesionBoundary()),
						index(categoryModel.acoustic_map, biRads.getAcousticPosterior()), tissue,
						index(categoryModel.calcifications_map, biRads.getCalcification()),
						index(categoryModel.lymph_map, biRads.getLymphNode()),
						index(categoryModel.vascularity_map, biRads.getVascularity()));
				row.setSegmentation(seg);
				row.setImg(imgModel.getImg());
				data.add(row);
			}
			for (Segmentation customSeg : imgModel.getListCustomSeg()) {
				String category = imgModel.getCategory().toString();
				// A custom segmentation carries only its image's category. Every descriptor is 0,
				// "(Empty)", and every tissue flag is off.
				TableModel row = new TableModel(customSeg.getId(), imageNumber, 0, "", 0, "", category, category,
						0, 0, 0, 0, 0, 0, new int[6], 0, 0, 0);
				row.setSegmentation(customSeg);
				row.setImg(imgModel.getImg());
				data.add(row);
			}
		}
		log.trace("convertDataModel: {} rows", data.size());
	}

	/**
	 * The key of a descriptor's label in a category map, matched on the enum constant's name
	 * (NOT_PARALLEL is "Not parallel"); 0, "(Empty)", when none matches.
	 */
	private static int index(Map<Integer, String> map, Enum<?> value) {
		// NOT_PARALLEL is compared as "NOT PARALLEL", case ignored. A null value throws here.
		String name = value.name().replace('_', ' ');
		for (Map.Entry<Integer, String> e : map.entrySet()) {
			// With duplicate labels, the entry met first in the map's order wins.
			if (e.getValue().equalsIgnoreCase(name)) return e.getKey();
		}
		return 0;
	}

	/**
	 * Closes the report and shows the drawer window again.
	 */
	@FXML
	void onBack(ActionEvent e) {
		((Stage) fxLesionTable.getScene().getWindow()).close();
		// The null checks let the report close when there is no drawer window to return to.
		if (smtDataModel != null && smtDataModel.getBackStage() != null) {
			smtDataModel.getBackStage().show();
		}
	}
}
