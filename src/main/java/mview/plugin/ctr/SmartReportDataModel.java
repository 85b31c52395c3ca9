/*
 * Holds the data of one breast ultrasound report: patient and study fields, free-text findings for
 * each breast and axilla, three check-box flags, and the chosen study purpose and breast
 * composition. The purpose and composition are each kept as an index together with a label
 * property. String fields start as "", so readers get "" rather than null until something is set,
 * while the image and diagnosis lists stay null until their setters run. The position helpers turn
 * finding text such as "R2-3-1" into a side code, a direction from 1 to 12, a distance or an
 * axilla flag, using marker words from a new Config on each call.
 */
package mview.plugin.ctr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

import elbelor.mod.UserModel;
import elbelor.util.EtcUtil;

import mview.plugin.mod.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartReportDataModel {
    /**
     * Built from getClass(), so a subclass logs under its own class name; protected so subclasses
     * can use it.
     */
    protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Every string field starts as "", and getReportDate relies on this because its equals("")
     * test is its only fallback check.
     */
    private String stdInstUid = "";
    private String strPatientName = "";
    private String strPatientId = "";
    private String strPatientAge = "";
    private String strModality = "";
    private String strBodyPart = "";
    private String strStudyDate = "";
    private String strSonographerName = "";
    private String rightBreastTextArea = "";
    private String leftBreastTextArea = "";
    private String rightAxillaTextArea = "";
    private String leftAxillaTextArea = "";
    private String strReportWriter = "";
    private String comment_textArea = "";
    private String breast_radius_value = "";
    private String signature_textArea = "";
    private String reportDate = "";

    /**
     * The index and its label start as a matching pair (1 with "Screening"); setTargetSelected
     * keeps them paired, while setTargetSelected_S changes only the label.
     */
    private int targetSelected = 1;
    private StringProperty targetSelected_S = new SimpleStringProperty("Screening");
    private StringProperty breastCompositionSelected_S = new SimpleStringProperty("Heterogeneous");
    /**
     * Matches the initial label "Heterogeneous", which is the label setBreastCompositionSelected
     * gives index 2.
     */
    private int breastCompositionSelected = 2;

    private boolean diagnosisChkBtnValue = true;
    private boolean segmentBoundariesChkBtnValue = true;
    private boolean segmentDetailsChkBtnValue = true;

    private UserModel userModel = new UserModel();
    
    /**
     * Public, so callers may read or replace these lists directly as well as through the
     * group_elements getter and setter.
     */
    public List<TableModel> default_tm = new ArrayList<TableModel>();
    public List<TableModel> group_elements = new ArrayList<TableModel>();
    /**
     * Both lists stay null until setListImgModel or setListDiag is called, so their getters return
     * null before that.
     */
    private List<BiRadsImageModel> listImgModel = null;
    private List<SingleDiagInfoModel> _listDiag = null;
    
    private Stage breastUSStage = null;
    /**
     * A fresh controller is created by default and replaced whole by setBreastUSCtr.
     */
    private SegDrawerController breastUSCtr = new SegDrawerController();


    /*
	 * Holds the patient details, the user model, the diagnosis list,
	 * the image model list and the table model list of a smart report.
	 */

	SmartReportDataModel() {

	}
	
    /*
     * Fills the patient details from a study model
     */
    SmartReportDataModel(BiRadsStudyModel biRadsStudyModel) {
    	// Copies the seven patient and study fields; report text, flags, user model and selections
    	// keep their defaults.
    	strPatientId = biRadsStudyModel.getPatientId();
        strPatientName = biRadsStudyModel.getPatientName();
        strPatientAge = biRadsStudyModel.getPatientAge();
        strModality = biRadsStudyModel.getModality();
        strBodyPart = biRadsStudyModel.getBodyPart();
        strStudyDate = biRadsStudyModel.getStudyDate();
        strSonographerName = biRadsStudyModel.getSonographerName();
    }

	/**
	 * Unlike the study-model constructor, this one leaves patient age and the instance UID at ""
	 * and takes every report field at once.
	 */
	SmartReportDataModel(String patientId, String patientName, String modality, String bodyPart, String studyDate, String reportDate, 
    		int purposeOfStudy, int breastComposition, String sonographer, String rightBreast, String leftBreast, String rightAxilla, 
    		String leftAxilla, String comment, String signature, String breastRadius, boolean diagnosisChkBtnValue, boolean segmentBoundariesChkBtnValue,
    		boolean segmentDetailsChkBtnValue, String strReportWriter, UserModel userModel) {
		
        strPatientId = patientId;
		strPatientName = patientName;
		strModality = modality;
		strBodyPart = bodyPart;
        strStudyDate = studyDate;
        this.reportDate = reportDate;
        // Goes through the setters so each label follows its index; an index outside the handled
        // values is stored while the label keeps its default.
        setTargetSelected(purposeOfStudy);
        setBreastCompositionSelected(breastComposition);
        strSonographerName = sonographer;
        rightBreastTextArea = rightBreast;
        leftBreastTextArea = leftBreast;
        rightAxillaTextArea = rightAxilla;
        leftAxillaTextArea = leftAxilla;
        comment_textArea = comment;
        signature_textArea = signature;
        breast_radius_value = breastRadius;
        
        this.diagnosisChkBtnValue = diagnosisChkBtnValue;
        this.segmentBoundariesChkBtnValue = segmentBoundariesChkBtnValue;
        this.segmentDetailsChkBtnValue = segmentDetailsChkBtnValue;
        this.strReportWriter = strReportWriter;
        
        // Replaces the default UserModel; a null argument is stored as is.
        this.userModel = userModel;
        
	}
	
	public void setBreastUSCtr(SegDrawerController ctr) {
		breastUSCtr = ctr;
	}
	
	public SegDrawerController getBreastUSCtr() {
		return breastUSCtr;
	}
	
	public void setBackStage(Stage stage) {
		breastUSStage = stage;
	}
	
	public Stage getBackStage() {
		return breastUSStage;
	}
	
	public void setUserModel(UserModel _userModel) {
		userModel = _userModel;
	}
	
	public UserModel getUserModel() {
		return userModel;
	}
	
	// SOP Instance UID
	public void setStdInstUid(String text) {
    	stdInstUid = text;
    }
    
	public String getStdInstUid() {
    	return stdInstUid;
    }
	
	// Patient name
	public void setPatient(String text) {
    	strPatientName = text;
    }
    
	public String getPatient() {
    	return strPatientName;
    }
	
	// Patient ID
	public void setPatientId(String text) {
    	strPatientId = text;
    }
    
	public String getPatientId() {
    	return strPatientId;
    }
	
	// age
	public void setPatientAge(String text) {
    	strPatientAge= text;
    }
    
	public String getPatientAge() {
    	return strPatientAge;
    }
	
	// Modality, CR, CT ... etc.
	public void setModality(String text) {
    	strModality = text;
    }
    
	public String getModality() {
    	return strModality;
    }
	
    // Body part
	public void setBodyPart(String text) {
    	strBodyPart= text;
    }
    
	public String getBodyPart() {
    	return strBodyPart;
    }
	
    // Study Date & Time
	public void setStudyDate(String text) {
    	strStudyDate= text;
    }
    
	public String getStudyDate() {
    	return strStudyDate;
    }
	
	// The day of the report is entered
	public void setReportDate(String text) {
		// Setting "" here makes getReportDate fall back to the current time again.
		reportDate = text;
	}
	
    // name of sonographer
	public void setPhysician(String text) {
		// Writes the same field as setSonographerName, so the two setters are interchangeable.
		strSonographerName = text;
	}
	
	public String getPhysician() {
		return strSonographerName;
	}
	
	// Breast and axilla findings text
	public void setRightBreastTextArea(String text) {
		rightBreastTextArea = text;
	}

	public void setLeftBreastTextArea(String text) {
		leftBreastTextArea = text;
	}

	public void setRightAxillaTextArea(String text) {
		rightAxillaTextArea = text;
	}

	public void setLeftAxillaTextArea(String text) {
		leftAxillaTextArea = text;
	}

	public String getRightBreastTextArea() {
		return rightBreastTextArea;
    }
	
	public String getLeftBreastTextArea() {
		return leftBreastTextArea;
    }
	
    public String getRightAxillaTextArea() {
		return rightAxillaTextArea;
    }
	
	public String getLeftAxillaTextArea() {
		return leftAxillaTextArea;
    }


    // Diagnosis Check Button Value
	public void setDiagnosisChkBtnValue(boolean chk) {
		diagnosisChkBtnValue = chk;
	}
	
	public boolean getDiagnosisChkBtnValue() {
		return diagnosisChkBtnValue;
	}
	
	// Segment Boundaries Check Button Value
	public void setSegmentBoundariesChkBtnValue(boolean chk) {
		segmentBoundariesChkBtnValue = chk;
	}
	
	public boolean getSegmentBoundariesChkBtnValue() {
		return segmentBoundariesChkBtnValue;
	}
	
	// Segment Details Check Button Value
	public void setSegmentDetailsChkBtnValue(boolean chk) {
		segmentDetailsChkBtnValue = chk;
	}
	
	public boolean getSegmentDetailsChkBtnValue() {
		return segmentDetailsChkBtnValue;
	}
	
	// name of sonographer 
	public void setSonographerName(String text) {
		strSonographerName = text;
	}
	
	public String getSonographerName() {
		return strSonographerName;
	}
	
	// name of report writer 
	public void setReportWriter(String text) {
		strReportWriter = text;
	}
	
	public String getReportWriter() {
		return strReportWriter;
	}
	
	// comment
	public void setComment(String text) {
		comment_textArea = text;
	}
	
	public String getComment() {
		return comment_textArea;
	}
	
	// breast radius
	public void setBreastRadius(String text) {
		breast_radius_value = text;
	}
	
	public String getBreastRadius() {
		return breast_radius_value;
	}
	
	// signature
	public void setSignatureText(String text) {
		signature_textArea = text;
	}
	
	public String getSignatureText() {
		return signature_textArea;
	}
	
	/**
	 * Only 0 and 1 set a label; any other index is stored and the label keeps whatever it held, so
	 * getTargetSelected_S may then describe a different choice than getTargetSelected.
	 */
	public void setTargetSelected(int selectedIdx) {
		targetSelected = selectedIdx;
		if(targetSelected == 0) {
			targetSelected_S.set("Target");
		}else if(targetSelected == 1) {
			targetSelected_S.set("Screening");
		}
	}
	
	public int getTargetSelected() {
		return targetSelected;
	}
	
	/**
	 * Installs a new property object rather than setting the value, and leaves targetSelected
	 * unchanged, so anything that kept the previous property object keeps the previous label.
	 */
	public void setTargetSelected_S(String text) {
		targetSelected_S = new SimpleStringProperty(text);
	}
	
	public String getTargetSelected_S() {
		return targetSelected_S.get();
	}
	
	/**
	 * Indexes 0, 1 and 2 map to the three labels; any other index is stored without changing the
	 * label.
	 */
	public void setBreastCompositionSelected(int selectedIdx) {
		breastCompositionSelected = selectedIdx;
		if(breastCompositionSelected == 0) {
			breastCompositionSelected_S.set("Homogeneous-fat");
		}else if(breastCompositionSelected == 1) {
			breastCompositionSelected_S.set("Homogeneous-Fibroglandular");
		}else if(breastCompositionSelected == 2) {
			breastCompositionSelected_S.set("Heterogeneous");
		}
	}
	
	public int getBreastCompositionSelected() {
		return breastCompositionSelected;
	}
	
	/**
	 * As with the purpose label, a new property object replaces the old one and the composition
	 * index is not touched.
	 */
	public void setBreastCompositionSelected_S(String text) {
		breastCompositionSelected_S = new SimpleStringProperty(text);
	}
	
	public String getBreastCompositionSelected_S() {
		return breastCompositionSelected_S.get();
	}

    public void setGroup_elements(List<TableModel> list) {
    	group_elements = list;
    }
    
    public List<TableModel> getGroup_elements() {
    	return group_elements;
    }
    
	public void setListDiag(List<SingleDiagInfoModel> diagList) {
		this._listDiag = diagList;
	}
	
	public List<SingleDiagInfoModel> getListDiag() {
		return this._listDiag;
	}
	
	public void setListImgModel(List<BiRadsImageModel> imageList) {
		this.listImgModel = imageList;
	}
	
	public List<BiRadsImageModel> getListImgModel() {
    	return this.listImgModel;
    }
	
	/**
	 * When no report date was set, the current time is formatted on every call and never stored,
	 * so two calls a minute apart return different values.
	 */
	public String getReportDate() {	
		log.trace("reportDate: " + reportDate);
		// A reportDate set to null throws NullPointerException here, since nothing catches it.
		if(reportDate.equals("")) {
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    	Date time =  new Date();
			return format1.format(time);
		}
		return reportDate;
	}
	
	/**
	 * Parses strStudyDate with the "yyyy-MM-dd HHmmss.SSS" pattern and rewrites it as "yyyy-MM-dd
	 * HH:mm", dropping seconds and milliseconds. Parsing starts at the beginning and ignores any
	 * trailing text, and any value the parser rejects, null included, is returned unchanged by the
	 * catch.
	 */
	public String studyDataFormat() {
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	SimpleDateFormat oldFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss.SSS");
    	String strStudyDateFormat = "";
    	try {
        	Date formatDate;
    		formatDate = oldFormat.parse(strStudyDate);
        	strStudyDateFormat = format1.format(formatDate);
		} catch (Exception e) {
			strStudyDateFormat = strStudyDate;
		}
    	return strStudyDateFormat;
		
	}
	
	/**
	 * Returns 1 when the text starts with the configured left-breast word, 2 when it starts with
	 * the right-breast word, and -1 otherwise. Matching ignores case, and left is tested first.
	 */
	public int leftRightPosition(String position){
		// A new Config is created on each call; a null position throws NullPointerException at the
		// first toLowerCase, as nothing here catches it.
		Config cfg = new Config();
		if(position.toLowerCase().startsWith(cfg.getLeftBreast().toLowerCase())){
			int leftBreastIdx = position.toLowerCase().indexOf(cfg.getLeftBreast().toLowerCase());
			if(leftBreastIdx == 0){
				return 1;
			}else{
				return -1;
			}
		}else if(position.toLowerCase().startsWith(cfg.getRightBreast().toLowerCase())){
			int rightBreastIdx = position.toLowerCase().indexOf(cfg.getRightBreast().toLowerCase());
			if(rightBreastIdx == 0){
				return 2;
			}else{
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	public int directionPosition(String position){
        Config cfg = new Config();
		// Two modes: with a non-empty direction word the number is read from the two characters
		// just before it; with an empty word, contains succeeds and indexOf gives 0, which sends
		// the text to the pattern-based parsing below.
		if(position.contains(cfg.getDirection())){
			int directionIdx = position.indexOf(cfg.getDirection());
			// The word must start past index 2 so two characters fit before it; e.g. "L 10"
			// followed by the word at index 4 gives "10", and "L 3" followed by it at index 3
			// gives " 3", which becomes 3 once the space is removed. A non-empty word at index 2
			// or less returns -1.
			if(directionIdx > 2){
				log.trace("position direction: " + position.substring(directionIdx-2,directionIdx));
				String direction = position.substring(directionIdx-2,directionIdx);
				direction = direction.replace(" ", "");
				try{
					int directionNum = Integer.parseInt(direction);
					if(directionNum < 1 || directionNum > 12){
						return -1;
					}else{
						return directionNum;
					}
				}catch(Exception ex){
					// Two characters that do not form a number, such as a letter and a digit, end
					// up here and give -1.
					ex.printStackTrace();
					return -1;
				}
			}else{
				if(cfg.getDirection().equals("")) {
			        String originalText = position;
			        String positionText = originalText.replace(" ", "");
			        // Spaces are removed first, so "R 2-3-1" is matched as "R2-3-1"; the unescaped
			        // dot after each number matches any single character, which is why each part
			        // is later cut down to digits and points.
			        Pattern positionTextPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?\\d*-[0-9]{1,2}.?\\d*-[0-9]{1,2}.?[0-9]*");
			        Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);
			        
			        // Matches a side letter and one number followed by a dash and an optional
			        // second number, so "L2-" matches while "L2" alone does not.
			        Pattern positionTextPattern1 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?\\d*-[0-9]*.?[0-9]*");
			        Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);
			        
			        // Anchored at the end and case-insensitive, so a side letter plus "SA" counts
			        // only as the last text, e.g. "r sa" matches but "R SA 1" does not.
			        Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA$");
			        Matcher positionSAMatcher = positionSAPattern.matcher(positionText);

			        // the first number after L/R is the direction
			        if(positionTextMatcher2.find()) {
			            String positionGroup = positionTextMatcher2.group(0);
			            positionGroup.substring(0, 1);
			            // Skips the L/R letter. All but digits and the decimal point are then
			            // stripped, so "2.5" is rounded to 3, and a part left with no digits makes
			            // safeCastDbl throw, which is not caught in this path.
			            String[] positionGroupList = positionGroup.substring(1).split("-");

			            String dir = positionGroupList[0];
			            String onlyNum = "[^0-9.]{1,}";
		            	dir = dir.replaceAll(onlyNum, "");

						// The rounded value must lie in 1 to 12, otherwise -1 is returned; e.g.
						// "L13-2" fails the three-number form, matches the two-number form, and
						// its 13 gives -1.
						int directionNum = (int)Math.round(EtcUtil.safeCastDbl(dir));
						return directionNum < 1 || directionNum > 12 ? -1 : directionNum;
			        }else if(positionTextMatcher1.find()) {
			            String positionGroup = positionTextMatcher1.group(0);
			            positionGroup.substring(0, 1);
			            String[] positionGroupList = positionGroup.substring(1).split("-");

			            String dir = positionGroupList[0];
			            String onlyNum = "[^0-9.]{1,}";
		            	dir = dir.replaceAll(onlyNum, "");

						int directionNum = (int)Math.round(EtcUtil.safeCastDbl(dir));
						return directionNum < 1 || directionNum > 12 ? -1 : directionNum;
			        }else if(positionSAMatcher.find()) {
			            // A side letter followed by "SA" with no numbers reports direction 0
			            // rather than -1.
			            return 0;
			        }else{
						return -1;
					}
				}else{
					return -1;
				}
			}
		}else{
			return -1;
		}
	}
	
	/**
	 * Same layout as directionPosition, reading the second number instead of the first, but with
	 * no 1 to 12 range check and with the whole body inside a try, so any exception gives -1.
	 */
	public int distancePosition(String position){
        Config cfg = new Config();
		try{
			if(position.contains(cfg.getDistance())){
				int distanceIdx = position.indexOf(cfg.getDistance());
				if(distanceIdx > 2){
					// The two characters before the distance word are parsed as they are; "L 2-15"
					// followed by the word at index 6 gives 15.
					String distance = position.substring(distanceIdx-2,distanceIdx);
					distance = distance.replace(" ", "");
					try{
						return Integer.parseInt(distance);
					}catch(Exception ex){
						ex.printStackTrace();
						return -1;
					}
				}else{
					if(cfg.getDistance().equals("")) {
				        String originalText = position;
				        String positionText = originalText.replace(" ", "");
				        Pattern positionTextPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?\\d*-[0-9]{1,2}.?\\d*-[0-9]{1,2}.?[0-9]*");
				        Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);
				        
				        Pattern positionTextPattern1 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?\\d*-[0-9]*.?[0-9]*");
				        Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);
				        
				        Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA$");
				        Matcher positionSAMatcher = positionSAPattern.matcher(positionText);

				        // the second number (closeness) is the distance
				        if(positionTextMatcher2.find()) {
				            String positionGroup = positionTextMatcher2.group(0);
				            String[] positionGroupList = positionGroup.substring(1).split("-");

				            // In "R2-3-1" the parts are 2, 3 and 1, so the distance is 3.
				            String distance = positionGroupList[1];
				            String onlyNum = "[^0-9.]{1,}";
			            	distance = distance.replaceAll(onlyNum, "");

			            	// Whatever double safeCastDbl returns is rounded to the nearest whole
			            	// number, and no range is enforced.
			            	return (int)Math.round(EtcUtil.safeCastDbl(distance));
				        }else if(positionTextMatcher1.find()) {
				            String positionGroup = positionTextMatcher1.group(0);
				            String[] positionGroupList = positionGroup.substring(1).split("-");

				            // The second number may be missing here: for "L3-" the split of "3-"
				            // drops the trailing empty part, index 1 is out of bounds, and the
				            // outer catch returns -1.
				            String distance = positionGroupList[1];
				            String onlyNum = "[^0-9.]{1,}";
			            	distance = distance.replaceAll(onlyNum, "");

			            	return (int)Math.round(EtcUtil.safeCastDbl(distance));
				        }else if(positionSAMatcher.find()) {
				            // As in directionPosition, the "SA" form gives 0.
				            return 0;
				        }else{
							return -1;
						}
					}else{
						return -1;
					}
				}
			}else{
				return -1;
			}
		}catch(Exception ex){
			return -1;
		}
	}
	
	public boolean axPosition(String position){
        // Spaces are removed and the match is case-insensitive and anchored at the end, so "r ax"
        // and "LAX" give true while "LAX 2" gives false; a null position throws
        // NullPointerException.
        String positionText = position.replace(" ", "");
        Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX$");
        Matcher positionAXMatcher = positionAXPattern.matcher(positionText);
        if(positionAXMatcher.find()) {
            return true;
        }else{
        	return false;
        }
	}

}
