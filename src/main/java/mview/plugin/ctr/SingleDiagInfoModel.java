/*
 * Holds the results of one diagnosis: a done flag, disease and malignancy scores, sensitivity,
 * specificity and predictive values, the ROI count, a viewport, a text overlay and lists of
 * segmentations, rectangles and image views. It computes nothing except isDisease. Each list is
 * created once with the object and returned live by its getter, so callers fill and clear them in
 * place.
 */
package mview.plugin.ctr;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.ImageView;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

import mview.plugin.mod.AmText;
import mview.plugin.mod.Segmentation;

public class SingleDiagInfoModel {

	private boolean bDiagDone = false;
	/**
	 * Starts at -1, so isDisease is false until a score above 0.5 is set.
	 */
	private double dDisease = -1;
	/**
	 * Starts at 1, not 0, until setRoiCount changes it.
	 */
	private int iRoiCount = 1;
	private double dMalignant = 0;

	private double dSensitivity = 0;
	private double dSpecificity = 0;

	private double dPPV = 0;
	private double dNPV = 0;

	private Viewport vp = null;

	private List<Segmentation> listSegs = new ArrayList<Segmentation>();

	private List<Rc> listCropRc = new ArrayList<Rc>();
	private List<Rc> listDiseaseRc = new ArrayList<Rc>();

	private List<ImageView> listImgViewSeg = new ArrayList<ImageView>();
	private List<ImageView> listImgViewGradCam = new ArrayList<ImageView>();

	private AmText _amDiagText = null;

	public AmText getAmDiagText() {
	    return _amDiagText;
    }

    public void setAmDiagText(AmText amText) {
        _amDiagText = amText;
    }


	public boolean getDiagDone()
	{
		return bDiagDone;
	}
	public void setDiagDone(boolean isDone)
	{
		this.bDiagDone = isDone;
	}

	public double getDisease()
	{
		return dDisease;
	}

	public boolean isDisease()
	{
		// Strictly greater than 0.5: a score of exactly 0.5 counts as no disease.
		return dDisease > 0.5;
	}

	public void setDisease(double dis)
	{
		dDisease = dis;
	}

	public void setRoiCount(int count)
	{
	    iRoiCount = count;
    }

	public int getRoiCount()
    {
        return iRoiCount;
    }

	public double getMalignant()
	{
		return dMalignant;
	}

	public void setMalignant(double mal)
	{
		this.dMalignant = mal;
	}

	public double getSensitivity()
	{
		return dSensitivity;
	}

	public void setSensitivity(double sensi)
	{
	    this.dSensitivity = sensi;
	}

	public double getSpecificity()
	{
		return dSpecificity;
	}

	public void setSpecificity(double speci)
	{
	    this.dSpecificity = speci;
	}

	public double getPPV() { return dPPV; }

	public void setPPV(double ppv) { this.dPPV = ppv; }



    public double getNPV() { return dNPV; }

    public void setNPV(double npv) { this.dNPV = npv; }

	public Viewport getViewport()
	{
		return vp;
	}
	public void setViewport(Viewport viewport)
	{
		this.vp = viewport;
	}

	/**
	 * No setter exists for this or the other lists, so the same list instance lasts as long as the
	 * model.
	 */
	public List<Segmentation> getSegList()
	{
		return listSegs;
	}

	public List<Rc> getCropRcList()
	{
    	return listCropRc;
	}

	public List<Rc> getDiseaseRcList()
    {
    	return listDiseaseRc;
    }

	public List<ImageView> getImgViewSegList()
	{
		return listImgViewSeg;
	}

	public List<ImageView> getImgViewGradCamList()
	{
		return listImgViewGradCam;
	}


}
