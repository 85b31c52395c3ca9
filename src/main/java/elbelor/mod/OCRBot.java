/*
 * Recognizes text in screen images in two ways. Locally, a Tesseract instance set up per OCRTYPE
 * in the constructor reads the image. Remotely, batches of grayscale images are posted to an OCR
 * server, and the API version read from Config picks the endpoint. The local path crops a text
 * label out of a noisy background with getTextArea, then upscales and pads it and runs Tesseract,
 * retrying on a binarized copy when nothing is found. setCaptureArea shows a screenshot in an
 * undecorated Swing window where the user drags a rectangle; Enter stores it in Config, and
 * capture later crops a fresh screen grab with it.
 */
package elbelor.mod;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.util.JsonUtil;
import elbelor.util.ScreenPositionUtil;

import mview.plugin.bus.MyFxGui;

import net.sourceforge.tess4j.Tesseract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRBot {
	protected static Logger log = LoggerFactory.getLogger(OCRBot.class);
	/**
	 * Smallest width or height, in pixels, that the Enter handler accepts for a dragged selection.
	 */
	final int MINIMUM_OCR_AREA_LENGTH = 10;
	/**
	 * Created by initTesseract in the constructor; getNumStrFromBi calls it without a null check.
	 */
	Tesseract tesseract = null;
	/**
	 * Red-bordered selection panel of the capture dialog; it is null when no dialog is open, and
	 * the key handlers test that before acting.
	 */
	JPanel pnRect = null;
	JFrame frame = null;
	/**
	 * Point of the last mouse press in the dialog; mouseDragged measures the selection from here.
	 */
	private int startX = 0;
	private int startY = 0;
	
	/**
	 * Picks the Tesseract page segmentation mode in initTesseract.
	 */
	public enum OCRTYPE {
		singleLine,
		fullAuto
	}
	
	
	/**
	* Constructor
	*/
	public OCRBot(OCRTYPE type){
		// Only English language data is loaded.
		initTesseract("eng", type);
	}
	
	/**
	 * Call SELVYOCR server/ocrapi with BatchedMat
	 * @param List<BufferedImage> list
	 * @return List<String>
	 */
	public static List<String> getStrByBatchedSelvyOcr(String user_id, List<BufferedImage> list, String address) {
		// The version defaults to "1". Exactly "0" selects the older endpoint, and every other
		// value, unknown ones included, falls through to the v1 endpoint.
		String ocrapiVersion = Config.getInstance().getString("bus/ocr/apiversion", "1");
		
		if (ocrapiVersion.compareTo("0") == 0) {
			return getStrByBatchedSelvyOcr_v0(list, address);
		}
		
		return getStrByBatchedSelvyOcr_v1(user_id, list, address);
	}

	protected static List<String> getStrByBatchedSelvyOcr_v0(List<BufferedImage> list, String address) {
		IPostMessenger _iPostOcr = new HttpPostMessenger(address,
				"/ocr/batchedSelvyocr");		
		// Each image is converted to grayscale and encoded with ImgProc.bi2str; the request
		// carries them in input order under "imgData".
		JsonArray base64List = new JsonArray();
		for(int i=0;i<list.size(); i++) {
			BufferedImage bi = list.get(i);
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
			base64List.add(ImgProc.bi2str(bi));
		}
		JsonObject jsoRequest = new JsonObject();
		jsoRequest.add("imgData", base64List);
		JsonObject jsoResponse =  JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));
		log.trace("batchedSelvyocr response : {}", jsoResponse);
		List<String> listResult = new ArrayList<String>();
		// An unparseable or absent response gives an empty list rather than null.
		if(jsoResponse == null) {
			return listResult;
		}
		JsonArray jsaResult = jsoResponse.get("result").getAsJsonArray();
		// Strings are copied in the order of the server's "result" array.
		for(int i=0; i<jsaResult.size(); i++) {
			listResult.add(jsaResult.get(i).getAsString());
		}

		return listResult;
	}

	protected static List<String> getStrByBatchedSelvyOcr_v1(String user_id, List<BufferedImage> list, String address) {
		IPostMessenger _iPostOcr = new HttpPostMessenger(address,
				"/v1/common/ocr/ocr-batch");
		// Building the request and reading the response are both delegated to SelvyOcrV1, which
		// keeps the JSON shape in one place.
		JsonObject jsoRequest = SelvyOcrV1.request(user_id, list);
		JsonObject jsoResponse = JsonUtil.jse2json_array_or_object(_iPostOcr.requestPost(jsoRequest));
		return SelvyOcrV1.response(jsoResponse);
	}

	/**
	* Get String from BufferedImage of the text label over dirt background
	* @param bi - BufferedImage include the text label over dirt background 
	* @return String - recognized String of the text label.
	*/
	public String getStrFromTextLabelOverDirt(BufferedImage bi) {
		// A null image passes through getTextArea as null, and getNumStrFromBi then returns "".
		BufferedImage biTextArea = getTextArea(bi);
		return getNumStrFromBi(biTextArea);
	}

	/**
	* Get the area of the text label from BufferedImage of the text label over dirt background.
	* @param bi - BufferedImage include the text label over dirt background. 
	* @return BufferedImage - Area of the text
	*/
	private BufferedImage getTextArea(BufferedImage bi) {
		if (bi == null) {
			log.trace("getTextArea : input image is null.");
			return null;
		}
		
		BufferedImage biResult = null;
		// One-element buffers are reused by Raster.getPixel so that no array is allocated per
		// pixel; only band 0, the gray level, is compared.
		int[] arrColorPrev = new int[1];
		int[] arrColor = new int[1];
		
		// Converting first guarantees a single gray band, so band 0 holds the whole intensity.
		if (bi.getType() != BufferedImage.TYPE_BYTE_GRAY) {
			bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		}
		
		// remove dirt above the text
		Raster raster = bi.getRaster();
		int width = bi.getWidth();
		int height = bi.getHeight();
		// Stays 0 when no row is uniform, so nothing is cut from the top in that case.
		int iFlatY = 0;
		for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			// The first row whose horizontal neighbours all match is taken as the plain label
			// background. Example: rows 0–3 noisy and row 4 constant gives a crop starting at y=4.
			if (gradSum == 0) {
				iFlatY = y;
				break;			}
		}

		// find the top of the text
		biResult = bi.getSubimage(0, iFlatY, width, height - iFlatY);
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();
		int iTextY = 0;
		for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			// Row 0 of the crop is flat by construction, so the first varying row after it marks
			// the text, and one row above is kept as margin. Example: rows 0–6 flat and row 7
			// varying gives iTextY = 6.
			if (gradSum != 0 && y > 0) {
				iTextY = y-1;
				break;			}
		}
		
		// remove dirt left of the text
		int iTextX = 0;
		// Columns are scanned with vertical differences over the whole cropped height; a column
		// counts as text as soon as any pair of vertically adjacent pixels differs.
		for (int x = 0; x < width; x++) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			if (gradSum != 0 && x > 0) {
				iTextX = x-1;
				break;			}
		}
		
		// remove dirt under the text
		biResult = biResult.getSubimage(iTextX, iTextY, width - iTextX, height - iTextY);
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();
		int iTextBottom = height-1;
		// The scan runs upward and skips the last row itself. Example: height 30 with row 20 the
		// lowest varying row gives iTextBottom 22, keeping rows 0–21.
		for (int y = height-1; y >= 0; y--) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			if (gradSum != 0 && y < height-1) {
				iTextBottom = y + 2;
				break;			}
		}
		
		// remove dirt right of the text
		int iTextRight = width-1;
		// The scan mirrors the bottom one on columns. Example: width 100 with column 80 the
		// rightmost varying column gives iTextRight 82.
		for (int x = width-1; x >= 0; x--) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			if (gradSum != 0 && x < width-1) {
				iTextRight = x + 2;
				break;			}
		}
		
		// remove empty area
		biResult = biResult.getSubimage(0, 0, iTextRight, iTextBottom);
		
		return biResult;
	}
	
	/**
	* Initialize tess4j.
	*/
	private void initTesseract(String strLeng, OCRTYPE type) {
		// A new engine is created on each call, replacing any earlier one.
		tesseract = new Tesseract();
		// Language data is looked up in a tessdata folder under the working directory.
		tesseract.setDatapath(System.getProperty("user.dir") + "/tessdata");
		tesseract.setLanguage(strLeng);
		switch(type) {
		case singleLine:
			// Page segmentation mode 7 treats the whole image as a single line of text.
			tesseract.setPageSegMode(7);
			break;
		case fullAuto:
		default:
			// Mode 3 is Tesseract's fully automatic page segmentation.
			tesseract.setPageSegMode(3);
			break;
		}
		// Turning off the system and frequent-word dictionaries stops Tesseract from steering
		// readings toward English words, which matters for digits and codes.
		tesseract.setTessVariable("load_system_dawg", "F");
		tesseract.setTessVariable("load_freq_dawg", "F");
	}
	
	/**
	* Get recognized numeric string from BufferedImage using Tesseract OCR.
	* @param bi - BufferedImage for recognizing a number.
	* @return recognized numeric string.
	*/
	private String getNumStrFromBi(BufferedImage bi) {
		// Results: "" for a null image, null when OCR throws, and otherwise the recognized text
		// with line breaks removed.
		if (bi == null) {
			log.trace("OCRBot.getNumStrFromBi(): image is null.");
			return "";
		}
		String strResult = "";
		try {
			String strTrim = "";
			// Doubling the size and padding 50 pixels on each side gives Tesseract larger glyphs
			// and a margin. Example: 40x12 becomes 80x24, then 180x124.
			BufferedImage biFiltered = ImgProc.resize(bi, bi.getWidth() * 2, bi.getHeight() * 2);
			biFiltered = expandBorder(biFiltered, 50);
			strResult = tesseract.doOCR(biFiltered);
			// The stripped copy serves only the blank test; the text returned keeps its spaces.
			strTrim = strResult.replace(" ", "");
			strTrim = strTrim.replace("\n", "");
			if (strTrim.isBlank()) {
				log.trace("OCRBot.getNumStrFromBi(): OCR can't find any text. Retry OCR with binarized image.");
				// The binarized retry's text is returned even when it is also blank; that case is
				// only logged.
				biFiltered = binarizeImage(biFiltered);
				strResult = tesseract.doOCR(biFiltered);
				if (strResult == null || strResult.isBlank()) {
					log.warn("OCRBot.getNumStrFromBi(): OCR can't find any text.");
				}
			}
		}
		catch(Exception e) {
			log.trace("OCRBot.getNumStrFromBi(): OCR can't find any text.", e);
			// Null separates an OCR failure from an empty reading, which is "".
			strResult = null;
		}
		if (strResult != null) {
			strResult = strResult.replace("\n", "");
			log.trace("OCRBot.getNumStrFromBi(): Recognized text is '" + strResult + "'");
		}
		return strResult;
	}
	
	/**
	* Capture the screen as set in the configuration
	* 
	* @return BufferedImage of the configured capture area, or null if no area is set
	*/
	public BufferedImage capture() {
		BufferedImage biCaptured = null;
		
		Config cfg = Config.getInstance();
		// The rectangle is the one stored by the Enter handler of setCaptureArea.
		Rectangle rcCapture = cfg.getCapturePidRc();
		if (rcCapture == null) {
			return null;
		}
		
		try {
			// Only the first screen device is grabbed, and the stored rectangle is applied in that
			// screenshot's pixel coordinates.
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0];
			biCaptured = (new Robot()).createScreenCapture(gd.getDefaultConfiguration().getBounds());
			biCaptured = biCaptured.getSubimage(rcCapture.x, rcCapture.y, rcCapture.width, rcCapture.height);
		} catch(Exception e) {
			// Failures are logged and not rethrown.
			log.trace("capture : " + e.getMessage());
			e.printStackTrace();
		}
		return biCaptured;
	}
	

	/**
	* Binarize image
	* @param img_param - image to binarize
	* @return binarized image
	*/
	public static BufferedImage binarizeImage(BufferedImage img_param){
		// Drawing into a TYPE_BYTE_GRAY image converts colour to gray; drawing that into
		// TYPE_BYTE_BINARY then maps each pixel to black or white through the image's two-entry
		// palette, with no threshold chosen here.
		BufferedImage img_grey = new BufferedImage(img_param.getWidth(), img_param.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g1 = img_grey.createGraphics();
		g1.drawImage(img_param, 0, 0, null);
		g1.dispose();
		//Draw image 2
		BufferedImage image = new BufferedImage(img_grey.getWidth(), img_grey.getHeight(),BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(img_grey, 0, 0, null);
		g2.dispose();
		//return the result as Image;
		return  image;  
	}

	public static BufferedImage expandBorder(BufferedImage img, int thickness) {
		// The result keeps the source image type and grows by twice the thickness in each
		// dimension, e.g. 50 adds 100 to width and height.
		BufferedImage biResult = new BufferedImage(img.getWidth() + thickness * 2, img.getHeight() + thickness * 2, img.getType());
		Graphics graphics = biResult.getGraphics();
		// The padding takes the colour of the top-left pixel so it blends with the label
		// background instead of adding an edge for OCR to read.
		graphics.setColor(new java.awt.Color(img.getRGB(0,0)));
		graphics.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());
		graphics.drawImage(img, thickness, thickness, null);
		graphics.dispose();
		return biResult;
	}

	/**
	* Show dialog box for setting the capture area.
	* @param runAfterAreaSetted - function invoked after OCR area set.
	* @param bi - BufferedImage to set OCR area.
	* @param programStr - program string stored as the capture target program
	*/
	public void setCaptureArea(Function<Void, Void> runAfterAreaSetted, BufferedImage bi, boolean loadChk,
			String programStr, String processStr, Stage mainStage) {
		// The screenshot is cropped from its top-left corner, not scaled, to 90% of the visible
		// area of the screen holding mainStage, so selected coordinates stay equal to screenshot
		// pixels. Example: visible 1920x1040 limits it to 1728x936.
		Screen screen = ScreenPositionUtil.getStageScreen(mainStage);
		if (screen != null) {
			double SCALE_RATIO = 0.9;
			double sw = screen.getVisualBounds().getWidth() * SCALE_RATIO;
			double sh = screen.getVisualBounds().getHeight() * SCALE_RATIO;
			if (bi.getWidth() > sw || bi.getHeight() > sh) {
				int w = (int)Math.min(bi.getWidth(), sw);
				int h = (int)Math.min(bi.getHeight(), sh);
				bi = bi.getSubimage(0, 0, w, h);
			}
		}

		final int LABEL_HEIGHT = 60;
		final int AREA_WIDTH = 300;
		final int AREA_HEIGHT = 20;
		final int BORDER = 2;
		// The frame holds the image with a 2-pixel border on each side plus a 60-pixel instruction
		// strip below it; the coordinate readout sits 300x20 in the image's bottom-right corner.
		Rectangle frameRect = new Rectangle(0, 0, bi.getWidth() + BORDER * 2, bi.getHeight() + BORDER * 2 + LABEL_HEIGHT);
		Rectangle labelRect = new Rectangle(BORDER, bi.getHeight() + BORDER, bi.getWidth(), LABEL_HEIGHT);
		Rectangle areaRect = new Rectangle(bi.getWidth() - AREA_WIDTH, bi.getHeight() - AREA_HEIGHT, AREA_WIDTH, AREA_HEIGHT);
		
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setUndecorated(true);
		frame.setSize(bi.getWidth(), bi.getHeight());
		frame.setContentPane(new ImagePanel(bi));
		frame.pack();
		frame.setBackground(Color.DARK_GRAY);
		// Explicit bounds override the size that pack computed.
		frame.setBounds(frameRect);

		JLabel labelInfo = new JLabel();
		labelInfo.setText("<html><div style=\"width:100%;position: absolute; top: 50%; transform: translateY(-50%); margin:5px;\">" +
				"  - Mouse Drag & Drop : Select region of interest<br/>" +
				"  - 'Enter' key : Confirm<br/>" +
				"  - 'ESC' key : Cancel" +
				"</div></html>");
		labelInfo.setOpaque(true);
		labelInfo.setBackground(Color.DARK_GRAY);
		labelInfo.setForeground(Color.WHITE);
		labelInfo.setBounds(labelRect);
		frame.add(labelInfo);
		
		JLabel labelArea = new JLabel();
		labelArea.setOpaque(true);
		labelArea.setBackground(Color.WHITE);
		labelArea.setForeground(Color.BLACK);
		labelArea.setHorizontalAlignment(SwingConstants.RIGHT);
		labelArea.setHorizontalTextPosition(SwingConstants.RIGHT);
		labelArea.setBounds(areaRect);
		frame.add(labelArea);
	    
		// A transparent panel with a red 2-pixel matte border; mouseDragged resizes it, and its
		// bounds become the stored capture rectangle.
		pnRect = new JPanel();
		pnRect.setBackground(new Color(1f, 1f, 1f, 0f));
		pnRect.setOpaque(false);
		pnRect.setBorder(BorderFactory.createMatteBorder(
				BORDER, BORDER, BORDER, BORDER, Color.RED));
		pnRect.setVisible(true);
		frame.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final int x = e.getX();
				final int y = e.getY();
				startX = x;
				startY = y;
			}
		});
		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Closing and refocusing are posted to the JavaFX thread because mainStage is
					// a JavaFX Stage; nothing is saved.
					Platform.runLater(() -> {
						// a second key that arrives after the dialog closed finds nothing to do
						if (pnRect == null) return;
						frame.remove(pnRect);
						frame.dispose();
						frame = null;
						pnRect = null;
						if (mainStage != null) {
							mainStage.requestFocus();
						}
					});
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					frame = (JFrame)e.getSource();
					if (pnRect == null) return;
					// getBounds returns a new Rectangle, read here on the Swing event thread, so
					// the JavaFX task works on a fixed copy.
					final Rectangle rcCapture = pnRect.getBounds();
					Platform.runLater(() -> {
						if (pnRect == null) return;
						// Example: a 300x8 selection is rejected with an error, and the dialog
						// stays open for another try.
						if (rcCapture.width < MINIMUM_OCR_AREA_LENGTH || rcCapture.height < MINIMUM_OCR_AREA_LENGTH) {
							MyFxGui.showErrBox("Capture area is too small.");
							frame.requestFocus();
							return;
						}
						// Config is saved before the callback runs, so the callback sees the new
						// rectangle and target names.
						Config cfg = Config.getInstance();
						cfg.setString("mView/ocr/capture/pid/targetprogram", programStr);
						cfg.setString("mView/ocr/capture/pid/targetprocess", processStr);
						cfg.setCapturePidRc(rcCapture);
						cfg.Save(null);
						if (runAfterAreaSetted != null) {
							runAfterAreaSetted.apply(null);
						}
						frame.remove(pnRect);
						frame.dispose();
						frame = null;
						pnRect = null;
						if (mainStage != null) {
							mainStage.requestFocus();
						}
						MyFxGui.showMsgBox("Capture area setup complete");
					});
				}
			}
		});
		frame.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				// Drags in any direction become a non-negative rectangle. Example: start (200,150)
				// dragged to (120,180) gives x 120, y 150, width 80, height 30.
				int x = startX;
				int y = startY;
				int dragX = e.getX();
				int dragY = e.getY();
				int width = dragX - startX;
				int height = dragY - startY;
				if (width < 0) {
					x = dragX;
					width *= -1;
				}
				if (height < 0) {
					y = dragY;
					height *= -1;
				}
				pnRect.setLayout(null);
				pnRect.setBounds(x, y, width, height);
				labelArea.setText(String.format("(x %d, y %d) width %d, height %d (pixel)", x, y, width, height));
			}
		});
		frame.add(pnRect);
		frame.setVisible(true);

	}

	/**
	 * Builds the v1 batch request and reads its response. The reply holds a "results" array with
	 * one entry per image; each entry has its own "results" list whose "result" objects carry
	 * "txt" and optional box corners.
	 */
	static class SelvyOcrV1 {
		static JsonObject request(String user_id, List<BufferedImage> list) {
			// These checks run only when the JVM has assertions enabled.
			assert(user_id != null);
			assert(user_id.isBlank() == false);
			JsonObject jsoRequest = new JsonObject();
			jsoRequest.addProperty("user_id", user_id);

			String client_version = Config.getInstance().getVersion();
			jsoRequest.addProperty("client_version", client_version);

			int image_count = list.size();
			jsoRequest.addProperty("image_count", image_count);

			JsonArray jsaImageList = new JsonArray();
			jsoRequest.add("image_list", jsaImageList);

			// Each image becomes one item with its position as "index"; "columns" carries the
			// image height and "rows" the width, and the data is the grayscale conversion.
			for(int n=0; n<list.size(); n++) {
				BufferedImage bi = list.get(n);
				bi = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
				String bistr = ImgProc.bi2str(bi);

				JsonObject jsoImageItem = new JsonObject();
				jsoImageItem.addProperty("check_character", false);
				jsoImageItem.addProperty("index", n);
				jsoImageItem.addProperty("columns", bi.getHeight());
				jsoImageItem.addProperty("rows", bi.getWidth());
				jsoImageItem.addProperty("image_type", "ConvertToGray");
				jsoImageItem.addProperty("image_data", bistr);
				
				jsaImageList.add(jsoImageItem);
			}

			return jsoRequest;
		}
		
		/**
		 * Walks the response like response does, but draws translucent boxes onto the caller's
		 * images instead of collecting text: green for each whole text and red for each character.
		 * The list must be at least as long as the result array.
		 */
		static void checkResponse(List<BufferedImage> list, JsonObject jsoResponse) {
			if(jsoResponse == null || jsoResponse.has("results") == false) {
				log.trace("SelvyOcrV1.checkResponse : response is null");
				return;
			}
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			for(int n=0; n<jsaResultList.size(); n++) {
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				if(jsoResultOne == null || jsoResultOne.has("results") == false) {
					log.trace("SelvyOcrV1.checkResponse : response(index:{}) is null", n);
					continue;
				}
				JsonElement jseResult = jsoResultOne.get("results");
				if(jseResult.isJsonArray() == false || jsoResultOne.get("results").getAsJsonArray().isJsonNull() ||  jsoResultOne.get("results").getAsJsonArray().size() == 0) {
					log.trace("SelvyOcrV1.checkResponse : response(index:{}) has no results", n);
					continue;
				}
				if(jsoResultOne.has("index")) {
					assert(n == jsoResultOne.get("index").getAsInt());
				}
				BufferedImage bi = list.get(n);
				Graphics2D g = (Graphics2D) bi.getGraphics();
				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				StringBuilder sb = new StringBuilder();
				for(int m=0; m<jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
					if(jsoOcrOne.has("ocr_index")) {
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}
					if(jsoOcrOne.has("result")) {
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						if(jsoOcrResult.has("txt")) {
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("["+strOcrResult+"]");
							
							if(jsoOcrResult.has("x0") && jsoOcrResult.has("y0") && jsoOcrResult.has("x1") && jsoOcrResult.has("y1")) {
								int x0 = jsoOcrResult.get("x0").getAsInt();
								int y0 = jsoOcrResult.get("y0").getAsInt();
								int x1 = jsoOcrResult.get("x1").getAsInt();
								int y1 = jsoOcrResult.get("y1").getAsInt();
								g.setStroke(new BasicStroke(0.1f));
								g.setColor(new Color(0,255,0,80));
								g.drawRect(x0, y0, x1 - x0, y1 - y0);
								log.trace("Total text : {}, area : l{},t{} r{},b{}", strOcrResult, x0, y0, x1, y1);
							}
						}
						if(jsoOcrResult.has("char")) {
							JsonArray jsaChars = jsoOcrResult.get("char").getAsJsonArray();
							for(int i=0; i<jsaChars.size(); i++) {
								JsonObject jsoChar = jsaChars.get(i).getAsJsonObject();
								if(jsoChar.has("result") == false) {
									continue;
								}
								
								JsonObject jsoCharResult = jsoChar.get("result").getAsJsonObject();
								if(jsoCharResult.has("x0") && jsoCharResult.has("y0") && jsoCharResult.has("x1") && jsoCharResult.has("y1")) {
									int x0 = jsoCharResult.get("x0").getAsInt();
									int y0 = jsoCharResult.get("y0").getAsInt();
									int x1 = jsoCharResult.get("x1").getAsInt();
									int y1 = jsoCharResult.get("y1").getAsInt();
									g.setStroke(new BasicStroke(0.1f));
									g.setColor(new Color(255,0,0,80));
									g.drawRect(x0, y0, x1 - x0, y1 - y0);
									
									String strChar = "";
									if(jsoCharResult.has("txt")) {
										strChar = jsoCharResult.get("txt").getAsString();
									}
									log.trace("text : {}, area : l{},t{} r{},b{}", strChar, x0, y0, x1, y1);
								}
							}
						}
					}
				}
			}

		}
		
		/**
		 * Returns one string per server result entry, made of its texts each wrapped in brackets.
		 * Example: texts "12" and "AB" give "[12][AB]". A response without a top-level "results"
		 * gives an empty list.
		 */
		static List<String> response(JsonObject jsoResponse) {
			List<String> result = new ArrayList<String>();
			
			if(jsoResponse == null || jsoResponse.has("results") == false) {
				return result;
			}
			JsonArray jsaResultList = jsoResponse.get("results").getAsJsonArray();
			for(int n=0; n<jsaResultList.size(); n++) {
				JsonObject jsoResultOne = jsaResultList.get(n).getAsJsonObject();
				// Entries lacking results add "" instead of being skipped, which keeps positions
				// aligned with the request's image indexes.
				if(jsoResultOne == null || jsoResultOne.has("results") == false) {
					result.add("");
					continue;
				}
				JsonElement jseResult = jsoResultOne.get("results");
				if(jseResult.isJsonArray() == false || jsoResultOne.get("results").getAsJsonArray().isJsonNull() ||  jsoResultOne.get("results").getAsJsonArray().size() == 0) {
					result.add("");
					continue;
				}
				if(jsoResultOne.has("index")) {
					assert(n == jsoResultOne.get("index").getAsInt());
				}
				JsonArray jsaResultValue = jsoResultOne.get("results").getAsJsonArray();
				StringBuilder sb = new StringBuilder();
				for(int m=0; m<jsaResultValue.size(); m++) {
					JsonObject jsoOcrOne = jsaResultValue.get(m).getAsJsonObject();
					if(jsoOcrOne.has("ocr_index")) {
						assert(m == jsoOcrOne.get("ocr_index").getAsInt());
					}
					if(jsoOcrOne.has("result")) {
						JsonObject jsoOcrResult = jsoOcrOne.get("result").getAsJsonObject();
						// Items without "result" or "txt" add nothing, so an entry whose items all
						// lack text yields "".
						if(jsoOcrResult.has("txt")) {
							String strOcrResult = jsoOcrResult.get("txt").getAsString();
							sb.append("["+strOcrResult+"]");
						}
					}
				}
				result.add(sb.toString());
			}
			assert(jsaResultList.size() == result.size());

			return result;
		}
	};
}
