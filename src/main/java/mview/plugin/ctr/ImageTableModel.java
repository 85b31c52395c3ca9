/*
 * Row model for an image table. It carries the image, its id, a view index and an index named
 * lrIdx as properties. It can also hold links to the BiRads image and data models that the row was
 * built from.
 */
package mview.plugin.ctr;

import java.awt.image.BufferedImage;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ImageTableModel 
{
	private StringProperty id;
	/**
	 * Not set by either constructor, so getImageTable returns null until setImageTable is called.
	 */
	private StringProperty image;
	private IntegerProperty view;
	private BufferedImage _bufImg=null;
	private IntegerProperty lrIdx;
	private BiRadsDataModel biradsDataModel= null;
	private BiRadsImageModel biradsImgModel= null;
	
	/**
	 * view and lrIdx are unboxed into the properties, so a null Integer throws a
	 * NullPointerException here.
	 */
	public ImageTableModel(String id, BufferedImage img, Integer view, Integer lrIdx) {
		this.id= new SimpleStringProperty(id);
		this._bufImg= img;
		this.view= new SimpleIntegerProperty(view);
		this.lrIdx= new SimpleIntegerProperty(lrIdx);
	}
	
	/**
	 * Gives a null id and image, with both indexes 0.
	 */
	public ImageTableModel() {
		this(null, null, 0,0);
	}
	
	public void setBiRadsImageModel(BiRadsImageModel biradsImgModel) {this.biradsImgModel= biradsImgModel;}
	public BiRadsImageModel getBiRadsImageModel() {return biradsImgModel;}
	
	public void setBiRadsDataModel(BiRadsDataModel biradsDataModel) {this.biradsDataModel= biradsDataModel;}
	public BiRadsDataModel getBiRadsDataModel() {return biradsDataModel;}
	
	public StringProperty getId() {
		return id;
	}
	/**
	 * Replaces the property object, so bindings to the previous one stop tracking this row.
	 */
	public void setId(StringProperty id) {
		this.id = id;
	}
	public StringProperty getImageTable() {
		return image;
	}
	public void setImageTable(StringProperty image) {
		this.image = image;
	}
	public BufferedImage getImage() {
		return _bufImg;
	}
	public void setImage(BufferedImage img) {
		this._bufImg = img;
	}
	public IntegerProperty getView() {
		return view;
	}
	public void setView(IntegerProperty view) {
		this.view = view;
	}
	public IntegerProperty getLrIdx() {
		return lrIdx;
	}

	public void setLrIdx(IntegerProperty lrIdx) {
		this.lrIdx = lrIdx;
	}

}
