/*
 * A JavaFX table cell for String columns of TableModel rows, which edits through a TextField and,
 * when not editing, reformats and colours its text by a column type fixed at construction.
 * startEdit swaps the text for a fresh text field, which commits on Enter or on focus loss;
 * cancelEdit and updateItem redraw the shown value from the item. For column type 2 the afterText
 * field is shared state: createTextField and updateItem parse the suffix into it, and suffix()
 * reads it for display and commit. After each non-editing redraw of a non-empty cell,
 * alertCheckText marks invalid values red, but only when chk is true.
 */
package mview.plugin.mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import elbelor.util.EtcUtil;

import mview.plugin.ctr.SmartReportCategoryDataModel;
import mview.plugin.ctr.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditingCell extends TableCell<TableModel, String> {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Built anew by createTextField on each edit, so it stays null until the first edit;
	 * updateItem checks for that.
	 */
	private TextField textField;
    /**
     * When false, red text and red background are skipped, but the black reset and centre
     * alignment still apply.
     */
    private boolean chk = true;
    /**
     * In updateItem, 1 is a position, 2 a value with a bracketed suffix, 3 text with spaces
     * removed, 4 a list of digits, x, commas and dots, and 0 or any other value is plain text. In
     * alertCheckText, 0 checks only for empty values, while 3 and any unlisted value check against
     * the category list.
     */
    private int columnType = 0;
    /**
     * The suffix parsed from the item by the last type 2 redraw or edit.
     */
    private String afterText;

    public EditingCell(boolean chk) {
        setAlertChk(chk);
    }
    
    /**
     * Keeps the defaults: chk true, column type 0.
     */
    EditingCell() {
    }

    public EditingCell(int index, boolean chk) {
        setColumnType(index);
        setAlertChk(chk);
    }

    public EditingCell(int index) {
        setColumnType(index);
    }
    
    public EditingCell(int index, ObservableList<TableModel> data) {
    	setColumnType(index);
    }

    @Override
    public void startEdit() {
        // Empty rows cannot be edited; super.startEdit is skipped, so the cell never enters the
        // editing state.
        if (!isEmpty()) {
            super.startEdit();
            // Called after super.startEdit so the new field starts from the current item; the text
            // is cleared so only the field shows.
            createTextField();
            setText(null);
            setGraphic(textField);
            // Selecting everything lets typing replace the old value.
            textField.selectAll();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // The redraw works from the item, so text typed but not committed is dropped.
        String text = getString();
        if(columnType == 1) {
            positionType1(text);
        } else if(columnType == 2) {
            // The item is shown again, with the suffix that createTextField read from it.
            Label afterLabel = new Label(suffix());
            // The value part is whatever comes before the first "(" once spaces are gone, so "12
            // (a)" shows "12". Unlike updateItem, there is no digit check here.
            Label beforeLabel = new Label(text.replace(" ", "").split("\\(")[0]);

            afterLabel.setTextFill(Color.BLUE);
            
            HBox hbox = new HBox();
            hbox.getChildren().add(beforeLabel);
            hbox.getChildren().add(afterLabel);
            hbox.setAlignment(Pos.CENTER);
            setGraphic(hbox);
        } else {
            setText(text);
            setGraphic(null);
        }
        
    }

    @Override
    public void updateItem(String item, boolean empty) {
        // Must run first, so that getItem and isEditing reflect the new item.
        super.updateItem(item, empty);
        if (empty) {
            setText(item);
            setGraphic(null);
        } else {
            if (isEditing()) {
                // While editing, a reused cell shows the new item in its field.
                if (textField != null) {
                    textField.setText(getString());
                }
                setText(null);
                setGraphic(textField);
            } else {
                String text = getString();
                if(columnType == 1) {
                    positionType1(text);
                } else if(columnType == 2) {
                    // A type 2 item that is blank or only whitespace is shown as empty text.
                    if(text.trim().length() > 0) {
                        String deleteBlankText = text.replace(" ", "");
                        // The first non-space character must be a digit, or the whole value is
                        // dropped. For example "a (b)" becomes "", which splits into [""], so both
                        // labels are empty and no suffix is shown. trim() has already left at
                        // least one character here, so substring(0,1) has something to take.
                        String categoryText = deleteBlankText.substring(0,1);
                        Pattern categoryTextPattern = Pattern.compile("[0-9]{1,}");
                        Matcher categoryTextMatcher = categoryTextPattern.matcher(categoryText);
                        if(!categoryTextMatcher.find()) {
                            text = "";
                        }
                        // "value (suffix)" is split into the value and the suffix shown in blue
                        text = text.replace(" ", "");
                        text = text.replace("(", "/");
                        text = text.replace(")", "");
                        // For example "12 (a)" becomes "12/a", which splits into "12" and "a". With
                        // no suffix none is shown.
                        String mergeText[] = text.split("/");
                        text = mergeText[0];
                        afterText = mergeText.length > 1 ? mergeText[1] : "";
        
                        Label afterLabel = new Label(suffix());
                        Label beforeLabel = new Label(text);
        
                        afterLabel.setTextFill(Color.BLUE);
                        
                        HBox hbox = new HBox();
                        hbox.getChildren().add(beforeLabel);
                        hbox.getChildren().add(afterLabel);
                        hbox.setAlignment(Pos.CENTER);
                        setGraphic(hbox);
                    } else {
                        setText("");
                        setGraphic(null);
                    }
                } else if(columnType == 3) {
                    // Type 3 shows the item with every space removed, so "A 1" becomes "A1".
                    String deleteBlankText = text.replace(" ", "");
                    String categoryText = deleteBlankText;
                    Pattern categoryTextPattern = Pattern.compile("[0-9]{1}");
                    Matcher categoryTextMatcher = categoryTextPattern.matcher(categoryText);
                    
                    log.trace("categoryText: " + categoryText);
                    
                    if(categoryTextMatcher.find()) {
                        setText(categoryText);
                        setGraphic(null);
                    } else {
                    		setText(categoryText);
                    		setGraphic(null);
                    }
                } else if(columnType == 4) {
                    String chkText = text.replace(" ", "");
                    
                    // Matches an empty string, or one made only of digits, lowercase x, commas and
                    // dots; an uppercase "X" fails, so the raw text is shown.
                    Pattern chkTextPattern = Pattern.compile("^[0-9x,.]{0,}$");
                    Matcher chkTextMatcher = chkTextPattern.matcher(chkText);
                    
                    if(chkTextMatcher.find()) {
                        // Strips the separators so only digits reach isNumeric, for example
                        // "10x20,5" gives "10205".
                        String isNumStr = chkText.toLowerCase().replace(",", "").replace("x", "").replace(".", "");
                        boolean isNum = isNumeric(isNumStr);    
                        
                        if(isNum) {
                            log.trace("chkText1: " + chkText);
                            
                            // collapse repeated separators
                            String chkText2 = text.toLowerCase();
                                chkText2 = chkText2.replaceAll("\\s{2,}", " ");
                                chkText2 = chkText2.replaceAll("[,]{2,}", ",");
                                chkText2 = chkText2.replaceAll("[x]{2,}", "x");
                                chkText2 = chkText2.replaceAll("[.]{2,}", ".");
                            
                            log.trace("chkText2: " + chkText2);
                            
                            setText(chkText2);
                            setGraphic(null);
                        } else {
                            // When the digits do not parse, the text is shown unchanged.
                            setText(text);
                            setGraphic(null);
                        }
                        
                        log.trace("chkText: " + chkText);
                    } else {
                        log.trace("chkText3: " + text);
                        
                        setText(text);
                        setGraphic(null);
                    }
                } else {
                    setText(text);
                    setGraphic(null);
                }
                // Runs after every non-editing redraw, so the colour follows the item just shown.
                alertCheckText();
            }
        }
    }
    
    // Normalizes a position such as "L 1-2" or "R SA" for display
    private void positionType1(String text) {
        // Trimmed for matching only; the fallback branch shows the untrimmed text.
        String originalText = text.trim();
        String positionText = originalText.replace(" ", "");
        // The three-part form is tried before the two-part form, because the two-part pattern
        // would also match the front of "L1-2-3". find() is not anchored, so a match can sit
        // anywhere in the text, and "." accepts any single character.
        Pattern positionTextPattern2 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?\\d*(-)[0-9]{1,2}.?[0-9]{0,2}");
        Matcher positionTextMatcher2 = positionTextPattern2.matcher(positionText);
        

        Pattern positionTextPattern1 = Pattern.compile("(?i)[LR]{1}\\s{0,}[0-9]{1,2}.?(\\d*)?-[0-9]{1,2}.?[0-9]{0,2}");
        Matcher positionTextMatcher1 = positionTextPattern1.matcher(positionText);
        
        Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)SA$");
        Matcher positionSAMatcher = positionSAPattern.matcher(positionText);

        Pattern positionAXPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)AX$");
        Matcher positionAXMatcher = positionAXPattern.matcher(positionText);

        if(positionTextMatcher2.find()) {
            String positionGroup = positionTextMatcher2.group(0);
            // Spaces were removed before matching, so the first character of the match is the L or
            // R.
            String strLr = positionGroup.substring(0, 1);
            String[] positionGroupList = positionGroup.substring(1).split("-");
            String dir = positionGroupList[0];
            String distance = positionGroupList[1];
            String category = positionGroupList[2];

            // Non-digits are dropped from both parts, so "r1.5-2" becomes "R 15-2".
            dir = dir.replaceAll("\\D{1,}", "");
            distance = distance.replaceAll("\\D{1,}", "");

            String filteredPosition = strLr + " " + dir + "-" + distance;

            // Categories 4a, 4b and 4c keep their letter; any other category loses its non-digits,
            // so "l1-2-3b" becomes "L 1-2-3" and "l1-2-4a" becomes "L 1-2-4A".
            ArrayList<String> allowNotNumCategory = new ArrayList<>();
            allowNotNumCategory.add("4a");
            allowNotNumCategory.add("4b");
            allowNotNumCategory.add("4c");

            boolean allowDataChk = allowNotNumCategory.contains(category.toLowerCase());
            if(!allowDataChk) {
                category = category.replaceAll("\\D{1,}", "");
            }
          
            setText((filteredPosition + "-" + category).toUpperCase());
            setGraphic(null);
        } else if(positionTextMatcher1.find()) {
            String positionGroup = positionTextMatcher1.group(0);
            String strLr = positionGroup.substring(0, 1);
            String[] positionGroupList = positionGroup.substring(1).split("-");
            String dir = positionGroupList[0];
            String distance = positionGroupList[1];
            
            dir = dir.replaceAll("\\D{1,}", "");
            distance = distance.replaceAll("\\D{1,}", "");

            String filteredPosition = strLr + " " + dir + "-" + distance;

            setText(filteredPosition.toUpperCase());
            setGraphic(null);
        } else if(positionSAMatcher.find()) {
            String positionGroup = positionSAMatcher.group(0);
            String strLr = positionGroup.substring(0, 1);
            String filteredPosition = strLr + " SA";
            
            setText(filteredPosition.toUpperCase());
            setGraphic(null);
        } else if(positionAXMatcher.find()) {
            String positionGroup = positionAXMatcher.group(0);
            String strLr = positionGroup.substring(0, 1);
            String filteredPosition = strLr + " AX";
            
            setText(filteredPosition.toUpperCase());
            setGraphic(null);
        } else {
            setText(text);
            setGraphic(null);
        }
    }
    
    private void createTextField() {
        String text = getString();
        if(columnType == 2) {
            // The field shows only the value, so "12 (a)" edits as "12", and the suffix waits in
            // afterText.
            text = text.replace(" ", "");
            text = text.replace("(", "/");
            text = text.replace(")", "");
            String temp[] = text.split("/");
            
            text = temp[0];
            afterText = temp.length > 1 ? temp[1] : "";
            
            textField = new TextField(text);
            // The field fills the cell less one graphic gap on each side.
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            // For column type 2, Enter or losing focus commits the edited value with " (afterText)"
            // added back on.
            textField.setOnAction(e -> commitEdit(textField.getText() + suffix()));
            textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    commitEdit(textField.getText() + suffix());
                }
            });
        } else {
            textField = new TextField(text);
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            // Commits exactly what was typed.
            textField.setOnAction(e -> commitEdit(textField.getText()));
            // Losing focus also commits, so clicking away saves the edit instead of cancelling it.
            textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    commitEdit(textField.getText());
                }
            });
        }
    }
    
    private void alertCheckText() {
        if(columnType == 0) {
            // "(Empty)" gets red text, "" gets a red background, and anything else black text.
            if (getString().equals("(Empty)")) {
            		if(chk) this.setTextFill(Color.RED);
                    this.setStyle("-fx-alignment: CENTER;");
            } else if (getString().equals("")) {
            		if(chk) this.setStyle("-fx-background-color: red; -fx-alignment: CENTER;");
            } else {
                this.setTextFill(Color.BLACK);
                this.setStyle("-fx-alignment: CENTER;");
            }
        } else if(columnType == 1) {
            log.trace("category access: " + chk);
            String positionText = getString();
            // This check is stricter than the display parsing. It allows at most one space after
            // L/R and must match at the end of the text.
            Pattern positionTextPattern = Pattern.compile("(?i)[LR]{1}\\s?[0-9]{1,2}.?[0-9]{0,2}-[0-9]{1,2}.?[0-9]{0,2}$");
            Matcher positionTextMatcher = positionTextPattern.matcher(positionText);
            // "L1-2" and "R 12.5-3" pass this check; "L 1-2-3" fails because the pattern must end
            // right after the second number.
            boolean isPositionText = positionTextMatcher.find();
            
            Pattern positionSAPattern = Pattern.compile("(?i)[LR]{1}\\s{0,}(?i)(SA|AX)$");
            Matcher positionSAMatcher = positionSAPattern.matcher(positionText);
            boolean positionSAChk = positionSAMatcher.find();
            
            boolean positionChk = false;
            if(positionSAChk || isPositionText) {
                positionChk = true;
            }

            // The empty checks come before the format check, so "(Empty)" and "" keep their own
            // marking.
            if (getString().equals("(Empty)")) {
                if(chk) this.setTextFill(Color.RED);
                this.setStyle("-fx-alignment: CENTER;");
            } else if (getString().equals("")) {
                if(chk) this.setStyle("-fx-background-color: red; -fx-alignment: CENTER;");
            } else if (!positionChk) {
                if(chk) this.setTextFill(Color.RED);
                this.setStyle("-fx-alignment: CENTER;");
            } else {
                this.setTextFill(Color.BLACK);
                this.setStyle("-fx-alignment: CENTER;");
            }
        } else if(columnType == 4) {
            // Spaces are removed before the check, the same way updateItem does it.
            String chkText = getString().replace(" ", "");
            
            Pattern chkTextPattern = Pattern.compile("^[0-9x,.]{0,}$");
            Matcher chkTextMatcher = chkTextPattern.matcher(chkText);
            boolean chkTextTest = chkTextMatcher.find();
            
            if (getString().equals("(Empty)")) {
                if(chk) this.setTextFill(Color.RED);
                this.setStyle("-fx-alignment: CENTER;");
            } else if (getString().equals("")) {
            		if(chk) this.setStyle("-fx-background-color: red; -fx-alignment: CENTER;");
            } else if(!chkTextTest) {
                if(chk) this.setTextFill(Color.RED);
                this.setStyle("-fx-alignment: CENTER;");
            } else if(chkTextTest) {
                boolean isNum = isNumeric(chkText.toLowerCase().replace(",", "").replace("x", "").replace(".", ""));
                
                if(isNum) {
                    // For example "10x20," or "10x" turn red, while "10x20" turns black.
                    String lastStr = chkText.substring(chkText.length() - 1);
                    
                    // a trailing separator marks the value as incomplete
                    if(!lastStr.equals(",") && !lastStr.equals("x")) {
                        this.setTextFill(Color.BLACK);
                        this.setStyle("-fx-alignment: CENTER;");
                    } else {
                        if(chk) this.setTextFill(Color.RED);
                    }
                } else {
                    if(chk) this.setTextFill(Color.RED);
                }
                // Runs after either outcome, so the text stays centred.
                this.setStyle("-fx-alignment: CENTER;");
            } else {
                this.setTextFill(Color.BLACK);
                this.setStyle("-fx-alignment: CENTER;");
            }
            
        } else {
            // Any other column type is looked up in the category list, with the item uppercased
            // first so "ab" matches "AB". A new model is built on every call.
            SmartReportCategoryDataModel catModel = new SmartReportCategoryDataModel();
            String categoryList[] = catModel.category_data();
            List<String> stringList = new ArrayList<String>(Arrays.asList(categoryList));

            log.trace("category access2: " + chk);

            if (getString().equals("(Empty)")) {
                if(chk) this.setTextFill(Color.RED);
                // Unlike the other branches, "(Empty)" here clears the style rather than centring
                // it.
                this.setStyle("");

            } else if (getString().equals("")) {
            		if(chk) this.setStyle("-fx-background-color: red; -fx-alignment: CENTER;");
            } else if (!stringList.contains(getString().toUpperCase())) {
                if(chk) {
                    this.setTextFill(Color.RED);
                    this.setStyle("-fx-alignment: CENTER;");
                }
            } else {
                this.setTextFill(Color.BLACK);
                this.setStyle("-fx-alignment: CENTER;");
            }
        }
    }
    
    /**
     * The bracketed suffix shown and committed after a column type 2 value: " (a)" for "a", none
     * when the item has none.
     */
    private String suffix() {
        return afterText == null || afterText.isEmpty() ? "" : " (" + afterText + ")";
    }

    private String getString() {
        // A null item reads as "", so callers never handle null.
        return getItem() == null ? "" : getItem();
    }
    
    private void setAlertChk(boolean chk) {
        this.chk = chk;
    }
    
    private void setColumnType(int index) {
        this.columnType = index;
    }
    
    /**
     * True when EtcUtil.safeCastDbl accepts the string without throwing NumberFormatException;
     * false for null or when that exception is thrown.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            EtcUtil.safeCastDbl(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
