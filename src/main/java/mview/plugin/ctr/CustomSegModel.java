/*
 * Row model for a JavaFX table: each text column is held in a StringProperty. Each string field
 * has a plain getter and setter (the _S methods) that read or write the property's value. It also
 * has a getter (the _P methods) that returns the property object itself, for cell bindings. The
 * checked flag is exposed only as a property, and the SOP id is a plain string.
 */
package mview.plugin.ctr;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

class CustomSegModel {
	private StringProperty patientId_S=new SimpleStringProperty("");
	private StringProperty patientName_S=new SimpleStringProperty("");
	private StringProperty patientAge_S=new SimpleStringProperty("");
	private StringProperty studyTime_S=new SimpleStringProperty("");
	private StringProperty createTime_S=new SimpleStringProperty("");
	private StringProperty imageNumber_S=new SimpleStringProperty("");
	private StringProperty serialNumber_S=new SimpleStringProperty("");
	private StringProperty tag_S=new SimpleStringProperty("");
	private StringProperty tag2_S=new SimpleStringProperty("");
	/**
	 * Starts unchecked; getChecked returns the live property so a check box column can bind to it.
	 */
	private BooleanProperty Checked = new SimpleBooleanProperty(false);
	private String SOPId = "";
	public String getPatientId_S(){
		return patientId_S.get();
	}
	public String getPatientName_S(){
		return patientName_S.get();
	}
	public String getPatientAge_S(){
		return patientAge_S.get();
	}
	public String getStudyTime_S(){
		return studyTime_S.get();
	}
	public String getCreateTime_S(){
		return createTime_S.get();
	}
	public String getImageNumber_S(){
		return imageNumber_S.get();
	}
	public String getSerialNumber_S(){
		return serialNumber_S.get();
	}
	public String getTag_S(){
		return tag_S.get();
	}
	public String getTag2_S(){
		return tag2_S.get();
	}
	/**
	 * Returning the property object lets the table observe changes made later through the _S
	 * setters.
	 */
	public StringProperty getPatientId_P(){
		return patientId_S;
	}
	public StringProperty getPatientName_P(){
		return patientName_S;
	}
	public StringProperty getPatientAge_P(){
		return patientAge_S;
	}
	public StringProperty getStudyTime_P(){
		return studyTime_S;
	}
	public StringProperty getCreateTime_P(){
		return createTime_S;
	}
	public StringProperty getImageNumber_P(){
		return imageNumber_S;
	}
	public StringProperty getSerialNumber_P(){
		return serialNumber_S;
	}
	public StringProperty getTag_P(){
		return tag_S;
	}
	public StringProperty getTag2_P(){
		return tag2_S;
	}
	public void setPatientId_S(String s){
		patientId_S.set(s);
	}
	public void setPatientName_S(String s){
		patientName_S.set(s);
	}
	public void setPatientAge_S(String s){
		patientAge_S.set(s);
	}
	public void setStudyTime_S(String s){
		studyTime_S.set(s);
	}
	public void setCreateTime_S(String s){
		createTime_S.set(s);
	}
	public void setImageNumber_S(String s){
		imageNumber_S.set(s);
	}
	public void setSerialNumber_S(String s){
		serialNumber_S.set(s);
	}
	public void setTag_S(String s){
		tag_S.set(s);
	}
	public void setTag2_S(String s){
		tag2_S.set(s);
	}
	public BooleanProperty getChecked() {
		return Checked;
	}
	/**
	 * Replaces the property object instead of setting its value. Listeners or bindings attached to
	 * the old property do not see the new one.
	 */
	public void setChecked(BooleanProperty checked) {
		this.Checked = checked;
	}
	public String getSOPId() {
		return SOPId;
	}
	public void setSOPId(String sopid) {
		this.SOPId = sopid;
	}
	
}
