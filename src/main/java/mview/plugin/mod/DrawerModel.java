/*
 * Holds a list of crop rectangles together with user, patient, DICOM time, tag, manufacturer and
 * file strings as plain getter/setter pairs. Every string starts as "", so a getter returns null
 * only after a setter was given null.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.List;

import elbelor.geom.Rc;

/**
 * Drawer model
 */
public class DrawerModel {

    /** トリミングリスト */
    private List<Rc> listCropRc = new ArrayList<Rc>();
    /**
     * Returns the model's own list rather than a copy, so callers add or clear crop rectangles
     * through it. The field is never reassigned.
     */
    public List<Rc> getCropRcList(){
        return listCropRc;
    }

    private String _strUserId = "";
    public String getUserId(){
        return _strUserId;
    }
    public void setUserId( String strUserId ){
        _strUserId = strUserId;
    }

    private String _strPatientId = "";
    public String getPatientId(){
        return _strPatientId;
    }
    public void setPatientId( String strPatientId ){
        _strPatientId = strPatientId;
    }

    private String _strPatientName = "";
    public String getPatientName(){
        return _strPatientName;
    }
    public void setPatientName( String strPatientName ){
        _strPatientName = strPatientName;
    }

    private String _strPatientAge = "";
    public String getPatientAge(){
        return _strPatientAge;
    }
    public void setPatientAge( String strPatientAge ){
        _strPatientAge= strPatientAge;
    }

    private String _strDicomTime = "";
    public String getDicomTime(){
        return _strDicomTime;
    }
    public void setDicomTime( String strDicomTime ){
        _strDicomTime = strDicomTime;
    }

    private String _strTag = "";
    public String getTag(){
        return _strTag;
    }
    public void setTag( String strTag ){
        _strTag = strTag;
    }

    private String _strManufacturer = "";
    public String getManufacturer(){
        return _strManufacturer;
    }
    public void setManufacturer( String strManufacturer ){
        _strManufacturer = strManufacturer;
    }

    private String _strFileName = "";
    public String getFileName(){
        return _strFileName;
    }
    public void setFileName( String strFileName ){
        _strFileName = strFileName;
    }

    private String _strFilePath = "";
    public String getFilePath(){
        return _strFilePath;
    }
    public void setFilePath( String strFilePath ){
        _strFilePath = strFilePath;
    }
}
