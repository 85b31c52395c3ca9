package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.TableView;

public class TableController implements Initializable {

    private TableView<String> myTableView;

    /**
     * Holds two equal "Hello" rows.
     */
    ObservableList<String> myList = FXCollections.observableArrayList(new String("Hello"), new String("Hello"));
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // myTableView has no @FXML, so it is not injected here and stays null when initialize
        // runs.
        myTableView.setItems(myList);
    }
}
