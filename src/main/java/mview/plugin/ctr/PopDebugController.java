/*
 * Controller for a text area loaded from FXML: setText replaces its content and clear sets it to
 * null. fxTxa is injected by FXMLLoader, so both methods need the FXML loaded first.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

public class PopDebugController implements Initializable {

	@FXML TextArea fxTxa;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}
	
	public void setText(String s) {
		fxTxa.setText(s);
	}
	public void clear() {
		fxTxa.setText(null);
	}

}
