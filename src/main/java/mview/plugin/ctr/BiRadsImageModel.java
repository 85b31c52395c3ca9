/*
 * Holds one image's data: the image itself, its identifiers and scores, a drawer model, custom
 * segmentations and a list of BiRadsDataModel entries. Setting the category or the position string
 * stores the value and then copies it onto every entry in the list at that moment. Entries added
 * afterwards keep their own values until the setter or applyPosData runs again. The lists are
 * returned by reference, so callers add entries to them directly.
 */
package mview.plugin.ctr;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import mview.plugin.mod.AmText;
import mview.plugin.mod.DrawerModel;
import mview.plugin.mod.Segmentation;

public class BiRadsImageModel 
{
	private List<BiRadsDataModel> _listBiRadsData= new ArrayList<BiRadsDataModel>();
	public List<BiRadsDataModel> getListBiRadsDataModel() {return _listBiRadsData;}
	
	private DrawerModel _drawerModel= new DrawerModel();
	public DrawerModel getDrawerModel() {return _drawerModel;}
	private List<Segmentation> _listCustomSeg= new ArrayList<Segmentation>();
	public List<Segmentation> getListCustomSeg() {return _listCustomSeg;}
		
	private String _strSopInstUid= "";
	public String getStrSopInstUid() {return _strSopInstUid;}
	public void setStrSopInstUid(String strSopInstUid) {_strSopInstUid= strSopInstUid;}
	
	private String _strTag= "";
	public String getStrTag() {return _strTag;}
	public void setStrTag(String strTag) {_strTag= strTag;}
	
	private String _strManufacturer= "";
	public String getStrManufacturer() {return _strManufacturer;}
	public void setStrManufacturer(String strManufacturer) {_strManufacturer= strManufacturer;}
	
	private double _dDiseaseScore= 0;
	public double getDiseaseScore() {return _dDiseaseScore;}
	public void setDiseaseScore(double dDiseaseScore) {_dDiseaseScore= dDiseaseScore;}
	private double _dMalignantScore= 0;
	public double getMalignantScore() {return _dMalignantScore;}
	public void setMalignantScore(double dMalignantScore) {_dMalignantScore= dMalignantScore;}
	
	private BiRadsDataModel.Category _category= BiRadsDataModel.Category.C0;
	public BiRadsDataModel.Category getCategory() {return _category;}
	/**
	 * Stores the category, then pushes it to each entry; with an empty list only the stored value
	 * changes.
	 */
	public void setCategory(BiRadsDataModel.Category category) 
	{
		_category= category;
		applyAllBiRadsDataCategory();
	}
	
	private AmText _amDiagText= null;
	public AmText getAmDiagText() {return _amDiagText;}
	public void setAmDiagText(AmText amText) {_amDiagText= amText;}
	
	private String _strPos= "";
	public void setPosStr(String strPos) 
	{
		_strPos= strPos;
		applyPosData();
	}
	
	// use Position of _strPos
	public void applyPosData() 
	{
		// Copies the stored position string onto each entry, so it can be called again after
		// entries are added to bring them in line.
		for (BiRadsDataModel biRads: getListBiRadsDataModel())
		{
			biRads.setPositionString(_strPos);
		}
	};
		
	private BufferedImage _bufImg= null;
	public BufferedImage getImg() {return _bufImg;}
	public void setImg(BufferedImage bufImg) {_bufImg= bufImg;}
	
	
	public BiRadsImageModel() {}
	/**
	 * The given list itself becomes the entry list, and later changes to it show here; a null list
	 * makes the category and position loops throw. The current category and position are not
	 * applied to these entries.
	 */
	public BiRadsImageModel(List<BiRadsDataModel> listBiRadsData, BufferedImage bufImg) 
	{
		_listBiRadsData= listBiRadsData;
		setImg(bufImg);
	}
	
	// ---------------------------- private --------------------------------
	private void applyAllBiRadsDataCategory() 
	{
		for (BiRadsDataModel biRads: getListBiRadsDataModel())
		{
			biRads.setCategory(getCategory());
		}
	}

}
