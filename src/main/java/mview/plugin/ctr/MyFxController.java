/*
 * Base for FXML controllers. create loads the FXML and attaches the root, stage and owner to the
 * controller the loader built. Each construction numbers the instance per class name through a
 * shared static map. The map keeps one entry per class, so it holds that class's latest number.
 */
package mview.plugin.ctr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.stage.Stage;

import mview.plugin.mod.OCRBot;

public abstract class MyFxController implements Initializable
{
	public static final int _TAP_HIDE_OFFSET=35;

	/**
	 * Returns null if the file cannot be read. FXMLLoader calls initialize during load, before
	 * root, stage and owner are set here, so initialize must not rely on them. afterInit is not
	 * called here.
	 */
	public static MyFxController create(URL fxml, Stage stg, 
						Initializable ownerctr)
	{
		MyFxController ctr= null;
		Parent root= null;
		FXMLLoader loader= new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		// The stream is closed after loading; an IOException is only printed and leaves root null.
		try (InputStream in= fxml.openStream()) {
			root= loader.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (root != null) {
			// The controller named in the FXML must extend MyFxController, or this assignment
			// throws a ClassCastException.
			ctr= loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);
			ctr.setOwnerController(ownerctr);
		}
		return ctr;
	}
	
	private Parent root= null;
	private Stage stg=null;
	private Initializable ownerctr= null;
	protected OCRBot ocrBot= null;

	public void setOcrBot(OCRBot bot) {ocrBot= bot;}
	public void setRoot(Parent prt) {root= prt;}
	public void setStage(Stage stg) {this.stg= stg;}
	public void setOwnerController(Initializable ctr) {ownerctr= ctr;}
	public Parent getRoot() {return root;}
	public Stage getStage() {return stg;}
	public Initializable getOwnerController() {return ownerctr;}

	/**
	 * Maps a class name to the number given to its latest instance; put overwrites, so each class
	 * has at most one entry.
	 */
	private static Map<String, Integer> instances = Collections.synchronizedMap(new HashMap<>());
	protected int instanceNo= 0;
	public int getInstanceNo() {return instanceNo;}
	
	public abstract void initialize(URL location, ResourceBundle resources);
	public abstract void afterInit();
	
	public MyFxController() {
		String className = this.getClass().getName();
	    instanceNo= getNextInstanceNo();
		instances.put(className, instanceNo);
	}

	/**
	 * Returns the highest stored number for this class plus one. For example, if class X holds 2,
	 * the next X gets 3, which then replaces 2. The first instance of a class gets 1.
	 */
	protected int getNextInstanceNo()
	{
		int n=0;
		Iterator<Map.Entry<String,Integer>> itr= instances.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> et= itr.next();
			if (et.getKey().equals(this.getClass().getName())) {
				int tmp= et.getValue();
				if (tmp > n) n=tmp;
			}
		}
		return n+1;
	}

	/**
	 * Counts entries matching this class name. Because the map is keyed by name, this is 1 once
	 * any instance was built and 0 otherwise.
	 */
	public int getInstanceCnt() {
		int n=0;
		Iterator<Map.Entry<String,Integer>> itr= instances.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<String, Integer> et= itr.next();
			if (et.getKey().equals(this.getClass().getName())) n++;
		}
		return n;
	}
}
