/*
 * Keeps one OCR rectangle for each original image size, stored in image coordinates and persisted
 * through a ConfigArchiver in "<type name>.properties". The constructor loads the saved map.
 * addOcrType turns a rectangle drawn in view coordinates into image coordinates, clamps it to the
 * image, stores it under the size key and saves. getOcrArea maps it back into the viewport's
 * coordinates, and getOcrAreaOnImageScale returns it as stored.
 */
package mview.plugin.mod;

import java.util.HashMap;
import java.util.Map;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;
import elbelor.geom.Sz;
import elbelor.util.EtcUtil;

public class OCRAreaType {
	/**
	 * Keyed by "WxH" strings from getKeyFromSize.
	 */
	private Map<String, Rc> _mapRcType = new HashMap<String,Rc>();
	private String _strTypeName = "";
	private ConfigArchiver _configOcr = null;
	
	public static String getKeyFromSize(Sz size) {
		// Sizes are rounded, so 1024.4 by 768.6 gives the key "1024x769".
		int w = (int)Math.round(size.w);
		int h = (int)Math.round(size.h);
		return w + "x" + h;
	}
	
	public void addOcrType(Viewport vp, Rc rcOcrArea) {
		Rc rcStore = new Rc(0, 0, 0, 0);
		
		// View to image: with zoom 2 and viewport x 50, view x 100 becomes 100 / 2 + 50 = 100.
		rcStore.x = (rcOcrArea.x / vp.getZoomRate()) + vp.getVwpX();
		rcStore.y = (rcOcrArea.y / vp.getZoomRate()) + vp.getVwpY();
		rcStore.w = rcOcrArea.w / vp.getZoomRate();
		rcStore.h = rcOcrArea.h / vp.getZoomRate();
		
		// The rectangle is clamped to the image. Negative origins become 0 and the width and
		// height lose the part cut off, and they are cut so they end at the image edge.
		rcStore.w = rcStore.x < 0 ? rcStore.w + rcStore.x : rcStore.w;
		// For example x = -10 and w = 30 give x = 0 and w = 20; with image width 100, x = 90 and w
		// = 20 give w = 10.
		rcStore.h = rcStore.y < 0 ? rcStore.h + rcStore.y : rcStore.h;
		rcStore.x = rcStore.x < 0 ? 0: rcStore.x;
		rcStore.y = rcStore.y < 0 ? 0: rcStore.y;
		rcStore.w = ((rcStore.x + rcStore.w) > vp.getOrgW())? vp.getOrgW() - rcStore.x : rcStore.w;
		rcStore.h = ((rcStore.y + rcStore.h) > vp.getOrgH())? vp.getOrgH() - rcStore.y : rcStore.h;
		
		String strKey = getKeyFromSize(vp.getOrgSz());
		// A later area for the same image size replaces the earlier one.
		_mapRcType.put(strKey, rcStore);
		
		saveConfig();
	}
	
	public Rc getOcrAreaOnImageScale(Viewport vp) {
		Rc rcResult = null;			

		String strKey = getKeyFromSize(vp.getOrgSz());
		
		if( checkContainImgSize(strKey) ) {
			// Returns the stored Rc object itself.
			rcResult = _mapRcType.get(strKey);
		}

		return rcResult;
	}	
	
	public Rc getOcrArea(Viewport vp) {
		Rc rcResult = null;			

		String strKey = getKeyFromSize(vp.getOrgSz());
		
		if( checkContainImgSize(strKey) ) {
			rcResult = new Rc(0, 0, 0, 0);
			Rc rcStored = _mapRcType.get(strKey);
			
			// The inverse of addOcrType: (100 - 50) * 2 = 100.
			rcResult.x = (rcStored.x - vp.getVwpX()) * vp.getZoomRate();
			rcResult.y = (rcStored.y - vp.getVwpY()) * vp.getZoomRate();
			rcResult.w = rcStored.w * vp.getZoomRate();
			rcResult.h = rcStored.h * vp.getZoomRate();
		}

		return rcResult;
	}
	
	public boolean checkContainImgSize(String strImgSizeKey) {
		return _mapRcType.containsKey(strImgSizeKey);
	}
	
	public OCRAreaType(String strTypeName) {
		_strTypeName = strTypeName;
		_configOcr = new ConfigArchiver(_strTypeName + ".properties");
		
		loadConfig();
	}
	
	private void loadConfig() {
		// Replaces the map, so entries held only in memory are lost.
		_mapRcType = new HashMap<String, Rc>();
		_configOcr.loadProperties();
		Map<String, String> mapConfig = _configOcr.getConfigMap();
		
		mapConfig.forEach((key, value) -> {
			String arrStrSize[] = value.split(",");
			double arrSize[] = new double[] {0,0,0,0};
			
			// Values with fewer than four fields leave the rest at 0.
			for (int i = 0; i < arrStrSize.length; i++) {
				arrSize[i] = EtcUtil.safeCastDbl(arrStrSize[i]);
			}
			
			Rc rc = new Rc(arrSize[0], arrSize[1], arrSize[2], arrSize[3]);
			_mapRcType.put(key, rc);
		});
	}
	
	private void saveConfig() {
		// Every entry is written before the single save call.
		_mapRcType.forEach((key,value)->{
			String strValue = value.x + "," + value.y + "," + value.w + "," + value.h;
			_configOcr.setConfigItem(key, strValue);
		});
		_configOcr.savePropertise();
	}

}
