/*
 * Holds one lesion's measured features (sharpness, size ratio, ovality, irregularity, halo
 * intensity, mass-to-fat intensity ratio, convex defects and margin angles) and maps them with
 * fixed thresholds to the BI-RADS term enums for shape, orientation, margin, lesion boundary and
 * echo pattern. Every term enum pairs a display text, returned by toString, with a description,
 * and finds a constant from its display text through getEnumValueString. Setting the position
 * string parses it at once into breast side, clock direction, distance from the nipple and a user
 * category. The static helpers size a lesion from the two widest segmentations and build a
 * one-sentence description. Both getBiRadsDescription overloads delegate to getBiRadsTerm, which
 * lowercases each term's toString text and reads getDescription only for Category.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

import elbelor.util.EtcUtil;

import mview.plugin.mod.Config;
import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BI-RADS lesion data derived from segmentation features, with the term
 * enums used to build the textual lesion description.
 */
public class BiRadsDataModel {
    /**
     * An EMPTY constant with empty texts stands for "no finding" in this and most other term
     * enums; getBiRadsTerm drops any term equal to its EMPTY constant.
     */
    public enum Vascularity {
		EMPTY("", ""),
        PRESENT_IN_LESION ("Present in lesion", "Color Doppler demostrates the presence of vascularity in the mass.");
        
        private final String _strValue;
        private final String _strDesc;
        Vascularity(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc; }
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        /**
         * The display text goes through getEnumValueString first, so "Present in lesion" becomes
         * "PRESENT_IN_LESION" before valueOf. A name matching no constant makes valueOf throw
         * IllegalArgumentException, and a null text becomes a null name, which makes valueOf throw
         * NullPointerException.
         */
        public static Vascularity getEnumValue(String strValue) {	return Vascularity.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum SurroundingTissue {
		EMPTY("", "", ""),
        DUCT_CHANGES ("Duct Changes", "DC", "duct Changes"),
        COOPERS_LIGAMENT_CHANGES ("Cooper's Ligament Changes", "CLC", "cooper's ligament changes"),
        EDEMA ("Edema", "E", "edema"),
        ARCHITECTURAL_DISTORTION ("Architectural Distortion", "AD", "architectural distortion"),
        SKIN_THICKENING ("Skin Thickening", "ST", "skin thickening"),
        SKIN_RETRACTION_IRREGULARITY ("Skin Retraction/Irregularity", "SRI", "skin retraction/irregularity");
        
        private final String _strValue;
        private final String _strValueShort;
        private final String _strDesc;
        SurroundingTissue(String strValue, String strValueShort, String strDesc) { _strValue = strValue; _strValueShort = strValueShort; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        /**
         * Returns the abbreviation, such as "CLC" for Cooper's ligament changes, which
         * getBiRadsTerm does not use.
         */
        public String toStringShort() { return _strValueShort; }
        public String getDescription() { return _strDesc; }
        /**
         * Display texts with an apostrophe or slash still resolve: "Cooper's Ligament Changes"
         * becomes "COOPERS_LIGAMENT_CHANGES" and "Skin Retraction/Irregularity" becomes
         * "SKIN_RETRACTION_IRREGULARITY".
         */
        public static SurroundingTissue getEnumValue(String strValue) {	return SurroundingTissue.valueOf(getEnumValueString(strValue));    }
    }

    public enum Shape {
		EMPTY("", ""),
        OVAL ("Oval", "oval"),
        ROUND ("Round", "round"),
        IRREGULAR ("Irregular", "irregular");
        
        private final String _strValue;
        private final String _strDesc;
        Shape(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static Shape getEnumValue(String strValue) {	return Shape.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum Orientation {
		EMPTY("", ""),
        PARALLEL ("Parallel", "It's long axis is parallel to the skin surface."),
        NOT_PARALLEL ("Not parallel", "It's long axis is not parallel to the skin surface.");
        
        private final String _strValue;
        private final String _strDesc;
        Orientation(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        /**
         * "Not parallel" resolves to NOT_PARALLEL because the space becomes an underscore and the
         * text is uppercased.
         */
        public static Orientation getEnumValue(String strValue) {	return Orientation.valueOf(getEnumValueString(strValue));    }
    }
    
    /**
     * Nature has no EMPTY constant, so getBiRadsTerm always prints the nature; the field defaults
     * to MASS.
     */
    public enum Nature {
        MASS("Mass", "mass"),
        CYST("Cyst", "cyst"),
        COMPLICATED_CYST("Complicated cyst", "complicated cyst"),
        DUCT_DILATATION("Duct dilatation", "duct dilatation"),
        CALCIFICATION("Calcification", "calcification"),
		FOREIGN_BODY("Foreign body", "foreign body"),
		VESSEL("Vessel", "vessel"),
		LYMPH_NODE("Lymph node", "lymph node");
        
        private final String _strValue;
        private final String _strDesc;
        Nature(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static Nature getEnumValue(String strValue) {	return Nature.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum Margin {
		EMPTY("", ""),
        CIRCUMSCRIBED ("Circumscribed", "a circumscribed"),
        INDISTINCT ("Indistinct", "an indistinct"),
        ANGULATED ("Angulated", "an angulated"),
        SPICULATED ("Spiculated", "a spiculated"),
        MICROLOBULATED ("Microlobulated", "a microlobulated");
        
        private final String _strValue;
        private final String _strDesc;
        Margin(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static Margin getEnumValue(String strValue) {	return Margin.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum LymphNode {
		EMPTY("", ""),
        INTRAMAMMARY ("Intramammary", "There are intramammary lymph nodes within the breast tissue."), 
        AXILLARY ("Axillary", "There are axillary lymph nodes within the breast tissue.");
        
        private final String _strValue;
        private final String _strDesc;
        LymphNode(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static LymphNode getEnumValue(String strValue) {	return LymphNode.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum LesionBoundary {
		EMPTY("", ""),
        /**
         * The description is empty here, and getBiRadsTerm prints a boundary term only for
         * ECHOGENIC_HALO, so an abrupt interface never shows in the text.
         */
        ABRUPT_INTERFACE ("Abrupt interface", ""),
        ECHOGENIC_HALO ("Echogenic halo", "The lesion boundary between the mass and surrounding tissue is bridged by an echogenic halo.");
        
        private final String _strValue;
        private final String _strDesc;
        LesionBoundary(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static LesionBoundary getEnumValue(String strValue) {	return LesionBoundary.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum EchoPattern {
		EMPTY("", ""),
        ANECHOIC("Anechoic", "anechoic"),
        HYPOECHOIC("Hypoechoic", "hypoechoic"),
        ISOECHOIC("Isoechoic", "isoechoic"),
        HYPERECHOIC("Hyperechoic", "hyperechoic"),
        COMPLEX("Complex", "complex");
        
        private final String _strValue;
        private final String _strDesc;
        EchoPattern(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static EchoPattern getEnumValue(String strValue) {	return EchoPattern.valueOf(getEnumValueString(strValue));    }
    }

	// (BIRADS, Categories)
    public enum Category {
		/**
		 * C0 and C1 have empty descriptions, so getBiRadsTerm leaves the category phrase out for
		 * them; C0 is also the default of both category fields and the value a position parse
		 * resets to.
		 */
		C0 ("0", ""),
        C1 ("1", ""),
        C2 ("2", "category 2"),
        C3 ("3", "category 3"),
        C4 ("4", "category 4"),
        C4A ("4A", "category 4A"),
        C4B ("4B", "category 4B"),
        C4C ("4C", "category 4C"),
        C5 ("5", "category 5"),
        C6 ("6", "category 6");
        
        private final String _strValue;
        private final String _strDesc;
        Category(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        /**
         * Digits and the 4A/4B/4C texts gain a "C" prefix in getEnumValueString, so "3" resolves
         * to C3 and "4b" to C4B; a digit with no constant, such as "7", becomes "C7" and valueOf
         * throws IllegalArgumentException.
         */
        public static Category getEnumValue(String strValue) {	return Category.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum Calcification {
		EMPTY("", ""),
        MICROCALCIFICATIONS_IN_MASS ("Microcalcifications in mass", "There are microcalcifications in the lesion."),
        MACROCALCIFICATION_IN_MASS ("Macrocalcification in mass", "There are macrocalcification in the lesion.");
        
        private final String _strValue;
        private final String _strDesc;
        Calcification(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static Calcification getEnumValue(String strValue) {	return Calcification.valueOf(getEnumValueString(strValue));    }
    }
    
    public enum AnatomicalPlane {
        AXIAL("Axial"),	SAGITTAL("Sagittal");
        
        private final String _strValue;
        AnatomicalPlane(String strValue) { _strValue = strValue; }
        public String toString() { return _strValue; }
        /**
         * With no description field, only the display text is kept; "Axial" resolves to AXIAL.
         */
        public static AnatomicalPlane getEnumValue(String strValue) {	return AnatomicalPlane.valueOf(getEnumValueString(strValue));    }
    }

    public enum AcousticPosterior {
		EMPTY("", ""),
        ENHANCEMENT ("Enhancement", "It's associated with enhancement."),
        SHADOWING ("Shadowing", "It's associated with shadowing."),
        COMBINED_PATTERN ("Combined pattern", "It's associated with combined pattern.");
        
        private final String _strValue;
        private final String _strDesc;
        AcousticPosterior(String strValue, String strDesc) { _strValue = strValue; _strDesc = strDesc;}
        public String toString() { return _strValue; }
        public String getDescription() { return _strDesc; }
        public static AcousticPosterior getEnumValue(String strValue) {	return AcousticPosterior.valueOf(getEnumValueString(strValue));    }
    }
    
    /**
     * The logger is named after the runtime class, so a subclass logs under its own name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    // Member variables
    private Segmentation _segment = null;
    public Segmentation getSegmentation() { return _segment; }
    public void setSegmentation(Segmentation segment) { _segment = segment; }
    
    /**
     * Defaults to AXIAL; neither constructor nor the position parse changes it.
     */
    private AnatomicalPlane _anatomicalPlane = AnatomicalPlane.AXIAL;
    public AnatomicalPlane getAnatomicalPlane() { return _anatomicalPlane; }
    public void setAnatomicalPlane(AnatomicalPlane anatomicalPlane) { _anatomicalPlane = anatomicalPlane; }
    
    private String _strPosition = "";
    public String getPositionString() { return _strPosition; }
    /**
     * Stores the raw text and then reparses it, so every call resets side, direction, distance,
     * user category and the recognition flag, overwriting values set earlier through their own
     * setters.
     */
    public void setPositionString(final String strPosition) { _strPosition = strPosition; createPositionData(strPosition);	}

    private String _strSizeMmUserDefined = "";
    public String getSizeAsMm_UserDefined() { return _strSizeMmUserDefined; }
    public void setSizeAsMm_UserDefined(String strSizeMm) { _strSizeMmUserDefined = strSizeMm; }
    
    /**
     * Zero means the side was not recognised; the parse resets it to 0 before matching a marker.
     */
    private int _iLR = 0; // 1: left breast, 2: right breast,
    public int getPositionLR() { return _iLR; }
    public void setPositionLR(final int iLR) { _iLR = iLR; }
    
    /**
     * True only after a position string has parsed through to the user category step; every parse
     * starts by setting it false.
     */
    private boolean _bPosRecogSuccess = false; 
    public boolean isPositionRecogSuccess() { return _bPosRecogSuccess; }
    public void setPositionRecogSuccess(boolean bPosRecogSuccess) { _bPosRecogSuccess = bPosRecogSuccess; }

    /**
     * -1 marks "no direction"; getBiRadsTerm rounds it and prints the clock position only when the
     * result is zero or more.
     */
    private double _dMassDirectionAsClock = -1; 
    public double getMassDirectionAsClock() { return _dMassDirectionAsClock; }
    /**
     * Twelve hours map to 2π, so one hour is π/6: 3 o'clock gives π/2, and the -1 default gives
     * -π/6.
     */
    public double getMassDirectionAsRadian() { return (getMassDirectionAsClock()/ 6.0) * Math.PI; }
    public double getMassDirectionAsDegree() { return (getMassDirectionAsClock() * 30); } // 360 / 12 = 30
    public void setMassDirectionAsClock(final double dMassDirectionAsClock) { _dMassDirectionAsClock = dMassDirectionAsClock;	}
    
    /**
     * -1 marks "no distance"; the description prints the distance only when its rounded value is
     * zero or more.
     */
    private double _dMassDistanceFromNippleAsCm = -1;
    public double getMassDistanceFromNippleAsCm() { return _dMassDistanceFromNippleAsCm; }
    public void setMassDistanceFromNippleAsCm(final double dMassDistanceFromNippleAsCm) { _dMassDistanceFromNippleAsCm = dMassDistanceFromNippleAsCm; }
    
    
    /**
     * Filled by the position parse from the part after the second separator, apart from the
     * category passed to the constructor.
     */
    private Category _userCategory = Category.C0;
    public Category getUserCategory() { return _userCategory; }
    public void setUserCategory(final Category userCategory) { _userCategory = userCategory; }

    private Category _category = Category.C0;
    public Category getCategory() { return _category; }
    public void setCategory(final Category category) { _category = category; }
    
    private Nature _nature = Nature.MASS;
    public Nature getNature() { return _nature; }
    public void setNature(final Nature nature) { _nature = nature; }

    /**
     * A zero default here, together with an empty convex defect list, makes getMargin return
     * EMPTY.
     */
    private double _dSharpness = 0.0f;
    public double getSharpness() { return _dSharpness; }
    public void setSharpness(final double dSharpness) { _dSharpness = dSharpness; }

    private double _dSizeRatio = 0.0f;
    public double getSizeRatio() { return _dSizeRatio; }
    public void setSizeRatio(double dSizeRatio) { _dSizeRatio = dSizeRatio; }
    
    private double _dOvality = 0.0f;
    public double getOvality() { return _dOvality; }
    public void setOvality(double dOvality) { _dOvality = dOvality; }
    
    private double _dIrregularity = 0.0f;
    public double getIrregularity() { return _dIrregularity; }
    public void setIrregularity(double dIrregularity) { _dIrregularity = dIrregularity; }
    
    /**
     * -1 marks "not measured": getLesionBoundary returns EMPTY for any negative intensity, whereas
     * 0 yields ABRUPT_INTERFACE.
     */
    private double _dHaloIntensity = -1.0f;
    public double getHaloIntensity() { return _dHaloIntensity; }
    public void setHaloIntensity(double dHaloIntensity) { _dHaloIntensity = dHaloIntensity; }
    
    /**
     * Zero means "not measured" and makes getEchoPattern return EMPTY.
     */
    private double _dMassFatIntensityRatio = 0.0f;
    public double getMassFatIntensityRatio() { return _dMassFatIntensityRatio; }
    public void setMassFatIntensityRatio(double dMassFatIntensityRatio) { _dMassFatIntensityRatio = dMassFatIntensityRatio; }
    
    private double _dCalcificity = 0.0f;
    public double getCalcificity() { return _dCalcificity; }
    public void setCalcificity(double dCalcificity) { _dCalcificity = dCalcificity; }
    
    private double _dAcousticRatio = 0.0f;
    public double getAcousticRatio() { return _dAcousticRatio; }
    public void setAcousticRatio(double dAcousticRatio) { _dAcousticRatio = dAcousticRatio; }

    private List<Double> _listConvexDefects = new ArrayList<Double>();
    /**
     * Returns the stored list itself, so changes through it change the result of getMargin.
     */
    public List<Double> getConvexDefects() { return _listConvexDefects; }
    /**
     * Keeps the caller's list reference; getMargin later calls size() on it, so a null list makes
     * getMargin throw.
     */
    public void setConvexDefects(final List<Double> listConvexDefects) { _listConvexDefects = listConvexDefects; }
    
    private List<Double> _listMarginAngles = new ArrayList<Double>();
    public List<Double> getMarginAngles() { return _listMarginAngles; }
    public void setMarginAngles(final List<Double> listMarginAngles) { _listMarginAngles = listMarginAngles; }
    
    private List<SurroundingTissue> _listTissue = new ArrayList<SurroundingTissue>();
    public List<SurroundingTissue> getListSurroundingTissue() { return _listTissue; }
    /**
     * The getter returns this stored list; getBiRadsTerm takes its tissue list as a separate
     * argument.
     */
    public void setListSurroundingTissue(final List<SurroundingTissue> listTissue) { _listTissue = listTissue; }
    
    public BiRadsDataModel() {
    }
    
    public BiRadsDataModel (
        Segmentation seg,
        final String strPosition,
        Category category, 
        Nature nature,
        double sharpness,
        double sizeRatio,
        double ovality,
        double irregularity,
        double haloIntensity,
        final double massFatIntensityRatio,
        double calcificity,
        double acousticRatio, 
        final List<Double> listConvexDefects, 
        final List<Double> listMarginAngles 
        ) {
    	// The position is parsed first and the remaining fields are plain assignments, so their
    	// order is free; a null position throws before any other field is set.
    	setPositionString(strPosition);
    	setSegmentation(seg);
        setCategory(category);
        setNature(nature);
        setSharpness(sharpness);
        setSizeRatio(sizeRatio);
        setOvality(ovality);
        setIrregularity(irregularity);
        setHaloIntensity(haloIntensity);
        setMassFatIntensityRatio(massFatIntensityRatio);
        setCalcificity(calcificity);
        setAcousticRatio(acousticRatio);
        setConvexDefects(listConvexDefects);
        setMarginAngles(listMarginAngles);
    }
   
    /**
     * Irregularity is tested before ovality, so an irregular outline wins even when it is also
     * elongated. With irregularity 0.05 and ovality 0.4 the result is OVAL; with 0.05 and 0.2 it
     * is ROUND; with 0.2 and 0.4 it is IRREGULAR.
     */
    public Shape getShape() {
    	final double dIrregularThreshold = 0.1;
    	final double dOvalityThreshold = 0.3;
        
        Shape result = Shape.EMPTY;
        // Both fields default to zero, so a model from the no-argument constructor gives EMPTY.
        if (getIrregularity() == 0 || getOvality() == 0) {
        	result = Shape.EMPTY;
        }
        else if (getIrregularity() > dIrregularThreshold) {
        	result = Shape.IRREGULAR;
        }
        else if (getOvality() > dOvalityThreshold) {
        	result = Shape.OVAL;
        }
        else {
        	result = Shape.ROUND;
        }
        
        return result;
    }
    
	/**
	 * A size ratio of exactly 1.2 is not above the threshold and gives NOT_PARALLEL; 1.3 gives
	 * PARALLEL. A negative ratio also falls to NOT_PARALLEL, and only exactly zero gives EMPTY.
	 */
	public Orientation getOrientation() {
	    final double dOrientationThreshold = 1.2;
	    
	    Orientation result = Orientation.EMPTY;
	    if (getSizeRatio() == 0) {
	    	result = Orientation.EMPTY;
	    }
	    else if (getSizeRatio() > dOrientationThreshold) {
	    	result = Orientation.PARALLEL;
	    }
	    else {
	    	result = Orientation.NOT_PARALLEL;
	    }
	    
	    return result;
	}

	/**
	 * The checks run in priority order: no data, then spiculated, angulated, microlobulated,
	 * circumscribed, and indistinct as the fallback. With angles {45, 80, 120} the angular count
	 * is 2 and the spicular count 1, so the result is ANGULATED; with {45, 50} the spicular count
	 * reaches 2 and the result is SPICULATED.
	 */
	public Margin getMargin() {
		final int iSharpnessThreshold = 25;
		final int iLobulateCountThreshold = 5;
		// Circumscribed: sharpness >= threshold and convexDefects.size < lobulateCountThreshold
	
		final double dAngularMinAngle = 90;
		final int iAngularCountThreshold = 1;
		final double dSpicularMinAngle = 60;
		final int iSpicularCountThreshold = 2;
		// Pokud je theta vetsi nebo rovna 90 stupnu, pak to neni angulated.
		// Pokud je theta mensi nez 60 stupnu, pak to je spiculated.
	
	    Margin result = Margin.EMPTY;
	
		// angularOrSpicularCount: Kolik veliku hodnotu theta pode pret threshold. Kdyz se rovna 1 , tak je to angulated.
		// Kdyz je to 2 a vice, pak to je spicular.
		int iAngularCount=0;
		int iSpicularCount=0;
		
		// Each element is unboxed, so a null angle in the list throws NullPointerException.
		for (Double d : getMarginAngles()) {
			double dAngle = d;
			
			// An angle below 60 passes both tests, so every spiculated angle also counts as
			// angular.
			if (dAngle < dAngularMinAngle) iAngularCount++;
			if (dAngle < dSpicularMinAngle) iSpicularCount++;
		}
		
	    // Tested before the angle counts, so margin angles alone, with no convex defects and zero
	    // sharpness, still give EMPTY.
	    if (getConvexDefects().size() == 0 && getSharpness() == 0) {
			result = Margin.EMPTY;
	    }
	    else if (iSpicularCount >= iSpicularCountThreshold) {
			result = Margin.SPICULATED;
	    }
	    else if (iAngularCount >= iAngularCountThreshold) {
			result = Margin.ANGULATED;
	    }
	    else if (getConvexDefects().size() >= iLobulateCountThreshold) {
			result = Margin.MICROLOBULATED;
	    }
	    else if (getSharpness() >= iSharpnessThreshold) {
			result = Margin.CIRCUMSCRIBED;
	    }
	    else {
			// Uplna nestihajici kategorie je "Indistinct".
			result = Margin.INDISTINCT;
	    }
	    
	    return result;
	}
	
	/**
	 * Intensities from 0 up to and including 0.1 give ABRUPT_INTERFACE, and anything above 0.1
	 * gives ECHOGENIC_HALO; for example 0.1 is abrupt and 0.15 is a halo.
	 */
	public LesionBoundary getLesionBoundary() {
		LesionBoundary result = LesionBoundary.EMPTY;
		final double dHaloIntensityThreshold = 0.1;
		if (getHaloIntensity() < 0) {
			result = LesionBoundary.EMPTY;
		}
		else if (getHaloIntensity() > dHaloIntensityThreshold) {
			result = LesionBoundary.ECHOGENIC_HALO;
		}
		else {
			result = LesionBoundary.ABRUPT_INTERFACE;
		}
	    
	    return result;
	}
    
	/**
	 * The bands are [0.5, 1.4) hypoechoic, [1.4, 1.5) isoechoic and 1.5 or more hyperechoic, so
	 * 1.45 gives ISOECHOIC. Any value below 0.5 other than zero, including a negative one, gives
	 * ANECHOIC. This method never returns COMPLEX.
	 */
	public EchoPattern getEchoPattern() {
		final double dAnechoicThreshold = 0.5;
		final double dHypoechoicThreshold = 1.4;
		final double dIsoechoicThreshold = 1.5;
		
		EchoPattern result = EchoPattern.EMPTY;
	    if (getMassFatIntensityRatio() == 0) {
			result = EchoPattern.EMPTY;
	    }
	    else if (getMassFatIntensityRatio() < dAnechoicThreshold) {
			result = EchoPattern.ANECHOIC;
	    }
	    else if (getMassFatIntensityRatio() < dHypoechoicThreshold) {
			result = EchoPattern.HYPOECHOIC;
	    }
	    else if (getMassFatIntensityRatio() < dIsoechoicThreshold) {
			result = EchoPattern.ISOECHOIC;
	    }
	    else {
			result = EchoPattern.HYPERECHOIC;
	    }
	    
	    return result;
	}
	
	public AcousticPosterior getAcousticPosterior() {
		// TODO:: Implementovat Acoustic Posterior.
		return AcousticPosterior.EMPTY;
	}
	
	public Calcification getCalcification() {
		// TODO:: Implementovat Calcification.
		return Calcification.EMPTY;
	}
	
	public SurroundingTissue getSurroundingTissue() {
		// TODO:: Implementovat SurroundingTissue.
		return SurroundingTissue.EMPTY;
	}
    
	public LymphNode getLymphNode() {
		// TODO:: Implementovat LymphNode.
		return LymphNode.EMPTY;
	}
	
	public Vascularity getVascularity() {
		// TODO:: Implementovat Vascularity.
		return Vascularity.EMPTY;
	}

    // Converts a display value into the matching enum constant name
    public static String getEnumValueString(final String strOriginal) {
      // Null passes through, and the enum's valueOf then throws on the null name.
      if(strOriginal == null) return null;
      String strResult = "";

      // Single digits become Category names, for example "3" to "C3". Every enum's getEnumValue
      // goes through this method, so a digit passed to another enum also becomes "C" plus the
      // digit and matches none of its constants.
      if( strOriginal.length() == 1 && isNumeric(strOriginal)) {
		strResult =  "C" + strOriginal;
	  }
      else if (strOriginal.toUpperCase().equals("4A") || strOriginal.toUpperCase().equals("4B") || strOriginal.toUpperCase().equals("4C")) {
		strResult = "C" + strOriginal.toUpperCase();
	  }
      else {
		// The general rule turns a display value into a constant name. For example, "Cooper's
		// Ligament Changes" becomes "COOPERS_LIGAMENT_CHANGES". It works only where the display
		// text matches the constant name.
		strResult = strOriginal.replace(" ","_");
		// Slashes become underscores rather than being removed, which keeps
		// "Retraction/Irregularity" as two words in the constant name.
		strResult = strResult.replace("/","_");
		strResult = strResult.replace("'","");
		strResult = strResult.replace("`","");
		strResult = strResult.toUpperCase();
	  }

      return strResult;
    }
    
    // Calculate studyitem depth, length and width
    public static double[] getDepthLengthWidth(List<Segmentation> listSeg)	{
    	// Slots are depth, length and width in that order; a null or empty list returns all zeros.
    	double[] arrDim = new double[]{0,0,0};

    	if(listSeg != null) {
    	   Segmentation segAxial = null;
    	   Segmentation segSagittal = null;
    	   
    	   double dFirstWidth = 0.0f;
    	   int iFirstWidthIdx = -1;
    	   double dSecondWidth = 0.0f;
    	   int iSecondWidthIdx = -1;
       		
    	   // Calculate axial and sagittal plane
    	   for (int i=0; i< listSeg.size(); i++) {
    	       Segmentation seg = listSeg.get(i);
    	       double dWidth = seg.getBoundWidthAsMm();
    	       
    	       // A single pass keeps the widest and second-widest segmentations; the old leader
    	       // drops to second place when a wider one appears. For widths {30, 50, 40}, the
    	       // leader becomes index 1 (50) and the second index 2 (40). Because the tests use
    	       // ">", a width of zero or less is never picked, and a width equal to the leader
    	       // moves into second place only if it beats the current second.
    	       if( dWidth > dFirstWidth ) {
    	           dSecondWidth = dFirstWidth;
    	           iSecondWidthIdx = iFirstWidthIdx;
    	           dFirstWidth = dWidth;
    	           iFirstWidthIdx = i;
    	       }
    	       else if( dWidth > dSecondWidth) {
    	           dSecondWidth = dWidth;
    	           iSecondWidthIdx = i;
    	       }
    	   }
    	   
    	   // Get axial and sagittal segmentation
    	   if(iFirstWidthIdx != -1) segAxial = listSeg.get(iFirstWidthIdx);
    	   if(iSecondWidthIdx != -1) segSagittal = listSeg.get(iSecondWidthIdx);

    	   double dDepth = 0.0f;
    	   double dLength = 0.0f;
    	   double dWidth = 0.0f;
    	   
    	   // Calculate depth
    	   if(segAxial != null) {
    	      dDepth = segAxial.getBoundHeightAsMm();
    	      // Width comes from the axial view and length from the sagittal view, so each
    	      // dimension is read from one plane.
    	      dWidth = segAxial.getBoundWidthAsMm();
    	   }

    	   // Calculate length and choose depth as maximum
    	   if(segSagittal != null) {
    	      double dDepthSagittal = segSagittal.getBoundHeightAsMm();
    	      // Depth is the larger of the two bounding heights; axial height 8 and sagittal
    	      // height 11 give a depth of 11.
    	      dDepth = dDepth > dDepthSagittal ? dDepth : dDepthSagittal;
    	      dLength = segSagittal.getBoundWidthAsMm();
    	   }

    	   arrDim[0] = dDepth;
    	   arrDim[1] = dLength;
    	   arrDim[2] = dWidth;

       }
       
	   return arrDim;
    }

    public static String getBiRadsDescription (int iLR, double dMassDirectionClock, double dMassDistance, double[] arrDepthLengthWidth, 
		Nature nature, Category category, EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin, LesionBoundary lesionBoundary, 
		AcousticPosterior acoustic, Vascularity vascularity, Calcification calcification, LymphNode lymphNode, List<SurroundingTissue> listTissue) {
		// Passes an empty size string and both area flags as false; any array whose length is not
		// three makes getBiRadsTerm print " cm" with no number.
		return getBiRadsTerm(iLR, dMassDirectionClock, dMassDistance, arrDepthLengthWidth, "", nature, category, echoPattern, 
			shape, orientation, margin, lesionBoundary, acoustic, vascularity, calcification, 
			lymphNode, listTissue, false, false
		);
    }
    
    public static String getBiRadsDescription(int iLR, double dMassDirectionClock, double dMassDistance, String strSizeAsMm,
		Nature nature, Category category, EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin, 
		LesionBoundary lesionBoundary, AcousticPosterior acoustic, Vascularity vascularity, Calcification calcification, 
		LymphNode lymphNode, final List<SurroundingTissue> listTissue,
		boolean saArea, boolean axArea
		) {
		double[] arrDepthLengthWidth = {0.0f}; // not three values, so strSizeAsMm is used
		return getBiRadsTerm(iLR, dMassDirectionClock, dMassDistance, arrDepthLengthWidth, strSizeAsMm, nature, category, echoPattern, 
			shape, orientation, margin, lesionBoundary, acoustic, vascularity, calcification, 
			lymphNode, listTissue, saArea, axArea
		);
    }

    /**
     * Builds the sentence in a fixed order: size, echo pattern, shape, orientation, margin,
     * nature, location, distance, acoustic posterior, halo, calcification, lymph node,
     * vascularity, tissues, category. For example, sizes {8, 12, 0} with a hypoechoic oval
     * parallel circumscribed mass at 3 o'clock, 2 cm away and C4A give " 1.2cm, 0.8cm, hypoechoic,
     * oval, parallel, circumscribed mass at the 3 o'clock, 2cm from nipple, category 4a."
     */
    private static String getBiRadsTerm(int iLR, double dMassDirectionClock, double dMassDistance, double[] arrDepthLengthWidth, final String strSizeAsMm,
		Nature nature, Category category, EchoPattern echoPattern, Shape shape, Orientation orientation, Margin margin, LesionBoundary lesionBoundary, 
		AcousticPosterior acoustic, Vascularity vascularity, Calcification calcification, LymphNode lymphNode, final List<SurroundingTissue> listTissue,
		boolean saArea, boolean axArea
    	) {
    	String strResult = "";
    	
		// Only a three-element array selects the numeric path; the string overload passes a
		// one-element array to force the size string instead.
		if (arrDepthLengthWidth.length == 3) {
	    	// Depth, width and length
	    	final double dDepth = arrDepthLengthWidth[0];
	    	final double dLength = arrDepthLengthWidth[1];
	    	final double dWidth = arrDepthLengthWidth[2];
	    	
	    	
	    	String strLength = "";
	    	String strWidth = "";
	    	String strDepth = "";
	    	
	    	int dimCount=0;
	    	
	    	// The parts are printed in the order length, width, depth, and zero or negative values
	    	// are skipped. The mm values are written in cm, so {12, 0, 8} gives " 0.8cm, 1.2cm".
	    	if (dLength > 0) {
	    		// String.format without a Locale uses the default format locale, so the decimal
	    		// separator can be a comma on some systems.
	    		strLength = String.format("%.01f", dLength / 10 );
	    		strResult += " " + strLength + "cm";
	    		dimCount++;
	    	}
	    	if (dWidth > 0) {
	    		strWidth = String.format("%.01f", dWidth / 10 );
	    		if(dimCount > 0) strResult += ",";
	    		strResult += " " + strWidth + "cm";
	    		dimCount++;
	    	}
	    	if (dDepth > 0) {
	    		strDepth = String.format("%.01f", dDepth / 10 );
	    		if(dimCount > 0) strResult += ",";
	    		strResult += " " + strDepth + "cm";
	    		dimCount++;
	    	}
    	} else {
    		// The size string is used as given, followed by " cm", and is not converted from
    		// millimetres.
    		strResult += strSizeAsMm + " cm";
    	}
    	
    	// Math.round rounds halves up, so a direction of 2.5 prints as 3 and a distance of 1.5 as
    	// 2; the -1 defaults stay -1 and fail the later ">= 0" tests.
    	int iMassDirection = (int)Math.round(dMassDirectionClock);
    	int iMassDistance = (int)Math.round(dMassDistance);
    	
    	if (echoPattern != EchoPattern.EMPTY) {
    		strResult += ", " + echoPattern.toString().toLowerCase();
    	}
    	
    	if (shape != Shape.EMPTY) {
    		strResult += ", " + shape.toString().toLowerCase();
    	}
    	
    	if (orientation != Orientation.EMPTY) {
    		strResult += ", " + orientation.toString().toLowerCase();
    	}
    	
    	if (margin != Margin.EMPTY) {
    		strResult += ", " + margin.toString().toLowerCase();
    	}
    	
    	// The nature is joined with a space, not a comma, so the last term before it reads as its
    	// adjective, as in "circumscribed mass".
    	strResult += " " + nature.toString().toLowerCase();

    	// Pokud mam subareolar area, tak nechci davat clock location
    	
		if (iMassDirection >= 0) {
			if (saArea) {
				strResult += " at subareolar area";
			}
			else if (axArea	) {
				
			} else {
				strResult += " at the " + iMassDirection + " o'clock";
			}
		}
		
		
		// Either area flag suppresses the distance, even when a valid distance was parsed.
		if (iMassDistance >= 0 && !saArea && !axArea ) {
			strResult += ", " + iMassDistance + "cm from nipple";
		}
    	
    	if (acoustic != AcousticPosterior.EMPTY) {
    		strResult += ", " + acoustic.toString().toLowerCase();
    	}
    	
    	// Only the halo boundary is written; ABRUPT_INTERFACE and EMPTY add nothing.
    	if (lesionBoundary == LesionBoundary.ECHOGENIC_HALO) {
    		strResult += ", " + lesionBoundary.toString().toLowerCase();
    	}
    	
    	if (calcification != Calcification.EMPTY) {
    		strResult += ", " + calcification.toString().toLowerCase();
    	}
    	
    	if (lymphNode != LymphNode.EMPTY) {
    		strResult += ", " + lymphNode.toString().toLowerCase();
    	}
    	
    	if (vascularity != Vascularity.EMPTY) {
    		strResult += ", " + vascularity.toString().toLowerCase();
    	}
    	

    	// Each tissue in the list adds its own phrase in list order, so a duplicate appears twice;
    	// a null or empty list adds nothing.
    	if (listTissue != null && listTissue.size()>= 1) {
			for (int i=0; i< listTissue.size(); i++) {
				SurroundingTissue tissue = listTissue.get(i);
				strResult += ", " + tissue.toString().toLowerCase();
			}
    	}
    	
		// Unlike the other terms, the category uses its description, so C4B reads "category 4b",
		// while C0 and C1 add nothing because their descriptions are empty.
		String strCategory = category.getDescription().toLowerCase();
		if (!strCategory.isEmpty()) {
			strResult += ", " + strCategory;
		}
		

    	strResult += ".";
    	
    	return strResult;
    }
    	
    public static boolean isNumeric(String strNum) {
    	if (strNum == null) {
    	    return false;
    	}
    	// Any string that EtcUtil.safeCastDbl converts without throwing NumberFormatException
    	// counts as numeric, so the accepted forms are whatever that conversion takes.
    	try {
			EtcUtil.safeCastDbl(strNum);
    	} catch (NumberFormatException nfe) {
    	    return false;
    	}
    	
    	return true;
    }
    
    /**
     * Parses a position string into the breast side, clock direction, distance from the nipple and
     * user category. The values of an earlier string are cleared first; each value is then stored
     * as soon as it parses, so an early return can leave the earlier fields set while recognition
     * stays false. A null string throws here.
     */
    private void createPositionData(final String strPosition) {
    	setPositionLR(0);
    	setMassDirectionAsClock(-1);
    	setMassDistanceFromNippleAsCm(-1);
    	setUserCategory(Category.C0);
    	setPositionRecogSuccess(false);
    	// An empty string leaves every field at the reset values just set, with recognition false.
    	if(strPosition.length()<=0) {
    		return;
    	}
    	
    	// A new Config is created on each parse, and the markers and separator are read from it.
    	Config cfg = new Config();
    	
    	// Removing spaces and quote marks first lets "L 3" and "L3" match a marker the same way.
    	String strCurrent = strPosition.replace(" ", ""); // trim space
    	strCurrent = strCurrent.replace("'", "");
    	strCurrent = strCurrent.replace("`", ""); // trim apastrofy
    	
    	String cfgLeft = cfg.getLeftBreast();
    	String cfgRight = cfg.getRightBreast();
    	
    	// Only the leading characters are compared, so the marker must start the string once
    	// spaces and quote marks are stripped. A text shorter than a marker does not match it.
    	String strLeft = strCurrent.substring(0, Math.min(cfgLeft.length(), strCurrent.length()));
    	// The prefix of the same length as the configured right-breast marker, compared only when
    	// the left marker does not match.
    	String strRight = strCurrent.substring(0, Math.min(cfgRight.length(), strCurrent.length()));
    	
    	log.trace("cfgLeft: " + cfgLeft + " /  cfgRight: " + cfgRight + " /  strLeft: " + strLeft + " / strRight: " + strRight);
    	
    	int strCurrentStartIdx = 1;    	
    	// The left marker is tested first, so a string whose start matches both markers is read as
    	// the left breast.
    	if( strLeft.equals(cfgLeft) ) {
			setPositionLR(1); // 1: left breast
			strCurrentStartIdx = cfgLeft.length();
    	}
    	else if( strRight.equals(cfgRight)) {
			setPositionLR(2); // 2: right breast
			strCurrentStartIdx = cfgRight.length();
    	}
    	else {
    		log.trace("BiRadsDataModel.createPositionData(): Error input is " + strCurrent );
    		return;
    	}
    	
    	log.trace("strCurrentStartIdx: " + strCurrentStartIdx);
    	// Spolecny kod
    	strCurrent = strCurrent.substring(strCurrentStartIdx, strCurrent.length());
    	
    	String cfgSplit = cfg.getBaseSplitText();
    	
		// String.split treats the configured separator as a regular expression and drops trailing
		// empty parts, so a string that ends in the separator yields fewer parts.
		String[] listStr = strCurrent.split(cfgSplit);
		
		// At least three parts are needed: direction, distance and user category. With a left
		// marker "L" and a separator "-", the text "L 3-2-4a" becomes "L3-2-4a", the side becomes
		// 1, and the parts are {"3", "2", "4a"}.
		if( listStr.length <= 2) {
			log.trace("BiRadsDataModel.createPositionData(): Failed recongnize position string.");
			return;
		}
		
		if(!isNumeric(listStr[0])) {
			log.trace("BiRadsDataModel.createPositionData(): Direction is not numeric string: " + listStr[0]);
			return;
		}

		// isNumeric accepts any value EtcUtil.safeCastDbl takes, so a direction such as "2.5" is
		// kept as it is.
		double dDirectionClock = EtcUtil.safeCastDbl(listStr[0]);
		setMassDirectionAsClock(dDirectionClock);
		
		if(!isNumeric(listStr[1])) {
			log.trace("BiRadsDataModel.createPositionData(): Distance is not numeric string: " + listStr[1]);
			return;
		}
		
		// The distance has the same rule as the direction.
		double dDistanceCm = EtcUtil.safeCastDbl(listStr[1]);
		setMassDistanceFromNippleAsCm(dDistanceCm);
		
		if(listStr.length> 2) {
			// user category
			String strUserCategory = listStr[2];
			// Only the first character is kept, so "4a" and "4B" both become "4" and resolve to
			// C4, never to C4A or C4B.
			if (strUserCategory.length() > 1) strUserCategory = strUserCategory.substring(0, 1);

			if(!isNumeric(strUserCategory)) {
				log.trace("BiRadsDataModel.createPositionData(): User category is not numeric string: " + listStr[2]);
				return;
			}
			try {
				// A single digit with no Category constant, such as "7", throws
				// IllegalArgumentException here; the catch keeps the C0 reset, and recognition is
				// still reported as successful.
				setUserCategory(Category.getEnumValue(strUserCategory));
			} catch (IllegalArgumentException e) {
				log.trace("BiRadsDataModel.createPositionData(): Unknown user category: " + listStr[2]);
			}
		}
		
		// Position extracting successed!
		setPositionRecogSuccess(true);
    }
}
