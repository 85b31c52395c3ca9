/*
 * Holds study-level patient and exam strings together with the list of per-image models. Values
 * come only from the full constructor, since there are no setters; only the list's contents can
 * change later.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

public class BiRadsStudyModel 
{
	private List<BiRadsImageModel> _listImgModel= new ArrayList<BiRadsImageModel>();
	public List<BiRadsImageModel> getListImgModel() {return _listImgModel;}
	
	private String _strPatientName= "";
	public String getPatientName() {return _strPatientName;}
	private String _strPatientId= "";
	public String getPatientId() {return _strPatientId;}
	private String _strPatientSex= "";
	public String getPatientSex() {return _strPatientSex;}
	private String _strPatientAge= "";
	public String getPatientAge() {return _strPatientAge;}
	private String _strModality= "";
	public String getModality() {return _strModality;}
	private String _strBodyPart= "";
	public String getBodyPart() {return _strBodyPart;}
	private String _strStudyDate= "";
	public String getStudyDate() {return _strStudyDate;}
	private String _strSonographerName= "";
	public String getSonographerName() {return _strSonographerName;}
	private String _strInstitutionName= "";
	public String getInstitutionName() {return _strInstitutionName;}

	/**
	 * Leaves every string empty and the image list empty.
	 */
	public BiRadsStudyModel() {}
	public BiRadsStudyModel(
				String strPatientName,
				String strPatientId,
				String strPatientSex,
				String strPatientAge,
				String strModality,
				String strBodyPart,
				String strStudyDate,
				String strSonographerName,
				String strInstitutionName,
				List<BiRadsImageModel> listImgModel) 
	{
		_strPatientName= strPatientName;
		_strPatientId= strPatientId;
		_strPatientSex= strPatientSex;
		_strPatientAge= strPatientAge;
		_strModality= strModality;
		_strBodyPart= strBodyPart;
		_strStudyDate= strStudyDate;
		_strSonographerName= strSonographerName;
		_strInstitutionName= strInstitutionName;
		// The list is kept as passed, not copied; passing null replaces the empty default, and
		// getListImgModel then returns null.
		_listImgModel= listImgModel;
	}
	
}
