package elbelor.dcm;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DICOM attributes of one image as text, keyed by attribute keyword (e.g. "SOPInstanceUID",
 * "PatientName").
 */
public class DcmDataSet implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SOP_INSTANCE_UID = "SOPInstanceUID";

    private final Map<String, String> attrs = new HashMap<>();

    /**
     * The attribute's text, or "" when the data set does not hold it.
     */
    public String getString(String keyword) {
        String s = attrs.get(keyword);
        return s == null ? "" : s;
    }

    public void setString(String keyword, String value) {
        // A null value is skipped, so a missing attribute reads back as "" and never as null.
        // Stored values are trimmed.
        if (value != null) attrs.put(keyword, value.trim());
    }

    public String getSopInstUid() {
        return getString(SOP_INSTANCE_UID);
    }
}
