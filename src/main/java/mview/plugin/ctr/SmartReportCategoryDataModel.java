/*
 * Holds lookup tables that map small integer codes to the display labels of report descriptors,
 * and turns each table into a String array of its labels. The constructor fills every table. Each
 * of the *_data methods walks one table's entries, joins the labels with commas, then splits them
 * back into an array, so it returns whatever the map holds at the time of the call.
 * categoryNumbering uppercases a category string so that, for example, "4a" comes back as "4A",
 * the form the category table uses.
 */
package mview.plugin.ctr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SmartReportCategoryDataModel {
    /**
     * Created at declaration rather than in the constructor; field initializers run before the
     * constructor body, so the puts below find an existing map. The maps are public and mutable,
     * so callers can change what the *_data methods return.
     */
    public HashMap<Integer, String> nature_map
            = new HashMap<Integer, String>();
    public HashMap<Integer, String> anatomicalPlane_map;
    public HashMap<Integer, String> category_map;
    public HashMap<Integer, String> echopattern_map;
    public HashMap<Integer, String> shape_map;
    public HashMap<Integer, String> orientation_map;
    public HashMap<Integer, String> margin_map;
    public HashMap<Integer, String> lesion_map;
    public HashMap<Integer, String> acoustic_map;
    public HashMap<Integer, String> tissue_map;
    public HashMap<Integer, String> calcifications_map;
    public HashMap<Integer, String> lymph_map;
    public HashMap<Integer, String> vascularity_map;

    /**
     * In most tables key 0 is the "(Empty)" choice. nature_map and category_map have no such
     * entry, so their key 0 is a real value.
     */
    public SmartReportCategoryDataModel() {
        nature_map.put(0, "Mass");
        nature_map.put(1, "Cyst");
        nature_map.put(2, "Complicated cyst");
        nature_map.put(3, "Duct dilatation");
        nature_map.put(4, "Calcification");
        nature_map.put(5, "Foreign body");
        nature_map.put(6, "Vessel");
        nature_map.put(7, "Lymph node");

        anatomicalPlane_map = new HashMap<Integer, String>();
        anatomicalPlane_map.put(0, "Axial");
        anatomicalPlane_map.put(1, "Sagittal");

        // The key is a position, not the category number: keys 5 to 7 hold the 4A to 4C
        // subcategories, so key 8 gives "5" and key 9 gives "6".
        category_map = new HashMap<Integer, String>();
        category_map.put(0, "0");
        category_map.put(1, "1");
        category_map.put(2, "2");
        category_map.put(3, "3");
        category_map.put(4, "4");
        category_map.put(5, "4A");
        category_map.put(6, "4B");
        category_map.put(7, "4C");
        category_map.put(8, "5");
        category_map.put(9, "6");

        echopattern_map = new HashMap<Integer, String>();
        echopattern_map.put(0, "(Empty)");
        echopattern_map.put(1, "Anechoic");
        echopattern_map.put(2, "Hypoechoic");
        echopattern_map.put(3, "Isoechoic");
        echopattern_map.put(4, "Hyperechoic");
        echopattern_map.put(5, "Complex");

        shape_map = new HashMap<Integer, String>();
        shape_map.put(0, "(Empty)");
        shape_map.put(1, "Oval");
        shape_map.put(2, "Round");
        shape_map.put(3, "Irregular");

        orientation_map = new HashMap<Integer, String>();
        orientation_map.put(0, "(Empty)");
        orientation_map.put(1, "Parallel");
        orientation_map.put(2, "Not parallel");

        margin_map = new HashMap<Integer, String>();
        margin_map.put(0, "(Empty)");
        margin_map.put(1, "Circumscribed");
        margin_map.put(2, "Indistinct");
        margin_map.put(3, "Angulated");
        margin_map.put(4, "Microlobulated");
        margin_map.put(5, "Spiculated");

        lesion_map = new HashMap<Integer, String>();
        lesion_map.put(0, "(Empty)");
        lesion_map.put(1, "Abrupt interface");
        lesion_map.put(2, "Echogenic halo");

        acoustic_map = new HashMap<Integer, String>();
        acoustic_map.put(0, "(Empty)");
        acoustic_map.put(1, "Enhancement");
        acoustic_map.put(2, "Shadowing");
        acoustic_map.put(3, "Combined pattern");

        // Holds the same labels under the same keys as acoustic_map.
        tissue_map = new HashMap<Integer, String>();
        tissue_map.put(0, "(Empty)");
        tissue_map.put(1, "Enhancement");
        tissue_map.put(2, "Shadowing");
        tissue_map.put(3, "Combined pattern");

        calcifications_map = new HashMap<Integer, String>();
        calcifications_map.put(0, "(Empty)");
        calcifications_map.put(1, "Microcalcifications in mass");
        calcifications_map.put(2, "Macrocalcification in mass");

        lymph_map = new HashMap<Integer, String>();
        lymph_map.put(0, "(Empty)");
        lymph_map.put(1, "Intramammary");
        lymph_map.put(2, "Axillary");

        vascularity_map = new HashMap<Integer, String>();
        vascularity_map.put(0, "(Empty)");
        vascularity_map.put(1, "Present in lesion");
    }

    /**
     * Throws NullPointerException on null input, because toUpperCase is called on it directly.
     */
    public String categoryNumbering(String categoryStr){
        // Uppercasing lets lower-case input such as "4b" come out as "4B", matching the
        // category_map labels.
        categoryStr = categoryStr.toUpperCase();
        categoryStr = categoryStr.replace("4A", "4A");
        categoryStr = categoryStr.replace("4B", "4B");
        categoryStr = categoryStr.replace("4C", "4C");
        return categoryStr;
    }

    /**
     * Builds a leading-comma string, drops the first character and splits on commas. With
     * nature_map this gives ",Mass,Cyst,…,Lymph node", which becomes eight labels. The array order
     * follows the HashMap's iteration order, which HashMap does not promise to be key or insertion
     * order.
     */
    public String[] nature_data(){
        String data_temp = "";
        Iterator<Map.Entry<Integer, String>> iterator = nature_map.entrySet().iterator();
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        // Removes the leading comma added before the first label. If the map is empty, data_temp
        // is "" here and substring(1) throws StringIndexOutOfBoundsException.
        data_temp = data_temp.substring(1);
        // A label that itself contains a comma would be split into two elements. Empty pieces at
        // the end of the string are dropped by String.split.
        return data_temp.split(",");
    }

    /**
     * Works the same way as nature_data. category_map's ten labels come back as ten strings, from
     * "0" to "6" including "4A", "4B" and "4C".
     */
    public String[] category_data(){
        Iterator<Map.Entry<Integer, String>> iterator = category_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * Includes the "(Empty)" label, so the array has six entries, and "(Empty)" is returned as an
     * ordinary element.
     */
    public String[] echopattern_data(){
        Iterator<Map.Entry<Integer, String>> iterator = echopattern_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * The string ",(Empty),Oval,Round,Irregular" loses its first comma and splits into four
     * labels.
     */
    public String[] shape_data(){
        Iterator<Map.Entry<Integer, String>> iterator = shape_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    public String[] orientation_data(){
        Iterator<Map.Entry<Integer, String>> iterator = orientation_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * Works the same way as nature_data, returning six margin labels from "(Empty)" to
     * "Spiculated".
     */
    public String[] margin_data(){
        Iterator<Map.Entry<Integer, String>> iterator = margin_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    public String[] lesion_data(){
        Iterator<Map.Entry<Integer, String>> iterator = lesion_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * Works the same way as nature_data, giving four labels. The same labels are held in
     * tissue_map.
     */
    public String[] acoustic_data(){
        Iterator<Map.Entry<Integer, String>> iterator = acoustic_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * Works the same way as nature_data, giving "(Empty)" and the two calcification labels.
     */
    public String[] calcifications_data(){
        Iterator<Map.Entry<Integer, String>> iterator = calcifications_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    public String[] lymph_data(){
        Iterator<Map.Entry<Integer, String>> iterator = lymph_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }

    /**
     * vascularity_map has two entries, so the joined string ",(Empty),Present in lesion" becomes a
     * two-element array.
     */
    public String[] vascularity_data(){
        Iterator<Map.Entry<Integer, String>> iterator = vascularity_map.entrySet().iterator();
        String data_temp = "";
        while (iterator.hasNext()){
            data_temp += "," + iterator.next().getValue();
        }
        data_temp = data_temp.substring(1);
        return data_temp.split(",");
    }
}
