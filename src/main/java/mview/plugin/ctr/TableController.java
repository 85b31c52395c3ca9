/*
 * FXML controller that shows a fixed two-item list of strings in a table view once its view is
 * loaded.
 */
package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;

public class TableController implements Initializable {

    @FXML
    private TableView<String> myTableView;

    ObservableList<String> myList = FXCollections.observableArrayList(new String("Hello"), new String("Hello"));
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        myTableView.setItems(myList);
    }
}
