package mview.plugin.ctr;

import javafx.beans.property.SimpleStringProperty;

/**
 * Writes each edit straight into the wrapped TableModel. Nothing is copied, so the caller's row
 * changes at once.
 */
public class SmartReportImageViewListData {
	
    TableModel tblModel = new TableModel();
    
    SmartReportImageViewListData(TableModel table){
    	tblModel = table;
    }
    
	public void setSegment_number(int check) {
		tblModel.setSegment_ID(check);
	}
	
	public void setTableModelImageNumber(int text) {
		tblModel.setImage_number(text);
	}
	
	public void setTableModelAnatomicalPlane(int text) {
		tblModel.setAnatomical_Plane(text);
	}
	
	public void setTableModelNature(int text) {
		tblModel.setNature(text);
	}
	
	public void setTableModelPosition(String text) {
		// Each call wraps the text in a new property, replacing the row's previous position
		// property object.
		tblModel.setPosition(new SimpleStringProperty(text));
	}
	
    public void setModifiableCategory(String text) {
    	tblModel.setModifiableCategory(new SimpleStringProperty(text));
	}
    
	public void setTableModelSize(String text) {
			tblModel.setSizeAsMm_UserDefined(new SimpleStringProperty(text));
	}
	
	public void setTableModelEcho_pattern(int text) {
		tblModel.setEcho_pattern(text);
	}
	
	public void setTableModelShape(int text) {
		tblModel.setShape(text);
	}
	
	public void setTableModelOrientation(int text) {
		tblModel.setOrientation(text);
	}
	
	public void setTableModelMargin(int text) {
		tblModel.setMargin(text);
	}
	
	public void setTableModelLesion_boundary(int text) {
		tblModel.setLesion_boundary(text);
	}
	
	public void setTableModelAcoustic_posterior(int text) {
		tblModel.setAcoustic_posterior(text);
	}
	
	public void setTableModelSurrounding_tissue(int[] text) {
		tblModel.setSurrounding_tissue(text);
	}
	
	public void setTableModelCalcifications(int text) {
		tblModel.setCalcifications(text);
	}
	
	public void setTableModelLymph_nodes(int text) {
		tblModel.setLymph_nodes(text);
	}
	
	public void setTableModelVascularity(int text) {
		tblModel.setVascularity(text);
	}
}
