/*
 * Holds one row of a lesion table. Each finding is stored as an integer code, and beside it sits a
 * JavaFX string property holding a label looked up from a fixed label array. The row also carries
 * boolean flags, an image, a segmentation and a sorted set of image numbers. Every coded setter
 * stores the code and rewrites its label at once, so controls bound to the properties follow
 * changes. The constructors funnel through set(), set(TableModel) copies another row, and findMax
 * folds a second row into this one field by field. Rows sort by image-number priority, then by
 * segment ID.
 */
package mview.plugin.ctr;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.util.EtcUtil;

import mview.plugin.mod.Segmentation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable row object; most getters hand out the live property or list, so callers can change the
 * row in place without going through a setter.
 */
public class TableModel implements Comparable<TableModel> {
	
	/**
	 * Used only by the trace line at the end of findMax.
	 */
	protected Logger log=LoggerFactory.getLogger(getClass());
    /**
     * Null until set; findMax compares getAreaByPixelSpacing() to keep the larger region, and
     * returns early when the incoming row has none.
     */
    private Segmentation _segment=null;
    public Segmentation getSegmentation() {
        return _segment;
    }
    public void setSegmentation(Segmentation segment) {
        this._segment=segment;
    }
    /**
     * Returned by reference, so callers add to this list directly.
     */
    private List<Segmentation> segList=new ArrayList<Segmentation>();
    public List<Segmentation> getSegList() {
		return segList;
	}    
    /**
     * getImg/setImg and getImage/setImage both read and write this one field.
     */
    private BufferedImage _bufImg=null;
    /**
     * Second sort key in compareTo; findMax replaces it with the segment of the larger
     * segmentation.
     */
    private int Segment_ID;
    /**
     * Starts at 0 in every constructor and is otherwise only read and written through its
     * accessors.
     */
    private int Group_number;

    public BufferedImage getImg() {
		return _bufImg;
	}
	public void setImg(BufferedImage bufImg) {
		this._bufImg = bufImg;
	}
	/**
	 * Comma-separated text of Image_number_list, e.g. "2, 5, 9", rebuilt by addImage_number_list;
	 * stays empty until a non-zero number is added.
	 */
	private StringProperty Image_number_list_S = new SimpleStringProperty("");
    /**
     * Shows one or two image numbers; both setImage_number and setImage_number2 rebuild it.
     */
    private StringProperty Image_number_S = new SimpleStringProperty("");
    private StringProperty Anatomical_Plane_S = new SimpleStringProperty("");
    /**
     * Free-text size; findMax may swap in another row's property or join values with "x".
     */
    private StringProperty Size = new SimpleStringProperty("");
    private StringProperty Nature_S = new SimpleStringProperty("");
    private StringProperty BreastUsPosition = new SimpleStringProperty("");
    private StringProperty Position = new SimpleStringProperty("");
    /**
     * set() writes into the existing category properties, while findMax may replace them with the
     * other row's property objects.
     */
    private StringProperty ModifiableCategory = new SimpleStringProperty("");
    private StringProperty MergedCategory = new SimpleStringProperty("");
    private StringProperty Category = new SimpleStringProperty("");
    private StringProperty Echo_pattern_S = new SimpleStringProperty("");
    private StringProperty Shape_S = new SimpleStringProperty("");
    private StringProperty Orientation_S = new SimpleStringProperty("");
    private StringProperty Margin_S = new SimpleStringProperty("");
    private StringProperty Lesion_boundary_S = new SimpleStringProperty("");
    private StringProperty Acoustic_posterior_S = new SimpleStringProperty("");
    private StringProperty Surrounding_tissue_S = new SimpleStringProperty("");
    private StringProperty Calcifications_S = new SimpleStringProperty("");
    private StringProperty Lymph_nodes_S = new SimpleStringProperty("");
    private StringProperty Vascularity_S = new SimpleStringProperty("");
    
    /**
     * These start true; the class itself only stores and returns them.
     */
    private BooleanProperty Echo_pattern_B = new SimpleBooleanProperty(true);
    private BooleanProperty Shape_B = new SimpleBooleanProperty(true);
    private BooleanProperty Orientation_B = new SimpleBooleanProperty(true);
    private BooleanProperty Margin_B = new SimpleBooleanProperty(true);
    private BooleanProperty Lesion_boundary_B = new SimpleBooleanProperty(true);
    private BooleanProperty Acoustic_posterior_B = new SimpleBooleanProperty(true);
    private BooleanProperty Surrounding_tissue_B = new SimpleBooleanProperty(true);
    private BooleanProperty Calcifications_B = new SimpleBooleanProperty(true);
    private BooleanProperty Lymph_nodes_B = new SimpleBooleanProperty(true);
    private BooleanProperty Vascularity_B = new SimpleBooleanProperty(true);
    
    /**
     * These start false, unlike the finding flags above.
     */
    private BooleanProperty SAArea_B = new SimpleBooleanProperty(false);
    private BooleanProperty AXArea_B = new SimpleBooleanProperty(false);
    
    private BooleanProperty Checked = new SimpleBooleanProperty(false);

    /**
     * Comment, btnId, imgView and lrIdx stay null until their setters run, so their getters can
     * return null.
     */
    private StringProperty Comment;
    
    private StringProperty btnId;
    private IntegerProperty imgView;
    private IntegerProperty lrIdx;
 
    public StringProperty getBtnId() {
		return btnId;
	}
	public void setBtnId(StringProperty id) {
		this.btnId = id;
	}
	public BufferedImage getImage() {
		return _bufImg;
	}
	public void setImage(BufferedImage bufImg) {
		this._bufImg = bufImg;
	}
	public IntegerProperty getImgView() {
		return imgView;
	}
	public void setImgView(IntegerProperty imgView) {
		this.imgView = imgView;
	}
	public IntegerProperty getLrIdx() {
		return lrIdx;
	}
	public void setLrIdx(IntegerProperty lrIdx) {
		this.lrIdx = lrIdx;
	}
	/**
	 * Kept ascending, without duplicates and without zero, by addImage_number_list.
	 */
	private List<Integer> Image_number_list = new ArrayList<Integer>();
    /**
     * 0 means no image number; setImage_number then shows "(Empty)".
     */
    private int Image_number;
    /**
     * Second image number merged in by findMax; 0 means none.
     */
    private int Image_number2;
    /**
     * Each coded finding is an index into the matching label array below, so a code outside that
     * array's range makes its setter throw ArrayIndexOutOfBoundsException.
     */
    private int Nature;
    private int Anatomical_Plane;
    private int Echo_pattern;
    private int Shape;
    private int Orientation;
    private int Margin;
    private int Lesion_boundary;
    private int Acoustic_posterior;
    /**
     * Six slots, one per tissue_map key 0 to 5; a value above 0 marks that tissue. Allocated in
     * setSurrounding_tissue and reused afterwards.
     */
    private int Surrounding_tissue[];
    private int Calcifications;
    private int Lymph_nodes;
    private int Vascularity;
    /**
     * Sort key for compareTo: 100 when no image number is set, otherwise the first non-zero image
     * number; findMax keeps the lowest of the merged rows.
     */
    private int Image_number_priority;

    /**
     * Index 0 of the plane and nature arrays is a real value, so code 0 shows "Axial" and "Mass".
     * In every other array index 0 is "(Empty)", which lets findMax treat any larger code as a
     * filled-in value.
     */
    private static final String[] anatomocalPlane_map = { "Axial", "Sagittal" };
    private static final String[] nature_map = { "Mass", "Cyst", "Complicated cyst", "Duct dilatation", "Calcification", "Foreign body", "Vessel", "Lymph node" };
    private static final String[] echopattern_map = { "(Empty)", "Anechoic", "Hypoechoic", "Isoechoic", "Hyperechoic", "Complex" };
    private static final String[] shape_map = { "(Empty)", "Oval", "Round", "Irregular" };
    private static final String[] orientation_map = { "(Empty)", "Parallel", "Not parallel" };
    private static final String[] margin_map = { "(Empty)", "Circumscribed", "Indistinct", "Angulated", "Microlobulated", "Spiculated" };
    private static final String[] lesion_map = { "(Empty)", "Abrupt interface", "Echogenic halo" };
    private static final String[] acoustic_map = { "(Empty)", "Enhancement", "Shadowing", "Combined pattern" };
    private static final String[] calcifications_map = { "(Empty)", "Microcalcifications in mass", "Macrocalcification in mass" };
    private static final String[] lymph_map = { "(Empty)", "Intramammary", "Axillary" };
    private static final String[] vascularity_map = { "(Empty)", "Present in lesion" };
    /**
     * Static and shared by all rows.
     */
    private static final HashMap<Integer, String> tissue_map = new HashMap<Integer, String>();

    /**
     * Priority is set to 100 before set(), so a row with image number 0 keeps the default; a
     * non-zero image number then replaces it.
     */
    public TableModel(int segment_id, int image_number, int anatomicalPlane, String size, int nature, String position, String modifiableCategory, String category, int echo_pattern, int shape, int orientation,
            int margin, int lesion_boundary, int acoustic_posterior, int surrounding_tissue[], int calcifications, int lymph_nodes, int vascularity) {
        // These entries must exist before set() calls setSurrounding_tissue, which looks up the
        // short label of each marked slot; every construction puts the same six pairs again.
        tissue_map.put(0, "DC");
        tissue_map.put(1, "CLC");
        tissue_map.put(2, "E");
        tissue_map.put(3, "AD");
        tissue_map.put(4, "ST");
        tissue_map.put(5, "SRI");
        Group_number=0;
        Image_number_priority=100;
        set(segment_id, image_number, anatomicalPlane, size, nature, position, modifiableCategory, category, echo_pattern, shape, orientation, margin, lesion_boundary, acoustic_posterior, surrounding_tissue,
                calcifications, lymph_nodes, vascularity);
       
    }
    
    /**
     * Copies values rather than property objects, so the new row gets its own properties, and the
     * tissue array is copied slot by slot into a fresh array. Only the source's primary image
     * number enters the list, whereas set(TableModel) copies the whole list. The image, flags,
     * comment and group number keep their defaults.
     */
    public TableModel(TableModel model) {
    	this(model.getSegment_ID(), model.getImage_number(),model.getAnatomical_Plane(),model.getSizeAsMm_UserDefined().get(),model.getNature(),
    			model.getPosition().get(),model.getModifiableCategory().get(),model.getCategory().get(),model.getEcho_pattern(),model.getShape(),
    			model.getOrientation(),model.getMargin(),model.getLesion_boundary(),model.getAcoustic_posterior(),model.getSurrounding_tissue(),
    			model.getCalcifications(),model.getLymph_nodes(),model.getVascularity());
    	// Runs after this(...) because set() overwrote the priority with the image number; this
    	// restores the source's value, which findMax may have lowered.
    	setImage_number_priority(model.getImage_number_priority());
    	// Setting Image_number2 after Image_number lets the label show both, e.g. 4 and 9 as "4,
    	// 9".
    	setImage_number2(model.getImage_number2());
    	setSegmentation(model.getSegmentation());
    }
    
    /**
     * Yields plane "Axial", nature "Mass", the other findings "(Empty)", image label "(Empty)"
     * with priority 100, and both categories "3". Because the tissue array is null, the row gets a
     * zeroed tissue array with the label "ERROR".
     */
    public TableModel() {
        this(0, 0, 0, "", 0, "", "3", "3", 0, 0, 0, 0, 0, 0, null, 0, 0,0);
    }

    /**
     * Package-private core used by the constructors and set(TableModel). Every coded value goes
     * through its setter so the labels refresh.
     */
    void set(int segment_id, int image_number, int anatomicalPlane, String size, int nature, String position, String modifiableCategory, String category, int echo_pattern, int shape, int orientation, int margin,
            int lesion_boundary, int acoustic_posterior, int surrounding_tissue[], int calcifications, int lymph_nodes, int vascularity) {
        setSegment_ID(segment_id);
        setImage_number(image_number);
        // Appends rather than replaces, so calling set again keeps earlier numbers in the list.
        addImage_number_list(image_number);
        setAnatomical_Plane(anatomicalPlane);
        // Writes into the existing Size property, so anything bound to it sees the new text.
        getSizeAsMm_UserDefined().set(size);
        setNature(nature);
        // Position gets a new property object on each call, unlike size and the categories.
        setPosition(new SimpleStringProperty(position));
        getModifiableCategory().set(modifiableCategory);
        getCategory().set(category);
        setEcho_pattern(echo_pattern);
        setShape(shape);
        setOrientation(orientation);
        setMargin(margin);
        setLesion_boundary(lesion_boundary);
        setAcoustic_posterior(acoustic_posterior);
        setSurrounding_tissue(surrounding_tissue);
        setCalcifications(calcifications);
        setLymph_nodes(lymph_nodes);
        setVascularity(vascularity);
        // Zero leaves the priority that setImage_number(0) has just reset to 100.
        if (image_number!=0) setImage_number_priority(image_number);
        
        
    }
    /**
     * Makes this row mirror another row's values and its whole image-number list.
     */
    public void set(TableModel model) {
    	set(model.getSegment_ID(), model.getImage_number(),model.getAnatomical_Plane(),model.getSizeAsMm_UserDefined().get(),
    			model.getNature(),model.getPosition().get(),model.getModifiableCategory().get(),model.getCategory().get(),model.getEcho_pattern(),
    			model.getShape(),model.getOrientation(),model.getMargin(),
    			model.getLesion_boundary(),model.getAcoustic_posterior(),model.getSurrounding_tissue(),model.getCalcifications(),model.getLymph_nodes(),
    			model.getVascularity());
    	setImage_number_priority(model.getImage_number_priority());
    	setImage_number2(model.getImage_number2());
    	setSegmentation(model.getSegmentation());
    	// Needed because set(...) only appends, so this row's old numbers would otherwise stay in
    	// the list.
    	getImage_number_list().clear();
    	// The label is reset too, because addImage_number_list rebuilds it only when a number is
    	// added; an empty source list would otherwise leave stale text.
    	Image_number_list_S.set("");
    	for (Integer i: model.getImage_number_list()) {
    		addImage_number_list(i);
    	}
    }
    /**
     * Lower priority sorts first, then lower segment ID. For example, priorities 3 and 5 give -1,
     * and equal priorities with IDs 7 and 2 give 1. Findings are ignored, so rows equal on both
     * keys compare as 0.
     */
    @Override
    public int compareTo(TableModel target) {
        int targetNumber = target.getImage_number_priority();
        int targetId = target.getSegment_ID();
        if (this.Image_number_priority == targetNumber) {
            if (this.Segment_ID == targetId)
                return 0;
            else if (this.Segment_ID > targetId)
                return 1;
            else
                return -1;
        } else if (this.Image_number_priority > targetNumber)
            return 1;
        else
            return -1;

    }
    // Image number list
    public String getImage_number_list_S() {
        return Image_number_list_S.get();
    }
    public StringProperty getImage_number_list_P() {
        return Image_number_list_S;
    }
    // Image_number
    public String getImage_number_S() {
        return Image_number_S.get();
    }
    public StringProperty getImage_number_P() {
        return Image_number_S;
    }
    // Anatomical_Plane
    public StringProperty getAnatomical_Plane_P() {
        return Anatomical_Plane_S;
    }
    public StringProperty getNature_P() {
        return Nature_S;
    }
    public StringProperty getEcho_pattern_P() {
        return Echo_pattern_S;
    }
    public StringProperty getShape_P() {
        return Shape_S;
    }
    public StringProperty getOrientation_P() {
        return Orientation_S;
    }
    public StringProperty getMargin_P() {
        return Margin_S;
    }
    public StringProperty getLesion_boundary_P() {
        return Lesion_boundary_S;
    }
    public StringProperty getAcoustic_posterior_P() {
        return Acoustic_posterior_S;
    }
    public StringProperty getSurrounding_tissue_P() {
        return Surrounding_tissue_S;
    }
    public StringProperty getCalcifications_P() {
        return Calcifications_S;
    }
    public StringProperty getLymph_nodes_P() {
        return Lymph_nodes_S;
    }
    public StringProperty getVascularity_P() {
        return Vascularity_S;
    }
    public BooleanProperty getEcho_pattern_B() {
        return Echo_pattern_B;
    }
    /**
     * The flag setters replace the property object, so anything bound to the old property stops
     * following this row.
     */
    public void setEcho_pattern_B(BooleanProperty echo_pattern_B) {
        Echo_pattern_B = echo_pattern_B;
    }
    public BooleanProperty getShape_B() {
        return Shape_B;
    }
    public void setShape_B(BooleanProperty shape_B) {
        Shape_B = shape_B;
    }
    public BooleanProperty getOrientation_B() {
        return Orientation_B;
    }
    public void setOrientation_B(BooleanProperty orientation_B) {
        Orientation_B = orientation_B;
    }
    public BooleanProperty getMargin_B() {
        return Margin_B;
    }
    public void setMargin_B(BooleanProperty margin_B) {
        Margin_B = margin_B;
    }
    public BooleanProperty getLesion_boundary_B() {
        return Lesion_boundary_B;
    }
    public void setLesion_boundary_B(BooleanProperty lesion_boundary_B) {
        Lesion_boundary_B = lesion_boundary_B;
    }
    public BooleanProperty getAcoustic_posterior_B() {
        return Acoustic_posterior_B;
    }
    public void setAcoustic_posterior_B(BooleanProperty acoustic_posterior_B) {
        Acoustic_posterior_B = acoustic_posterior_B;
    }
    public BooleanProperty getSurrounding_tissue_B() {
        return Surrounding_tissue_B;
    }
    public void setSurrounding_tissue_B(BooleanProperty surrounding_tissue_B) {
        Surrounding_tissue_B = surrounding_tissue_B;
    }
    public BooleanProperty getCalcifications_B() {
        return Calcifications_B;
    }
    public void setCalcifications_B(BooleanProperty calcifications_B) {
        Calcifications_B = calcifications_B;
    }
    public BooleanProperty getLymph_nodes_B() {
        return Lymph_nodes_B;
    }
    public void setLymph_nodes_B(BooleanProperty lymph_nodes_B) {
        Lymph_nodes_B = lymph_nodes_B;
    }
    public BooleanProperty getSAArea_B() {
        return SAArea_B;
    }
    public void setSAArea_B(BooleanProperty saArea_B) {
        SAArea_B = saArea_B;
    }
    public BooleanProperty getVascularity_B() {
        return Vascularity_B;
    }
    public void setVascularity_B(BooleanProperty vascularity_B) {
        Vascularity_B = vascularity_B;
    }
    public BooleanProperty getAXArea_B() {
        return AXArea_B;
    }
    public void setAXArea_B(BooleanProperty axArea_B) {
        AXArea_B = axArea_B;
    }
    public List<Integer> getImage_number_list() {
        return Image_number_list;
    }
    /**
     * Ignores zero and numbers already present; otherwise it adds, re-sorts and rebuilds the
     * label. E.g. [5, 9] plus 2 becomes [2, 5, 9], and the text "2, 5, 9, " is trimmed to "2, 5,
     * 9".
     */
    public void addImage_number_list(int val) {
    	Boolean not_exist=true;
    	for (Integer i:Image_number_list) {
    		// The Integer is unboxed here, so values compare by number.
    		if (i==val) not_exist=false;
    	}
        if(not_exist&&val!=0) {
	        Image_number_list.add(val);
	        Collections.sort(Image_number_list);
	        String temp="";
	        for (Integer j : Image_number_list) {
	            temp += j+", ";
	        }
	        // The list holds at least the number just added, so the text ends in ", " and dropping
	        // two characters removes it.
	        temp=temp.substring(0, temp.length()-2);
	        Image_number_list_S.set(temp);
        }
    }    
    public int getImage_number() {
        return Image_number;
    }
    /**
     * When Image_number2 is set, the label lists both numbers smaller first, e.g. 9 and 4 give "4,
     * 9". A zero image number shows "(Empty)" and resets the priority to 100, even if
     * Image_number2 is non-zero.
     */
    public void setImage_number(int image_number) {
        this.Image_number = image_number;
       
        String temp=String.format("%d", Image_number);
        if (Image_number2!=0) {
        	if (Image_number < Image_number2) temp=String.format("%d, %d", Image_number,Image_number2);
        	else temp=String.format("%d, %d", Image_number2,Image_number);
        }
        if (Image_number==0) {
        	temp="(Empty)";
        	Image_number_priority=100;
        }
        this.Image_number_S.set(temp);
    }
    public StringProperty getComment() {
        return Comment;
    }
    /**
     * Wraps the text in a new property on each call, so earlier references keep the old text.
     */
    public void setComment(String comment) {
        this.Comment = new SimpleStringProperty(comment);
    }
    public int getAnatomical_Plane() {
        return Anatomical_Plane;
    }
    /**
     * Code 0 is "Axial" and 1 is "Sagittal"; any other code throws.
     */
    public void setAnatomical_Plane(int anatomical_Plane) {
        Anatomical_Plane = anatomical_Plane;
        this.Anatomical_Plane_S.set(anatomocalPlane_map[Anatomical_Plane]);
    }
	public StringProperty getSizeAsMm_UserDefined() {
		return Size;
	}
	public void setSizeAsMm_UserDefined(StringProperty size) {
		Size = size;
	}
    public int getNature() {
        return Nature;
    }
    /**
     * Codes 0 to 7; 0 is "Mass" rather than an empty value, so findMax treats it as the lowest
     * nature.
     */
    public void setNature(int nature) {
        Nature = nature;
        this.Nature_S.set(nature_map[Nature]);
    }
    public StringProperty getBreastUsPosition() {
		return BreastUsPosition;
	}
	public void setBreastUsPosition(StringProperty breastUsPosition) {
		BreastUsPosition = breastUsPosition;
	}
	public StringProperty getPosition() {
		return Position;
	}
	/**
	 * Stores the given property object itself; findMax passes in another row's property, so both
	 * rows then share one position.
	 */
	public void setPosition(StringProperty position) {
		Position = position;
	}
	public void setModifiableCategory(StringProperty modifiableCategory) {
		ModifiableCategory = modifiableCategory;
	}
	public StringProperty getModifiableCategory() {
		return ModifiableCategory;
	}
	public void setMergedCategory(StringProperty mergedCategory) {
		MergedCategory = mergedCategory;
	}
	/**
	 * Builds a fresh property from the two current texts on each call, e.g. "4A" and "3" give "4A
	 * (3)". A property fetched earlier does not follow later changes, and any value given to
	 * setMergedCategory is replaced here.
	 */
	public StringProperty getMergedCategory() {
		MergedCategory = new SimpleStringProperty(ModifiableCategory.get()+" ("+Category.get()+")");
		return MergedCategory;
	}
	public StringProperty getCategory() {
		return Category;
	}
	public void setCategory(StringProperty category) {
		Category = category;
	}
	public int getEcho_pattern() {
        return Echo_pattern;
    }
    public void setEcho_pattern(int echo_pattern) {
        this.Echo_pattern = echo_pattern;
        // Valid codes are 0 to 5.
        this.Echo_pattern_S.set(echopattern_map[Echo_pattern]);

    }
    public int getShape() {
        return Shape;
    }
    public void setShape(int shape) {
        this.Shape = shape;
        // Valid codes are 0 to 3.
        this.Shape_S.set(shape_map[Shape]);

    }
    public int getOrientation() {
        return Orientation;
    }
    public void setOrientation(int orientation) {
        this.Orientation = orientation;
        // Valid codes are 0 to 2.
        this.Orientation_S.set(orientation_map[Orientation]);

    }
    public int getMargin() {
        return Margin;
    }
    public void setMargin(int margin) {
        this.Margin = margin;
        // Valid codes are 0 to 5.
        this.Margin_S.set(margin_map[Margin]);

    }
    public int getLesion_boundary() {
        return Lesion_boundary;
    }
    public void setLesion_boundary(int lesion_boundary) {
        this.Lesion_boundary = lesion_boundary;
        // Valid codes are 0 to 2.
        this.Lesion_boundary_S.set(lesion_map[Lesion_boundary]);

    }
    public int getAcoustic_posterior() {
        return Acoustic_posterior;
    }
    public void setAcoustic_posterior(int acoustic_posterior) {
        this.Acoustic_posterior = acoustic_posterior;
        // Valid codes are 0 to 3.
        this.Acoustic_posterior_S.set(acoustic_map[Acoustic_posterior]);
    }
    public int[] getSurrounding_tissue() {
        return Surrounding_tissue;
    }
    /**
     * Allocates this row's array once and copies the first six slots into it, so the caller's
     * array is not kept. Each slot above 0 adds its tissue_map label, e.g. {1,0,0,1,0,0} gives
     * "DC,AD", and no marked slot gives "(Empty)". A null or shorter array leaves the stored slots
     * unchanged and sets the label to "ERROR".
     */
    public void setSurrounding_tissue(int[] surrounding_tissue) {
    	String temp="";
    	if (Surrounding_tissue==null)Surrounding_tissue=new int[6];
        if (surrounding_tissue != null  && surrounding_tissue.length >= 6) {
           for (int i = 0; i < 6; i++) {
                Surrounding_tissue[i] = surrounding_tissue[i];
                if (Surrounding_tissue[i] > 0) 
                	  temp+=","+tissue_map.get(i);
            }
            // Strips the leading comma that each append adds.
            temp=(temp.length()>0)?temp.substring(1):"(Empty)";
    		Surrounding_tissue_S.set(temp);
        } else {
            Surrounding_tissue_S.set("ERROR");
        }
    }
    /**
     * Changes only the label; the slot array stays as it was.
     */
    public void setSurrounding_tissue_S(String s) {
    	Surrounding_tissue_S.set(s);
    }
    public int getCalcifications() {
        return Calcifications;
    }
    public void setCalcifications(int calcifications) {
        this.Calcifications = calcifications;
        // Valid codes are 0 to 2.
        this.Calcifications_S.set(calcifications_map[Calcifications]);

    }
    public int getLymph_nodes() {
        return Lymph_nodes;
    }
    public void setLymph_nodes(int lymph_nodes) {
        this.Lymph_nodes = lymph_nodes;
        // Valid codes are 0 to 2.
        this.Lymph_nodes_S.set(lymph_map[Lymph_nodes]);
    }
    public int getVascularity() {
        return Vascularity;
    }
    public void setVascularity(int vascularity) {
        this.Vascularity = vascularity;
        // Valid codes are 0 and 1.
        this.Vascularity_S.set(vascularity_map[Vascularity]);
    }
	public BooleanProperty getChecked() {
		return Checked;
	}
	public void setChecked(BooleanProperty checked) {
		Checked = checked;
	}
	public int getSegment_ID() {
		return Segment_ID;
	}
	public void setSegment_ID(int segment_id) {
		this.Segment_ID = segment_id;
	}
	public int getGroup_number() {
		return Group_number;
	}
	public void setGroup_number(int group_number) {
		this.Group_number = group_number;
	}
	public int getImage_number_priority() {

		return Image_number_priority;
	}
	/**
	 * Leaves the image numbers and labels alone; a later setImage_number(0), or setImage_number2
	 * while Image_number is 0, resets the priority to 100.
	 */
	public void setImage_number_priority(int image_number_priority) {
		this.Image_number_priority = image_number_priority;
	}
	public int getImage_number2() {
		return Image_number2;
	}
	/**
	 * Rebuilds the same label as setImage_number from the current Image_number, so Image_number
	 * must be set first. With Image_number 0 the label stays "(Empty)" and the priority returns to
	 * 100.
	 */
	public void setImage_number2(int image_number2) {
		Image_number2 = image_number2;
        String temp=String.format("%d", Image_number);
        if (Image_number2!=0) {
        	if (Image_number < Image_number2) temp=String.format("%d, %d", Image_number,Image_number2);
        	else temp=String.format("%d, %d", Image_number2,Image_number);
        }
        if (Image_number==0) {
        	temp="(Empty)";
        	Image_number_priority=100;
        }
        this.Image_number_S.set(temp);
	}
	
	/**
	 * Null gives false; otherwise the result is true unless EtcUtil.safeCastDbl throws
	 * NumberFormatException. Any other exception from that call reaches the caller.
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
	
	// merges another row into this one, keeping the highest value of each attribute
	public void findMax(TableModel model) {
    	// Keeps the lower priority, so the merged row sorts where its earliest image would.
    	if (model.getImage_number_priority()<this.getImage_number_priority())
    		this.setImage_number_priority(model.getImage_number_priority());
    	// A different non-zero number goes into Image_number2, e.g. this 4 and model 9 give "4,
    	// 9"; a third distinct number replaces Image_number2.
    	if (model.getImage_number()!=0) {
    		if (this.getImage_number()==0) this.setImage_number(model.getImage_number());
    		else if (this.getImage_number()!=model.getImage_number()) this.setImage_number2(model.getImage_number());
    	}
    	// Adds only the model's primary image number, not the rest of its list.
    	addImage_number_list(model.Image_number);
    	// temp is this row's own array, changed in place; setSurrounding_tissue(temp) copies it
    	// onto itself only to rebuild the label. A tissue is marked here only when the model's
    	// slot equals exactly 1.
    	int[] temp=getSurrounding_tissue();
    	for (int i=0;i<6;i++) 
    		if (model.getSurrounding_tissue()[i] == 1) temp[i]=1;
    	setSurrounding_tissue(temp);
    	
    	// The higher code wins for each finding. Since code 0 is "(Empty)" for all but nature, any
    	// filled value beats an empty one; e.g. shape 1 "Oval" against 3 "Irregular" keeps 3.
    	if (model.getNature()>this.getNature())
    		this.setNature(model.getNature());
    	if (model.getEcho_pattern()>this.getEcho_pattern())
    		this.setEcho_pattern(model.getEcho_pattern());
    	if (model.getShape()>this.getShape())
    		this.setShape(model.getShape());
    	if (model.getOrientation()>this.getOrientation())
    		this.setOrientation(model.getOrientation());
    	if (model.getMargin()>this.getMargin())
    		this.setMargin(model.getMargin());
    	if (model.getLesion_boundary()>this.getLesion_boundary())
    		this.setLesion_boundary(model.getLesion_boundary());
    	if (model.getAcoustic_posterior()>this.getAcoustic_posterior())
    		this.setAcoustic_posterior(model.getAcoustic_posterior());
    	if (model.getCalcifications()>this.getCalcifications())
    		this.setCalcifications(model.getCalcifications());
    	if (model.getLymph_nodes()>this.getLymph_nodes())
    		this.setLymph_nodes(model.getLymph_nodes());
    	if (model.getVascularity()>this.getVascularity())
    		this.setVascularity(model.getVascularity());
    	
    	// Returning here also skips the category and size merges below.
    	if (model.getSegmentation()==null) return;
    	// The row with the larger area by pixel spacing supplies the segment ID, segmentation and
    	// position; the position property object is shared, not copied.
    	if (this.getSegmentation()==null || model.getSegmentation().getAreaByPixelSpacing() >  this.getSegmentation().getAreaByPixelSpacing()) {
    		this.setSegment_ID(model.getSegment_ID());
    		this.setSegmentation(model.getSegmentation());
    		this.setPosition(model.getPosition());
    	}
    	
    	//modifiable category
    	Pattern modifiableCategoryTextPattern = Pattern.compile("[0-9]+");
    	// A category text with any digit counts as ranked; texts without digits are settled by
    	// equality further down.
    	Matcher modifiableCategoryTextMatcher = modifiableCategoryTextPattern.matcher(model.getModifiableCategory().get());
    	Matcher modifiableCategoryTextMatcher2 = modifiableCategoryTextPattern.matcher(this.getModifiableCategory().get());
    	boolean modifiableCategoryTextMatcherTest=modifiableCategoryTextMatcher.find();
    	boolean modifiableCategoryTextMatcher2Test=modifiableCategoryTextMatcher2.find();
    	
    	// Uppercased so "4a" and "4A" rank alike.
    	String strModelModifiableCategory=model.getModifiableCategory().get().toUpperCase();
    	String strModifiableCategory=this.getModifiableCategory().get().toUpperCase();
    	double modelModifiableCategoryPriorty=0;
    	double modifiableCategoryPriorty=0;
    	
    	// Sub-grades rank between 4 and 5: 4A is 4.1, 4B is 4.2 and 4C is 4.3. Other texts are
    	// parsed as numbers, and a parse failure counts as 0.
    	if (strModelModifiableCategory.equals("4A")) modelModifiableCategoryPriorty=4.1;
    	else if (strModelModifiableCategory.equals("4B")) modelModifiableCategoryPriorty=4.2;
    	else if (strModelModifiableCategory.equals("4C")) modelModifiableCategoryPriorty=4.3;
    	else try { modelModifiableCategoryPriorty=EtcUtil.safeCastDbl(model.getModifiableCategory().get());} catch(Exception ex) {modelModifiableCategoryPriorty=0; }
    	
    	if (strModifiableCategory.equals("4A")) modifiableCategoryPriorty=4.1;
    	else if (strModifiableCategory.equals("4B")) modifiableCategoryPriorty=4.2;
    	else if (strModifiableCategory.equals("4C")) modifiableCategoryPriorty=4.3;
    	else try { modifiableCategoryPriorty=EtcUtil.safeCastDbl(this.getModifiableCategory().get());} catch(Exception ex) {modifiableCategoryPriorty=0; }
    		
    	// Example: this "3" and model "4B" take the model's value because 4.2 > 3, and a ranked
    	// model value also replaces an unranked one. If neither is ranked, equal texts keep the
    	// value and differing texts become "0", unless this row's text is empty, in which case the
    	// model's text is taken.
    	if (modifiableCategoryTextMatcherTest)	{  	
    		if (modifiableCategoryTextMatcher2Test) {	
    			if (modelModifiableCategoryPriorty>modifiableCategoryPriorty) 
    				setModifiableCategory(model.getModifiableCategory());
    		}
    		else setModifiableCategory(model.getModifiableCategory()); 
    	}
    	else {
    		// Assigning this row's own property back leaves it unchanged.
    		if (modifiableCategoryTextMatcher2Test) 
    			setModifiableCategory(this.getModifiableCategory());
    		else if(this.getModifiableCategory().get().equals(model.getModifiableCategory().get())) 
    			setModifiableCategory(model.getModifiableCategory());
    		else if(!this.getModifiableCategory().get().equals("")) setModifiableCategory(new SimpleStringProperty("0"));
    		else setModifiableCategory(model.getModifiableCategory());
    	}

    	//category
    	Pattern categoryTextPattern = Pattern.compile("[0-9]+");
    	// Same rules as the modifiable category, except that two differing unranked texts fall
    	// back to "3" instead of "0".
    	Matcher categoryTextMatcher = categoryTextPattern.matcher(model.getCategory().get());
    	Matcher categoryTextMatcher2 = categoryTextPattern.matcher(this.getCategory().get());
    	boolean categoryTextMatcherTest=categoryTextMatcher.find();
    	boolean categoryTextMatcher2Test=categoryTextMatcher2.find();
    	
    	String strModelCategory=model.getCategory().get().toUpperCase();
    	String strCategory=this.getCategory().get().toUpperCase();
    	double modelCategoryPriorty=0;
    	double categoryPriorty=0;
    	
    	if (strModelCategory.equals("4A")) modelCategoryPriorty=4.1;
    	else if (strModelCategory.equals("4B")) modelCategoryPriorty=4.2;
    	else if (strModelCategory.equals("4C")) modelCategoryPriorty=4.3;
    	else try { modelCategoryPriorty=EtcUtil.safeCastDbl(model.getCategory().get());} catch(Exception ex) {modelCategoryPriorty=0; }
    	
    	if (strCategory.equals("4A")) categoryPriorty=4.1;
    	else if (strCategory.equals("4B")) categoryPriorty=4.2;
    	else if (strCategory.equals("4C")) categoryPriorty=4.3;
    	else try { categoryPriorty=EtcUtil.safeCastDbl(this.getCategory().get());} catch(Exception ex) {categoryPriorty=0; }
    		
    	if (categoryTextMatcherTest)	{  	
    		if (categoryTextMatcher2Test) {	
    			if (modelCategoryPriorty>categoryPriorty) 
    				setCategory(model.getCategory());
    		}
    		else setCategory(model.getCategory()); 
    	}
    	else {
    		if (categoryTextMatcher2Test) 
    			setCategory(this.getCategory());
    		else if(this.getCategory().get().equals(model.getCategory().get())) 
    			setCategory(model.getCategory());
    		else if(!this.getCategory().get().equals("")) setCategory(new SimpleStringProperty("3"));
    		else setCategory(model.getCategory());
    	}
    	
    	
    	//size 
    	if (this.getSizeAsMm_UserDefined().get()==null || "".equals(this.getSizeAsMm_UserDefined().get()) ) {
    		// With no size of its own, this row takes the model's property object. Otherwise a
    		// non-empty model size is appended after "x", e.g. "12" and "8" give "12x8", and a
    		// later merge of "5" gives "12x8x5".
    		this.setSizeAsMm_UserDefined(model.getSizeAsMm_UserDefined());
    		    		
    	}
    	else if (!"".equals(model.getSizeAsMm_UserDefined().get()) && model.getSizeAsMm_UserDefined().get()!=null)
    	this.setSizeAsMm_UserDefined(new SimpleStringProperty(this.getSizeAsMm_UserDefined().get()+"x"+model.getSizeAsMm_UserDefined().get()));
    	else this.setSizeAsMm_UserDefined(new SimpleStringProperty(this.getSizeAsMm_UserDefined().get()));    		

    	// Trace level only; shows the merged size beside the incoming one.
    	log.trace("this: "+this.getSizeAsMm_UserDefined().get()+" / model: "+ model.getSizeAsMm_UserDefined().get());
    }    
}
