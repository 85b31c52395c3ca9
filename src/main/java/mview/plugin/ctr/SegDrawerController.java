/*
 * Drives an image diagnosis screen. Images come from the host application through the plugin stub,
 * or from local JPG, PNG and .dcm files. Each image becomes a SingleDiagInfoModel in _listDiag
 * with its own Viewport, and one or two crop rectangles are found per image by scanning pixel
 * sums. For each checked image not yet diagnosed, runDiag sends its crops to the analysis server
 * as base64 PNGs scaled to ML_INPUT_SIZE_PX high, then maps the returned scores, polygons, disease
 * rectangles and heat maps back into image coordinates. _listDiag, _listCheckBoxSelected,
 * _listStrLength and _listStrPosition are parallel lists indexed the same way, and iCurrKey names
 * the image whose overlays busResEndProc puts on the shared pane. Loading runs as FX-thread
 * runnables posted by prepareDiag's background thread; these end in autoRun, whose worker thread
 * runs runDiag per image and then opens the report through normal.
 */
package mview.plugin.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.geom.Sz;
import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mod.UserModel;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.StudyModel;

import mview.plugin.bus.Dcm4che3ImgReader;
import mview.plugin.bus.MyFxResizedTracker;
import mview.plugin.ctr.BiRadsDataModel.Category;
import mview.plugin.mod.AmRect;
import mview.plugin.mod.AmText;
import mview.plugin.mod.Config;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.OCRAreaType;
import mview.plugin.mod.OCRBot;
import mview.plugin.mod.PrgsIndStkPn;
import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegDrawerController implements Initializable{
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	@FXML AnchorPane fxContApn;
	ToggleGroup tggr = new ToggleGroup();
	@FXML Button fxReloadBtn;
	@FXML Button fxSubmitBtn;
	@FXML Button fxApplyAllBtn;
	@FXML Button fxSetLenOCRBtn;
	@FXML Button fxSetPosOCRBtn;
	@FXML Label fxSttLbl1;
	@FXML ProgressBar fxPrgs;
	@FXML Label fxPrgsLbl1;
	@FXML Label fxPrgsLbl2;
	@FXML ListView<String> listView;
	/**
	 * Holds one flag per entry of _listDiag, true while that image's list check box is ticked.
	 * prepareDiag rebuilds it with true for every image and onBusDiagnosis walks its size, so it
	 * has to stay as long as _listDiag.
	 */
	private List<Boolean> _listCheckBoxSelected = new ArrayList<>();
	/**
	 * The image model that runDiag built for each _listDiag index, kept for the runs that do not
	 * send the image again.
	 */
	private Map<Integer, BiRadsImageModel> _mapDiagImgModel = new HashMap<>();
	@FXML CheckBox fxChkShowWeights;
	@FXML CheckBox fxChkShowDisArea;
	@FXML CheckBox fxChkShowGradCam;
	@FXML CheckBox fxChkSubmitWithImages;
	@FXML Label fxLbRoiCount;
	@FXML ComboBox<Integer> fxCBoxRoiCount;
	@FXML CheckBox fxChkShowPosOcrArea;
	@FXML CheckBox fxChkShowLenOcrArea;
	
	Config cfg = new Config();
	/**
	 * Both messengers post to the configured analysis server: this one to /reqDiag for each ROI in
	 * runDiag, the next one to /segmentResult for stored custom segmentations.
	 */
	private IPostMessenger _iPostAi = new HttpPostMessenger(cfg.getAiServerAddress(), "/reqDiag");
	private IPostMessenger _iPostCustomSeg= new HttpPostMessenger(cfg.getAiServerAddress(), "/segmentResult");
	/**
	 * Host interface taken from the plugin stub in receiveImagesFromMView; it stays null while the
	 * stub is not connected.
	 */
	private IRmiStubPduPlugin ipdu = null;
	/**
	 * iv shows the current viewport's image, and cv is the canvas layered above it, cleared on
	 * each redraw.
	 */
	private ImageView iv = new ImageView();  
	private Canvas cv = new Canvas();
	/**
	 * draw() sets this to true; the listener redraws and sets it back to false, so the next
	 * set(true) is again a change and fires the listener.
	 */
	private BooleanProperty redrawProp = new SimpleBooleanProperty(false);
	/**
	 * Read by onDraw: true makes it call vp.setImg before vp.setVp, false only calls vp.setVp.
	 */
	private boolean bImgUpdate = false;
	private MyFxResizedTracker resizeTracker = null;
	
	/**
	 * Index into _listAmRc of the crop rect grabbed on mouse press, or -1. The release handler
	 * writes that rect back to the image's crop list and resets this to -1.
	 */
	private int iSelectedCropRect = -1;
	
	private AmText amResTx = new AmText();
	
	/**
	 * Two crop-rect overlays, created in initialize and reused for every image. Entry i shows crop
	 * rect i of the current image, which caps the ROI count at two.
	 */
	private List<AmRect> _listAmRc = new ArrayList<>();
	
	// ***************************************** 진단 관련 변수
	//  State Event
	final int NO_ACT   = 0;
	final int RUN_BEG  = 1;
	final int ENC_REQ  = 2;
	final int RUN_REQ  = 3;
	final int RUN_RES  = 4;
	final int DEC_RES  = 5;
	final int OUT_RES  = 6;
	final int RUN_END  = 7;
	
	/**
	 * Study instance UID from the host, handed to the report data model in normal().
	 */
	private String _strStdInstUid = "";
	
	/**
	 * Host pixel spacing, put on every segmentation runDiag builds; a reported value of exactly 1
	 * on an axis keeps 0.08 instead.
	 */
	private double pxlspc_x = 0.08;
	private double pxlspc_y = 0.08;
	
	// ***************************************** 사용자 및 환자정보 변수
	private String _strPatientName = "";
	private String _strPatientId = "";
	private String _strPatientSex = "";
	private String _strPatientAge = "";
	private String _strModality = "";
	private String _strBodyPart = "";
	private String _strStudyDate = "";
	private String _strRefPhysicianName = "";
	private String _strInstitutionName = "";
	/**
	 * User report fetched from the host; when it is not null, afterInit does not load the images.
	 */
	private List<HashMap<String, String>> _mapUserReportToShow = null;
	/**
	 * Per-image OCR text, indexed like _listDiag. prepareDiag adds one entry to each list for
	 * every valid image, an empty string when no OCR runs.
	 */
	private List<String> _listStrPosition = null;
	private List<String> _listStrLength = null;

	// ***************************************** 머신런닝 진단 관련 변수
	private double ML_INPUT_SIZE_PX = 384;
	/**
	 * Sent as userId with every diagnosis request.
	 */
	private String strUserId = "demo_user";
	/**
	 * Passed to each segmentation's setAxisVisible when busResEndProc attaches it.
	 */
	private boolean _bCreateTumorWidthArrow = false;
	/**
	 * Rebuilt by each onBusDiagnosis run; the submit button builds one from bare image models when
	 * it is still null.
	 */
	private BiRadsStudyModel _biRadsStudyModel = null;
	/**
	 * Segmentation ids restart at 0 per run and step by two per segmentation.
	 */
	private int _iSegId = 0;
	/**
	 * Shared by the segments of one image that uses two ROIs, and moved on after each such image.
	 */
	private int _iGroupId = 1;
	
	// ***************************************** OCR
	private OCRBot _ocrBot = new OCRBot();
	// Length OCR area
	private AmRect _amRcAreaLenOCR = new AmRect();
	/**
	 * While set, mouse press, drag and release on the pane draw the length OCR area instead of
	 * moving crop rects or panning. The release stores the area and clears the flag.
	 */
	private boolean _bEditRcAreaLenOCR = false;
	/**
	 * Keeps the length area given to addOcrType and hands it back for a viewport, in screen or
	 * image coordinates.
	 */
	private OCRAreaType _lengthOcrType = new OCRAreaType("LengthTextArea");
	// Position OCR area
	private AmRect _amRcAreaPosOCR = new AmRect();
	private boolean _bEditRcAreaPosOCR = false;
	private OCRAreaType _positionOcrType = new OCRAreaType("PositionTextArea");
	// OCR
	private boolean _bUseEasyOcr = true;
	private String _strOcrIp ="";
	private String _strOcrPort="";
	
	// ***************************************** sign in ui
	private UserModel _userModel = new UserModel();	
	/**
	 * Created in afterInit; onContApnResized calls reallocate on it.
	 */
	protected PrgsIndStkPn prgsiStkpn = null;
	
	/**
	 * Folder the open dialogs start in. initialize sets it to the working directory when empty,
	 * and the dialogs fall back to that directory when the folder no longer exists.
	 */
	private String lastDir;

	public PrgsIndStkPn getPrgsIndStkPn() {
		return prgsiStkpn;
	}
	
	/**
	 * Runtime.exit ends the whole JVM with status 0, not just this window.
	 */
	public void closeApp() {
		log.trace("Stage is closing");
		Runtime.getRuntime().exit(0);
	}
	
	/**
	 * Wires every listener and overlay. iCurrKey is still -1 here, so handlers that need an image
	 * return early until prepareDiag has run.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		// listView 설정
		listView.setMouseTransparent(false);
		listView.setFocusTraversable(true);
		// List items are the string form of _listDiag indexes. Choosing one that differs from
		// iCurrKey makes it current, copies its ROI count to the combo box and redraws its
		// overlays.
		listView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<String>() {
		    public void onChanged(ListChangeListener.Change<? extends String> c) {
		        while(c.next()) {
		            if (c.wasAdded()) {
		            	c.getAddedSubList().stream().forEach(item -> {
		            		if (!Integer.toString(iCurrKey).equals(item) ) {
		            			log.trace( "clicked on " + item);
			            		iCurrKey = EtcUtil.safeCastInt( item);
			            		SingleDiagInfoModel diagInfo = _listDiag.get(iCurrKey);
			            		// When this changes the combo box value, the combo listener
			            		// further down also stores the count and redraws.
			            		fxCBoxRoiCount.setValue(diagInfo.getRoiCount());
			            		busResEndProc( iCurrKey);
		            		}
	            		});
		            }
		            if (c.wasRemoved()) {
		            	c.getRemoved().stream().forEach(item -> {
		            		log.trace("Removed: " + item);
		            		}
		            	);
		            }
		        }
		    }
		});

		
		// Black fill shows behind the image wherever the viewport does not cover the pane.
		fxContApn.setStyle("-fx-background-color:#000000;");
		fxContApn.getChildren().add(iv);
		// The canvas is added after the image view so it is drawn on top of it.
		fxContApn.getChildren().add(cv);
		
		// Every pane resize re-fits the image, canvas and overlays of the current image.
		resizeTracker = new MyFxResizedTracker( fxContApn);
		resizeTracker.tracking(new MyFxResizedTracker.IResizedTracker() {
			@Override
			public void onResized(double w, double h) {
				onContApnResized(w, h, iCurrKey);
			}
		});

		// The three overlay check boxes act as one exclusive choice: each clears the other two.
		// bForceShowAmRc keeps crop rects visible while an overlay is shown, even after
		// segmentations exist.
		bShowDisWeight = fxChkShowWeights.isSelected();
		bShowDisRc = fxChkShowDisArea.isSelected();
		fxChkShowWeights.setOnAction(ActionEvent->{
			bShowDisWeight = fxChkShowWeights.isSelected();
			fxChkShowDisArea.setSelected(false);
			fxChkShowGradCam.setSelected(false);
			bShowDisRc = false;
			bForceShowAmRc = bShowDisWeight;
			busResEndProc( iCurrKey);
		});
		fxChkShowDisArea.setOnAction(ActionEvent->{
			bShowDisRc = fxChkShowDisArea.isSelected();
			fxChkShowWeights.setSelected(false);
			fxChkShowGradCam.setSelected(false);
			bShowDisWeight = false;
			bForceShowAmRc = bShowDisRc;
			busResEndProc( iCurrKey);
		});
		fxChkShowGradCam.setOnAction(ActionEvent->{
			fxChkShowWeights.setSelected(false);
			fxChkShowDisArea.setSelected(false);
			bShowDisRc = false;
			bShowDisWeight = false;
			// GradCam state is read from the check box itself wherever it is needed; no field
			// mirrors it.
			bForceShowAmRc = fxChkShowGradCam.isSelected();
			busResEndProc( iCurrKey);
		});
		fxChkShowLenOcrArea.setOnAction(ActionEvent->{
			if( fxChkShowLenOcrArea.isSelected())
				_amRcAreaLenOCR.show();
			else
				_amRcAreaLenOCR.hide();
			});
		fxChkShowPosOcrArea.setOnAction(ActionEvent->{
			if( fxChkShowPosOcrArea.isSelected())
				_amRcAreaPosOCR.show();
			else
				_amRcAreaPosOCR.hide();
			});
		
		// The two choices match the two crop-rect overlays in _listAmRc.
		fxCBoxRoiCount.setItems(FXCollections.observableArrayList(1, 2));
		fxCBoxRoiCount.getSelectionModel().selectedItemProperty()
			.addListener((observ, oldVal, newVal)->{
				// Writes the choice to the current image, so busResEndProc and runDiag use that
				// many crop rects.
				SingleDiagInfoModel diagInfo = _listDiag.get(iCurrKey);
				diagInfo.setRoiCount( newVal);
				log.trace( "Roi count ComboBox oldval: " + oldVal + ", newVal: " + diagInfo.getRoiCount());
				busResEndProc( iCurrKey);
			});
		
		// Primary-button presses go to the click handler; any button then triggers a redraw of the
		// current image.
		fxContApn.setOnMousePressed(e->{
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseClick(e.getX(), e.getY());
            }
			
			busResEndProc( iCurrKey);
		});
		fxContApn.setOnMouseDragged(e->{
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseDrag(e.getX(), e.getY());
            }
		});
		fxContApn.setOnMouseReleased(e->{
			if(e.getButton().equals(MouseButton.PRIMARY)){
				onContApnMouseRelease();
            }
			
			busResEndProc( iCurrKey);
		});
		// The scroll delta goes straight to the viewport zoom.
		fxContApn.setOnScroll((e) -> {
			onContApnMouseWheel(e.getDeltaY(), e.getX(), e.getY());
        });
		
		redrawProp.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					GraphicsContext gc = cv.getGraphicsContext2D();
					double cw = cv.getWidth();
					double ch = cv.getHeight();
					gc.clearRect(0, 0, cw, ch);
					onDraw(gc, cw, ch);
				}
                // Runs for both true and false events. Setting false inside the listener fires it
                // once more with newValue false, which draws nothing and causes no further change.
                redrawProp.set(false);
			}
		});

		// Without a diagnosis run, the report opens with one bare image model per image.
		fxSubmitBtn.setOnAction(e->{
			if( _biRadsStudyModel == null) {
				buildBiRadsAsDummy();
			}
			normal();
		});
		
		// With no images loaded it first asks the host for them; prepareDiag's own loading ends by
		// calling autoRun.
		fxApplyAllBtn.setOnAction(e->{
			disableAllControls();
			if( _listDiag.size() == 0) {
				prepareDiag( null);
			}
			onBusDiagnosis( null);
		});
		
		// Two OCR area overlays, green outline for length and magenta for position, with a fully
		// transparent fill and no handles.
		_amRcAreaLenOCR.setRc( new Rc(0, 0, 200, 300));
		_amRcAreaLenOCR.setShowHandlePoints( false);
		_amRcAreaLenOCR.setColor( new Color(0, 1, 0, 1));
		_amRcAreaLenOCR.setFill( new Color(1, 0, 0, 0));
		_amRcAreaLenOCR.reattach( fxContApn);		// 화면에 붙임
		
		_amRcAreaPosOCR.setRc( new Rc(0, 0, 200, 300));
		_amRcAreaPosOCR.setShowHandlePoints( false);
		_amRcAreaPosOCR.setColor( new Color(1, 0, 1, 1));
		_amRcAreaPosOCR.setFill( new Color(1, 0, 0, 0));
		_amRcAreaPosOCR.reattach( fxContApn);		// 화면에 붙임
		
		// Enters length-area edit mode: the next press, drag and release on the pane defines the
		// area, and only the four OCR controls stay enabled.
		fxSetLenOCRBtn.setOnAction(e->{
			log.trace( "BreastUsController.fxSetLenOCRBtn click");
			_bEditRcAreaLenOCR = true;
			_bEditRcAreaPosOCR =false;
			_amRcAreaLenOCR.show();
			fxChkShowLenOcrArea.setSelected( true);
			_trLaterUpdate_runPrgs( 0, "Draw a rectangle to specify the length OCR area.");
			
			disableAllControls();
			fxSetLenOCRBtn.setDisable( false);
			fxSetPosOCRBtn.setDisable( false);
			fxChkShowPosOcrArea.setDisable( false);
			fxChkShowLenOcrArea.setDisable( false);
		});
		
		fxSetPosOCRBtn.setOnAction(e->{
			log.trace( "BreastUsController.fxSetPosOCRBtn click");
			_bEditRcAreaPosOCR = true;
			_bEditRcAreaLenOCR = false;
			_amRcAreaPosOCR.show();
			fxChkShowPosOcrArea.setSelected( true);
			_trLaterUpdate_runPrgs( 0, "Draw a rectangle to specify the position OCR area.");
			
			disableAllControls();
			fxSetLenOCRBtn.setDisable( false);
			fxSetPosOCRBtn.setDisable( false);
			fxChkShowPosOcrArea.setDisable( false);
			fxChkShowLenOcrArea.setDisable( false);
		});
		
		// Style of the on-screen result text; runDiag copies it into each image's own text object.
		amResTx.setColor(Color.AQUA);
		amResTx.setFontFamily( "Arial");
		amResTx.setFontWeight( FontWeight.BOLD);
		amResTx.setTextSize( 13);
		
		// Their on-screen position is set later: busResEndProc detaches both overlays and
		// reattaches up to the image's ROI count of them.
		AmRect amRc = new AmRect();
		amRc.attach( fxContApn, 0, 0, -400, -300);
		amRc.setShowHandlePoints( true);
		_listAmRc.add( amRc);
		
		AmRect amRc1 = new AmRect();
		amRc1.attach( fxContApn, 0, 0, -400, -300);
		amRc1.setShowHandlePoints( true);
		_listAmRc.add( amRc1);
		
		_trLaterUpdate_runPrgs( 0, "");
		
		if (lastDir==null || lastDir.isEmpty())
			lastDir = System.getProperty("user.dir");

		// listView의 아이템 설정
		listView.setCellFactory(param -> new ListCell<String>() {
            // Cells are rebuilt from state on every update, so the check box and colours come from
            // _listCheckBoxSelected and the diagnosis results, not from the cell.
            public void updateItem(String name, boolean empty) {
                super.updateItem( name, empty);
                if (empty) {
                    setText(null);
                    setGraphic(null);
                    setStyle( "");
                } else {
                	int index = Integer.parseInt( name);
                	SingleDiagInfoModel diagInfo = _listDiag.get(index);
                	Viewport vp = diagInfo.getViewport();
                	Image imgDcm = SwingFXUtils.toFXImage(vp.getImgFirst().getBi(), null);
                	ImageView imageView = new ImageView();
                	imageView.setImage(imgDcm);
                	imageView.setPreserveRatio(true);
                	imageView.setFitWidth(70.0);
                	
                	String strLength = "";
                	String strPosition = "";
                	// OCR text is shown only when both lists already hold an entry for this index.
                	if( _listStrLength.size() > index && _listStrPosition.size() > index) {
                		strLength = _listStrLength.get( index);
                		strPosition = _listStrPosition.get( index);
                	}
                	
                	// 아이템의 텍스트 스타일 설정
                	String strMal = "";
                	String strStyle = "";
                	Color colorText = Color.BLACK;
                	// A diagnosed item shows D and M percentages truncated to integers: disease
                	// 0.876 and malignancy 0.42 give "D87,M42". Its colour comes from the category
                	// of the image model at the same index in _biRadsStudyModel, which
                	// onBusDiagnosis fills in list order.
                	if (diagInfo.getDiagDone() ) {
                		List<BiRadsImageModel> listImgModel = _biRadsStudyModel.getListImgModel();
                		BiRadsImageModel imgModel = listImgModel.get( index);
                		int iDis = (int)(diagInfo.getDisease() * 100);
                		int iMal = (int)(diagInfo.getMalignant() * 100);
						strMal = "D" + Integer.toString(iDis) + ",M" + Integer.toString(iMal);
                		log.trace( "listView item name: " + name);
                		log.trace( "listView item text: " + strMal);
                		
        				Category category = imgModel.getCategory();
        				String strCategory = category.toString();
        				// C4 and C4A share orange; a category not listed here gets blue text
        				// instead of a background colour.
        				if( Category.C5.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(red, 10%);";
        				}
        				else if( Category.C4.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(orange, 10%);";
        				}
        				else if( Category.C4C.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(#A52A2A, 10%);";
        				}
        				else if( Category.C4B.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(#D2691E, 10%);";
        				}
        				else if( Category.C4A.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(orange, 10%);";
        				}
        				else if( Category.C3.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(green, 10%);";
        				}
        				else if( Category.C2.toString().equals( strCategory)) {
        					strStyle = "-fx-control-inner-background: derive(yellow, 10%);";
        				}
        				else {
        					strStyle = "-fx-text-fill: blue;";
        				}
                	}
                	else {
                		setStyle( "");
                	}
                	
                	// 아이템에 체크박스 추가
                	CheckBox check = new CheckBox();
                	check.setId(name);
                	// Each update makes a new check box; its id holds the index, so the handler
                	// writes the state back to the right slot of _listCheckBoxSelected.
                	check.setSelected(_listCheckBoxSelected.get(index));
                	check.setOnAction(event->{
                		CheckBox chBox = (CheckBox)event.getSource();  
                		int id = Integer.parseInt( chBox.getId());
                		if ( chBox.isSelected()){  
                			_listCheckBoxSelected.set(id, true);
                			log.trace( "CheckBox " + id + " Checked.");
                		}
                		else{  
                			_listCheckBoxSelected.set(id, false);
                			log.trace( "CheckBox " + id + " Unchecked.");
                		}
                	});
                	HBox hbox = new HBox(check, imageView);
                    hbox.setSpacing( 10);
                    hbox.setAlignment(Pos.CENTER_LEFT);
                    
                    // 아이템의 텍스트
                    setTextFill( colorText);
                    setStyle( strStyle);
                    // Three text lines: length OCR, position OCR, then the scores, each of which
                    // can be empty.
                    setText( strLength + "\n" +
                    		strPosition + "\n" + strMal
                    		);
                    setGraphic( hbox);
                }
            }
        });
	}
	
	/**
	 * The controls stay disabled until onBusDiagnosis's closing runnable activates them again.
	 */
	public void autoRun() {
		disableAllControls();
		onBusDiagnosis( null);
	}
	
	/**
	 * Callable from any thread: both updates are queued on the FX thread.
	 */
	public void _trLaterUpdate_runPrgs( double d, String s) {
		Platform.runLater( () -> {
			fxPrgs.setProgress( d);
			fxSttLbl1.setText( s);
		});
	}
	
	/**
	 * Upper-cases the text, turns spaces into underscores and drops parentheses, so "Oval (Round)"
	 * becomes "OVAL_ROUND".
	 */
	public String replaceEnum(String text) {
		return text.toUpperCase().replace(" ", "_").replace("(", "").replace(")", "");
	}
	
	/**
	 * Turns each object of massList into a TableModel appended to dataList. Most keys are
	 * required: a missing one makes get return null and the call throws, and every integer field
	 * goes through Integer.parseInt. img_num_list, modifiableCategory and the column-check flags
	 * are optional.
	 */
	public void loadTableModel(JsonArray massList, List<TableModel> dataList) {
		ArrayList<Integer> intGroupIdxList= new ArrayList<>();
		boolean img_num_list_exist = false;
		for (int i = 0; i < massList.size(); i++) {
			JsonObject object = (JsonObject) massList.get(i);
			String strSegId = object.get("segment_id").getAsString().replace("\"","");
			String strImgNum1 = object.get("img_num").getAsString().replace("\"","");
			// img_num2 and anatomical_plane are read with toString, so a JSON string keeps its
			// quotes until the replace strips them, while a number comes through unchanged.
			String strImgNum2 = object.get("img_num2").toString().replace("\"","");
			String strImgNumList = null;
			// A missing img_num_list throws inside the try and only clears the flag, so the table
			// model keeps its own default list.
			try {
				strImgNumList = object.get("img_num_list").getAsString().replace("\"","");
				img_num_list_exist=true;
			}catch(Exception ex) {
				img_num_list_exist=false;
			}

			String strAnatomicalPlane = object.get("anatomical_plane").toString().replace("\"","");
			String strSize = object.get("size").getAsString().replace("\"","");
			String strNature = object.get("nature").getAsString().replace("\"","");
			String strPosition = object.get("position").getAsString().replace("\"","");
			String strCategory = object.get("category").getAsString().replace("\"","");
			String strModifiableCategory = "";
			// Without modifiableCategory, the modifiable category starts as the server category.
			try {
				strModifiableCategory = object.get("modifiableCategory").getAsString().replace("\"","");
			}catch(Exception ex) {
				strModifiableCategory = strCategory; 
			}
			String strEchoPattern = object.get("echo_pattern").getAsString().replace("\"","");
			String strShape = object.get("shape").getAsString().replace("\"","");
			String strOrientation = object.get("orientation").getAsString().replace("\"","");
			String strMargin = object.get("margin").getAsString().replace("\"","");
			String strLesionBoundary = object.get("lesion_boundary").getAsString().replace("\"","");
			String strAcousticPosterior = object.get("acoustic_posterior").getAsString().replace("\"","");
			String strTissue = object.get("tissue").getAsString().replace("\"","");
			String strCalcifications = object.get("calcifications").getAsString().replace("\"","");
			String strLymphNodes = object.get("lymph_nodes").getAsString().replace("\"","");
			String strVascularity = object.get("vascularity").getAsString().replace("\"","");
			String strGroupIdx = object.get("groupIdx").getAsString().replace("\"","");
			
			int intSegId = Integer.parseInt(strSegId);
			int intImgNum = Integer.parseInt(strImgNum1);
			int intImgNum2 = Integer.parseInt(strImgNum2);
			int intAnatomicalPlane = Integer.parseInt(strAnatomicalPlane);
			int intNature = Integer.parseInt(strNature);
			int intEchoPattern = Integer.parseInt(strEchoPattern);
			int intShape = Integer.parseInt(strShape);
			int intOrientation = Integer.parseInt(strOrientation);
			int intMargin = Integer.parseInt(strMargin);
			int intLesionBoundary = Integer.parseInt(strLesionBoundary);
			int intAcousticPosterior = Integer.parseInt(strAcousticPosterior);
			int intCalcifications = Integer.parseInt(strCalcifications);
			int intLymphNodes = Integer.parseInt(strLymphNodes);
			int intVascularity = Integer.parseInt(strVascularity);
			int intGroupIdx = Integer.parseInt(strGroupIdx);
			
			boolean echopatternChk = true;
			boolean shapeChk = true;
			boolean orientationChk = true;
			boolean marginChk = true;
			boolean lesionBoundaryChk = true;
			boolean acousticPosteriorChk = true;
			boolean surroundingTissueChk = true;
			boolean calcificationsChk = true;
			boolean lymphNodesChk = true;
			boolean vascularityChk = true;
			
			//READONLY 데이터 로딩
			try {
				echopatternChk = object.get("echopatternColumnCheck").getAsBoolean();
				shapeChk= object.get("shapeColumnCheck").getAsBoolean();
				orientationChk= object.get("orientationColumnCheck").getAsBoolean();
				marginChk = object.get("marginColumnCheck").getAsBoolean();
				lesionBoundaryChk = object.get("lesionBoundaryColumnCheck").getAsBoolean();
				acousticPosteriorChk = object.get("acousticPosteriorColumnCheck").getAsBoolean();
				surroundingTissueChk = object.get("surroundingTissueColumnCheck").getAsBoolean();
				calcificationsChk = object.get("calcificationsColumnCheck").getAsBoolean();
				lymphNodesChk = object.get("lymphNodesColumnCheck").getAsBoolean();
				vascularityChk = object.get("vascularityColumnCheck").getAsBoolean();
			}catch(Exception e) {
				
			}
			
			//Surrounding tissue 담기 위한 배열
			String newText = strTissue.replace(" ", "").replace("(", "").replace(")", "");
	        // Tissue codes are comma-separated once spaces and parentheses are removed. "DC, E"
	        // marks slots 1 and 3, "EMPTY" marks slot 0, and unknown codes are ignored.
	        String[] splitText = newText.split(",");
	        int[] sur_list = new int[7];

	        for (int j = 0; j < splitText.length; j++) {
	            switch (splitText[j]) {
	            case "DC":
	                sur_list[1] = 1;
	                break;
	            case "CLC":
	            	sur_list[2] = 1;
	                break;
	            case "E":
	            	sur_list[3] = 1;
	                break;
	            case "AD":
	            	sur_list[4] = 1;
	                break;
	            case "ST":
	            	sur_list[5] = 1;
	                break;
	            case "SRI":
	            	sur_list[6] = 1;
	                break;
	            case "EMPTY":
	            	sur_list[0] = 1;
	                break;
	            }
	        }
	        
	        // Without segList the segmentation keeps area 1, an empty vertex list and fresh
	        // points. With several entries, only the last one's values remain.
	        JsonArray segList = (JsonArray)object.get("segList");
	        
	        Type vtxType = new TypeToken<ArrayList<Pt>>(){}.getType();
			Type ptType = new TypeToken<Pt>(){}.getType();
			
	        List<Pt> vtx = new ArrayList<>();
			double area = 1;
			Pt pt1 = new Pt();
			Pt pt2 = new Pt();

			Pt pixelSpacing = new Pt();
	        
			//Segmentation 객체를 생성한 후 표에 삽입
			if(segList !=null) {
		        for(int k=0;k < segList.size();k++) {
		        	JsonObject seg_object = (JsonObject) segList.get(k);
		        	// These values are JSON strings that themselves hold JSON. A stored [{"x":1}]
		        	// prints here as "[{\"x\":1}]"; removing escaped newlines and backslashes,
		        	// then the first and last character, leaves [{"x":1}] for Gson.
		        	String vtxStr = seg_object.get("vtx").toString();

					area = seg_object.get("area").getAsDouble();
					String pt1Str = seg_object.get("pt1").toString();
					String pt2Str = seg_object.get("pt2").toString();
					String spacingStr = seg_object.get("pixelSpacing").toString();
					
					vtxStr = vtxStr.replace("\\n", "");
					vtxStr = vtxStr.replace("\\", "");
					vtxStr = vtxStr.substring(1, vtxStr.length()-1);

					pt1Str = pt1Str.replace("\\n", "");
					pt1Str = pt1Str.replace("\\", "");
					pt1Str = pt1Str.substring(1, pt1Str.length()-1);

					pt2Str = pt2Str.replace("\\n", "");
					pt2Str = pt2Str.replace("\\", "");
					pt2Str = pt2Str.substring(1, pt2Str.length()-1);

					// The spacing string only has its backslashes and outer quotes removed.
					spacingStr  = spacingStr.replace("\\", "");
					spacingStr = spacingStr.substring(1, spacingStr.length()-1);

					vtx = new Gson().fromJson(vtxStr, vtxType);
					pt1 = new Gson().fromJson(pt1Str, ptType);
					pt2 = new Gson().fromJson(pt2Str, ptType);

					pixelSpacing = new Gson().fromJson(spacingStr, ptType);
		        }
			}
			Segmentation seg = new Segmentation(vtx,area,pt1,pt2);
			seg.setPixelSpacing(pixelSpacing.x, pixelSpacing.y);
			seg.setVtx(vtx);
			
			// Both the modifiable and the original category are kept.
			TableModel tm = new TableModel(intSegId,intImgNum,intAnatomicalPlane,strSize,intNature,strPosition,strModifiableCategory,strCategory,intEchoPattern,intShape,intOrientation,intMargin,intLesionBoundary,intAcousticPosterior,sur_list,intCalcifications,intLymphNodes,intVascularity);
			tm.setImage_number2(intImgNum2);
			if(img_num_list_exist) {
				tm.getImage_number_list_P().set(strImgNumList);
			}
			tm.setGroup_number(intGroupIdx);
			intGroupIdxList.add(intGroupIdx);
			tm.setSegmentation(seg);
			
			tm.setEcho_pattern_B(new SimpleBooleanProperty(echopatternChk));
			tm.setShape_B(new SimpleBooleanProperty(shapeChk));
			tm.setOrientation_B(new SimpleBooleanProperty(orientationChk));
			tm.setMargin_B(new SimpleBooleanProperty(marginChk));
			tm.setLesion_boundary_B(new SimpleBooleanProperty(lesionBoundaryChk));
			tm.setAcoustic_posterior_B(new SimpleBooleanProperty(acousticPosteriorChk));
			tm.setSurrounding_tissue_B(new SimpleBooleanProperty(surroundingTissueChk));
			tm.setCalcifications_B(new SimpleBooleanProperty(calcificationsChk));
			tm.setLymph_nodes_B(new SimpleBooleanProperty(lymphNodesChk));
			tm.setVascularity_B(new SimpleBooleanProperty(vascularityChk));
			
			dataList.add(tm);
		}
	}
	
	/**
	 * Any failure, such as a missing key or a non-primitive value, gives an empty string and logs
	 * the key.
	 */
	public String loadException(JsonObject jsonobject,String loadVar) {
		try {
			return jsonobject.get(loadVar).getAsString();
		}
		catch(Exception ex) {
			log.trace("error: " + loadVar);
			return "";
		}
	}
	
	/**
	 * Sizes the canvas to the pane, creates the progress pane, then asks the host for its images.
	 * Without a connection, prepareDiag asks the host again and returns when that also gives null.
	 */
	public void afterInit() {
		fxContApn.autosize();
		double aw = fxContApn.getWidth();
		double ah = fxContApn.getHeight();
		cv.setLayoutX( 0);
		cv.setLayoutY( 0);
		cv.setWidth( aw);
		cv.setHeight( ah);
		
		prgsiStkpn = new PrgsIndStkPn( fxContApn, 300, 300);
		prgsiStkpn.hide();
		
		// DICOM 받아서 Viewport 생성해서 붙이기
		List<DicomImage> dcmImgs = receiveImagesFromMView();
		// A host report to show skips loading the images.
		if( _mapUserReportToShow == null) {
			prepareDiag( dcmImgs);
		}
	}
	
	/**
	 * Detaches every image's segmentations, result views and disease rects, releases the
	 * viewports, and empties _listDiag, the list view and the check box flags. The overlay flags
	 * are reset from the check boxes; prepareDiag fills everything again.
	 */
	public void release() {
		iv.setImage( null);
		for( SingleDiagInfoModel diagInfo : _listDiag) {
			Viewport vp = diagInfo.getViewport();
			if( vp != null) {
				vp.release();
			}
			vp = null;
			diagInfo.setDiagDone( false);
			diagInfo.setDisease( -1);
			diagInfo.setMalignant( 0);
			
			for( Segmentation seg : diagInfo.getSegList()) {
				seg.detachGui();
			}
			for( ImageView imgView : diagInfo.getImgViewSegList()) {
				fxContApn.getChildren().remove( imgView);
			}
			diagInfo.getSegList().clear();
			for( ImageView imgView : diagInfo.getImgViewGradCamList()) {
				fxContApn.getChildren().remove( imgView);
			}
			
			for( AmRect amRcDis : _amRcDisRc) {
				amRcDis.detach();
			}
			_amRcDisRc.clear();
		}
		
		_listDiag.clear();
		// With iCurrKey at -1, the mouse, resize and draw handlers return early until new images
		// are loaded.
		iCurrKey = -1;
		roi_x1 = 0;
		roi_y1 = 0;
		_amRcDisRc.clear();
		
		bShowDisWeight = fxChkShowWeights.isSelected();
		bShowDisRc = fxChkShowDisArea.isSelected();
		bForceShowAmRc = bShowDisRc || bShowDisWeight || fxChkShowGradCam.isSelected();
		
		listView.getItems().clear();
		_listCheckBoxSelected.clear();
		
		amResTx.detach();
	}
	
	/**
	 * Opens one local image. JPG and PNG are read with ImageIO and wrapped as a DicomImage, .dcm
	 * goes through openLocalFile, and any other name gives an empty list. Each extension test
	 * matches the text anywhere in the lower-cased name. A cancelled dialog changes nothing.
	 */
	@FXML
	void onFileOpen( ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select Local File...");

		String sdir = lastDir;
		File fdir = sdir != null ? new File(sdir) : null;
		if (fdir == null || !fdir.exists()) {
			fdir = new File(System.getProperty("user.dir"));
		}
		fileChooser.setInitialDirectory(fdir);

		Stage stg = (Stage) fxContApn.getScene().getWindow();
		File f = fileChooser.showOpenDialog(stg);
		// 선택 취소
		if( f == null)
			return;
		
		// The next dialog starts in the chosen file's folder.
		lastDir = f.getParent();
		
		release();
		
		// Loading is queued on the FX thread after release; refresh sends the pane size again so
		// the new current image is fitted.
		Platform.runLater( ()->{
			List<DicomImage> dcmImgs = new ArrayList<>();
			if (f.getName().toLowerCase().indexOf(".jpg") > -1 || f.getName().toLowerCase().indexOf(".png") > -1) {
				try {
					BufferedImage bi = ImageIO.read(f);
					if( bi != null) {
						dcmImgs.add( new DicomImage( bi, null, f.getAbsolutePath()));
					}
				} 
				catch (IOException e1) {
					_trLaterUpdate_runPrgs( 0, "Cannot read " + f.getName() + ": " + e1.getMessage());
				}
			} 
			else if (f.getName().toLowerCase().indexOf(".dcm") > -1) {
				DicomImage dcmImg = openLocalFile( f);
				if( dcmImg != null) {
					dcmImgs.add( dcmImg);
				}
			}
			
			prepareDiag( dcmImgs);
			
			resizeTracker.refresh();
		});
	}
	
	/**
	 * Works like onFileOpen, but loads every matching file directly in the chosen folder.
	 * Subfolders are skipped, and unreadable images only update the status text.
	 */
	@FXML
	void onFolderOpen( ActionEvent e) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Select Local Folder...");

		String sdir = lastDir;
		File fdir = sdir != null ? new File(sdir) : null;
		if (fdir == null || !fdir.exists()) {
			fdir = new File(System.getProperty("user.dir"));
		}
		dirChooser.setInitialDirectory(fdir);

		Stage stg = (Stage) fxContApn.getScene().getWindow();
		File fDir = dirChooser.showDialog(stg);
		// 선택 취소
		if( fDir == null)
			return;
		
		// Stores the chosen folder's parent, so the next dialog starts one level above it.
		lastDir = fDir.getParent();
		
		log.trace( fDir.getPath());
		
		release();
		
		Platform.runLater( ()->{
			List<DicomImage> dcmImgs = new ArrayList<>();
			// Files are taken in the order listFiles returns, which the File API does not define,
			// and _listDiag follows that order.
			for (final File fileEntry : fDir.listFiles()) {
				if( !fileEntry.isDirectory()) {
					if (fileEntry.getName().toLowerCase().indexOf(".jpg") > -1 || fileEntry.getName().toLowerCase().indexOf(".png") > -1) {
						try {
							BufferedImage bi = ImageIO.read(fileEntry);
							if( bi != null) {
								dcmImgs.add( new DicomImage( bi, null, fileEntry.getAbsolutePath()));
							}
						} 
						catch (IOException e1) {
							_trLaterUpdate_runPrgs( 0, "Cannot read " + fileEntry.getName() + ": " + e1.getMessage());
						}
					} 
					else if (fileEntry.getName().toLowerCase().indexOf(".dcm") > -1) {
						DicomImage dcmImg = openLocalFile( fileEntry);
						if( dcmImg != null) {
							dcmImgs.add( dcmImg);
						}
					}
				}
			}
			
			prepareDiag( dcmImgs);
			
			resizeTracker.refresh();
		});
	}
	
	/**
	 * Drops the study model and reloads the images from the host, for example after both OCR areas
	 * have been set.
	 */
	@FXML
	void onReloadHostFile( ActionEvent e) {
		_trLaterUpdate_runPrgs( 0.5, "Reloading... Please wait.");
		_biRadsStudyModel = null;
		disableAllControls();
		// Redraws image 0, if present, before release clears everything; an empty list makes this
		// a logged no-op.
		busResEndProc( 0);
		release();
		fxApplyAllBtn.setText("Run diagnosis");
		
		Platform.runLater( ()->{
			prepareDiag( null);
			
			resizeTracker.refresh();
			activateAllControls();
			
			_trLaterUpdate_runPrgs( 1, "Reload complete.");
		});
	}
	
	/**
	 * Set once the debug window is open; _trDebugLog does nothing before that.
	 */
	PopDebugController popDebugLogCtr = null;
	@FXML
	void onLog( ActionEvent e) {
		URL fxml = getClass().getResource("/mview/plugin/vw/PopDebug.fxml");
		Parent root = null;
		
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory( new JavaFXBuilderFactory());
		
		// On a read failure root stays null and no window opens.
		try (InputStream in = fxml.openStream()) {
			root = loader.load(in);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		if( root != null) {
			popDebugLogCtr = loader.getController();
			Stage ownStg = (Stage)fxContApn.getScene().getWindow();
			Stage popStg = new Stage();
			popStg.initOwner( ownStg);
			Scene scn = new Scene(root, 600, 468);
			scn.getStylesheets().add( getClass().getResource("/dialogbox.css").toExternalForm());
			popStg.setScene(scn);
			popStg.setTitle("Debug Log");
			
			popStg.show();
		}
	}
	
	/**
	 * Queued on the FX thread; the text goes to the debug window only if one is open.
	 */
	public void _trDebugLog( String s) {
		Platform.runLater( ()->{
			if( popDebugLogCtr != null) {
				popDebugLogCtr.setText( s);
			}
		});
	}
	
	/**
	 * Returns the first image the reader gives for the file, or null when there is none.
	 */
	public DicomImage openLocalFile( File f) {
		List<DicomImage> result = Dcm4che3ImgReader.loadImgs( f);
		if( result != null && !result.isEmpty()) {
			return result.get( 0);
		} 
		return null;
	}
	
	/**
	 * Builds a min-filtered copy of one channel. Arrays are indexed [x][y], so w is the first
	 * dimension.
	 */
	private int[][] min_filter(int[][] data, int w, int h) {
		int ret[][] = new int[w][h];
		
		for(int j=0;j<h;j++) {
			for(int i=0;i<w;i++) {
				ret[i][j] = get_min(data, w, h, i, j);
			}
		}
		
		return ret;
	}
	
	private int get_min(int[][] data, int w, int h, int x, int y) {
		// Because the start value is above any 8-bit sample, the result is the smallest in-bounds
		// neighbour value.
		int min = 1000;
		int window_size = 1;
		
		for(int j=y-window_size;j<y+window_size;j++) {
			for(int i=x-window_size;i<=x+window_size;i++) {
				if(i < 0 || j < 0 || i >= w || j >= h)
					continue;
				
				if(data[i][j] <= min) {
					min = data[i][j];
				}
			}
		}
		
		return min;
	}
	
	/**
	 * Finds the top edge of the picture area. It scans min-filtered rows upward from the middle
	 * down to end, the row given by oldCrop_y1, and keeps the row whose sum drops most against the
	 * row below it. That row is then weighed against an earlier candidate lying farther down.
	 */
	private int newCrop_y1(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;
		int min_diff_sum = 1000000;
		
		for(int j=h/2;j>=0;j--) {
			int sum = 0;
			for(int i=0;i<w;i++) {
				sum += data[i][j];
			}
			// diff compares this row with the row scanned just before it, one row below; the first
			// row gets 0.
			int diff = sum - sum_save;
			
			if(j == h/2)
				diff = 0;
			
			sum_save = sum;
			
			// Tracking restarts when this row's sum is below 70% of the sum recorded at the
			// current candidate and j is more than 20 rows above the candidate.
			if(min_diff_sum*0.7 > sum && min_diff_index-20 > j) {
				min_diff = 1000000;
				min_diff_index = -1;
				min_diff_sum = 1000000;
			}
			
			if(min_diff > diff) {
				min_diff = diff;
				// When j is more than 50 rows above the current candidate, that candidate is kept as
				// a fallback before being replaced.
				if(min_diff_index - j > 50) {
					min_diff_index_save = min_diff_index;
				}
				min_diff_index = j;
				min_diff_sum = sum;
			}
			
			if(j == end) break;
		}
		
		// The band runs 5 to 2 rows above the candidate, clamped at row 0; with candidate 3 the
		// band is rows 0 to 1.
		int ps = min_diff_index-5;
		ps = ps > 0 ? ps : 0;
		int pe = min_diff_index-2;
		pe = pe > 0 ? pe : 0;
		
		int ss = min_diff_index_save-5;
		ss = ss > 0 ? ss : 0;
		int se = min_diff_index_save-2;
		se = se > 0 ? se : 0;
		
		int primary = avr_y(data, w, h, ps, pe);
		int secondary = avr_y(data, w, h, ss, se);
		// The earlier candidate replaces it when its band averages less than 1.2 times this one's,
		// for example 900 against 800.
		if(secondary < primary * 1.2 && min_diff_index_save != -1) {
			min_diff_index = min_diff_index_save;
		}
		
		// A primary band averaging over 10000 per row, such as 500 columns all at 21, puts the
		// edge at row 0, so the top is not cropped.
		if(primary > 10000)
			min_diff_index = 0;
		
		return min_diff_index;
	}

	/**
	 * Mirror of newCrop_y1 for the bottom edge. Rows are scanned downward from the middle, the
	 * reset and fallback rules use rows below the candidate, and the band is 2 to 5 rows below it,
	 * clamped at h-1.
	 */
	private int newCrop_y2(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;
		int min_diff_sum = 1000000;

		
		for(int j=h/2;j<h;j++) {
			int sum = 0;
			for(int i=0;i<w;i++) {
				sum += data[i][j];
			}
			int diff = sum - sum_save;
			
			if(j == h/2)
				diff = 0;
			
			sum_save = sum;
			
			if(min_diff_sum*0.7 > sum && min_diff_index+20 < j) {
				min_diff = 1000000;
				min_diff_index = -1;
				min_diff_sum = 1000000;
			}
			
			if(min_diff > diff) {
				min_diff = diff;
				if(j - min_diff_index > 50) {
					min_diff_index_save = min_diff_index;
				}
				min_diff_index = j;
				min_diff_sum = sum;
			}
			
			if(j == end) break;
		}
		
		int ps = min_diff_index+2;
		ps = ps < h-1 ? ps : h-1;
		int pe = min_diff_index+5;
		pe = pe < h-1 ? pe : h-1;
		
		int ss = min_diff_index_save+2;
		ss = ss < h-1 ? ss : h-1;
		int se = min_diff_index_save+5;
		se = se < h-1 ? se : h-1;
		
		int primary = avr_y(data, w, h, ps, pe);
		int secondary = avr_y(data, w, h, ss, se);
		if(secondary < primary * 1.2 && min_diff_index_save != -1) {
			min_diff_index = min_diff_index_save;
		}

		// A bright band keeps the full height, with the edge at the last row.
		if(primary > 10000)
			min_diff_index = h-1;

		return min_diff_index;
	}

	/**
	 * Left-edge version working on column sums, starting at 40% of the width; a 600-pixel-wide
	 * image starts at column 240.
	 */
	private int newCrop_x1(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;
		int min_diff_sum = 1000000;
		int start_index  = (int)(w*0.40);
		
		for(int j=start_index;j>=0;j--) {
			int sum = 0;
			for(int i=0;i<h;i++) {
				sum += data[j][i];
			}
			int diff = sum - sum_save;
			
			if(j == start_index)
				diff = 0;
			
			sum_save = sum;
			
			if(min_diff_sum*0.7 > sum && min_diff_index-20 > j) {
				min_diff = 1000000;
				min_diff_index = -1;
				min_diff_sum = 1000000;
			}
			
			if(min_diff > diff) {
				min_diff = diff;
				if(min_diff_index - j > 50) {
					min_diff_index_save = min_diff_index;
				}
				min_diff_index = j;
				min_diff_sum = sum;
			}
			
			if(j == end) break;
		}
		
		int ps = min_diff_index-5;
		ps = ps > 0 ? ps : 0;
		int pe = min_diff_index-2;
		pe = pe > 0 ? pe : 0;
		
		int ss = min_diff_index_save-5;
		ss = ss > 0 ? ss : 0;
		int se = min_diff_index_save-2;
		se = se > 0 ? se : 0;
		
		int primary = avr_x(data, w, h, ps, pe);
		int secondary = avr_x(data, w, h, ss, se);
		if(secondary < primary * 1.2 && min_diff_index_save != -1) {
			min_diff_index = min_diff_index_save;
		}
		
		if(primary > 10000)
			min_diff_index = 0;
		
		return min_diff_index;
	}

	/**
	 * Right-edge version starting at half the width and moving right; a bright band gives w-1.
	 */
	private int newCrop_x2(int[][] data, int w, int h, int end) {
		int sum_save = 0;
		int min_diff = 1000000;
		int min_diff_index = -1;
		int min_diff_index_save = -1;
		int min_diff_sum = 1000000;
		int start_index  = (int)(w*0.50);
		
		for(int j=start_index;j<w;j++) {
			int sum = 0;
			for(int i=0;i<h;i++) {
				sum += data[j][i];
			}
			int diff = sum - sum_save;
			
			if(j == start_index)
				diff = 0;
			
			sum_save = sum;
			
			if(min_diff_sum*0.7 > sum && min_diff_index+20 < j) {
				min_diff = 1000000;
				min_diff_index = -1;
				min_diff_sum = 1000000;
			}
			
			if(min_diff > diff) {
				min_diff = diff;
				if(j - min_diff_index > 50) {
					min_diff_index_save = min_diff_index;
				}
				min_diff_index = j;
				min_diff_sum = sum;
			}
			
			if(j == end) break;
		}
		
		int ps = min_diff_index+2;
		ps = ps < w-1 ? ps : w-1;
		int pe = min_diff_index+5;
		pe = pe < w-1 ? pe : w-1;
		
		int ss = min_diff_index_save+2;
		ss = ss < w-1 ? ss : w-1;
		int se = min_diff_index_save+5;
		se = se < w-1 ? se : w-1;
		
		int primary = avr_x(data, w, h, ps, pe);
		int secondary = avr_x(data, w, h, ss, se);
		if(secondary < primary * 1.2 && min_diff_index_save != -1) {
			min_diff_index = min_diff_index_save;
		}

		if(primary > 10000)
			min_diff_index = w-1;
		
		return min_diff_index;
	}
	
	
	/**
	 * Average column sum over columns start to end inclusive; avr_y does the same for rows.
	 */
	private int avr_x(int[][] data, int w, int h, int start, int end) {
		int sum = 0;
		
		for(int j=start;j<=end;j++) {
			for(int i=0;i<h;i++) {
				sum += data[j][i];
			}
		}
		
		// With start equal to end, this divides by 1.
		return sum / (end - start + 1);
	}
	
	private int avr_y(int[][] data, int w, int h, int start, int end) {
		int sum = 0;
		
		for(int j=start;j<=end;j++) {
			for(int i=0;i<w;i++) {
				sum += data[i][j];
			}
		}
		
		return sum / (end - start + 1);
	}
	
	/**
	 * Moving up from the middle, finds the first row whose nine samples between 40% and 60% of the
	 * width all share the first sample's RGB. It returns the row below that one less a 5-pixel
	 * margin, clamped at 0: a uniform row at y=40 gives 41-5=36, and reaching row 0 gives 0. The
	 * result is the stop row for newCrop_y1.
	 */
	private int oldCrop_y1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int y1          = 0;
		int curc[]      = new int[3];
		int oldc[]      = new int[3];
		double checkPos[] = {
			0.40, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6
		};
		
		for(int y=h/2;y>=0;y--) { // head line
			// Head
			if(y == 0) { // Head no crop
				y1 = y;
				break;
			}
			int matchCount = 0;
			for(int i=0;i<checkPos.length;i++) {
				curc[0]  = val_r[(int)(w*checkPos[i])][y];
				curc[1]  = val_g[(int)(w*checkPos[i])][y];
				curc[2]  = val_b[(int)(w*checkPos[i])][y];
				if(i==0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} else {
					if( oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					}
				}
			}
			// The first sample only sets the reference, so all eight others must match it.
			if(matchCount >= checkPos.length - 1) {
				y1 = y + 1;
				break;
			}
		}

		return y1 < 5 ? 0 : y1 - 5;
	}
	
	/**
	 * Downward version: a uniform row at y=560 in a 600-high image gives 559+5=564. A value above
	 * h-5, or reaching the last row, returns h-1.
	 */
	private int oldCrop_y2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int y2          = 0;
		int curc[]      = new int[3];
		int oldc[]      = new int[3];
		double checkPos[] = {
			0.40, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6
		};
		for(int y=h/2;y<h;y++) { // tail line
			// Tail
			if(y == h-1) { // Tail no crop
				y2 = y;
				break;
			}
			int matchCount = 0;
			for(int i=0;i<checkPos.length;i++) {
				curc[0]  = val_r[(int)(w*checkPos[i])][y];
				curc[1]  = val_g[(int)(w*checkPos[i])][y];
				curc[2]  = val_b[(int)(w*checkPos[i])][y];
				if(i==0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} else {
					if( oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					}
				}
			}
			
			if(matchCount >= checkPos.length - 1){
				y2 = y - 1;
				break;
			}
		}
	
		return y2 > h-5 ? h-1 : y2 + 5;
	}
	
	/**
	 * Column version of oldCrop_y1: it moves left from the middle, samples 40% to 60% of the
	 * height, and returns the column right of the uniform one less 5, or 0.
	 */
	private int oldCrop_x1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x1          = 0;
		int curc[]      = new int[3];
		int oldc[]      = new int[3];
		
		double checkPos[] = {
			0.40, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6
		};
		for(int x=w/2;x>=0;x--) {
			if(x == 0) { // Head no corp
				x1 = x;
				break;
			}
			int matchCount = 0;
			for(int i=0;i<checkPos.length;i++) {
				curc[0] = val_r[x][(int)(h*checkPos[i])];
				curc[1] = val_g[x][(int)(h*checkPos[i])];
				curc[2] = val_b[x][(int)(h*checkPos[i])];
				if(i==0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} else {
					if( oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					}
				}
			}
			if(matchCount >= checkPos.length - 1){
				x1 = x + 1;
				break;
			}
		}
		return x1 < 5 ? 0 : x1 - 5;
	}
	
	/**
	 * Moves right from the middle and returns the column left of the uniform one plus 5, or w-1.
	 */
	private int oldCrop_x2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x2          = 0;
		int curc[]      = new int[3];
		int oldc[]      = new int[3];
		double checkPos[] = {
			0.40, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6
		};
		for(int x=w/2;x<w;x++) {
			// Tail
			if(x == w-1 ) { // Tail no crop
				x2 = x;
				break;
			}
			int matchCount = 0;
			for(int i=0;i<checkPos.length;i++) {
				curc[0] = val_r[x][(int)(h*checkPos[i])];
				curc[1] = val_g[x][(int)(h*checkPos[i])];
				curc[2] = val_b[x][(int)(h*checkPos[i])];
				if(i==0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
				} else {
					if( oldc[0] == curc[0] && oldc[1] == curc[1] && oldc[2] == curc[2]) {
						matchCount++;
					}
				}
			}
			if(matchCount >= checkPos.length - 1){
				x2 = x - 1;
				break;
			}
		}
		
		return x2 > w-5 ? w-1 : x2 + 5;
	}
	
	/**
	 * Returns 2 when the crop area looks like two pictures side by side, else 1. Every 10th row of
	 * rc is scanned within 200 pixels of its horizontal middle for the column with the largest
	 * colour step. The area counts as split if one column wins in enough rows and lies within 10
	 * pixels of the middle.
	 */
	private int isDualImage( int[][] val_r, int[][] val_g, int[][] val_b, int w, int h, Rc rc) {
		int sectionCount = 1;
		int curc[]       = new int[3];
		int oldc[]       = new int[3];
		
		int x1 = (int)rc.x;
		int x2 = (int)(rc.x + rc.w);
		int y1 = (int)rc.y;
		int y2 = (int)(rc.y + rc.h);
		
		List<Integer> listMaxDiffPosX = new ArrayList<>();
		int midX = x1 + ( x2-x1)/2;
		int midX1 = midX - 200;
		int midX2 = midX + 200;
		if( midX1 < 0) midX1 = 0;
		if( midX2 >= w) midX2 = w-1;
		int iy = 0;
		for( int y = y1; y < y2; y += 10) {
			int maxDiff = 0;
			listMaxDiffPosX.add(-1);
			oldc[0] = 0; oldc[1] = 0; oldc[2] = 0;
			
			for( int x = midX1; x < midX2; x++) {
				curc[0] = val_r[x][y];
				curc[1] = val_g[x][y];
				curc[2] = val_b[x][y];
				
				// A step is measured only when the previous pixel has all three channels non-zero.
				// Each row starts with the previous pixel set to black, so its first pixel is
				// never compared.
				if( oldc[0] != 0 && oldc[1] != 0 && oldc[2] != 0) {
					int diff = Math.abs(curc[0] - oldc[0]) + Math.abs(curc[1] - oldc[1]) + Math.abs(curc[2] - oldc[2]);
					if( diff > maxDiff) {
						maxDiff = diff;
						listMaxDiffPosX.set( iy, x);
					}
				}
				oldc[0] = curc[0];
				oldc[1] = curc[1];
				oldc[2] = curc[2];
			}
			iy++;
		}
		
		HashMap<Integer, Integer> mapMaxPos = new HashMap<>();
		for( Integer posX : listMaxDiffPosX) {
			// A column's first win is stored as 0, so the stored value is wins minus one; rows
			// without any step add to the -1 key.
			int iVal = (mapMaxPos.get(posX) != null) ? mapMaxPos.get(posX) + 1 : 0;
			mapMaxPos.put( posX, iVal);
		}
		int maxPosCount = 0;
		int maxPos = 0;
		for( int iKey : mapMaxPos.keySet()) {
			if( mapMaxPos.get(iKey) > maxPosCount) {
				maxPosCount = mapMaxPos.get(iKey);
				maxPos = iKey;
			}
		}
		
		sectionCount = 1;
		// With rc 300 high, 30 rows are sampled and the count must exceed 9, so one column needs
		// at least 11 wins. With midX at 400, a winning column 402 passes the distance test.
		if( maxPosCount > iy * 0.3 && Math.abs( maxPos - midX) < 10) {
			sectionCount = 2;
		}
		
		return sectionCount;
	}
	
	/**
	 * Returns the crop rects for the current image as x, y, width, height, and sets the ROI combo
	 * box to their count; through its listener, that stores the count on the current image.
	 * Without cropActivate the whole image is one rect.
	 */
	private List<Rc> autoCrop_v2( boolean cropActivate) {
		List<Rc> listRc = new ArrayList<>();
		Rc rc = new Rc(0, 0, 400, 300);
		Viewport vp = _listDiag.get( iCurrKey).getViewport();
		if( vp == null) return listRc;
		
		BufferedImage bi = vp.getImgFirst().getBi();
		int w = bi.getWidth();
		int h = bi.getHeight();
		rc.w = w;
		rc.h = h;
		if( !cropActivate) {
			listRc.add( rc);
			fxCBoxRoiCount.setValue( 1);
			return listRc;
		}
		
		Raster raster = bi.getRaster();
	
		int[][] data_o1 = new int[w][h];
		int[][] data_o2 = new int[w][h];
		int[][] data_o3 = new int[w][h];
		// The pixel array is at least three long. For a raster with fewer bands, getPixel fills
		// only the first entries, so the missing channels read as 0.
		int curc[] = new int[Math.max(3, raster.getNumBands())];
		
		long before = System.currentTimeMillis();
		
		for(int j=0;j<h;j++){
			for(int i=0;i<w;i++){
				curc = raster.getPixel(i, j, curc);
				data_o1[i][j] = curc[0];
				data_o2[i][j] = curc[1];
				data_o3[i][j] = curc[2];
			}
		}
		
		// Only the min-filtered first channel feeds the edge search; the old* scans use all three
		// channels and give the stop line for each new* scan.
		int data_m1[][] = min_filter(data_o1,w,h);
		
		long after = System.currentTimeMillis();
		long time = after - before;
		
		int y1_tmp = oldCrop_y1(data_o1, data_o2, data_o3, w, h);
		int y1 = newCrop_y1(data_m1,w,h,y1_tmp);
		
		int y2_tmp = oldCrop_y2(data_o1, data_o2, data_o3, w, h);
		int y2  = newCrop_y2(data_m1,w,h,y2_tmp);
		
		int x1_tmp  = oldCrop_x1(data_o1, data_o2, data_o3, w, h);
		int x1 = newCrop_x1(data_m1,w,h,x1_tmp);
		
		int x2_tmp = oldCrop_x2(data_o1, data_o2, data_o3, w, h);
		int x2 = newCrop_x2(data_m1,w,h,x2_tmp);
		
		rc.x = x1;
		rc.y = y1;
		rc.w = x2 - x1;
		rc.h = y2 - y1;
		
		// Area가 듀얼 이미지인지 판단하기
		int sectionCount = isDualImage( data_o1, data_o2, data_o3, w, h, rc);
		
		// The two crops are halves of equal width side by side, with the same top and height.
		if( sectionCount == 2) {
			rc.w = ( x2 - x1) / 2;
			Rc rc2 = new Rc( x1+( x2-x1)/2, y1, ( x2 - x1) / 2, y2 - y1);
			// Height is capped to the width, so each crop is at most square: a half 300 wide and
			// 450 high becomes 300 by 300.
			if( rc.h > rc.w) { rc.h = rc.w; }
			if( rc2.h > rc2.w) { rc2.h = rc2.w; }
			listRc.add( rc);
			listRc.add( rc2);
		}
		else {
			if( rc.h > rc.w) { rc.h = rc.w; }
			listRc.add( rc);
		}
		
		fxCBoxRoiCount.setValue( sectionCount);
		return listRc;
	}
	
	private List<Rc> autoCrop() {
		return autoCrop_v2( true);
	}
	
	/**
	 * Makes a viewport the size of the pane for dcmImg and schedules a redraw that reloads the
	 * image.
	 */
	public Viewport loadAttach(StudyModel smo, DicomImage dcmImg) {
		double w = fxContApn.getWidth();
		double h = fxContApn.getHeight();
		Viewport vp = new Viewport( smo, w, h);
		vp.setDcmImg( dcmImg, false);
		
		draw( true);
		
		return vp;
	}
	
	/**
	 * Fits the image view, canvas and list to the new pane size and re-projects every overlay of
	 * image iIndex through its viewport. OCR area rects follow their stored areas unless one is
	 * being drawn.
	 */
	public void onContApnResized( double w, double h, int iIndex) {
		if( iIndex < 0) {
			log.trace("onContApnResized() Error: iCurrKey is under 0!");
			return;
		}
		
		fxContApn.setClip( new Rectangle(0,0,w,h));
		iv.setFitWidth( w);
		iv.setFitHeight( h);
		cv.setWidth( w);
		cv.setHeight( h);
		
		listView.setPrefHeight( h);
		
		prgsiStkpn.reallocate();
		
		Viewport vp = _listDiag.get( iIndex).getViewport();
		if(vp != null) {
			vp.resize( w, h, true, false);
			
			SingleDiagInfoModel diagInfo = _listDiag.get( iIndex);
			if( !_bEditRcAreaLenOCR) {
				AmRect amRcOCR = _amRcAreaLenOCR;
				Rc rcStored = _lengthOcrType.getOcrArea( vp);
				if( rcStored != null) {
					amRcOCR.setRc( rcStored);
				}
			}
			if( !_bEditRcAreaPosOCR) {
				AmRect amRcOCR = _amRcAreaPosOCR;
				Rc rcStored = _positionOcrType.getOcrArea( vp);
				if( rcStored != null) {
					amRcOCR.setRc( rcStored);
				}
			}
			// Crop rects follow the viewport only while the image has no segmentations, or while
			// an overlay check box forces them.
			if( diagInfo.getSegList().size() <= 0 || bForceShowAmRc) {
				for( AmRect amRc : _listAmRc) {
					amRc.resetDest( vp);
				}
			}
			
			for( Segmentation seg : diagInfo.getSegList()) {
				seg.resetDest( vp);
			}
			
			if( diagInfo.getDiagDone()) {
				// 병변 영역 Rect 표시하기
				if( diagInfo.isDisease() && bShowDisRc) {
					for( AmRect amRcDis : _amRcDisRc) {
						amRcDis.resetDest( vp);
					}
				}
				
				int iDiagRcSize = diagInfo.getCropRcList().size();
				int iRcShowCount = ( diagInfo.getRoiCount() < iDiagRcSize) ? diagInfo.getRoiCount() : iDiagRcSize;
				for( int i = 0; i < iRcShowCount; i++) {
					Rc rc = diagInfo.getCropRcList().get( i);
					
					Pt d1 = vp.src2dst( rc.x, rc.y, 0);
					// Crop list entries hold corners, so w and h here are the right and bottom
					// edges, and d2 is the bottom-right screen point.
					Pt d2 = vp.src2dst( rc.w, rc.h, 0);
					if( bShowDisWeight) {
						diagInfo.getImgViewSegList().get( i).setX( d1.x);
						diagInfo.getImgViewSegList().get( i).setY( d1.y);
						diagInfo.getImgViewSegList().get( i).setFitWidth( d2.x - d1.x);
						diagInfo.getImgViewSegList().get( i).setFitHeight( d2.y - d1.y);
					}
					if( fxChkShowGradCam.isSelected()) {
						List<ImageView> listImgViewGradCam = diagInfo.getImgViewGradCamList();
						listImgViewGradCam.get( i).setX( d1.x);
						listImgViewGradCam.get( i).setY( d1.y);
						listImgViewGradCam.get( i).setFitWidth( d2.x - d1.x);
						listImgViewGradCam.get( i).setFitHeight( d2.y - d1.y);
					}
				}
				
			}
			
			draw( false);
			// vp is the same viewport read above; it is stored back on the image.
			_listDiag.get(iIndex).setViewport( vp);
		}
	}
	
	/**
	 * State of a primary-button press on the pane; the _rc temp rects hold the fixed corner of an
	 * OCR area being drawn.
	 */
	boolean lbClick = false;
	double lbclickX = 0;
	double lbclickY = 0;
	Rc _rcLenTemp = null;
	Rc _rcPosTemp = null;
	/**
	 * In an OCR edit mode, the press starts a zero-size area at the pointer. Otherwise, before
	 * diagnosis, it hit-tests the crop rects with the last hit winning; with no rect selected, the
	 * click goes to the viewport.
	 */
	public void onContApnMouseClick(double x, double y) {
		if(iCurrKey < 0) {
			log.trace("onContApnMouseClick() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp = _listDiag.get( iCurrKey).getViewport();
		
		lbClick = true;
		lbclickX = x;
		lbclickY = y;
		
		if( _bEditRcAreaLenOCR) {
			Rc rc = _amRcAreaLenOCR.getRc();
			rc.x = x;
			rc.y = y;
			rc.w = 0;
			rc.h = 0;
			_rcLenTemp = new Rc( rc.x, rc.y, rc.w, rc.h);
			_amRcAreaLenOCR.setRc( rc);
			return;
		}
		if( _bEditRcAreaPosOCR) {
			Rc rc = _amRcAreaPosOCR.getRc();
			rc.x = x;
			rc.y = y;
			rc.w = 0;
			rc.h = 0;
			_rcPosTemp = new Rc( rc.x, rc.y, rc.w, rc.h);
			_amRcAreaPosOCR.setRc( rc);
			return;
		}
		
		if( !_listDiag.get( iCurrKey).getDiagDone()) {
			for( int i = 0; i < _listAmRc.size(); i++) {
				AmRect amRc = _listAmRc.get( i);
				if( amRc.select(x, y)) {
					iSelectedCropRect = i;
				}
			}
		}
		
		if( iSelectedCropRect == -1 && vp != null) {
			vp.click(x, y);
		}
	}
	
	/**
	 * A drag either sizes the OCR area being drawn, moves or resizes the selected crop rect, or
	 * pans the viewport and re-projects the overlays.
	 */
	public void onContApnMouseDrag(double x, double y) {
		if(iCurrKey < 0) {
			log.trace("onContApnMouseDrag() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp = _listDiag.get(iCurrKey).getViewport();
		
		for( int i = 0; i < _listAmRc.size(); i++) {
			AmRect amRc = _listAmRc.get( i);
			if( lbClick) {
				if( _bEditRcAreaLenOCR) {
					// The temp rect keeps the pressed corner and takes the signed offset to the
					// pointer. From corner (300, 200) to pointer (250, 260) it holds w -50 and h
					// 60, and getRcCorrection turns that into (250, 200, 50, 60).
					Rc rc = _rcLenTemp;
					rc.w = x - rc.x;
					rc.h = y - rc.y;
					
					_amRcAreaLenOCR.setRc( getRcCorrection( new Rc(rc.x, rc.y, rc.w, rc.h)));
				}
				else if( _bEditRcAreaPosOCR) {
					Rc rc = _rcPosTemp;
					rc.w = x - rc.x;
					rc.h = y - rc.y;

					_amRcAreaPosOCR.setRc( getRcCorrection( new Rc(rc.x, rc.y, rc.w, rc.h)));
				}
				else if( iSelectedCropRect == i) {
					Rc tempRc = amRc.getRc();

					amRc.move( x, y);					
					amRc.resetSorc( vp);
					
					// 1:1 비율 맞추기
					if(amRc.getH() > amRc.getW()) {
						// A crop rect that became taller than wide is rebuilt as a square from
						// tempRc, which was read before the move. Depending on the handle, the
						// side comes from the new height or the old width, and x or y shifts so
						// the opposite edge stays put. For handle 0, with right edge 500 and new
						// height 120, the rect becomes x 380, width 120.
						int iHandleId = amRc.getSelectedHandleId();
						double tempBottom = tempRc.y + tempRc.h;
						double tempRight  = tempRc.x + tempRc.w;
						switch(iHandleId) {
						// Dragging the whole rect leaves its shape unchanged, so no squaring is
						// done.
						case -1: // whole rect
							continue;
						case 0: // lt
							tempRc.y = amRc.getY(); 
							tempRc.h = amRc.getH(); 
							tempRc.w = tempRc.h; 
							tempRc.x = tempRight - tempRc.h;
							break;
						case 1: // lb
							tempRc.y = tempBottom - tempRc.w;
							tempRc.h = tempRc.w;
							break;
						case 2: // tl
							tempRc.y = amRc.getY(); 
							tempRc.h = amRc.getH(); 
							tempRc.w = tempRc.h; 
							break;
						case 3: // bl
							tempRc.w = tempRc.h;
							break;
						case 4: // tm
							tempRc.h = amRc.getH(); 
							tempRc.w = tempRc.h; 
							break;
						case 5: // bm
							tempRc.h = tempRc.w;
							break;
						case 6: // tr
							tempRc.h = amRc.getH(); 
							tempRc.w = tempRc.h; 
							tempRc.x = tempRight - tempRc.h;
							break;
						case 7: // br
							tempRc.x = tempRight - tempRc.h;
							tempRc.w = tempRc.h;
							break;
						}
						amRc.setRc(tempRc);
						amRc.resetSorc( vp);
					}
				}
				else {
					if(vp != null) {
						vp.pan(x, y);
						
						amRc.resetDest( vp);
						SingleDiagInfoModel diagInfo = _listDiag.get( iCurrKey);
						for( Segmentation seg : diagInfo.getSegList()) {
							seg.resetDest( vp);
						}
						amResTx.resetDest( vp);
					}
					
					draw( false);
				}
			}
		}
	}
	
	/**
	 * Normalizes a rect with negative width or height, so x, y is the top-left corner and both
	 * sizes are positive.
	 */
	private Rc getRcCorrection(Rc rc) {
		double dX = rc.x, dY = rc.y, dW = rc.w, dH = rc.h;
		if(rc.w < 0) {
			dX = rc.x + rc.w; dW = rc.w * -1;
		}
		if(rc.h < 0) {
			dY = rc.y + rc.h;
			dH = rc.h * -1;
		}
		return new Rc(dX, dY, dW, dH);
	}
	
	/**
	 * Ends a press: commits an OCR area being drawn, or writes the selected crop rect back to the
	 * current image's crop list.
	 */
	public void onContApnMouseRelease() {
		lbClick = false;	
		if(iCurrKey < 0) {
			log.trace("onContApnMouseRelease() Error: iCurrKey is under 0!");
			return;
		}
		
		if( _bEditRcAreaLenOCR) {
			Rc rc = _amRcAreaLenOCR.getRc();
			Viewport vp = _listDiag.get( iCurrKey).getViewport();
			// The area is stored for this viewport and read back, so the overlay shows what
			// OCRAreaType keeps.
			_lengthOcrType.addOcrType( vp, getRcCorrection( rc));
			rc = _lengthOcrType.getOcrArea( vp);
			_amRcAreaLenOCR.setRc( rc);
			_bEditRcAreaLenOCR = false;
			_rcLenTemp = null;
			
			// Position OCR area 가 결정된 경우 Reload 버튼 눌러달라고 보안
			Rc rcOcrPos = _positionOcrType.getOcrAreaOnImageScale( vp);
			// When the other area is also set, Reload is enabled so the images can be loaded
			// again.
			if( rcOcrPos != null) {
				fxReloadBtn.setDisable( false);
				_trLaterUpdate_runPrgs( 0, "Press Reload button.");
			}
		}
		if( _bEditRcAreaPosOCR) {
			Rc rc = _amRcAreaPosOCR.getRc();
			Viewport vp = _listDiag.get( iCurrKey).getViewport();
			_positionOcrType.addOcrType( vp, getRcCorrection( rc));
			rc = _positionOcrType.getOcrArea( vp);
			_amRcAreaPosOCR.setRc( rc);
			_bEditRcAreaPosOCR = false;
			_rcPosTemp = null;
			
			// Length OCR area 가 결정된 경우 Reload 버튼 눌러달라고 보안
			Rc rcOcrLen = _lengthOcrType.getOcrAreaOnImageScale( vp);
			if( rcOcrLen != null) {
				fxReloadBtn.setDisable( false);
				_trLaterUpdate_runPrgs( 0, "Press Reload button.");
			}
		}
		
		if( iSelectedCropRect != -1) {
			AmRect amRc = _listAmRc.get( iSelectedCropRect);
			SingleDiagInfoModel diagInfo = _listDiag.get( iCurrKey);
			Pt ptLeftTop = amRc.getSorcLtPt();
			Pt ptRightBottom = amRc.getSorcRbPt();
			// Stored as corners (left, top, right, bottom), like every crop list entry; runDiag
			// subtracts x from w to get the width.
			Rc rect = new Rc( ptLeftTop.x, ptLeftTop.y, ptRightBottom.x, ptRightBottom.y);
			List<Rc> listRc = diagInfo.getCropRcList();
			listRc.set( iSelectedCropRect, rect);
			iSelectedCropRect = -1;
		}
	}
	
	/**
	 * Zooms, then re-projects the crop rects from the stored crop list, which also drops any drag
	 * not yet released, followed by the segmentations and result text.
	 */
	public void onContApnMouseWheel(double delta, double x, double y) {
		if(iCurrKey < 0) {
			log.trace("onContApnMouseWheel() Error: iCurrKey is under 0!");
			return;
		}
		Viewport vp = _listDiag.get(iCurrKey).getViewport();
		if(vp != null) {
			vp.zoom(delta);
			
			// Expects one overlay per crop rect; prepareDiag keeps at most two.
			for( int i = 0; i < _listDiag.get( iCurrKey).getCropRcList().size(); i++) {
				AmRect amRc = _listAmRc.get( i);
				Rc rc = _listDiag.get( iCurrKey).getCropRcList().get(i);
				amRc.setSorcData( rc.x, rc.y, rc.w, rc.h);
				amRc.resetDest( vp);
			}
			SingleDiagInfoModel diagInfo = _listDiag.get( iCurrKey);
			for( Segmentation seg : diagInfo.getSegList()) {
				seg.resetDest( vp);
			}
			amResTx.resetDest( vp);
		}
		
		draw( false);
	}
	
	/**
	 * The redraw runs in redrawProp's listener on the calling thread; imgUpdate chooses whether
	 * the image is reloaded.
	 */
	public void draw( boolean imgUpdate) {
		bImgUpdate = imgUpdate;
		redrawProp.set( true);
	}
	
	/**
	 * Pushes the current viewport into the image view, reloading the image when bImgUpdate is set;
	 * it does nothing without a current image.
	 */
	public void onDraw(GraphicsContext gc, double cw, double ch) {
		if(iCurrKey < 0) {
			log.trace( "onDraw() Error: iCurrKey is under 0!");
			return;
		}
		if(_listDiag.size() <= 0) {
			return;
		}
		Viewport vp = _listDiag.get( iCurrKey).getViewport();
		
		if( vp != null) {
			if( bImgUpdate) {
				vp.setImg( iv);
			}
			vp.setVp( iv);
		}
	}
	
	

	// MView로 부터 Dicom Image 리스트 받기
	private List<DicomImage> receiveImagesFromMView() {
		// Pulls the user, pixel spacing, patient fields, report, OCR address and selected US
		// images from the host in one pass. It returns null when the stub is not connected or any
		// call throws, keeping whatever fields were set before the failure.
		PluginStubClt stub = PluginStubClt.getInstance();
		List<DicomImage> dcmImgs = null;
		if (stub.isConnected()) {
			try {				
				ipdu = stub.getPduObj();
				
				Map<String, String> mapUserInfo = ipdu.plugin_getUserInfo();
				if( mapUserInfo != null) {
					String strSessionId = mapUserInfo.get( "sessionId");
					String strId = mapUserInfo.get( "id");
					String strPw = mapUserInfo.get( "pw");
					String strRole = mapUserInfo.get( "role");
					String strName = mapUserInfo.get( "name");
					String strGroup = mapUserInfo.get( "group");
					String strArchiveDNs = mapUserInfo.get( "dns");
					int pw_expiration = EtcUtil.safeCastInt(mapUserInfo.get( "expiration"));
					_userModel = new UserModel( strSessionId, strId, strPw, strRole, strName, strGroup, UserModel.str2dns( strArchiveDNs), pw_expiration);
				}
				// A spacing of exactly 1 on an axis falls back to 0.08.
				Sz sz = ipdu.plugin_getPixelSpacing();
				pxlspc_x = sz.w == 1 ? 0.08 : sz.w;
				pxlspc_y = sz.h == 1 ? 0.08 : sz.h;
				System.out.printf("pixelspacing : %.02f, %.02f\n", pxlspc_x, pxlspc_y);
				
				List<SerializableDicomImage> listDcmImgs = ipdu.plugin_getDcmImgs( "US");
				_strStdInstUid = ipdu.plugin_getStdinstuid();
				
				// 환자 정보 가져 오기
				_strPatientName = ipdu.plugin_getPatientName();
				// Carets are removed from the patient name, so "DOE^JANE" becomes "DOEJANE".
				_strPatientName = _strPatientName.replace( "^", "");
				_strPatientId = ipdu.plugin_getPatientId();
				_strPatientSex = ipdu.plugin_getPatientSex();
				_strPatientAge = ipdu.plugin_getPatientAge();
				_strModality = ipdu.plugin_getModality();
				_strBodyPart = ipdu.plugin_getBodyPart();
				_strStudyDate = ipdu.plugin_getStudyDate();
				_strRefPhysicianName = ipdu.plugin_getRefPhysicianName();
				_strInstitutionName = ipdu.plugin_getInstitutionName();
				
				// 사용자 Report 정보 가져 오기
				_mapUserReportToShow = ipdu.plugin_getUserReportToShow();
				
				// OCR IP, Port 주소 가져 오기
				List<String> listStrOcrServerIpPort = ipdu.plugin_getOcrServerIpPort();
				if( listStrOcrServerIpPort != null) {
					if( listStrOcrServerIpPort.size() >= 2) {
						_strOcrIp = listStrOcrServerIpPort.get(0);
						_strOcrPort = listStrOcrServerIpPort.get(1);
						// An empty IP or a port of "-1" turns OCR off; a list with fewer than two
						// entries leaves the flag as it was.
						if( _strOcrIp.isEmpty() || _strOcrPort.equals("-1")) {
							_bUseEasyOcr = false;
						}
					}
				}
				else {
					_bUseEasyOcr = false;
				}
				
				Map<String, Object> mapSelectedData = ipdu.plugin_getSelectedViewports2();
				dcmImgs = new ArrayList<>();
				int sbi_index = 0;
				for (SerializableDicomImage sDcmImg : listDcmImgs ){
					// Selection keys are 1-based positions in the image list, so keys "1" and "3"
					// keep images 0 and 2, in that order.
					if( mapSelectedData.containsKey(String.valueOf(sbi_index+1))) {
						DicomImage dcmImg = sDcmImg.getDcmImg();
						dcmImgs.add( dcmImg);
					}
					sbi_index++;
				}
			} 
			catch (Exception e) {
				System.err.println("BreastUsController.receiveImagesFromMView(): ipdu error!");
			}
		}
		
		return dcmImgs;
	}
	
	/**
	 * Returns null for null input, for a string longer than one character ending in a lowercase d,
	 * or when parsing throws NumberFormatException; otherwise it returns the parsed value.
	 */
	public static Double getNumeric(String strNum) {
        double dResult = 0;
        if( strNum == null) return null;
        try {
        	if( strNum.length() > 1 && strNum.substring( strNum.length()-1, strNum.length()).equals( "d")) {
        		return null;
        	}
        	dResult = EtcUtil.safeCastDbl(strNum);
        } catch (NumberFormatException nfe) {
            return null;
        } 
        return dResult;
    }
	
	/**
	 * Turns OCR length text into centimetres with two decimals joined by x. For each "cm", the
	 * first number before it is taken as is; then, for each "mm", the first number before it is
	 * divided by 10, so "12mm" gives "1.20". cm values come before mm values in the result.
	 */
	private String changeLengthFormat( String strSource) {
		String strResult = "";
		String strBuild = strSource.toLowerCase();
		int indexCm = strBuild.indexOf( "cm");
		// After each match the text up to and including the unit is cut off, so the next search
		// starts after it.
		while( indexCm >= 0) {
			String strSub = strBuild.substring( 0, indexCm);
			strBuild = strBuild.substring( indexCm+2, strBuild.length());
			String[] arrStr = strSub.split( " ");
			for( int i = 0; i < arrStr.length; i++) {
				String strCheck = arrStr[i];
				Double dNum = getNumeric( strCheck);
				if( dNum == null) continue;
				
				String strNew = String.format( "%.02f", dNum);
				if( strResult.isEmpty()) {
					strResult = strNew;
				}
				else {
					strResult += "x" + strNew;
				}
				break;
			}
			indexCm = strBuild.indexOf( "cm");
		}
		int indexMm = strBuild.indexOf( "mm");
		while( indexMm >= 0) {
			try {
				String strSub = strBuild.substring( 0, indexMm);
				
				strBuild = strBuild.substring( indexMm+2, strBuild.length());
				String[] arrStr = strSub.split( " ");
				for( int i = 0; i < arrStr.length; i++) {
					String strCheck = arrStr[i];
					Double dNum = getNumeric( strCheck);
					if( dNum == null) continue;
					
					dNum = dNum / 10;
					String strNew = String.format( "%.02f", dNum);
					if( strResult.isEmpty()) {
						strResult = strNew;
					}
					else {
						strResult += "x" + strNew;
					}
					break;
				}
				indexMm = strBuild.indexOf( "mm");
			}
			catch( Exception ex) {
				break;
			}
		}
		log.trace( "BreastUsController.changeLengthFormat(): " + strResult);
		return strResult;
	}
	
	/**
	 * Cuts the stored length area out of the image and passes the OCR text through
	 * changeLengthFormat. An area outside the image logs the error and returns an empty string.
	 */
	private String recognizeLenOCR( Viewport vp) {
		BufferedImage bi = vp.getImgFirst().getBi();
		
		// Length OCR 영역이미지
		String strResult = "";
		Rc rcOcrLen = _lengthOcrType.getOcrAreaOnImageScale( vp);
		if( rcOcrLen != null) {
			BufferedImage biLen = null;
			try {
				biLen = bi.getSubimage((int)rcOcrLen.x, (int)rcOcrLen.y, (int)rcOcrLen.w, (int)rcOcrLen.h);
			} catch (Exception e) {
				System.err.println("BreastUsController.recognizeLenOCR(): " + e);
			}
			if( biLen == null)
				return strResult;
			
			// OCR
			_bUseEasyOcr = true;
			if( _bUseEasyOcr) {
				try {
					cfg.getOcrServerAddress();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				strResult = _ocrBot.getStrFromTextLabelOverDirt( biLen);
			}
		}
		return changeLengthFormat( strResult);
	}
	/**
	 * Same as recognizeLenOCR, but for the position area and without the length formatting.
	 */
	private String recognizePosOCR( Viewport vp) {
		BufferedImage bi = vp.getImgFirst().getBi();
		
		String strResult = "";
		Rc rcOcrPos = _positionOcrType.getOcrAreaOnImageScale( vp);
		if( rcOcrPos != null) {
			BufferedImage biPos = null;
			try {
				biPos = bi.getSubimage((int)rcOcrPos.x, (int)rcOcrPos.y, (int)rcOcrPos.w, (int)rcOcrPos.h);
			} catch (Exception e) {
				System.err.println("BreastUsController.recognizePosOCR(): " + e);
			}
			if( biPos == null)
				return strResult;
			
			// OCR
			_bUseEasyOcr = true;
			if( _bUseEasyOcr) {
				try {
					cfg.getOcrServerAddress();
					// 40 -> 4C
					if( strResult.contains("40") && strResult.length() > 2) {
						strResult = strResult.replace( "40", "4C");
					}
					else if( strResult.toLowerCase().contains("4o") && strResult.length() > 2) {
						strResult = strResult.replace( "4o", "4C").replace( "4O", "4C");
					}
				} catch (Exception e) {
				}
			}
			else {
				// Common misreads are rewritten as 4C when the text is longer than two characters,
				// so "R 40" becomes "R 4C". Only the first matching rule is applied.
				strResult = _ocrBot.getStrFromTextLabelOverDirt( biPos);
				// 40 -> 4C
				if( strResult.contains("40") && strResult.length() > 2) {
					strResult = strResult.replace( "40", "4C");
				}
				else if( strResult.contains("45") && strResult.length() > 2) {
					strResult = strResult.replace( "45", "4C");
				}
			}
		}
		return strResult;
	}
	
	/**
	 * Opens the report window for the current study model and hides this one, passing it as the
	 * stage to come back to. It does nothing when there is no study model, and errors are printed.
	 */
	public void normal() {
		try {
			if( _biRadsStudyModel == null) return;
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
			Parent root1 = fxmlLoader.load();
			
			new SmartReportCategoryDataModel();
			SmartReportController smtCon = fxmlLoader.getController();
			SmartReportDataModel smtDataModel = new SmartReportDataModel( this._biRadsStudyModel);
			smtDataModel.setStdInstUid( this._strStdInstUid);
			smtDataModel.setUserModel(this._userModel);
			smtDataModel.setReportWriter(_userModel.getId());
			// Before the report opens, each image model's custom segmentations are replaced with
			// those stored on the server for its SOP instance UID.
			if (_biRadsStudyModel.getListImgModel() != null) {
				for (BiRadsImageModel model : _biRadsStudyModel.getListImgModel()) {
					checkDB(model);
				}
			}
			smtDataModel.setListImgModel(this._biRadsStudyModel.getListImgModel());
			smtDataModel.setListDiag(this._listDiag);
			
			Stage stage = (Stage)(fxSubmitBtn.getScene().getWindow());
			smtDataModel.setBackStage( stage);
			smtCon.setSmtDataModel( smtDataModel);
			stage.hide();
			
			Stage stage2 = new Stage();
			stage2.setTitle("Segment Drawer");
	        stage2.setMaximized(true);
			Scene sc = new Scene(root1);
			sc.getStylesheets().add(getClass().getResource("/imageListView.css").toExternalForm());
			stage2.setScene(sc);
			stage2.show();
			// Called after the window is shown.
			smtCon.convertDataModel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the plain report layout in its own window, with no data passed to it.
	 */
	public void smart() {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/SmartReport.fxml"));
			Parent root1 = fxmlLoader.load();
	
			Stage stage = new Stage();
			stage.setScene(new Scene(root1));
			stage.setTitle("Smart Report");
			stage.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Disables every action control; the OCR edit modes re-enable their four controls afterwards.
	 */
	private void disableAllControls() {
		fxReloadBtn.setDisable( true);
		fxSubmitBtn.setDisable( true);
		fxApplyAllBtn.setDisable( true);
		fxChkShowWeights.setDisable( true);
		fxChkShowDisArea.setDisable( true);
		fxChkShowGradCam.setDisable( true);
		fxChkSubmitWithImages.setDisable( true);
		fxLbRoiCount.setDisable( true);
		fxCBoxRoiCount.setDisable( true);
		fxSetLenOCRBtn.setDisable( true);
		fxSetPosOCRBtn.setDisable( true);
		fxChkShowPosOcrArea.setDisable( true);
		fxChkShowLenOcrArea.setDisable( true);
	}
	private void activateAllControls() {
		fxReloadBtn.setDisable( false);
		fxSubmitBtn.setDisable( false);
		fxApplyAllBtn.setDisable( false);
		fxChkShowWeights.setDisable( false);
		fxChkShowDisArea.setDisable( false);
		fxChkShowGradCam.setDisable( false);
		fxChkSubmitWithImages.setDisable( false);
		fxLbRoiCount.setDisable( false);
		fxCBoxRoiCount.setDisable( false);
		fxSetLenOCRBtn.setDisable( false);
		fxSetPosOCRBtn.setDisable( false);
		fxChkShowPosOcrArea.setDisable( false);
		fxChkShowLenOcrArea.setDisable( false);
	}
	
	/**
	 * True while runDiag is handling an ROI; onBusDiagnosis does nothing while it is set.
	 */
	private boolean bRun = false;
	/**
	 * Image list of the current load; the loader thread reads this field, not the parameter.
	 */
	private List<DicomImage> dcmImgs = null;
	/**
	 * Replaces the loaded images with listDcmImgs, or with the host's images when it is null, and
	 * does nothing when neither gives a list. A background thread posts the per-image work to the
	 * FX thread in order, so the closing runnable sees every image already in _listDiag.
	 */
	private void prepareDiag( List<DicomImage> listDcmImgs) {
		if( listDcmImgs != null) {
			dcmImgs = listDcmImgs;
		}
		else {
			dcmImgs = receiveImagesFromMView();
		}
		if(dcmImgs == null)
			return;

		// 이전 진단 결과 gui 지우기
		for( SingleDiagInfoModel diagInfo : _listDiag) {
			for( Segmentation seg : diagInfo.getSegList()) {
				Platform.runLater( () -> seg.detachGui());
			}
			for( ImageView imgView : diagInfo.getImgViewSegList()) {
				fxContApn.getChildren().remove( imgView);
			}
			for( ImageView imgView : diagInfo.getImgViewGradCamList()) {
				fxContApn.getChildren().remove( imgView);
			}
			diagInfo.getSegList().clear();
			diagInfo.getDiseaseRcList().clear();
		}

		// Old models are cleared before the new ones are added; the OCR lists are replaced as
		// well, keeping all four lists in step.
		_listDiag.clear();
		
		_listStrLength = new ArrayList<>();
		_listStrPosition = new ArrayList<>();
	
		boolean disable_OCR = true;
		if( !disable_OCR) {
			prgsiStkpn.show();
			prgsiStkpn.waiting();
			prgsiStkpn.setText( "Running OCR...");
			prgsiStkpn.setTot( dcmImgs.size());
		}
		
		// 이미지 리스트 관리, Viewport 붙여 보기
		new Thread() {
			public void run() {
				for( int i = 0; i < dcmImgs.size(); i++) {
					SingleDiagInfoModel diagInfo = new SingleDiagInfoModel();
					DicomImage dcmImg = dcmImgs.get(i);
					// The list, the viewports and the controls are changed on the FX thread, in order.
					Platform.runLater( () -> {
						// Invalid images are dropped, so _listDiag can be shorter than dcmImgs.
						// The OCR lists get their entries in the same branch and stay aligned with
						// it.
						if( dcmImg != null && dcmImg.isValid()) {
							Viewport vp = loadAttach( null, dcmImg);
						
							// diagInfoList에 추가!
							diagInfo.setViewport( vp);
							_listDiag.add( diagInfo);
						
							if( !disable_OCR) {
								Rc rcOcrLen = _lengthOcrType.getOcrAreaOnImageScale( vp);
								Rc rcOcrPos = _positionOcrType.getOcrAreaOnImageScale( vp);
								if( rcOcrLen != null && rcOcrPos != null) {
									disableAllControls();
									_listStrLength.add( recognizeLenOCR( diagInfo.getViewport()));
									String strPos = recognizePosOCR( diagInfo.getViewport());
									strPos = positionStrCorrection( strPos);
									_listStrPosition.add( strPos);
								}
								else {
									_trLaterUpdate_runPrgs( 0, "You must specify area of text to be recognized as OCR.");
									_listStrLength.add( "");
									_listStrPosition.add( "");
									disableAllControls();
									fxSetLenOCRBtn.setDisable( false);
									fxSetPosOCRBtn.setDisable( false);
									fxChkShowPosOcrArea.setDisable( false);
									fxChkShowLenOcrArea.setDisable( false);
								}
							}
							else {
								_listStrLength.add( "");
								_listStrPosition.add( "");
								disableAllControls();
								fxSetLenOCRBtn.setDisable( false);
								fxSetPosOCRBtn.setDisable( false);
								fxChkShowPosOcrArea.setDisable( false);
								fxChkShowLenOcrArea.setDisable( false);
							}
						}
					});
					
					// Progress moves one step per image, whether or not the image was kept.
					Platform.runLater( new Runnable() {
						@Override
						public void run() {
							prgsiStkpn.inc();
						}
					});
				}
				// Runs after every per-image runnable, because Platform.runLater keeps posting
				// order.
				Platform.runLater( new Runnable() {
					@Override
					public void run() {
						prgsiStkpn.setCur( dcmImgs.size());
						// Refilled below with true for each loaded image.
						_listCheckBoxSelected.clear();

						for( int diagIdx = 0; diagIdx < _listDiag.size(); diagIdx++) {
							SingleDiagInfoModel diagInfo = _listDiag.get(diagIdx);
							Viewport vp = diagInfo.getViewport();
							int curDiagIdx = diagIdx;
							// iCurrKey must point at this image while autoCrop runs: autoCrop
							// reads the current viewport, and its combo-box update stores the ROI
							// count on the current image.
							iCurrKey = diagIdx;
							
							String strPosition = _listStrPosition.get(diagIdx);
							String strLength = _listStrLength.get(diagIdx);
							log.trace( "strPosition: " + strPosition);
							String strBodySite = "";
							if( strPosition.length() >= 2) {
								strBodySite = strPosition.substring( strPosition.length()-2, strPosition.length());
							}
							
							// ListView의 CheckBox의 초기값 체크하기 설정
							_listCheckBoxSelected.add( true);
							
							// 자동 Crop 영역 구하기
							List<Rc> listRc = autoCrop();
							// The combo box now holds the count autoCrop chose.
							diagInfo.setRoiCount( fxCBoxRoiCount.getValue());
							System.out.printf( "listRc length: %d\n", listRc.size());
							int i = 0;
							// AmRect, DiagInfo.cropRc에 위치 세팅 하기
							diagInfo.getCropRcList().clear();
							for( Rc rc : listRc) {
								// Only two crop-rect overlays exist.
								if( i >= 2) {
									break;
								}
								AmRect amRc = _listAmRc.get(i);
								amRc.setSorcData( rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
								amRc.resetDest( vp);
								
								// Crop list entries are stored as corners (left, top, right,
								// bottom). A rect at 100, 50 sized 768 by 768 becomes (100, 50,
								// 868, 818).
								Rc newRc = new Rc(rc.x, rc.y, rc.x + rc.w, rc.y + rc.h);
								diagInfo.getCropRcList().add( newRc);
								
								i ++;
							}
							
							// 화면에 뿌리기
							busResEndProc( curDiagIdx);
							
							// 진단 관련 변수 초기화
							diagInfo.setDiagDone( false);
							diagInfo.setDisease( -1);
							diagInfo.setMalignant( 0);
							diagInfo.getImgViewSegList().clear();
							diagInfo.getImgViewGradCamList().clear();
						}
						
						listView.requestFocus();
						
						activateAllControls();
						
						// Diagnosis starts as soon as loading ends.
						autoRun();
					}
				});
			}
		}.start();
	}
	
	/**
	 * True when the parse does not throw NumberFormatException; null gives false.
	 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }
	    try {
	        EtcUtil.safeCastDbl(strNum);
	    } catch (NumberFormatException nfe) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Puts a space after a leading L or R that is followed by a digit, so "L12" becomes "L 12";
	 * shorter or other text is only trimmed.
	 */
	private String positionStrCorrection( String strPos) {
		strPos = strPos.trim();
		if( strPos.length() >= 3) {
			String strFirst = strPos.substring( 0, 1);
			if( strFirst.equals( "L") || strFirst.equals( "R")) {
				String strSecond = strPos.substring( 1, 2);
				if( isNumeric( strSecond)) {
					return strFirst + " " + strPos.substring( 1);
				}
			}
		}
		return strPos;
	}
	
	/**
	 * Runs on onBusDiagnosis's worker thread and diagnoses each crop of image diagIndex in turn,
	 * keeping the highest malignancy with its statistics. It builds one BiRadsImageModel for the
	 * image, adds it to the study model and to _mapDiagImgModel, and queues a re-layout on the FX
	 * thread. It needs _biRadsStudyModel set and at least one crop rect.
	 */
	private void runDiag( int diagIndex) {
		SingleDiagInfoModel diagInfo = _listDiag.get(diagIndex);
		Viewport vp = diagInfo.getViewport();
		if(vp == null) {
			return;
		}
		
		int curDiagIdx = diagIndex;
		// iCurrKey follows the image under diagnosis, so the list listener treats that image as
		// already current.
		iCurrKey = diagIndex;
		
		DicomImage dcmImg = vp.getImgFirst();
		
		List<BiRadsImageModel> listBiRadsImgModel = this._biRadsStudyModel.getListImgModel();
		BiRadsImageModel biRadsImgModel = new BiRadsImageModel();
		biRadsImgModel.setImg( dcmImg.getBi());
		List<BiRadsDataModel> listBiRadsData = biRadsImgModel.getListBiRadsDataModel();
		
		// Starts at C3 and moves only to a category with a higher ordinal, so the image gets C3 or
		// the highest category among its ROIs above it.
		Category categoryPrimary = Category.C3;
		// Only the crop rects that exist are sent, as busResEndProc shows them.
		for( int rcIdx = 0; rcIdx < Math.min( diagInfo.getRoiCount(), diagInfo.getCropRcList().size()); rcIdx++) {
			Rc rcCrop = diagInfo.getCropRcList().get( rcIdx);
			
			_trLaterUpdate_runPrgs( 0, "running start...");
			bRun = true;
			
			// Crop corner used to map server coordinates back onto the full image.
			roi_x1 = (int)Math.round( rcCrop.x);
			roi_y1 = (int)Math.round( rcCrop.y);
			double dX = rcCrop.x;
			double dY = rcCrop.y;
			// Crop entries hold corners, so width is right minus left.
			double dW = rcCrop.w - rcCrop.x;
			double dH = rcCrop.h - rcCrop.y;
			log.trace( "dX: " + dX + " /dY: " + dY + " / dW: " + dW + " / dH: " + dH);
			// For the 768-pixel-high crop at (100, 50), sizeRatio is 0.5, and a crop 768 wide is
			// sent 384 wide.
			double sizeRatio  = ML_INPUT_SIZE_PX / dH;
			double newWidth = dW * sizeRatio;
	
			String sbuf= null;
			try {
				log.trace( "dX: " + (int)Math.round(dX) + " / dY: " + (int)Math.round(dY) + " / dW: " + (int)Math.round(dW) + " / dH: " + (int)Math.round(dH) + " / image: " + dcmImg.getBi().getWidth() + " x " + dcmImg.getBi().getHeight());
				BufferedImage biEdit = dcmImg.getBi().getSubimage( (int)Math.round(dX), (int)Math.round(dY), (int)Math.round(dW), (int)Math.round(dH));
				biEdit = ImgProc.resize_Bicubic(biEdit, (int)Math.round(newWidth), (int)Math.round(ML_INPUT_SIZE_PX));
	
	
				_trLaterUpdate_runPrgs( 0.1, "base64 source encoding...");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Encoded as PNG and sent as base64 text in imgData; on an IOException, sbuf stays
				// null.
				ImageIO.write(biEdit, "png", baos);
				baos.flush();
				byte[] buf = baos.toByteArray();
				sbuf = Base64.getEncoder().encodeToString(buf);
	
				baos.close();
			} 
			catch (IOException e) {
				log.warn( "getStrByEasyOcr : create 'ai area png image' and convert to base64 failed", e);
			}
			
			// 리퀘스트 바디 창조
			_trLaterUpdate_runPrgs( 0.2, "json source encoding...");
			
			JsonObject jsoRequest = new JsonObject();
			JsonArray jsoAry = new JsonArray();
			JsonObject rcObj = new JsonObject();
			// The rect array holds a single empty object; the image itself goes in imgData.
			jsoAry.add(rcObj);
			jsoRequest.add( "rect", jsoAry);
			jsoRequest.addProperty( "imgData", sbuf);
			jsoRequest.addProperty( "userId", strUserId);
			
			// 리퀘스트 요청 및 응답 받기
			log.trace( "_iPostAi: " + _iPostAi.getUrl());
			// Only rect[0] of the response is read.
			JsonObject jsoResponse = JsonUtil.jse2json_array_or_object( _iPostAi.requestPost( jsoRequest));
			log.trace( "jsoResponse: " + jsoResponse);
			// With no answer the ROIs left are skipped: the image keeps what earlier ROIs gave, and
			// its image model is still added, so the study model stays in line with _listDiag.
			if( jsoResponse == null) {
				_trLaterUpdate_runPrgs( 0, "No answer from the analysis server.");
				bRun = false;
				break;
			}
			// 결과 Body 편집
			JsonArray jsoa = jsoResponse.get("rect").getAsJsonArray();
			JsonObject jsoRect0 = jsoa.get(0).getAsJsonObject();
			String sDisease = jsoRect0.get("disease").getAsString();
			String sMalignant = jsoRect0.get("malignant").getAsString();
			String sSensitivity = jsoRect0.get("sensitivity").getAsString();
			String sSpecificity = jsoRect0.get("specificity").getAsString();
			String sPPV = jsoRect0.get("PPV").getAsString();
			String sNPV = jsoRect0.get("NPV").getAsString();
			String sImgData = jsoRect0.get("imgData").getAsString();
			String sGradCam = jsoRect0.get("gradCam").getAsString();
			String sIsMultiClasses = jsoRect0.get("isMultiClasses").getAsString();
			
			double dResDis = EtcUtil.safeCastDbl(sDisease);
			double dResMal = EtcUtil.safeCastDbl(sMalignant);
			double dResSensi = EtcUtil.safeCastDbl(sSensitivity);
			double dResSpeci = EtcUtil.safeCastDbl(sSpecificity);
			double dResPPV = EtcUtil.safeCastDbl(sPPV);
			double dResNPV = EtcUtil.safeCastDbl(sNPV);
			
			// Malignancy is capped at 0.999.
			if( dResMal > 0.999) dResMal = 0.999;
			
			// 결과 업데이트
			diagInfo.setDiagDone( true);
			diagInfo.setDisease( dResDis);
			// An earlier ROI with a higher malignancy keeps its value and statistics, while
			// disease is always the latest ROI's.
			if( diagInfo.getMalignant() > dResMal) {
				dResMal = diagInfo.getMalignant();
				dResSensi = diagInfo.getSensitivity();
				dResSpeci = diagInfo.getSpecificity();
				dResPPV = diagInfo.getPPV();
				dResNPV = diagInfo.getNPV();
			}
			diagInfo.setMalignant( dResMal);
			diagInfo.setSensitivity( dResSensi);
			diagInfo.setSpecificity( dResSpeci);
			diagInfo.setPPV( dResPPV);
			diagInfo.setNPV( dResNPV);
			
			boolean bIsMultiClasses = false;
			if( sIsMultiClasses.toLowerCase().equals("yes"))
				bIsMultiClasses = true;
			
			String result = "";
				result = diagFinal( diagInfo);
				// Percentages are shown with one decimal: disease 0.873 gives "Disease: 87.3%".
				result = String.format( "Disease: %.01f%%, Malignancy: %.01f%%"
						, diagInfo.getDisease()*100, diagInfo.getMalignant()*100);
				
				// ROI 중 가장 높은 Category 선택
				Category category = diagFinalCategory( dResMal);
				// Ordinal order follows the declaration order of Category.
				if( categoryPrimary.ordinal() < category.ordinal()) {
					categoryPrimary = category;
				}
	
				// 진단 텍스트 생성
				AmText amDiag = new AmText();
				amDiag.setColor( amResTx.getColor());
				amDiag.setFontFamily( amResTx.getFontFamily());
				amDiag.setFontWeight( amResTx.getFontWeight());
				amDiag.setTextSize( amResTx.getTextSize());
				amDiag.setSorcData( result, 150, 55);
				diagInfo.setAmDiagText( amDiag);
				
				// 진단 결과 영상(segmentation 이미지) 생성
				BufferedImage biHeatMapSeg = getBiHeatMapFromBase64(sImgData, bIsMultiClasses);
				// Result images are added only when decoding gives an image; the overlay code
				// indexes these lists by ROI.
				if( biHeatMapSeg != null) {
					Image imgSeg = SwingFXUtils.toFXImage(biHeatMapSeg, null);
					ImageView imgViewSeg = new ImageView( imgSeg);
					diagInfo.getImgViewSegList().add( imgViewSeg);
				}
				
				// 진단 결과 영상(GradCam 이미지) 생성
				BufferedImage biHeatMapGradCam = getBiHeatMapFromBase64(sGradCam, false);
				if( biHeatMapGradCam != null) {
					Image imgGradCam = SwingFXUtils.toFXImage(biHeatMapGradCam, null);
					ImageView imgViewGradCam = new ImageView( imgGradCam);
					diagInfo.getImgViewGradCamList().add( imgViewGradCam);
				}
			
			// 판독을 위한 segmentation 데이터 저장
			JsonArray segArr = jsoRect0.get("polygons").getAsJsonArray();
			// Polygons arrive as strings in the scaled crop's pixels; each one becomes a
			// BiRadsDataModel with its Segmentation.
			JsonArray arrDisRect = jsoRect0.get("diseaseRect").getAsJsonArray();
			Iterator<JsonElement> itr = segArr.iterator();
			while( itr.hasNext()) {
				
				JsonObject jsoItr = itr.next().getAsJsonObject();
				String vertex = jsoItr.get("vertex").getAsString();
				String area = jsoItr.get("area").getAsString();
				String mjaxis = jsoItr.get("majorAxis").getAsString();
				String sSharpnessBR = jsoItr.get("sharpnessBR").getAsString();
				String sSizeRatioBR = jsoItr.get("sizeRatioBR").getAsString();
				String sOvalityBR = jsoItr.get("ovalityBR").getAsString();
				String sIrregularityBR = jsoItr.get("irregularityBR").getAsString();
				String sHaloIntensityBR = jsoItr.get("haloIntensityBR").getAsString();
				JsonArray jaConvexDefectsBR = jsoItr.get("convexDefectsBR").getAsJsonArray();
				JsonArray jaMarginAnglesBR = jsoItr.get("marginAnglesBR").getAsJsonArray();
				String sMassFatIntensityRatioBR = jsoItr.get("massFatIntensityRatioBR").getAsString();
				String sCalcificityBR = jsoItr.get("calcificityBR").getAsString();
				String sAcousticRatioBR = jsoItr.get("acousticRatioBR").getAsString();
				
				double dSharpnessBR = EtcUtil.safeCastDbl(sSharpnessBR);
				double dSizeRatioBR = EtcUtil.safeCastDbl(sSizeRatioBR);
				double dOvalityBR = EtcUtil.safeCastDbl(sOvalityBR);
				double dIrregularityBR = EtcUtil.safeCastDbl(sIrregularityBR);
				double dHaloIntensityBR = EtcUtil.safeCastDbl(sHaloIntensityBR);
				double dMassFatIntensityRatioBR = EtcUtil.safeCastDbl(sMassFatIntensityRatioBR);
				double dCalcificityBR = EtcUtil.safeCastDbl(sCalcificityBR);
				double dAcousticRatioBR = EtcUtil.safeCastDbl(sAcousticRatioBR);
				
				List<Double> listConvexDefectsBR = new ArrayList<>();
				if( jaConvexDefectsBR != null) {
					for( JsonElement jel : jaConvexDefectsBR) {
						listConvexDefectsBR.add( jel.getAsDouble());
					}
				}
				
				List<Double> listMarginAnglesBR = new ArrayList<>();
				if( jaConvexDefectsBR != null) {
					for( JsonElement jel : jaMarginAnglesBR) {
						listMarginAnglesBR.add( jel.getAsDouble());
					}
				}
				
				BiRadsDataModel biRadsData = new BiRadsDataModel();
				biRadsData.setSharpness( dSharpnessBR);
				biRadsData.setSizeRatio( dSizeRatioBR);
				biRadsData.setOvality( dOvalityBR);
				biRadsData.setIrregularity( dIrregularityBR);
				biRadsData.setHaloIntensity( dHaloIntensityBR);
				biRadsData.setMassFatIntensityRatio( dMassFatIntensityRatioBR);
				biRadsData.setCalcificity( dCalcificityBR);
				biRadsData.setAcousticRatio( dAcousticRatioBR);
				biRadsData.setConvexDefects( listConvexDefectsBR);
				biRadsData.setMarginAngles( listMarginAnglesBR);
				biRadsData.setSizeAsMm_UserDefined( _listStrLength.get( curDiagIdx));
				
				// Segmentation 좌표값 저장
				Segmentation seg = new Segmentation();
				// The area is divided by sizeRatio once: 1000 at ratio 0.5 is stored as 2000.
				if( !area.isEmpty()) {
					double areaVal = EtcUtil.safeCastDbl(area);
					areaVal /= sizeRatio;
					seg.setArea(areaVal);
				}
				if( !mjaxis.isEmpty()) {
					// The major axis is two space-separated "x,y" points. The compound division on
					// an int truncates, so 100 at ratio 0.3 gives 333 before the crop offset is
					// added.
					StringTokenizer stk = new StringTokenizer( mjaxis);
					if( stk.countTokens() == 2) {
						StringTokenizer stk1 = new StringTokenizer( stk.nextToken(), ",");
						StringTokenizer stk2 = new StringTokenizer( stk.nextToken(), ",");
						if( stk1.countTokens() == 2) {
							int x = EtcUtil.safeCastInt(stk1.nextToken());
							int y = EtcUtil.safeCastInt(stk1.nextToken());
							x /= sizeRatio;
							y /= sizeRatio;
							seg.setPt1( roi_x1 + x, roi_y1 + y);
						}
						if( stk2.countTokens() == 2) {
							int x = EtcUtil.safeCastInt(stk2.nextToken());
							int y = EtcUtil.safeCastInt(stk2.nextToken());
							x /= sizeRatio;
							y /= sizeRatio;
							seg.setPt2( roi_x1 + x, roi_y1 + y);
						}
					}
				}
				// Vertex text is space-separated "x,y" pairs, each scaled and offset: "200,100" at
				// ratio 0.5 for a crop at (100, 50) becomes (500, 250). The bound spans the
				// smallest and largest coordinates.
				if( !vertex.isEmpty()) {
					List<Pt> pts = new ArrayList<>();
					StringTokenizer stk = new StringTokenizer( vertex);
					double dLeft = Double.MAX_VALUE, dTop = Double.MAX_VALUE, dRight = Double.MIN_VALUE, dBottom = Double.MIN_VALUE;
					while( stk.hasMoreTokens()) {
						StringTokenizer stk2 = new StringTokenizer( stk.nextToken(), ",");
						if( stk2.countTokens() == 2) {
							double x = EtcUtil.safeCastDbl(stk2.nextToken());
							double y = EtcUtil.safeCastDbl(stk2.nextToken());
							x /= sizeRatio;
							y /= sizeRatio;
							x += roi_x1;
							y += roi_y1;
							pts.add( new Pt( x, y));
							dLeft = x < dLeft ?  x : dLeft;
							dRight = x >= dRight ? x : dRight;
							dTop = y < dTop ? y : dTop;
							dBottom = y >= dBottom ? y : dBottom;
						}
					}
					double dWidth = dRight - dLeft;
					double dHeight = dBottom - dTop;
					Rectangle rect = new Rectangle( dLeft, dTop, dWidth, dHeight);
					seg.setBound( rect);
					seg.setVtx( pts);
				}
				// Host pixel spacing and the image's SOP instance UID go on each segmentation.
				seg.setPixelSpacing( pxlspc_x, pxlspc_y);
				seg.setId( _iSegId);
				seg.setSopInstUid( dcmImg.getSopInstUid());
				// With two ROIs, every segment of the image shares one locked group id.
				if( diagInfo.getRoiCount() >= 2) {
					seg.setGroupId( _iGroupId);
					seg.setGroupLock( true);
				}
				
				diagInfo.getSegList().add( seg);
				biRadsData.setSegmentation( seg);
				listBiRadsData.add( biRadsData);
				
				// 임시로 세그먼트 아이디 추가
				_iSegId++;
				// Ids step by two per segmentation.
				_iSegId++;
			}
			
			// Segment가 하나도 없으면 BiRadsData 추가
			if( listBiRadsData.size() == 0) {
				// Runs only when the image has no data model yet, counting earlier ROIs; the empty
				// one keeps the image in the report.
				BiRadsDataModel emptyData = new BiRadsDataModel();
				Segmentation emptySeg = new Segmentation();
				emptySeg.setId( _iSegId);
				emptySeg.setSopInstUid( dcmImg.getSopInstUid());
				if( diagInfo.getRoiCount() >= 2) {
					emptySeg.setGroupId( _iGroupId);
					emptySeg.setGroupLock( true);
				}
				emptyData.setSegmentation( emptySeg);
				emptyData.setSizeAsMm_UserDefined( _listStrLength.get( curDiagIdx));
				listBiRadsData.add( emptyData);
				
				// 임시로 세그먼트 아이디 추가
				_iSegId++;
				_iSegId++;
			}
			
			// 병변 영역 Rect 값 표준화해서 저장하기
			Iterator<JsonElement> iDisRcJe = arrDisRect.iterator();
			// Each disease rect is one "l,t,r,b" token in scaled crop pixels; it is scaled back,
			// shifted by the crop corner and stored as x, y, width, height.
			while( iDisRcJe.hasNext()) {
				JsonElement jeDisRc = iDisRcJe.next();
				String strRc = jeDisRc.getAsString();
				StringTokenizer stk = new StringTokenizer( strRc);
				if( stk.countTokens() == 1) {
					String s1 = stk.nextToken();
					log.trace( s1 + " ");
					StringTokenizer stk2 = new StringTokenizer( s1, ",");
					if( stk2.countTokens() == 4) {
						double l = EtcUtil.safeCastDbl(stk2.nextToken());
						double t = EtcUtil.safeCastDbl(stk2.nextToken());
						double r = EtcUtil.safeCastDbl(stk2.nextToken());
						double b = EtcUtil.safeCastDbl(stk2.nextToken());
						l /= sizeRatio;
						t /= sizeRatio;
						r /= sizeRatio;
						b /= sizeRatio;
						
						double x = l + rcCrop.x;
						double y = t + rcCrop.y;
						double w = r - l;
						double h = b - t;
						
						System.out.printf( "x: %.1f, y: %.1f, w: %.1f, h: %.1f\n", x, y, w, h);
						Rc rc = new Rc( x, y, w, h);
						diagInfo.getDiseaseRcList().add( rc);
					}
				}
			}
			
			_trLaterUpdate_runPrgs( 0.9, "result gui showing...");
			log.trace("complete....");
			
			_trLaterUpdate_runPrgs( 1, "complete...");
			bRun = false;
		}
		
		// The group id moves on once per image that used two ROIs.
		if( diagInfo.getRoiCount() >= 2) {
			_iGroupId ++;
		}

		// 진단 데이터 Model 셋팅
		biRadsImgModel.setDiseaseScore( diagInfo.getDisease());
		// The scores are whatever diagInfo holds after the last ROI, including the kept maximum
		// malignancy.
		biRadsImgModel.setMalignantScore( diagInfo.getMalignant());
		biRadsImgModel.setCategory( categoryPrimary);
		biRadsImgModel.setPosStr( _listStrPosition.get( curDiagIdx));
		
		biRadsImgModel.setAmDiagText( diagInfo.getAmDiagText());
		
		biRadsImgModel.setStrSopInstUid( dcmImg.getSopInstUid());
		
		DrawerModel dm = biRadsImgModel.getDrawerModel();
		dm.setUserId( _userModel.getId());
		dm.setPatientId( _strPatientId);
		dm.setPatientName( _strPatientName);
		dm.setPatientAge( _strPatientAge);
		dm.setDicomTime( _strStudyDate);
		// The drawer model gets the image's first crop rect, and the second when there is one.
		dm.getCropRcList().add( diagInfo.getCropRcList().get(0));
		if( diagInfo.getCropRcList().size() > 1) {
			dm.getCropRcList().add( diagInfo.getCropRcList().get(1));
		}
		
		// Study list order follows processing order, which the list view's colouring relies on.
		listBiRadsImgModel.add( biRadsImgModel);
		_mapDiagImgModel.put( diagIndex, biRadsImgModel);
		
		// Layout and overlays are redone on the FX thread with the current image view size.
		Platform.runLater( ()->{
			onContApnResized( iv.getFitWidth(), iv.getFitHeight(), curDiagIdx );
			busResEndProc( curDiagIdx);
		});
	}
	
	/**
	 * Runs the diagnosis for every checked image on a background thread. It rebuilds
	 * _biRadsStudyModel, keeping the image models of images diagnosed before, and then opens the
	 * report or the custom segment list. It does nothing while bRun is set, and bRun is true only
	 * while runDiag is handling an ROI.
	 */
	private void onBusDiagnosis( Function<Void,Void> runAfterThreadEnd) {
		if( !bRun) {
			Thread tr = new Thread( new Runnable() {
				@Override
				public void run() {
					// Ids restart for each run.
					_iSegId = 0; 
					_iGroupId = 1;
					List<BiRadsImageModel> listImgModel = new ArrayList<>();
					_biRadsStudyModel = new BiRadsStudyModel( _strPatientName, _strPatientId, _strPatientSex, _strPatientAge, _strModality, _strBodyPart, _strStudyDate, _strRefPhysicianName, _strInstitutionName, listImgModel);
					// Walks _listCheckBoxSelected and reads _listDiag at the same index.
					for( int i = 0; i < _listCheckBoxSelected.size(); i++) {
						SingleDiagInfoModel diagInfo = _listDiag.get( i);
						
						if( _listCheckBoxSelected.get( i)) {
							// Images already diagnosed are not sent again; they keep the image model
							// that their diagnosis built, even after runs they were unchecked in.
							if( !diagInfo.getDiagDone()) {
								runDiag( i);
							}
							else if( _mapDiagImgModel.containsKey( i)) {
								listImgModel.add( _mapDiagImgModel.get( i));
							}
							
							bShowDisWeight = fxChkShowWeights.isSelected();
							bShowDisRc = fxChkShowDisArea.isSelected();
							bForceShowAmRc = bShowDisRc || bShowDisWeight || fxChkShowGradCam.isSelected();
							
							listView.setMouseTransparent( false);
							listView.setFocusTraversable( true);
							
							int tempIdx = i;
							// Selects the item and redraws explicitly, since the selection
							// listener skips an item equal to iCurrKey, which runDiag has just
							// set.
							Platform.runLater( ()->{
								listView.getSelectionModel().select( tempIdx);
								
								busResEndProc( tempIdx);
							});
							
							log.trace("Thread terminated.");
							// Applied once per checked image, not once per run.
							if( runAfterThreadEnd != null) {
								runAfterThreadEnd.apply( null);
							}
						}
						else {
							// An unchecked image still gets a bare image model with one empty
							// segmentation and its crop rects, so it appears in the report.
							Viewport vp = diagInfo.getViewport();
							if(vp != null) {
								DicomImage dcmImg = vp.getImgFirst();
								BufferedImage bi = dcmImg.getBi();
								BiRadsImageModel biRadsImgModel = new BiRadsImageModel();
								biRadsImgModel.setImg( bi);
								listImgModel.add( biRadsImgModel);
								BiRadsDataModel dataModel = new BiRadsDataModel();
								Segmentation seg = new Segmentation();
								seg.setId( _iSegId);
								seg.setSopInstUid( dcmImg.getSopInstUid());
								_iSegId++;
								_iSegId++;
								dataModel.setSegmentation( seg);
								dataModel.setSizeAsMm_UserDefined( _listStrLength.get( i));
								biRadsImgModel.getListBiRadsDataModel().add( dataModel);
								biRadsImgModel.setPosStr( _listStrPosition.get( i));
								biRadsImgModel.setStrSopInstUid( dcmImg.getSopInstUid());
								
								DrawerModel dm = biRadsImgModel.getDrawerModel();
								dm.setUserId( _userModel.getId());
								dm.setPatientId( _strPatientId);
								dm.setPatientName( _strPatientName);
								dm.setPatientAge( _strPatientAge);
								dm.setDicomTime( _strStudyDate);
								dm.getCropRcList().add( diagInfo.getCropRcList().get(0));
								if( diagInfo.getCropRcList().size() > 1) {
									dm.getCropRcList().add( diagInfo.getCropRcList().get(1));
								}
							}
						}
					}
					
					// Runs after every image is handled. An empty study opens the custom segment
					// list, hiding this window if that list opened; otherwise the report opens.
					Platform.runLater( ()->{
						activateAllControls();
						if( _biRadsStudyModel != null) {	
							if(_biRadsStudyModel.getListImgModel().size() == 0) { // 원본 영상이 한장도 없을 경우 Custom Segment 화면으로 넘어감
								if(customSegListDisplay()) {
									Stage stage_before = (Stage)(fxSubmitBtn.getScene().getWindow());
									stage_before.hide();
								}
							}
							else {
								normal();
							}
						}
					});
				}
			});
			tr.start();
		}
	}
	
	/**
	 * Builds _biRadsStudyModel from bare image models, one per image with a viewport, each holding
	 * one empty segmentation and its OCR text; no crop rects or scores are set.
	 */
	private void buildBiRadsAsDummy() {
		_iSegId = 0; 
		List<BiRadsImageModel> listImgModel = new ArrayList<>();
		_biRadsStudyModel = new BiRadsStudyModel( _strPatientName, _strPatientId, _strPatientSex, _strPatientAge, _strModality, _strBodyPart, _strStudyDate, _strRefPhysicianName, _strInstitutionName, listImgModel);
		for( int i = 0; i < _listCheckBoxSelected.size(); i++) {
			SingleDiagInfoModel diagInfo = _listDiag.get( i);
			
			Viewport vp = diagInfo.getViewport();
			if(vp != null) {
				DicomImage dcmImg = vp.getImgFirst();
				BufferedImage bi = dcmImg.getBi();
				BiRadsImageModel biRadsImgModel = new BiRadsImageModel();
				biRadsImgModel.setImg( bi);
				listImgModel.add( biRadsImgModel);
				BiRadsDataModel dataModel = new BiRadsDataModel();
				Segmentation seg = new Segmentation();
				seg.setId( _iSegId);
				seg.setSopInstUid( dcmImg.getSopInstUid());
				_iSegId++;
				_iSegId++;
				dataModel.setSegmentation( seg);
				dataModel.setSizeAsMm_UserDefined( _listStrLength.get( i));
				biRadsImgModel.getListBiRadsDataModel().add( dataModel);
				biRadsImgModel.setPosStr( _listStrPosition.get( i));
				biRadsImgModel.setStrSopInstUid( dcmImg.getSopInstUid());
			}
		}
	}

	/**
	 * Maps a value from 0 to 255 onto an opaque colour ramp: 255 is red and 0 is blue, passing
	 * through yellow, green and cyan as the value falls.
	 */
	private int getHeatMap( int val) {
		int a = 255, r = 0, g = 0, b = 0;
		// temp runs from 0 at 255 to 4 at 0. Its integer part picks the band, and its fraction,
		// scaled to 0..254, moves the changing channel.
		double temp = (255 - val) / 255.0 * 4;
		int X = (int)Math.floor( temp);
		int Y = (int)Math.floor( (temp - X) * 255);
		switch( X) {
		case 0: r = 255; g = Y; b = 0; break; 
		case 1: r = 255 - Y; g = 255; b = 0; break;
		case 2: r = 0; g = 255; b = Y; break;
		case 3: r = 0; g = 255 - Y; b = 255; break;
		case 4: r = 0; g = 0; b = 255; break;
		}
		return ((a << 24 | r << 16 | g << 8 | b));
	}
	
	/**
	 * Sets alpha to the largest colour channel, so black becomes fully transparent and (200, 30,
	 * 10) gets alpha 200.
	 */
	private int getPixelTransparentOnRGB( int pixel) {
		int a = (pixel >> 24) & 0xFF;
		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = pixel & 0xFF;
		a = Math.max( r, g);
		a = Math.max( a, b);
		pixel = ((a << 24 | r << 16 | g << 8 | b));
		return pixel;
	}
	
	/**
	 * Decodes a base64 image and recolours it into an ARGB overlay. Multi-class input keeps its
	 * colours, with alpha from the strongest channel; single-channel input goes through the
	 * heat-map ramp using the lowest byte of each pixel. Empty data or a read error gives null.
	 */
	private BufferedImage getBiHeatMapFromBase64( String strB64Code, boolean isInputMultiClasses) {
		BufferedImage biRes = null;
		byte[] decodeBytes = Base64.getDecoder().decode( strB64Code);
		if( decodeBytes.length > 0) {
			ByteArrayInputStream bais = new ByteArrayInputStream( decodeBytes);
			BufferedImage biDecoded = null;
			try {
				biDecoded = ImageIO.read( bais);
				int iWidth = biDecoded.getWidth();
				int iHeight = biDecoded.getHeight();
				
				// 여기서 열 맵을 적용함!!
				BufferedImage biHeatMap = new BufferedImage( iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
				for( int y = 0; y < iHeight; y++) {
					for( int x = 0; x < iWidth; x++) {
						int pixel = biDecoded.getRGB( x, y);
						
						if( isInputMultiClasses) {
							// 3 채널 이미지가 들어오면 그대로, 가장 큰 값을 alpha에 세팅
							pixel = getPixelTransparentOnRGB( pixel);
						}
						else {
							// 1 채널 이미지가 들어오면 열맵 적용
							int val = (pixel & 0xff);
							pixel = getHeatMap( val);
						}
						
						biHeatMap.setRGB( x, y, pixel);
					}
				}
				biRes = biHeatMap;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return biRes;
	}
	
	/**
	 * Both the reference point and the threshold used by diagFinal.
	 */
	private final double _MAL_SCORE = 0.5;
	/**
	 * Labels an image from its scores. Malignancy is rescaled as (m - 0.5) * 2, so m 0.8 gives
	 * 0.6; Malignant needs that value to be at least 0.5, which means m of at least 0.75, plus
	 * disease of at least 0.01. Benign needs disease of at least 0.5, or the widest segmentation
	 * at least 5 with disease at least 0.1 or rescaled malignancy at least 0.1.
	 */
	private String diagFinal( SingleDiagInfoModel diagInfo) {
		boolean bMalignant = false;
		boolean bDisease = false;
		String strResult = "Normal";
		
		double dMalScoreNormalizedUnit = 2.0;
		double dMalScore   = ((diagInfo.getMalignant() - _MAL_SCORE) * dMalScoreNormalizedUnit);
		log.trace( "dMalScore: " + dMalScore);
		if( dMalScore >= _MAL_SCORE && diagInfo.getDisease() >= 0.01) {		// 악성일 경우 disease가 1%는 필요함.
			bMalignant = true;
		}

		double dSegWidth = 0;
		for( Segmentation seg : diagInfo.getSegList()) {
			double dDistance = seg.getDistance();
			dSegWidth = ( dSegWidth < dDistance) ? dDistance : dSegWidth;
		}
		if( dSegWidth >= 5 && ( diagInfo.getDisease() >= 0.1 || dMalScore >= 0.1)) {
			bDisease = true;
		}
		if( diagInfo.getDisease() >= 0.5) {
			bDisease = true;
		}
		
		if( bMalignant) {
			strResult = "Malignant";
		}
		else if( bDisease) {
			strResult = "Benign";
		}
		
		return strResult;
	}
	
	/**
	 * Category thresholds on malignancy: above 0.95 is C5, above 0.5 is C4C, above 0.1 is C4B,
	 * above 0.02 is C4A, and anything else is C0; 0.3 gives C4B.
	 */
	private Category diagFinalCategory( double dMalScore) {
		BiRadsDataModel.Category category = Category.C0;
		if( dMalScore > 0.95) {
			category = Category.C5;
		}
		else if( dMalScore > 0.5) {
			category = Category.C4C;
		}
		else if( dMalScore > 0.1) {
			category = Category.C4B;
		}
		else if( dMalScore > 0.02) {
			category = Category.C4A;
		}
		return category;
	}
	
	// 이미지별 분석 결과
	private List<SingleDiagInfoModel> _listDiag = new ArrayList<>();
	// 현재 이미지 인덱스
	private int iCurrKey  = -1;
	// 잘라진 이미지의 첫 번째 위치
	private int roi_x1 = 0;
	/**
	 * Top-left corner of the crop being diagnosed; runDiag adds it to every scaled server
	 * coordinate.
	 */
	private int roi_y1 = 0;
	// 병변 영역
	private List<AmRect> _amRcDisRc = new ArrayList<>();
	// 병변 영역 표시 유무
	private boolean bShowDisRc    = true;
	// 병변 가중치 표시 유무
	private boolean bShowDisWeight= true;
	// AmRect 강제 표시 유무
	private boolean bForceShowAmRc= false;
	
	/**
	 * Redraws everything for image iIndex. It adds its list item if absent, places crop overlays,
	 * moves result images onto the crop rects, and shows segmentations, disease rects and the
	 * result text. Overlays of all other images are removed first, so only this image's overlays
	 * are on screen. An index outside the image list is ignored.
	 */
	public void busResEndProc( int iIndex) {
		if( iIndex < 0 || iIndex >= _listDiag.size()) {
			log.trace( "Error: busResEndProc()_ iIndex is out of the list!");
			return;
		}
		
		SingleDiagInfoModel diagInfo = _listDiag.get( iIndex);
		Viewport vp = diagInfo.getViewport();
		
		fxContApn.autosize();
		
		// Listview에 키 추가 하기
		List<String> listItems = listView.getItems();
		String strKeyName = Integer.toString( iIndex);
		// Items are added once per index, so an item's text equals its index in _listDiag.
		if( !listItems.contains( strKeyName)) {
			listItems.add( strKeyName);
			log.trace( "busResEndProc()::listView item '" + strKeyName + "' added.");
		}
		
		// 일단 모두 지우자....
		for( AmRect amRcAll : _listAmRc) {
			// Both crop overlays are detached before only this image's are reattached.
			amRcAll.detach();
		}
		
		// AmRect 붙이기
		int iDiagRcSize = diagInfo.getCropRcList().size();
		// Shows no more crop rects than the smaller of the ROI count and the stored list.
		int iRcShowCount = ( diagInfo.getRoiCount() < iDiagRcSize) ? diagInfo.getRoiCount() : iDiagRcSize;
		for( int i = 0; i < iRcShowCount; i++) {
			Rc rc = diagInfo.getCropRcList().get( i);
			
			if( diagInfo.getSegList().size() <= 0 || bForceShowAmRc) {
				AmRect amRc = _listAmRc.get( i);
				amRc.attach( fxContApn, 0, 0, 0, 0);
				amRc.setSorcData( rc.x, rc.y, rc.w, rc.h);
				amRc.resetDest( vp);
			}
			
			// 진단이 끝나면 결과 영상 위치 맞추기
			if( diagInfo.getDiagDone()) {
				Pt d1 = vp.src2dst( rc.x, rc.y, 0);
				// Bottom-right screen point, since crop entries hold corners.
				Pt d2 = vp.src2dst( rc.w, rc.h, 0);
				if( bShowDisWeight) {
					diagInfo.getImgViewSegList().get( i).setX( d1.x);
					diagInfo.getImgViewSegList().get( i).setY( d1.y);
					diagInfo.getImgViewSegList().get( i).setFitWidth( d2.x - d1.x);
					diagInfo.getImgViewSegList().get( i).setFitHeight( d2.y - d1.y);
				}
				if( fxChkShowGradCam.isSelected()) {
					List<ImageView> listImgViewGradCam = diagInfo.getImgViewGradCamList();
					listImgViewGradCam.get( i).setX( d1.x);
					listImgViewGradCam.get( i).setY( d1.y);
					listImgViewGradCam.get( i).setFitWidth( d2.x - d1.x);
					listImgViewGradCam.get( i).setFitHeight( d2.y - d1.y);
				}
			}
		}

		// 이전 segmentation gui를 지우자
		for( SingleDiagInfoModel diagAll : _listDiag) {
			// Segmentations of every image are detached first, so switching images leaves none of
			// the old ones on screen.
			for( Segmentation seg : diagAll.getSegList()) {
				seg.detachGui();
			}
		}
		// segmentation gui 붙이기
		for( Segmentation seg : diagInfo.getSegList()) {
			seg.setAxisVisible( _bCreateTumorWidthArrow);
			seg.attachGui( fxContApn, vp);
		}

		// 병변 영역 Rect Clear
		for( AmRect amRcDis : _amRcDisRc) {
			amRcDis.detach();
		}
		_amRcDisRc.clear();
		
		// AmImageView 지우자
		for( SingleDiagInfoModel diagAll : _listDiag) {
			// Removing first keeps an image view from being added to the pane twice, which JavaFX
			// rejects as a duplicate child.
			for( ImageView imgView : diagAll.getImgViewSegList()) {
				fxContApn.getChildren().remove( imgView);
			}
		}
		for( SingleDiagInfoModel diagAll : _listDiag) {
			for( ImageView imgView : diagAll.getImgViewGradCamList()) {
				fxContApn.getChildren().remove( imgView);
			}
		}
		
		if( diagInfo.getDiagDone()) {
			// 병변 영역 Rect 표시하기
			if( diagInfo.isDisease() && bShowDisRc) {
				for( Rc rcDis : diagInfo.getDiseaseRcList()) {
					AmRect amRc = new AmRect();
					amRc.setColor( new Color( 0, 0, 0, 0));
					amRc.setFill( new Color( 0, 1, 0, 0.15));
					amRc.attach( fxContApn, 0, 0, 0, 0);
					// Disease rects are stored as x, y, width, height and converted to corners
					// here.
					amRc.setSorcData( rcDis.x, rcDis.y, rcDis.x+rcDis.w, rcDis.y+rcDis.h);
					_amRcDisRc.add( amRc);
				}
			}
			// 진단 Weight 붙여 주기
			if( bShowDisWeight) {
				for( ImageView imgView : diagInfo.getImgViewSegList()) {
					imgView.setOpacity( 0.7);
					fxContApn.getChildren().add( imgView);
				}
			}
			
			if( fxChkShowGradCam.isSelected()) {
				for( ImageView imgView : diagInfo.getImgViewGradCamList()) {
					imgView.setOpacity( 0.7);
					fxContApn.getChildren().add( imgView);
				}
			}
		}

		// 진단 영상(판독결과 텍스트)
		AmText amDiag = diagInfo.getAmDiagText();
		// Text is shown only after diagnosis; otherwise it is blanked but stays attached.
		if( amDiag != null && diagInfo.getDiagDone()) {
			amResTx.setSorcData( amDiag.getText(), 150, 55);
		}
		else {
			amResTx.setSorcData( "", 150, 55);
		}
		amResTx.reattach( fxContApn);
		amResTx.resetDest( vp);
		
		// Redraws with an image reload.
		draw( true);
	}

	// Back Button
	public void backBtn() {

	}

	/**
	 * Opens the custom segment list window only when the host has no images, and returns true when
	 * it opened. With images, or on a load error, it returns false.
	 */
	public boolean customSegListDisplay()
	{
		List<DicomImage> dcmImgs = receiveImagesFromMView();
		if (dcmImgs != null && dcmImgs.isEmpty() == false) // 영상이 있을 경우
			return false;
		
		try
		{
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/mview/plugin/vw/CustomSegmentList.fxml"));
			Parent root1 = fxmlLoader.load();

			fxmlLoader.getController();

			Stage stage = new Stage();
			stage.setScene(new Scene(root1));
			stage.setTitle("Custom Segment List");

			stage.show();

			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Synchronized on the controller, so posts through this method run one at a time.
	 */
	public synchronized JsonObject requestPostWrap(JsonObject input) {
		return JsonUtil.jse2json_array_or_object(_iPostCustomSeg.requestPost(input));
    }
	
	/**
	 * Asks the server for the stored segmentations of one SOP instance UID; readImageFlag is
	 * passed through as given.
	 */
	public JsonObject load_one_seg_server(String sop_id, boolean readImageFlag) {
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.addProperty("SOPId", sop_id);
		jsoRequest.addProperty("readImageFlag", readImageFlag);
		return requestPostWrap(jsoRequest);
	}

	/**
	 * Sets the model's custom segmentations to the server's for this image's SOP instance UID. A
	 * null response or a primitive custom_seg_list means none are stored, and the model keeps its
	 * list.
	 */
	public void checkDB(BiRadsImageModel model) {

		if(model == null)
		{
			return;
		}
		
		String sop_id = model.getStrSopInstUid();
		
		JsonObject response = load_one_seg_server(sop_id,false);
		
		if(response == null) { // 서버로부터 아무런 응답이 없음 즉 해당 SOP_ID가 DB에 없을 경우
			return;
		}

		if(response.get("custom_seg_list").isJsonPrimitive()) { // 서버로부터 정상적인 Json Array가 아닌 예를 들어 false 같은 Boolean이 왔을 때 해당 SOP_ID가 DB에 없을 경우
			return;
		}
		
		JsonArray customSegList = response.getAsJsonArray("custom_seg_list");
		// The server's list replaces the one fetched for an earlier report of this model.
		model.getListCustomSeg().clear();

		// x and y are parallel arrays paired by index, each pair becoming one vertex.
		for(int i=0;i<customSegList.size();i++) {
			JsonArray seg_x = customSegList.get(i).getAsJsonObject().getAsJsonArray("x");
			JsonArray seg_y = customSegList.get(i).getAsJsonObject().getAsJsonArray("y");
			
			List<Pt> list_pt = new ArrayList<>();
			
			for(int j=0;j<seg_x.size();j++) {
				list_pt.add(new Pt(seg_x.get(j).getAsFloat(),seg_y.get(j).getAsFloat()));
			}
			Segmentation seg = new Segmentation();
			
			seg.setVtx(list_pt);
			seg.setType("Custom");
			seg.setPt2(1.0, 1.0);
			
			model.getListCustomSeg().add(seg);
		}
		
	}
}
