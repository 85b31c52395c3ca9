/*
 * Holds one application-wide set of settings and mirrors them to config.xml in the working
 * directory. The constructor loads the file when it exists and writes it otherwise. Loading goes
 * through xml2config, which copies matching elements into fields and then always rewrites the file
 * through config2xml. Getters and setters only touch the in-memory fields; nothing reaches disk
 * until save(), restore() or create() is called.
 */
package mview.plugin.mod;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config {
	/**
	 * Per-instance logger keyed by the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Resolved once per instance from the user.dir property; load and every write use this same
	 * path, e.g. "/opt/app/config.xml" when started from /opt/app.
	 */
	private String configXmlPath = System.getProperty("user.dir") + "/config.xml";
	/**
	 * Built eagerly during class initialization, so the first use of Config already reads or
	 * creates the file; the public constructor still lets other code build separate instances.
	 */
	private static final Config instance = new Config();

	public static Config getInstance() {
		return instance;
	}

	// application version
	private String version = "0.1";

	public String getVersion() {
		return version;
	}

	// member settings
	private String leftBreast = "L";
	private String rightBreast = "R";
	private String baseSplitText = "-";
	private String direction = "";
	private String distance = "";
	private boolean sizeBlankView = true;
	/**
	 * Kept as one comma-separated string; splitting is left to callers.
	 */
	private String deletePositionPatternText = "E,ASP,OP SCAR";

	/**
	 * 999 is both the default and the value restored when the stored text does not parse as an
	 * int.
	 */
	private int strLengthLimit = 999;
	private String aiServerAddress = "https://ai2.analysis.example"; // 운영
	private String aiTestAddress = "https://ai3.analysis.example"; // 테스트

	private String ocrServerAddress = "http://192.168.0.202:3000";
	private String reportAddress = "http://192.168.10.227:7393";
	private boolean autorun = false;
	private boolean removeFileName = false;

	private String model1 = "Breast_EffB4_DN_SGD_201217_SWA_f09564_sens09854_spec09962.onnx";
	private String model2 = "Breast_EffB4_MO_SGD_201228_SWA_f09346_sens08620_spec09528.onnx";

	public String getLeftBreast() {
		return this.leftBreast;
	}

	public String getRightBreast() {
		return this.rightBreast;
	}

	public String getBaseSplitText() {
		return this.baseSplitText;
	}

	public String getDirection() {
		return this.direction;
	}

	public String getDistance() {
		return this.distance;
	}

	public boolean getSizeBlankView() {
		return this.sizeBlankView;
	}

	public String getDeletePositionPatternText() {
		return this.deletePositionPatternText;
	}

	public int getStrLengthLimit() {
		return this.strLengthLimit;
	}

	public String getAiServerAddress() {
		return this.aiServerAddress;
	}

	public String getAiTestAddress() {
		return this.aiTestAddress;
	}

	public String getOcrServerAddress() {
		return this.ocrServerAddress;
	}

	public String getReportAddress() {
		return this.reportAddress;
	}

	public boolean getAutoRunSetting() {
		return this.autorun;
	}

	public boolean getRemoveFileName() {
		return this.removeFileName;
	}

	public String getModel1() {
		return this.model1;
	}

	public String getModel2() {
		return this.model2;
	}

	// 환경설정 값 세팅
	public void setLeftBreast(String s) {
		this.leftBreast = s;
	}
	
	public void setRightBreast(String s) {
		this.rightBreast = s;
	}
	
	public void setBaseSplitText(String s) {
		this.baseSplitText = s;
	}
	
	public void setDirection(String s) {
		this.direction = s;
	}
	
	public void setDistance(String s) {
		this.distance = s;
	}
	
	public void setSizeBlankView(boolean s) {
		this.sizeBlankView = s;
	}
	
	public void setDeletePositionPatternText(String s) {
		this.deletePositionPatternText = s;
	}
	
	public void setStrLengthLimit(int s) {
		this.strLengthLimit = s;
	}
	
	public void setAiServerAddress(String s) {
		this.aiServerAddress = s;
	}
	
	public void setAiTestAddress(String s) {
		this.aiTestAddress = s;
	}
	
	public void setOcrServerAddress(String s) {
		this.ocrServerAddress = s;
	}
	
	public void setReportAddress(String s) {
		this.reportAddress = s;
	}
	
	public void setAutoRunSetting(boolean s) {
		this.autorun = s;
	}
	
	public void setRemoveFileName(boolean s) {
		this.removeFileName = s;
	}
	
	public void setModel1(String s) {
		this.model1 = s;
	}
	
	public void setModel2(String s) {
		this.model2 = s;
	}
	
	
	/**
	 * Instance field initializers run before this body, so when no file exists create() writes the
	 * defaults declared above.
	 */
	public Config() {
		System.getProperty("user.dir").replace("\\", "/");
		log.trace("Config.Config() config.xml = " + this.configXmlPath);

		File f = new File(this.configXmlPath);
		if (f.isFile()) {
			this.load(); // 설정 파일이 있으면 파일에서 읽는다.
		} else {
			this.create(); // 설정 파일이 없으면 새로 만든다.
		}

		// The host lookup is only printed; an UnknownHostException is caught here and construction
		// still completes.
		String myhostnm = "";
		String myhostip = "";
		try {
			InetAddress ia = InetAddress.getLocalHost();
			myhostnm = ia.getHostName();
			myhostip = ia.getHostAddress();
			System.out.printf("Config.Config() myhost : %s(%s)\n", myhostnm, myhostip);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Any exception escaping xml2config leads to a rewrite from the current fields, which may
	 * already hold values taken from the file before the failure.
	 */
	public void load() {
		try {
			this.xml2config();

		} catch (Exception ex) {
			ex.printStackTrace();
			this.create();
		}
	}

	/**
	 * Returns false when config.xml could not be written.
	 */
	public boolean save() {
		return this.config2xml();
	}

	/**
	 * Writes the current in-memory values, not the declared defaults, since fields are not reset
	 * first.
	 */
	public void restore() {
		this.create();
	}

	/**
	 * Same write as save() but drops the success flag.
	 */
	public void create() {
		this.config2xml();
	}

	/**
	 * Builds a DOM rooted at PositionConfig with one child element per setting, deletes any
	 * existing file, then serializes the DOM to the path. Returns false only when the transform
	 * throws; failures in builder setup or file deletion are printed and the method goes on.
	 */
	private boolean config2xml() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = builder.newDocument();
		Element root = doc.createElement("PositionConfig");
		doc.appendChild(root);

		// 환경 설정 저장
		Element elLeftBreast = doc.createElement("LeftBreast");
		Element elRightBreast = doc.createElement("RightBreast");
		Element elBaseSplitText = doc.createElement("BaseSplitText");
		Element elDirection = doc.createElement("Direction");
		Element elDistance = doc.createElement("Distance");
		Element elSizeBlankView = doc.createElement("SizeBlank");
		Element elDeletePositionPatternText = doc.createElement("DeletePositionPatternText");
		Element elStrLengthLimit = doc.createElement("StrLengthLimit");
		Element elAiServerAddress = doc.createElement("AiServerAddress");
		Element elAiTestAddress = doc.createElement("AiTestAddress");
		Element elOcrServerAddress = doc.createElement("OcrServerAddress");
		Element elReportAddress = doc.createElement("ReportAddress");
		Element elAutoRun = doc.createElement("AutoRun");
		Element elRemoveFileName = doc.createElement("RemoveFileName");
		Element elModelName1 = doc.createElement("ModelName1");
		Element elModelName2 = doc.createElement("ModelName2");

		// Element order here fixes the file layout only; xml2config matches children by name, so
		// order does not affect reading.
		root.appendChild(elLeftBreast);
		root.appendChild(elRightBreast);
		root.appendChild(elBaseSplitText);
		root.appendChild(elDirection);
		root.appendChild(elDistance);
		root.appendChild(elSizeBlankView);
		root.appendChild(elDeletePositionPatternText);
		root.appendChild(elStrLengthLimit);
		root.appendChild(elAiServerAddress);
		root.appendChild(elAiTestAddress);
		root.appendChild(elOcrServerAddress);
		root.appendChild(elReportAddress);
		root.appendChild(elAutoRun);
		root.appendChild(elRemoveFileName);
		root.appendChild(elModelName1);
		root.appendChild(elModelName2);

		elLeftBreast.appendChild(doc.createTextNode(this.leftBreast));
		elRightBreast.appendChild(doc.createTextNode(this.rightBreast));
		elBaseSplitText.appendChild(doc.createTextNode(this.baseSplitText));
		elDirection.appendChild(doc.createTextNode(this.direction));
		elDistance.appendChild(doc.createTextNode(this.distance));
		// Booleans are written as the literal "true" or "false", the exact strings xml2config
		// compares against.
		elSizeBlankView.appendChild(doc.createTextNode(this.sizeBlankView ? "true" : "false"));
		elDeletePositionPatternText.appendChild(doc.createTextNode(this.deletePositionPatternText));
		// Written in decimal, e.g. 999 becomes "999", which Integer.parseInt reads back.
		elStrLengthLimit.appendChild(doc.createTextNode(Integer.toString(this.strLengthLimit)));
		elAiServerAddress.appendChild(doc.createTextNode(this.aiServerAddress));
		elAiTestAddress.appendChild(doc.createTextNode(this.aiTestAddress));
		elOcrServerAddress.appendChild(doc.createTextNode(this.ocrServerAddress));
		elReportAddress.appendChild(doc.createTextNode(this.reportAddress));
		elAutoRun.appendChild(doc.createTextNode(this.autorun ? "true" : "false"));
		elRemoveFileName.appendChild(doc.createTextNode(this.removeFileName ? "true" : "false"));
		elModelName1.appendChild(doc.createTextNode(this.model1));
		elModelName2.appendChild(doc.createTextNode(this.model2));

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
			// pretty print XML
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Indenting adds whitespace text nodes between elements; on reading they appear as
			// #text children and match no setting name, so they are skipped.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		}

		// location and name of XML file you want to generate
		File file = new File(this.configXmlPath);
		if (file.isFile()) {
			try {
				Files.delete(Paths.get(file.getPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // 기존 파일 삭제

		StreamResult result = new StreamResult(file);
		DOMSource source = new DOMSource(doc);

		try {
			transformer.transform(source, result);
		} catch (TransformerException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private void xml2config() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// config.xml never carries a DOCTYPE; refusing one keeps external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		File file = new File(this.configXmlPath);
		log.trace("*** Config.xml2config() config.xml = " + this.configXmlPath);
		Document doc = null;
		try {
			// A missing or malformed file is replaced with the current field values before
			// returning.
			doc = builder.parse(file);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
			this.create();
			return;
		}

		boolean bDocValid = false;

		// Searches the whole document, so a PositionConfig nested deeper would also be found; only
		// the first match is read.
		NodeList root = doc.getElementsByTagName("PositionConfig");

		if (root == null) {
			this.create();
			return;
		} else {
			if (root.getLength() < 1) {
				this.create();
				return;
			}
		}

		Node rootNode = root.item(0);

		// Walks direct children only; an element nested inside another setting is ignored.
		for (int j = 0; j < rootNode.getChildNodes().getLength(); j++) {
			Node elm = rootNode.getChildNodes().item(j);

			// 설정 값 읽어오기
			String nm = elm.getNodeName();
			// getTextContent keeps surrounding whitespace, so " L " is stored with its spaces.
			if (nm.equals("LeftBreast")) {
				this.leftBreast = elm.getTextContent();
			} else if (nm.equals("RightBreast")) {
				this.rightBreast = elm.getTextContent();
			} else if (nm.equals("BaseSplitText")) {
				this.baseSplitText = elm.getTextContent();
			} else if (nm.equals("Direction")) {
				this.direction = elm.getTextContent();
			} else if (nm.equals("Distance")) {
				this.distance = elm.getTextContent();
			} else if (nm.equals("SizeBlank")) {
				// Only the exact text "true" gives true; "TRUE", "yes" or an empty element all
				// give false.
				this.sizeBlankView = elm.getTextContent().equals("true");
			} else if (nm.equals("DeletePositionPatternText")) {
				this.deletePositionPatternText = elm.getTextContent();
			} else if (nm.equals("StrLengthLimit")) {
				// Non-numeric, empty or out-of-range text such as "abc" or "99999999999" throws
				// NumberFormatException and falls back to 999; negative numbers like "-5" parse
				// and are kept.
				try {
					this.strLengthLimit = Integer.parseInt(elm.getTextContent());
				} catch (Exception ex) {
					this.strLengthLimit = 999;
				}
			} else if (nm.equals("AiServerAddress")) {
				this.aiServerAddress = elm.getTextContent();
			} else if (nm.equals("AiTestAddress")) {
				this.aiTestAddress = elm.getTextContent();
			} else if (nm.equals("OcrServerAddress")) {
				this.ocrServerAddress = elm.getTextContent();
			} else if (nm.equals("ReportAddress")) {
				this.reportAddress = elm.getTextContent();
			} else if (nm.equals("AutoRun")) {
				this.autorun = elm.getTextContent().equals("true");
				if (this.autorun != this.getAutoRunSetting()) {
					this.autorun = this.getAutoRunSetting();
				}
			} else if (nm.equals("RemoveFileName")) {
				this.removeFileName = elm.getTextContent().equals("true");
			} else if (nm.equals("ModelName1")) {
				this.model1 = elm.getTextContent();
			} else if (nm.equals("ModelName2")) {
				this.model2 = elm.getTextContent();
			}
		}
		// bDocValid is never set to true, so every successful read rewrites the file: elements
		// absent from it are added with their current values and unknown elements are dropped.
		if (!bDocValid) {
			this.create(); // 읽은 설정 값으로 설정 파일을 다시 쓴다.
		}
	}

}
