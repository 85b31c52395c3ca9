/*
 * Adds scene handling to the FXML controller base. create loads the FXML, builds a Scene with the
 * stylesheet, puts it on the stage and stores it. The caller must then call afterInit, which
 * records the scene size and, if tracking is on, watches resizes. Width and height changes update
 * scn_w and scn_h, and the first change starts a polling thread. Once the size stops changing,
 * that thread posts onScnResized to the FX thread. onScnResized recomputes whether the scene is
 * taller than wide, and a flip in that flag calls onScnAspectChanged. Subclasses override the
 * three hooks to react.
 */
package mview.plugin.ctr;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MyFxSceneController extends MyFxController
{
	protected static Logger log= LoggerFactory.getLogger(MyFxSceneController.class);
			
	/**
	 * Unlike the base create, no owner controller is set. css must not be null, since its external
	 * form is added as a stylesheet.
	 */
	public static MyFxSceneController create(URL fxml, Stage stg,
			double w, double h,URL css, boolean useResizeTracker)
	{
		MyFxSceneController ctr= null;
		Parent root= null;
		FXMLLoader loader= new FXMLLoader();
		loader.setLocation(fxml);
		log.trace("fxml: "+ fxml.getPath());
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		try (InputStream in= fxml.openStream()) {
			root= loader.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (root != null) {
			ctr= loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);
			Scene scn= null;
			// A width or height of 0 or less lets the scene take the root's preferred size.
			if (w > 0 && h > 0) scn= new Scene(root, w, h);
			else scn= new Scene(root);
			scn.getStylesheets().add(css.toExternalForm());
			stg.setScene(scn);
			ctr.setScene(scn);
			ctr.setUseResizeTracker(useResizeTracker);
		}
		return ctr;
	}
	
	private Scene scn= null;
	private void setScene(Scene scn) {this.scn= scn;}
	public Scene getScene() {return scn;}
	
	/**
	 * Written by FX listeners and read by the tracking thread, hence volatile.
	 */
	protected volatile double scn_w=0, scn_h=0;
	private volatile double oldScnW=0, oldScnH=0;
	private volatile boolean scnResizing= false;
	private boolean bUseResizeTracker= false;
	public void setUseResizeTracker(boolean b) {bUseResizeTracker= b;}
	
	private DoubleProperty scnSizeChangeProp=new SimpleDoubleProperty(0);
	private BooleanProperty scnAspectChangeProp=new SimpleBooleanProperty(false);
	
	public boolean getScnResizing() {return scnResizing;}

	public abstract void initialize(URL location, ResourceBundle resources);

	public void afterInit() 
	{
		// Needs the scene from create; calling it before create has run throws a
		// NullPointerException.
		scn_w= oldScnW = scn.getWidth();
		scn_h= oldScnH= scn.getHeight();
		
		if (bUseResizeTracker) {
			scn.widthProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					scn_w= (double)newValue;
					// Folds both sizes into one number so one listener sees either change. For
					// example, 800x600 gives 8000600, and a width of 801 gives 8010600.
					scnSizeChangeProp.set(scn_w*10000+scn_h);
				}
			});
			scn.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					scn_h= (double)newValue;
					scnSizeChangeProp.set(scn_w*10000+scn_h);
				}
			});
			
			scnSizeChangeProp.addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					// Only the first change of a resize starts tracking; the flag blocks further
					// threads until the current one finishes.
					if (scnResizing == false) {
						scnResizing= true;
						onScnResizing();
						beginSizeTracking();
					}
				}
			});
			
			// Sets the initial value before the listener is added, so an already portrait scene
			// does not trigger onScnAspectChanged at start.
			scnAspectChangeProp.set(scn_w < scn_h);
			scnAspectChangeProp.addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
					onScnAspectChanged(newValue);
				}
			});			
		}

	}
	
	private void beginSizeTracking() 
	{
		log.trace("MyFxSceneController.beginSizeTracking() tracking beg...");
		// Polls every 200 ms and saves the current size each round. Tracking ends at the first
		// poll whose size equals the one saved at the previous poll, that is, after at least one
		// 200 ms gap with no change.
		new Thread(
			new Runnable() {
				public void run() {
				while (true) {
					if (chkScnResizingEnd()) {
						log.trace("MyFxSceneController.beginSizeTracking() tracking end...");
						// The hook runs on the FX thread because this polling thread must not
						// touch the scene graph.
						Platform.runLater(() -> {onScnResized();});
						oldScnW= scn_w;
						oldScnH= scn_h;
						scnResizing= false;
						break;
					} else {
						oldScnW= scn_w;
						oldScnH= scn_h;
					}
					try {Thread.sleep(200);} catch (InterruptedException e) {};
				}
			}
		}).start();
	}
	private synchronized boolean chkScnResizingEnd() {
		return (scn_w == oldScnW && scn_h == oldScnH);
	}
	
	protected void onScnResizing() {}
	
	/**
	 * Subclasses that override this must call super, or aspect change events stop.
	 */
	protected void onScnResized() {
		scnAspectChangeProp.set(scn_w < scn_h);
	}
	
	protected void onScnAspectChanged(boolean b) 
	{
		log.trace("MyFxSceneController.onScnAspectChanged("+b+")");
	}
	
	/**
	 * Sets the stage one pixel larger and then back to its size so it lays itself out again.
	 */
	protected void sizeRefresh() {
		// Uses the root's own scene window, so the root must already be shown in a Stage, or the
		// cast or lookup fails.
		Scene scn= getRoot().getScene();
		Stage stg= (Stage)scn.getWindow();
		double stg_w= stg.getWidth(), stg_h= stg.getHeight();
		stg.setWidth(stg_w+1);
		stg.setHeight(stg_h+1);
		stg.setWidth(stg_w);
		stg.setHeight(stg_h);
	}	

}
