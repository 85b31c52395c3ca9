/*
 * Wraps the TableModel given to its constructor and forwards each setter to it, so every write
 * changes the caller's object, which is held by reference rather than copied. Setters taking text
 * hand the model a new SimpleStringProperty on each call instead of a plain string.
 */
package mview.plugin.ctr;

import javafx.beans.property.SimpleStringProperty;

public class SmartReportImageViewListData {
	
    /**
     * Overwritten by the constructor's argument, so this default instance never receives any of
     * the forwarded writes.
     */
    TableModel tblModel = new TableModel();
    
    SmartReportImageViewListData(TableModel table){
    	tblModel = table;
    }
    
	/**
	 * The segment number is stored as the model's segment ID.
	 */
	public void setSegment_number(int segmentNumber) {
		tblModel.setSegment_ID(segmentNumber);
	}
	
	public void setTableModelImageNumber(int imageNumber) {
		tblModel.setImage_number(imageNumber);
	}
	
	public void setTableModelAnatomicalPlane(int anatomicalPlane) {
		tblModel.setAnatomical_Plane(anatomicalPlane);
	}
	
	public void setTableModelNature(int nature) {
		tblModel.setNature(nature);
	}
	
	public void setTableModelPosition(String text) {
		tblModel.setPosition(new SimpleStringProperty(text));
	}
	
    public void setModifiableCategory(String text) {
    	tblModel.setModifiableCategory(new SimpleStringProperty(text));
	}
    
	public void setTableModelSize(String text) {
			tblModel.setSizeAsMm_UserDefined(new SimpleStringProperty(text));
	}
	
	public void setTableModelEcho_pattern(int echoPattern) {
		tblModel.setEcho_pattern(echoPattern);
	}
	
	public void setTableModelShape(int shape) {
		tblModel.setShape(shape);
	}
	
	public void setTableModelOrientation(int orientation) {
		tblModel.setOrientation(orientation);
	}
	
	public void setTableModelMargin(int margin) {
		tblModel.setMargin(margin);
	}
	
	public void setTableModelLesion_boundary(int lesionBoundary) {
		tblModel.setLesion_boundary(lesionBoundary);
	}
	
	public void setTableModelAcoustic_posterior(int acousticPosterior) {
		tblModel.setAcoustic_posterior(acousticPosterior);
	}
	
	/**
	 * The array is handed over as it is, with its length and slot meanings left to the model.
	 */
	public void setTableModelSurrounding_tissue(int[] surroundingTissue) {
		tblModel.setSurrounding_tissue(surroundingTissue);
	}
	
	public void setTableModelCalcifications(int calcifications) {
		tblModel.setCalcifications(calcifications);
	}
	
	public void setTableModelLymph_nodes(int lymphNodes) {
		tblModel.setLymph_nodes(lymphNodes);
	}
	
	public void setTableModelVascularity(int vascularity) {
		tblModel.setVascularity(vascularity);
	}
}
