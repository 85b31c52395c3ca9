/*
 * GUI tests for the report editor, opened from SmartReport_wide_edit.fxml over a study of one
 * image with one empty lesion, so the lesion table has a single row at index 0. They drive the
 * tissue pop-up, the phrase editor and the table with synthetic mouse and key events, then check
 * row data, text fields and the contents of config/config.properties. A pop-up is found by copying
 * Window.getWindows() before the action that opens it and then searching for a newly showing
 * window whose scene holds a known node id. Every scene access goes through FxTestSupport.onFx,
 * and appearing or closing windows are awaited with waitFor.
 */
package mview.plugin.ctr;

import static mview.plugin.ctr.DrawerTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import mview.plugin.FxTestSupport;
import mview.plugin.mod.EditingCell;

class ReportEditingTest {

    /**
     * The model is given to the controller before convertDataModel, which builds report.data from
     * it.
     */
    private static SmartReportController openReport() throws Exception {
        return FxTestSupport.onFx(() -> {
            BiRadsImageModel img = new BiRadsImageModel();
            img.getListBiRadsDataModel().add(new BiRadsDataModel());
            List<BiRadsImageModel> images = new ArrayList<>(List.of(img));
            SmartReportDataModel model = new SmartReportDataModel(
                    new BiRadsStudyModel("Jane", "P001", "F", "045Y", "US", "BREAST", "", "", "", images));
            model.setListImgModel(images);

            FXMLLoader loader = new FXMLLoader(ReportEditingTest.class.getResource("/mview/plugin/vw/SmartReport_wide_edit.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            SmartReportController report = loader.getController();
            report.setSmtDataModel(model);
            report.convertDataModel();
            return report;
        });
    }

    /**
     * The scene of a showing window, other than the given ones, that holds a node with this id.
     */
    private static Scene newWindowWith(String id, List<Window> before) {
        // Returns the first match, or null when none is showing, so waitFor can test both for a
        // pop-up appearing and for it closing.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && !before.contains(w) && w.getScene().lookup(id) != null) return w.getScene();
        }
        return null;
    }

    private static List<Window> windows() throws Exception {
        // Copied because Window.getWindows() is a live list; the copy stays a fixed snapshot of
        // what was open before the action.
        return FxTestSupport.onFx(() -> new ArrayList<>(Window.getWindows()));
    }

    @Test
    void tickedTissuesGoIntoTheRowWhenThePopUpLosesFocus() throws Exception {
        SmartReportController report = openReport();
        List<Window> before = windows();
        FxTestSupport.onFx(() -> { report.openTissueWindow(0, 100, 100); return null; });
        // The pop-up counts as open once its first tissue checkbox can be looked up.
        waitFor(() -> newWindowWith("#tissueChkidx0", before) != null);

        FxTestSupport.onFx(() -> {
            Scene popup = newWindowWith("#tissueChkidx0", before);
            ((CheckBox) popup.lookup("#tissueChkidx0")).setSelected(true);
            ((CheckBox) popup.lookup("#tissueChkidx2")).setSelected(true);
            // The pop-up is focused first and the test waits until it reports focus, so that
            // focusing the report window afterwards is a real loss of focus, the trigger under
            // test.
            popup.getWindow().requestFocus();
            return null;
        });
        waitFor(() -> newWindowWith("#tissueChkidx0", before).getWindow().isFocused());
        FxTestSupport.onFx(() -> { report.fxLesionTable.getScene().getWindow().requestFocus(); return null; });

        // The pop-up is expected to close on losing focus; only after it is gone is the row read.
        waitFor(() -> newWindowWith("#tissueChkidx0", before) == null);
        // Boxes 0 and 2 were ticked, and the row is expected to read "DC,E": their codes joined by
        // a comma in box order.
        assertEquals("DC,E", report.data.get(0).getSurrounding_tissue_P().get());
    }

    @Test
    void anAddedPhraseIsSavedReloadedAndInsertedByDoubleClick() throws Exception {
        // Each phrase test writes this file itself, replacing earlier contents, so the lists it
        // starts from are known; here a single breast phrase, Nodule.
        Path props = Path.of(System.getProperty("user.dir"), "config", "config.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "type02_000=Nodule\n");
        SmartReportController report = openReport();

        // open the editor for the right breast field (menu 0) and add a phrase
        List<Window> before = windows();
        // The event's source is a bare button whose user data carries the menu number the editor
        // is opened for.
        FxTestSupport.onFx(() -> { report.onPhrases(new ActionEvent(phrasesButton("0"), null)); return null; });
        waitFor(() -> newWindowWith("#add_comment_btn", before) != null);
        FxTestSupport.onFx(() -> { ((Button) newWindowWith("#add_comment_btn", before).lookup("#add_comment_btn")).fire(); return null; });
        // A newly added row carries the text Added until it is edited.
        waitFor(() -> phrase(newWindowWith("#add_comment_btn", before), "Added") != null);
        FxTestSupport.onFx(() -> {
            TextArea added = phrase(newWindowWith("#add_comment_btn", before), "Added");
            added.setText("Mass noted");
            added.positionCaret(added.getLength());
            // The caret is placed at the end before Enter is fired; the file is then read straight
            // away, so the save must complete within this event.
            added.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        assertTrue(Files.readString(props).contains("Mass noted"));

        // a new editor reads the lists back; a double-click puts a comment phrase into Comment, a
        // breast phrase into the field the editor was opened for
        List<Window> before2 = windows();
        FxTestSupport.onFx(() -> { report.onPhrases(new ActionEvent(phrasesButton("0"), null)); return null; });
        // Waits for the reopened editor to list both the saved phrase and Nodule, which comes from
        // the file.
        waitFor(() -> newWindowWith("#add_comment_btn", before2) != null
                && phrase(newWindowWith("#add_comment_btn", before2), "Mass noted") != null
                && phrase(newWindowWith("#add_comment_btn", before2), "Nodule") != null);
        // Enter on a row that is not in edit mode changes nothing
        FxTestSupport.onFx(() -> {
            TextArea nodule = phrase(newWindowWith("#add_comment_btn", before2), "Nodule");
            click(nodule);
            nodule.selectAll();
            // Nodule is only clicked and selected, not put into edit mode, so this Enter must not
            // rewrite its entry, which the following file check confirms.
            nodule.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        assertTrue(Files.readString(props).contains("=Nodule"));
        FxTestSupport.onFx(() -> {
            for (String text : List.of("Mass noted", "Nodule")) {
                // clickCount 2 makes each event a double-click; each phrase goes into the field
                // matching its list.
                phrase(newWindowWith("#add_comment_btn", before2), text).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                        5, 5, 5, 5, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, false, false, true, null));
            }
            return null;
        });

        assertEquals("Mass noted", report.fxComment.getText());
        assertEquals("Nodule", report.fxRightBreast.getText());
    }

    private static void click(Node n) {
        // A single primary click at local (5, 5) with no modifiers, the primary button down,
        // stillSincePress set and no pick result.
        n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null));
    }

    @Test
    void aPhraseEditIsCheckedWithItsNewTextAndKeptWhenAnotherRowIsClicked() throws Exception {
        Path props = Path.of(System.getProperty("user.dir"), "config", "config.properties");
        Files.createDirectories(props.getParent());
        // Two comment phrases, Alpha and Beta, in that order.
        Files.writeString(props, "type01_000=Alpha\ntype01_001=Beta\n");
        SmartReportController report = openReport();
        List<Window> before = windows();
        // Menu 4 opens the editor on the comment list.
        FxTestSupport.onFx(() -> { report.onPhrases(new ActionEvent(phrasesButton("4"), null)); return null; });
        waitFor(() -> newWindowWith("#add_comment_btn", before) != null
                && phrase(newWindowWith("#add_comment_btn", before), "Beta") != null);
        Scene editor = newWindowWith("#add_comment_btn", before);
        ListView<?> comments = (ListView<?>) editor.lookup("#comment_listView");

        FxTestSupport.onFx(() -> {
            // Delete with no row selected removes nothing
            click(editor.lookup("#delete_comment_btn"));
            // Beta is edited into Alpha: refused as a duplicate
            click(phrase(editor, "Beta"));
            // Beta is selected first so the edit button acts on it; its text is then changed to a
            // name already in the list before Enter.
            click(editor.lookup("#edit_comment_btn"));
            TextArea beta = phrase(editor, "Beta");
            beta.setText("Alpha");
            beta.positionCaret(beta.getLength());
            beta.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        assertEquals(List.of("Alpha", "Beta"), List.copyOf(comments.getItems()));

        // then into Gamma, and Alpha is clicked without Enter
        FxTestSupport.onFx(() -> {
            // Looked up by its id text_edit rather than by text, since the refused edit may have
            // left its text as Alpha, matching the other row.
            TextArea edited = (TextArea) editor.getRoot().lookupAll(".text-area").stream()
                    .filter(n -> n.getId() != null && n.getId().equals("text_edit")).findFirst().get();
            edited.setText("Gamma");
            // Clicking another row with no Enter is expected to keep the edit: the list becomes
            // Alpha, Gamma and the file holds Gamma.
            click(phrase(editor, "Alpha"));
            return null;
        });
        assertEquals(List.of("Alpha", "Gamma"), List.copyOf(comments.getItems()));
        assertTrue(Files.readString(props).contains("Gamma"));
    }

    /**
     * The lesion table's cell of this column in row 0.
     */
    private static EditingCell cell(SmartReportController report, String column) {
        // Only EditingCell nodes at index 0 count, since the table reuses cells across rows; the
        // column is matched by its header text.
        for (Node n : report.fxLesionTable.lookupAll(".table-cell")) {
            EditingCell c = n instanceof EditingCell ? (EditingCell) n : null;
            if (c != null && c.getIndex() == 0 && column.equals(c.getTableColumn().getText())) return c;
        }
        // Null until the table has built its cells, which is why the test waits for both columns
        // before reading them.
        return null;
    }

    @Test
    void cellsShowTheWholePositionAndTheItemAfterACancelledEdit() throws Exception {
        SmartReportController report = openReport();
        // A value with several dashes and a letter checks that the cell shows the whole position,
        // not a part of it.
        FxTestSupport.onFx(() -> { report.data.get(0).getPosition().set("L 2-3-4A"); return null; });
        waitFor(() -> cell(report, "Position") != null && cell(report, "Nature") != null);
        assertEquals("L 2-3-4A", FxTestSupport.onFx(() -> cell(report, "Position").getText()));

        FxTestSupport.onFx(() -> {
            // Editing starts on row 0, the field's text is changed, and edit(-1, null) ends
            // editing without a commit.
            report.fxLesionTable.edit(0, cell(report, "Nature").getTableColumn());
            ((TextField) cell(report, "Nature").getGraphic()).setText("Cyst");
            report.fxLesionTable.edit(-1, null);
            return null;
        });
        // Mass is the row's value before the edit, and neither the cell nor the model may take the
        // cancelled Cyst.
        assertEquals("Mass", FxTestSupport.onFx(() -> cell(report, "Nature").getText()));
        assertEquals("Mass", report.data.get(0).getNature_P().get());
    }

    private static Button phrasesButton(String menu) {
        // Serves only as an event source carrying the menu number in its user data.
        Button b = new Button();
        b.setUserData(menu);
        return b;
    }

    private static TextArea phrase(Scene editor, String text) {
        // Returns the first TextArea with exactly this text, or null, so waitFor can poll until a
        // phrase appears.
        for (Node n : editor.getRoot().lookupAll(".text-area")) {
            if (n instanceof TextArea && text.equals(((TextArea) n).getText())) return (TextArea) n;
        }
        return null;
    }
}
