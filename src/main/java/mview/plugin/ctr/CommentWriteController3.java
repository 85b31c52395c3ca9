/*
 * Runs a small editor window holding three lists of reusable phrases (comment, breast and axilla),
 * stores them in config/config.properties, and inserts a chosen phrase into the parent report.
 * Each list pairs an ObservableList of strings with a parallel list of TextAreas, and the cell
 * factories use those TextAreas as editable rows. The cell handlers and the Add, Delete and Edit
 * buttons share selectedIdx, editIdx, insertIdx and focusedNode. A row becomes editable only when
 * its index equals selectedIdx and editIdx is 0. Most changes are saved only when
 * duplicate_value_check finds no repeated text, while Submit always saves and then closes. The
 * lists stay empty until setList loads the file.
 */
package mview.plugin.ctr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentWriteController3 implements Initializable {
	/** The logger. */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/** ListView Comment. */
	@FXML
	private ListView<String> comment_listView;
	
	/** ListView Breast. */
	@FXML
	private ListView<String> breast_listView;
	
	/** ListView Axilla. */
	@FXML
	private ListView<String> axilla_listView;
	
	/** The add comment button. */
	@FXML
	private Button add_comment_btn;
	
	/** The delete comment button. */
	@FXML
	private Button delete_comment_btn;
	
	/** The edit comment button. */
	@FXML
	private Button edit_comment_btn;
	
	/** The confirm button. */
	@FXML
	private Button submit_btn;

	/** The cancel button. */
	@FXML
	private Button cancel_btn;

	/** The comment all pane. */
	@FXML
	private AnchorPane comment_allpane;

	/** system Message */
	@FXML
	private Label systemMessage;
	
	@FXML
	private VBox commentVbox;

	/** observable ArrayList. */
	private ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();	// Comment

	/**
	 * Backing list for the breast view; entry i is rendered by breastTextareaList.get(i).
	 */
	private ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();	// Breast

	/**
	 * Backing list for the axilla view, paired by index with axillaTextareaList in the same way.
	 */
	private ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();	// Axilla

	/** TextArea field. */
	private TextArea txtAddItem = new TextArea();
	
	/** commentTextareaList. */
	private List<TextArea> commentTextareaList = new ArrayList<TextArea>();
	
	/** breastTextareaList. */
	private List<TextArea> breastTextareaList = new ArrayList<TextArea>();
	
	/** axillaTextareaList. */
	private List<TextArea> axillaTextareaList = new ArrayList<TextArea>();
	
	/** select index. */
	private Integer selectedIdx;

	/** edit state (0: editing, 1: committed). */
	private Integer editIdx = 0;

	/** add state (0: ready, 1: unedited 'Added' exists, 2: duplicate). */
	private Integer insertIdx = 0;

	/**
	 * setTextAreaNode stores this node and getTextAreaNode returns it; nothing else in this class
	 * reads it.
	 */
	private Node editNode;
	
	/** focused area. */
	private String focusedNode = "comment";

	/** For setInsertText(int menuNum). */
	private int insertMenu;

	/** For draggable stage. */
	private double xOffset = 0;
	
	/**
	 * xOffset and yOffset hold where inside the scene the press began, so the window keeps that
	 * point under the pointer while it moves instead of jumping.
	 */
	private double yOffset = 0;
	
	/**
	 * The window that holds this pane, looked up again from the scene by each drag and key handler
	 * before use.
	 */
	private Stage stage = null;

	/** Table Data Model */
	public SmartReportDataModel smtDataModel = new SmartReportDataModel();
	
	/** The report window that opened this editor. */
	private SmartReportController parent = null;
	
	/**
	 * The report controller that commentSetting writes into; it has to be set before any
	 * double-click, because commentSetting calls parent.field without a null check.
	 */
	public void setParent(SmartReportController SmartReportControllerFxml) {
		parent = SmartReportControllerFxml;
	}
	
	/**
	 * Only stores the node; getTextAreaNode returns it unchanged.
	 */
	public void setTextAreaNode(Node node) {
		this.editNode = node;
	}
	
	public Node getTextAreaNode() {
		return this.editNode;
	}
	
	/**
	 * Menu number that double-clicks on breast and axilla rows pass to commentSetting; comment
	 * rows use their own fixed number instead.
	 */
	public void setInsertText(int menu) {
		this.insertMenu = menu;
	}
	
	/**
	 * Replaces the model created when the controller was constructed.
	 */
	public void setSmtDataModel(SmartReportDataModel smtDataModel) {
		this.smtDataModel = smtDataModel;
	}
	
	/**
	 * For Draggable Window 
	 */
	private void stageDragableMoveWindow() {
		// The press records the pointer position relative to the scene, which is the window's
		// content origin.
		comment_allpane.setOnMousePressed(event -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		// The new window position is the screen pointer minus the recorded offset; for example, a
		// press at scene (40, 10) and a pointer at screen (500, 300) put the window at (460, 290).
		// The window is dimmed to 0.8 opacity while it moves.
		comment_allpane.setOnMouseDragged(event -> {
			stage = (Stage)comment_allpane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.8f);
		});

		comment_allpane.setOnDragDone(event -> {
			stage = (Stage)comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

		// Releasing the mouse ends a plain drag, and this handler restores full opacity.
		comment_allpane.setOnMouseReleased(event -> {
			stage = (Stage)comment_allpane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});
	}

	/**
	 * For keyFilter(ESC)
	 *
	 */
	public void comment_shortcut_keys(KeyEvent event) {
		// Each call adds one more KEY_PRESSED filter to the scene. Filters run in the capture
		// phase, so ESC closes the window even while a TextArea has focus.
		log.trace("event: " + event.getText());
		Scene scene = comment_allpane.getScene();
		stage = (Stage)comment_allpane.getScene().getWindow();
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent evt) {
				log.trace("evt: " + evt.getCode().getName());
				if(evt.getCode().equals(KeyCode.ESCAPE)) {
					stage.close();
				}
			}
		});
	}
	
	/**
	 * Initialize.
	 *
	 * @param location the location of the view
	 * @param resources the resources of the view
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Drag handling is attached first; the cell factories, focus listeners and button handlers
		// follow, and all of them share the controller's state fields.
		stageDragableMoveWindow();		// For draggable window
		txtAddItem.setEditable(true);
		
		
		// The cell finds its row with indexOf(name), so the position it uses is the first entry
		// with that text. It reuses the TextArea at that position in commentTextareaList instead
		// of creating a new one.
		comment_listView.setCellFactory(arrayListCommentItem -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty); 
				if(empty) { 
					HBox hbox = new HBox(); 
					setGraphic(hbox); 
				} else {
					Integer index = arrayListCommentItems.indexOf(name);
					
					// commentTextareaList needs to be at least as long as the items list. setList
					// and Add append one TextArea for each entry they add, and Delete removes
					// entries but leaves TextAreas in place, so the TextArea list only grows.
					TextArea textArea = commentTextareaList.get(index);
					// The TextArea's text is always rewritten from the backing entry, so text
					// typed into a row and never committed is replaced on the next re-render.
					textArea.setText(arrayListCommentItems.get(index));
					
					// Only the row at selectedIdx can be editable, and only while editIdx is 0;
					// every other row is shown read-only with no background.
					if (!index.equals(selectedIdx)) {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					}
					else {
						if(editIdx == 0) {
							textArea.setId("text_edit");
							textArea.setStyle("-fx-background-color: yellow;");
							textArea.setEditable(true);
						}
						else {
							textArea.setId("text_committed");
							textArea.setStyle("-fx-background-color: null;");
							textArea.setEditable(false);
						}
					}
					
					textArea.setWrapText(true);
					// The TextArea takes 97% of the list width; the width is read each time the
					// cell updates, not bound, so a resize shows only after a cell re-renders.
					textArea.setPrefWidth(comment_listView.getWidth()*0.97);
					
					String[] textAreaLine = textArea.getText().split("\\n");	// Text 내의 줄
					// One preferred row per line; for example "a\nb" gives 2 rows. split drops
					// trailing empty strings, so "a\n" gives only 1.
					textArea.setPrefRowCount(textAreaLine.length);				// 줄 수에 맞춰서 높이 설정
					
					// Key Event
					textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
					    @Override
					    public void handle( KeyEvent event ) {
					        // Only a row in edit mode takes Enter. The TextArea has inserted its
					        // newline before this handler runs; plain Enter removes it and commits
					        // the text, and Shift+Enter appends a line separator by hand.
					        if( event.getCode() == KeyCode.ENTER && textArea.isEditable()) {
					        	// Consuming the event keeps Enter from reaching any later handler.
					        	event.consume();
					        	
						        if(!event.isShiftDown()) {
						        	focusedNode = "comment";
						        	// The caret sits just after the newline the TextArea has
						        	// already inserted, which is why the character at caret-1 is
						        	// the one removed.
						        	int txtCaraPosition = textArea.getCaretPosition();
									String text = textArea.getText();
									// This removes the newline just before the caret; Math.max
									// keeps the end index at 0 when the caret is at the start. For
									// example, "ab\nc" with the caret at 3 becomes "abc".
									String merge1 = text.substring(0, Math.max(0, txtCaraPosition-1 ));
									String merge2 = text.substring(txtCaraPosition, textArea.getText().length());
									
									textArea.setText(merge1 + merge2);
						        	
						        	// This scan compares every pair of entries in this list, the
						        	// edited one with its new text. Finding a match sets insertIdx
						        	// to 2, which blocks the commit below and makes Add show the
						        	// duplicate message.
						        	insertIdx = 0;
						        	// The break leaves only the inner loop. Nothing inside the
						        	// loops resets insertIdx, so once it becomes 2 it stays 2 for
						        	// the rest of the scan.
						        	for(int i = 0; i < arrayListCommentItems.size(); ++i) {
										for(int j = 0; j < arrayListCommentItems.size(); ++j) {
											if(i != j) {
												// Position index is read from the TextArea and every
												// other position from the list. For example, with
												// items ["x", "y"] and row 1 edited to "x", i=0 and
												// j=1 compare "x" with "x" and set insertIdx to 2.
												if((i == index ? textArea.getText() : arrayListCommentItems.get(i)).equals(j == index ? textArea.getText() : arrayListCommentItems.get(j))) {
													insertIdx = 2;
													break;
												}
											}
										}
									}
									
									if(insertIdx != 2) {
										// The edited text is written back into the backing list
										// only when the scan found no duplicate. It is saved to disk
										// only if no list holds a duplicate.
										arrayListCommentItems.set(index, textArea.getText());
								        textArea.setId("text_committed");
								        textArea.setStyle("-fx-background-color: null;");
								        textArea.setEditable(false);
								        insertIdx = 0;
								        // editIdx 1 makes later re-renders draw this row as
								        // committed, even though selectedIdx still points at it.
								        editIdx = 1;
										
										if(!duplicate_value_check()) {
											save_propertise();
										}
									}
						        } else
									textArea.appendText(System.getProperty("line.separator"));
					        }
					    }
					});
					
					
					
					// 클릭 이벤트 처리
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent mouseEvent) {
							// The click selects the row in the list's selection model, which Add,
							// Delete and Edit later read.
							comment_listView.getSelectionModel().select(index);
							focusedNode = "comment";
							
							// Clicking a row other than the one being edited commits the edited
							// row and the clicked one and marks editing as finished before
							// selection moves.
							if(!index.equals(selectedIdx)) {
								// The row left in edit mode keeps the text typed into it, unless another row
								// holds that text.
								if(editIdx == 0 && selectedIdx != null && selectedIdx >= 0 && selectedIdx < arrayListCommentItems.size()
										&& !arrayListCommentItems.contains(commentTextareaList.get(selectedIdx).getText()))
									arrayListCommentItems.set(selectedIdx, commentTextareaList.get(selectedIdx).getText());
								// editIdx 1 ends edit mode for the whole list, so the clicked row
								// is drawn read-only.
								editIdx = 1;
								// The clicked row's TextArea text is copied back into its entry;
								// for a read-only row this is normally the text updateItem already
								// gave it.
								arrayListCommentItems.set(index, commentTextareaList.get(index).getText());
								insertIdx = 0;
								if(!duplicate_value_check())
									save_propertise();
							}

							// Comment rows react to clicks from any mouse button, but only a
							// primary double-click inserts, and it always targets menu number 4
							// regardless of insertMenu.
							if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2) {
								commentSetting(textArea.getText(), 4);
							}		
						}
					});
					
					// A new HBox wraps the same TextArea on every update. JavaFX removes a node
					// from its previous parent when it is added to another, so the TextArea moves
					// into this cell's HBox.
					HBox hbox = new HBox(); 
					hbox.getChildren().add(textArea); 
					hbox.setSpacing(10); 
					hbox.setAlignment(Pos.CENTER_LEFT); 
					setGraphic(hbox);
				}
			}
		});
// --------------------------------------------------------------------------------------------------------------------------------------------------------
		breast_listView.setCellFactory(arrayListBreastItem -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty); 
				if(empty) { 
					HBox hbox = new HBox(); 
					setGraphic(hbox);
					
				} else {
					Integer index = arrayListBreastItems.indexOf(name);
					
					TextArea textArea = breastTextareaList.get(index);
					textArea.setText(arrayListBreastItems.get(index));
					
					if (!index.equals(selectedIdx)) {
						textArea.setId("text_committed");
						textArea.setStyle("-fx-background-color: null;");
						textArea.setEditable(false);
					}
					else {
						if(editIdx == 0) {
							textArea.setId("text_edit");
							textArea.setStyle("-fx-background-color: yellow;");
							textArea.setEditable(true);
						}
						else {
							textArea.setId("text_committed");
							textArea.setStyle("-fx-background-color: null;");
							textArea.setEditable(false);
						}
					}
					
					textArea.setWrapText(true);
					// 93% of the list width, read at each update as in the comment list.
					textArea.setPrefWidth(breast_listView.getWidth()*0.93);
					
					String[] textAreaLine = textArea.getText().split("\\n");	// Text 내의 줄
					textArea.setPrefRowCount(textAreaLine.length);				// 줄 수에 맞춰서 높이 설정
					
					// Key Event
					textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
					    @Override
					    public void handle( KeyEvent event ) {
					    	if( event.getCode() == KeyCode.ENTER && textArea.isEditable()) {
					        	event.consume();
					        	
					        	if(!event.isShiftDown()) {
					        		// Recorded so that Add and Delete act on the breast list after
					        		// an Enter commit.
					        		focusedNode = "breast";
					        		int txtCaraPosition = textArea.getCaretPosition();
									String text = textArea.getText();
									String merge1 = text.substring(0, Math.max(0, txtCaraPosition-1 ));
									String merge2 = text.substring(txtCaraPosition, textArea.getText().length());
									
									textArea.setText(merge1 + merge2);
									
									insertIdx = 0;
									// Same pairwise scan as in the comment list, with the edited
									// row's new text standing in for its stored entry.
									for(int i = 0; i < arrayListBreastItems.size(); ++i) {
										for(int j = 0; j < arrayListBreastItems.size(); ++j) {
											if(i != j) {
												if((i == index ? textArea.getText() : arrayListBreastItems.get(i)).equals(j == index ? textArea.getText() : arrayListBreastItems.get(j))) {
													insertIdx = 2;
													break;
												}
											}
										}
									}
									
									if(insertIdx != 2) {
										// The new text goes into the backing list only when no
										// other breast entry has the same text.
										arrayListBreastItems.set(index, textArea.getText());
										textArea.setId("text_committed");
										textArea.setStyle("-fx-background-color: null;");
										textArea.setEditable(false);
										insertIdx = 0;
										editIdx = 1;
										
										if(!duplicate_value_check()) {
											save_propertise();
										}
									}
					        	} else
					        		textArea.appendText(System.getProperty("line.separator"));
					        }
					    }
					});
					
					
					
					// 클릭 이벤트 처리
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent mouseEvent) {
							// Only a primary-button click changes the selection or commits; a
							// secondary click does nothing here.
							if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
								breast_listView.getSelectionModel().select(index);
								focusedNode = "breast";
								
								// As in the comment list, leaving a row that is being edited
								// commits it, unless another entry already holds the same text.
								if(!index.equals(selectedIdx)) {
									// The row left in edit mode keeps the text typed into it, unless another row
									// holds that text.
									if(editIdx == 0 && selectedIdx != null && selectedIdx >= 0 && selectedIdx < arrayListBreastItems.size()
											&& !arrayListBreastItems.contains(breastTextareaList.get(selectedIdx).getText()))
										arrayListBreastItems.set(selectedIdx, breastTextareaList.get(selectedIdx).getText());
									editIdx = 1;
									arrayListBreastItems.set(index, breastTextareaList.get(index).getText());
									insertIdx = 0;
									if(!duplicate_value_check())
										save_propertise();
								}
								
								if (mouseEvent.getClickCount() == 2) {
									// Inserts into the menu number last passed to setInsertText,
									// which starts at 0 if that method is never called.
									commentSetting(textArea.getText(), insertMenu);
								}
							}
						}
					});
					
					HBox hbox = new HBox(); 
					hbox.getChildren().add(textArea); 
					hbox.setSpacing(10); 
					hbox.setAlignment(Pos.CENTER_LEFT); 
					setGraphic(hbox);
				}
			}
		});
// --------------------------------------------------------------------------------------------------------------------------------------------------------
		
		axilla_listView.setCellFactory(arrayListAxillaItem -> new ListCell<String>() {
			@Override
			public void updateItem(String name, boolean empty) {
				super.updateItem(name, empty); 
				if(empty) { 
					HBox hbox = new HBox(); 
					setGraphic(hbox); 
				} else {
					Integer index = arrayListAxillaItems.indexOf(name);
					
					TextArea textArea = axillaTextareaList.get(index);
					textArea.setText(arrayListAxillaItems.get(index));
					
					if (!index.equals(selectedIdx)) {
						textArea.setStyle("-fx-background-color: null;");
						textArea.setId("text_committed");
						textArea.setEditable(false);
					} else {
						// In edit mode no style is set here, so the row keeps whatever inline
						// style it had before.
						if(editIdx == 0) {
							textArea.setId("text_edit");
							textArea.setEditable(true);
						} else {
							textArea.setStyle("-fx-background-color: null;");
							textArea.setId("text_committed");
							textArea.setEditable(false);
						}
					}
					
					textArea.setWrapText(true);
					// 93% of the list width, read each time the cell updates.
					textArea.setPrefWidth(axilla_listView.getWidth()*0.93);
					
					String[] textAreaLine = textArea.getText().split("\\n");	// Text 내의 줄
					textArea.setPrefRowCount(textAreaLine.length);				// 줄 수에 맞춰서 높이 설정
					
					// Key Event
					textArea.setOnKeyPressed(new EventHandler<KeyEvent>() {
					    @Override
					    public void handle( KeyEvent event ) {
					    	// The event is not consumed in this list, so Enter continues to any
					    	// other handlers after this one.
					    	if( event.getCode() == KeyCode.ENTER && textArea.isEditable()) {
					        	
					        	if(!event.isShiftDown()) {
					        		// Marks axilla as the list that Add and Delete will act on.
					        		focusedNode = "axilla";
					        		int txtCaraPosition = textArea.getCaretPosition();
									String text = textArea.getText();
									String merge1 = text.substring(0, Math.max(0, txtCaraPosition-1 ));
									String merge2 = text.substring(txtCaraPosition, textArea.getText().length());
									
									textArea.setText(merge1 + merge2);
					        		
									insertIdx = 0;
									// Pairwise duplicate scan over the axilla entries, using the
									// edited row's current text for its own position.
									for(int i = 0; i < arrayListAxillaItems.size(); ++i) {
										for(int j = 0; j < arrayListAxillaItems.size(); ++j) {
											if(i != j) {
												if((i == index ? textArea.getText() : arrayListAxillaItems.get(i)).equals(j == index ? textArea.getText() : arrayListAxillaItems.get(j))) {
													insertIdx = 2;
													break;
												}
											}
										}
									}
									
									if(insertIdx != 2) {
										// Written back only when the scan found no matching axilla
										// entry.
										arrayListAxillaItems.set(index, textArea.getText());
										textArea.setId("text_committed");
										textArea.setStyle("-fx-background-color: null;");
										textArea.setEditable(false);
										insertIdx = 0;
										editIdx = 1;
										
										if(!duplicate_value_check()) {
											save_propertise();
										}
									}
					        	} else
					        		textArea.appendText(System.getProperty("line.separator"));
					        }
					    }
					});
					
					
					
					// 클릭 이벤트 처리
					textArea.setOnMouseClicked(new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent mouseEvent) {
							if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
								axilla_listView.getSelectionModel().select(index);
								focusedNode = "axilla";
								
								// Leaving an edited row commits its text if no other axilla entry
								// holds the same text, then commits the clicked row.
								if(!index.equals(selectedIdx)) {
									// The row left in edit mode keeps the text typed into it, unless another row
									// holds that text.
									if(editIdx == 0 && selectedIdx != null && selectedIdx >= 0 && selectedIdx < arrayListAxillaItems.size()
											&& !arrayListAxillaItems.contains(axillaTextareaList.get(selectedIdx).getText()))
										arrayListAxillaItems.set(selectedIdx, axillaTextareaList.get(selectedIdx).getText());
									editIdx = 1;
									arrayListAxillaItems.set(index, axillaTextareaList.get(index).getText());
									insertIdx = 0;
									if(!duplicate_value_check())
										save_propertise();
								}
								
								if (mouseEvent.getClickCount() == 2) {
									// Uses insertMenu, as the breast list does.
									commentSetting(textArea.getText(), insertMenu);
								}
							}
						}
					});
					
					HBox hbox = new HBox(); 
					hbox.getChildren().add(textArea); 
					hbox.setSpacing(10); 
					hbox.setAlignment(Pos.CENTER_LEFT); 
					setGraphic(hbox);
				}
			}
		});
		
		// focusedNode starts as "comment" and changes whenever a list gains focus, so Add, Delete
		// and Edit act on the list that had focus last.
		comment_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
		    if(comment_listView.isFocused()) {
		    	focusedNode = "comment";
		    }
		});

		breast_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
		    if(breast_listView.isFocused()) {
		    	focusedNode = "breast";
		    }
		});

		axilla_listView.focusedProperty().addListener((observable, oldValue, newValue) -> {
		    if(axilla_listView.isFocused()) {
		    	focusedNode = "axilla";
		    }
		});
		
		/** Add Comment */
		add_comment_btn.setOnAction(e -> {
			// The first block sets insertIdx from the contents of the focused list; the second
			// block uses it to add a row or show a warning.
			log.trace("focusedNode: " + focusedNode);
			
			if(focusedNode.equals("comment")) {
				// When the list is empty the loop below does not run, so insertIdx is set to 0
				// here.
				if(arrayListCommentItems.size() < 1 || arrayListCommentItems == null) {
					insertIdx = 0;
				}
				// The loop ends with insertIdx 1 if some entry is exactly "Added" and with 0
				// otherwise, replacing any earlier value.
				for(int i = 0; i < arrayListCommentItems.size(); ++i) {
					if(arrayListCommentItems.get(i).equals("Added")) {
						insertIdx = 1;
						break;
					} else {
						insertIdx = 0;
					} 
				}
			} else if(focusedNode.equals("breast")) {
				
				if(arrayListBreastItems.size() < 1 || arrayListBreastItems == null) {
					insertIdx = 0;
				}
				for(int i = 0; i < arrayListBreastItems.size(); ++i) {
					if(arrayListBreastItems.get(i).equals("Added")) {
						insertIdx = 1;
						break;
					} else {
						insertIdx = 0;
					}
				}
			} else if(focusedNode.equals("axilla")) {
				if(arrayListAxillaItems.size() < 1 || arrayListAxillaItems == null) {
					insertIdx = 0;
				}
				
				for(int i = 0; i < arrayListAxillaItems.size(); ++i) {
					if(arrayListAxillaItems.get(i).equals("Added")) {
						insertIdx = 1;
						break;
					} else {
						insertIdx = 0;
					}
				}
			}
			
			if(insertIdx == 0) {
				SimpleDateFormat format1 = new SimpleDateFormat("yyMMdd_HHmmss");
				Date time = new Date();
				
				format1.format(time);
	
				if(focusedNode.equals("comment")) {
					// With a row selected, "Added" is inserted at that row's index and pushes the
					// row down; for example, [a, b, c] with b selected becomes [a, Added, b, c]
					// with selectedIdx 1.
					if(comment_listView.getSelectionModel().getSelectedItem() != null) {
						
						String item = comment_listView.getSelectionModel().getSelectedItem();
						
						// Comment 존재할 경우
						selectedIdx = arrayListCommentItems.indexOf(item);
						// Clearing the items and setting them again makes every cell run
						// updateItem, which restyles the rows against the new selectedIdx.
						comment_listView.setItems(null);
						
						TextArea textArea = new TextArea();
						// The new TextArea goes at the end of the parallel list even when the
						// entry is inserted mid-list. This works because updateItem rewrites each
						// TextArea's text from the entry at the same index, so the TextAreas are
						// interchangeable.
						commentTextareaList.add(textArea);
						
						arrayListCommentItems.add(selectedIdx, "Added");			// 선택된 item에 'Added' 삽입.
						
						comment_listView.setItems(arrayListCommentItems);
						comment_listView.getSelectionModel().select(selectedIdx);
					} else {
						
						// With nothing selected, the entry is appended and selectedIdx becomes the
						// old size, which is the new last index; that row is the editable one.
						selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						
						arrayListCommentItems.add(selectedIdx, "Added");			// 리스트 끝에 'Added' 추가.
						
						comment_listView.setItems(arrayListCommentItems);			// comment list entire view
					}
				} else if(focusedNode.equals("breast")) {
					if(breast_listView.getSelectionModel().getSelectedItem() != null) {
						
						String item = breast_listView.getSelectionModel().getSelectedItem();
						
						// Breast 존재할 경우
						selectedIdx = arrayListBreastItems.indexOf(item);
						// Reset so the breast cells re-render, and the new row at selectedIdx is
						// drawn in edit mode.
						breast_listView.setItems(null);
						
						TextArea textArea = new TextArea();
						breastTextareaList.add(textArea);
						
						arrayListBreastItems.add(selectedIdx, "Added");			// 선택된 item에 'Added' 삽입.
						
						breast_listView.setItems(arrayListBreastItems);
						breast_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListBreastItems.size();
						breast_listView.setItems(null);
						TextArea textArea = new TextArea();
						breastTextareaList.add(textArea);
						arrayListBreastItems.add(selectedIdx, "Added");			// 리스트 끝에 'Added' 추가.
						
						breast_listView.setItems(arrayListBreastItems);			// breast list entire view
					}
				} else if(focusedNode.equals("axilla")) {
					if(axilla_listView.getSelectionModel().getSelectedItem() != null) {
						
						String item = axilla_listView.getSelectionModel().getSelectedItem();
						
						// Axilla 존재할 경우
						selectedIdx = arrayListAxillaItems.indexOf(item);
						// Reset so the axilla cells re-render against the new selectedIdx.
						axilla_listView.setItems(null);
						
						TextArea textArea = new TextArea();
						axillaTextareaList.add(textArea);
						
						arrayListAxillaItems.add(selectedIdx, "Added");			// 선택된 item에 'Added' 삽입.
						
						axilla_listView.setItems(arrayListAxillaItems);
						axilla_listView.getSelectionModel().select(selectedIdx);
					} else {
						selectedIdx = arrayListAxillaItems.size();
						axilla_listView.setItems(null);
						TextArea textArea = new TextArea();
						axillaTextareaList.add(textArea);
						
						arrayListAxillaItems.add(selectedIdx, "Added");			// 리스트 끝에 'Added' 추가.
						
						axilla_listView.setItems(arrayListAxillaItems);			// axilla list entire view
					}
				} else {
					// comment_listView Default
					if(comment_listView.getSelectionModel().getSelectedItem() != null) {
						String item = comment_listView.getSelectionModel().getSelectedItem();
						
						// Comment 존재할 경우
						selectedIdx = arrayListCommentItems.indexOf(item);
						axilla_listView.setItems(null);
						
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						
						arrayListCommentItems.add(selectedIdx, "Added ");			// 선택된 item에 'Added' 삽입.
						
						comment_listView.setItems(arrayListCommentItems);
						comment_listView.getSelectionModel().select(selectedIdx);
					} else {
						
						selectedIdx = arrayListCommentItems.size();
						comment_listView.setItems(null);
						TextArea textArea = new TextArea();
						commentTextareaList.add(textArea);
						
						arrayListCommentItems.add(selectedIdx, "Added ");			// 리스트 끝에 'Added' 추가.
						
						comment_listView.setItems(arrayListCommentItems);			// comment list entire view
					}
				}
				// editIdx 0 puts the new row into edit mode. The next Add recomputes insertIdx
				// from the list, so what actually blocks a second Add is the "Added" entry itself,
				// until its text is changed.
				editIdx = 0;
				insertIdx = 1;
				// The placeholder is saved to the file as well, provided no list holds duplicate
				// text.
				if(!duplicate_value_check())
					save_propertise();
			} else if(insertIdx == 1) {
				// The warning is shown in red and cleared by the timer below.
				systemMessage.setText("기존에 추가하고 수정 안 한 'Added'를 편집해 주세요");
				systemMessage.setStyle("-fx-text-fill: red;");
				// The warning clears itself after 3000 ms. The clear is posted with
				// Platform.runLater because the label may only be changed on the JavaFX thread. The
				// pool ends once it has run.
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							Platform.runLater(new Runnable() {
								public void run() {
									systemMessage.setText("");
									systemMessage.setStyle("");
								}
							});
						} catch(Exception e){
						}
					}
				};
				// shutdown right after schedule still lets the delayed task run, because a
				// scheduled pool keeps existing delayed tasks after shutdown by default; no new
				// tasks can be added.
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
				service.shutdown();
			} else if(insertIdx == 2) {
				systemMessage.setText(" \u63f7         \u59d1                 \u6c42 ");
				systemMessage.setStyle("-fx-text-fill: red;");
				// Clears the message after 3000 ms through the JavaFX thread, the same way as the
				// branch above.
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							Platform.runLater(new Runnable() {
								public void run() {
									systemMessage.setText("");
									systemMessage.setStyle("");
								}
							});
						} catch(Exception e){
						}
					}
				};
				ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
				service.schedule(runnable, 3000, TimeUnit.MILLISECONDS);
				service.shutdown();
			}
		});

		// Removes the selected entry from the focused list; with nothing selected the list stays as
		// it is. Any exception inside the try clears the entire list.
		delete_comment_btn.setOnMouseClicked(e -> {
			log.trace("selectedIdx: " + selectedIdx);
	
			// focusedNode is only ever given the same string literals, and string literals are
			// interned, so comparing with == matches here.
			if(focusedNode == "comment") {
				try {
					String item = comment_listView.getSelectionModel().getSelectedItem();
					// selectedIdx becomes the index of the entry being removed, or -1 if nothing
					// is selected.
					selectedIdx = arrayListCommentItems.indexOf(item);
					// getSelectedIndex is -1 when nothing is selected, and then nothing is
					// removed. Only the entry is removed; its TextArea stays in the parallel list.
					if(comment_listView.getSelectionModel().getSelectedIndex() >= 0)
						arrayListCommentItems.remove(comment_listView.getSelectionModel().getSelectedIndex());
					
					// Setting the items to null and back makes the cells re-render without the
					// removed entry.
					comment_listView.setItems(null);												// 현재 리스트내의 아이템 제거
					comment_listView.setItems(arrayListCommentItems);								// 남은 아이템들 다시 추가
					comment_listView.getSelectionModel().select(comment_listView.getSelectionModel().getSelectedIndex());					// 선택된 리스트뷰의 index를 보여줌
				} catch (Exception ex) {
					arrayListCommentItems.clear();													// 모든 아이템 제거
					comment_listView.setItems(null);												// 현재 리스트내의 아이템 제거
				}
			} else if(focusedNode == "breast") {
				try {
					String item = breast_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListBreastItems.indexOf(item);
					if(breast_listView.getSelectionModel().getSelectedIndex() >= 0)
						arrayListBreastItems.remove(breast_listView.getSelectionModel().getSelectedIndex());
					
					breast_listView.setItems(null);													// 현재 리스트내의 아이템 제거
					breast_listView.setItems(arrayListBreastItems);									// 남은 아이템들 다시 추가
					breast_listView.getSelectionModel().select(breast_listView.getSelectionModel().getSelectedIndex());			// 선택된 리스트뷰의 index를 보여줌
				} catch (Exception ex) {
					arrayListBreastItems.clear();													// 모든 아이템 제거
					breast_listView.setItems(null);													// 현재 리스트내의 아이템 제거
				}
			} else if(focusedNode == "axilla") {
				try {
					String item = axilla_listView.getSelectionModel().getSelectedItem();
					selectedIdx = arrayListAxillaItems.indexOf(item);
					if(axilla_listView.getSelectionModel().getSelectedIndex() >= 0)
						arrayListAxillaItems.remove(axilla_listView.getSelectionModel().getSelectedIndex());
					
					axilla_listView.setItems(null);													// 현재 리스트내의 아이템 제거
					axilla_listView.setItems(arrayListAxillaItems);									// 남은 아이템들 다시 추가
					axilla_listView.getSelectionModel().select(axilla_listView.getSelectionModel().getSelectedIndex());					// 선택된 리스트뷰의 index를 보여줌
				} catch (Exception ex) {
					arrayListAxillaItems.clear();													// 모든 아이템 제거
					axilla_listView.setItems(null);													// 현재 리스트내의 아이템 제거
				}
			}
			
			// The deletion reaches the file only when no list holds duplicate text.
			if(!duplicate_value_check())
				save_propertise();
		});

		// Puts the selected row of the focused list into edit mode. With nothing selected,
		// indexOf(null) gives -1, no row matches selectedIdx, and every row stays read-only.
		edit_comment_btn.setOnMouseClicked(e -> {
			if(focusedNode == "comment") {
				String item = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(item);
				editIdx = 0;
				// The reset makes updateItem run again, and that is what turns the row yellow and
				// editable.
				comment_listView.setItems(null);												// 현재 리스트내의 아이템 제거
				comment_listView.setItems(arrayListCommentItems);									// 아이템들 다시 추가
				comment_listView.getSelectionModel().select(selectedIdx);					// 선택된 리스트뷰의 index를 보여줌
			} else if(focusedNode == "breast") {
				String item = breast_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListBreastItems.indexOf(item);
				editIdx = 0;
				breast_listView.setItems(null);													// 현재 리스트내의 아이템 제거
				breast_listView.setItems(arrayListBreastItems);									// 아이템들 다시 추가
				breast_listView.getSelectionModel().select(selectedIdx);			// 선택된 리스트뷰의 index를 보여줌
			} else if(focusedNode == "axilla") {
				String item = axilla_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListAxillaItems.indexOf(item);
				editIdx = 0;
				axilla_listView.setItems(null);													// 현재 리스트내의 아이템 제거
				axilla_listView.setItems(arrayListAxillaItems);									// 아이템들 다시 추가
				axilla_listView.getSelectionModel().select(selectedIdx);			// 선택된 리스트뷰의 index를 보여줌
			} else {
				String item = comment_listView.getSelectionModel().getSelectedItem();
				selectedIdx = arrayListCommentItems.indexOf(item);
				editIdx = 0;
				comment_listView.setItems(null);												// 현재 리스트내의 아이템 제거
				comment_listView.setItems(arrayListCommentItems);									// 아이템들 다시 추가
				comment_listView.getSelectionModel().select(selectedIdx);					// 선택된 리스트뷰의 index를 보여줌
			}
	
		});

		// Submit saves even when a list holds duplicates, then closes the window.
		submit_btn.setOnMouseClicked(event -> {
			try {
				save_propertise();
				Stage stage = (Stage)submit_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		
		// Closes without saving; changes that were already saved on commit, add or delete stay in
		// the file.
		cancel_btn.setOnMouseClicked(event -> {
			try {
				Stage stage = (Stage)cancel_btn.getScene().getWindow();
				stage.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Empties the status label and removes its red style, the same as the timed clear after the
	 * Add warning.
	 */
	public void system_message_clear() {
		systemMessage.setText("");
		systemMessage.setStyle("");
	}

	/**
	 * Rewrites the whole file from the three lists. Keys are the prefix type01_, type02_ or
	 * type03_ plus a zero-padded three-digit index, so that sorting keys in setList restores list
	 * order while indexes stay in 0 to 999.
	 */
	public void save_propertise() {
		String path = "config";
        File folder = new File(path);
    	// If directory not exists -> create new
        if (!folder.exists()) {
        	folder.mkdirs();
        }
		// FileOutputStream truncates the file, so entries removed from the lists also disappear
		// from the file.
		try (OutputStream output = new FileOutputStream("config/config.properties")){
			Properties prop = new Properties();
			
			for(int i = 0; i < arrayListCommentItems.size(); ++i) {
				prop.setProperty("type01_" + String.format("%03d", i), arrayListCommentItems.get(i));
			}
			
			for(int i = 0; i < arrayListBreastItems.size(); ++i) {
				prop.setProperty("type02_" + String.format("%03d", i), arrayListBreastItems.get(i));
			}
			
			for(int i = 0; i < arrayListAxillaItems.size(); ++i) {
				prop.setProperty("type03_" + String.format("%03d", i), arrayListAxillaItems.get(i));
			}
			
			// Properties.store writes a timestamp comment line; the key order inside the file is
			// not guaranteed, and setList sorts the keys to restore the order.
			prop.store(output, null);
		} catch (IOException io) {
			io.printStackTrace();
		}
	}
	
	/**
	 * Loads the file into the three lists, creating the folder and an empty file first if they are
	 * missing. Entries are added to whatever the lists already hold, and text a list already
	 * contains is skipped.
	 */
	public void setList() {
		Map<String, String> propMap = new HashMap<String, String>();
		String path = "config";
        File folder = new File(path);
        // If directory not exists -> create new
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        File config = new File(path + "/" + "config.properties");
        if (!config.exists()) {
        	try {
				config.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
		
		try (InputStream input = new FileInputStream("config/config.properties")) {
			Properties prop = new Properties();
			// load a properties file
			prop.load(input);
			// The properties are copied into a HashMap so the keys can be sorted; for example,
			// type01_002 sorts after type01_001 and before type02_000.
			prop.forEach((key,value) -> {
				String strValue = value.toString();
				propMap.put(key.toString(), strValue);
			});
			
			
			Object[] mapkey = propMap.keySet().toArray();
			Arrays.sort(mapkey);
			
			
				
				
				for(int i = 0; i < mapkey.length; i++) {
					// Three TextAreas are created for each key, but at most one is kept, in the
					// list that the entry joins.
					TextArea commentTextarea = new TextArea();
					TextArea breastTextarea = new TextArea();
					TextArea axillaTextarea = new TextArea();
					
					String nKey = (String)mapkey[i];

					// Only keys of at least six characters are checked, and they are sent to a
					// list by their first six characters.
					if(nKey.length() > 5) {
						if(nKey.substring(0, 6).equals("type01")) {
							if(!arrayListCommentItems.contains(propMap.get(nKey))) {
								arrayListCommentItems.add(propMap.get(nKey));
								commentTextareaList.add(commentTextarea);
							}
						} else if(nKey.substring(0, 6).equals("type02")) {
							if(!arrayListBreastItems.contains(propMap.get(nKey))) {
								arrayListBreastItems.add(propMap.get(nKey));
								breastTextareaList.add(breastTextarea);
							}
						} else if(nKey.substring(0, 6).equals("type03")) {
							if(!arrayListAxillaItems.contains(propMap.get(nKey))) {
								arrayListAxillaItems.add(propMap.get(nKey));
								axillaTextareaList.add(axillaTextarea);
							}
						}	
					} 

					// A key whose first character is a digit goes into the comment list without
					// the contains check used above.
					if(nKey.substring(0, 1).matches("\\d*(\\.\\d+)?")){
						
						arrayListCommentItems.add(propMap.get(nKey));
						commentTextareaList.add(commentTextarea);
					}
				}
				
			// The views are bound directly to the backing lists, so later changes to a list show
			// up in its view.
			comment_listView.setItems(arrayListCommentItems);									// 리스트 아이템 설정
			breast_listView.setItems(arrayListBreastItems);									// 리스트 아이템 설정
			axilla_listView.setItems(arrayListAxillaItems);									// 리스트 아이템 설정
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Walks each list from the end and removes an entry if another entry equals it, which keeps
	 * the earliest copy. For example, [a, a, a] becomes [a, a] and then [a]. The TextArea lists
	 * are not changed.
	 */
	public void duplicate_value_delete() {
		boolean result = false;
		
		for(int i = arrayListCommentItems.size() - 1; i >= 0 ; --i) {
			result = false;
			for(int j = 0; j < arrayListCommentItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListCommentItems.get(i);
					String checkText = arrayListCommentItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}                        					   
			}
			if(result) {
				arrayListCommentItems.remove(i);
			}
		}
		
		for(int i = arrayListBreastItems.size() - 1; i >= 0 ; --i) {
			result = false;
			for(int j = 0; j < arrayListBreastItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListBreastItems.get(i);
					String checkText = arrayListBreastItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}                        					   
			}
			if(result) {
				arrayListBreastItems.remove(i);
			}
		}
		
		for(int i = arrayListAxillaItems.size() - 1; i >= 0 ; --i) {
			result = false;
			for(int j = 0; j < arrayListAxillaItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListAxillaItems.get(i);
					String checkText = arrayListAxillaItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break;
					}
				}                        					   
			}
			if(result) {
				arrayListAxillaItems.remove(i);
			}
		}
	}
	
	/**
	 * Returns true when any of the three lists holds two equal entries. Each labeled break stops
	 * the scan of its list at the first match, and result is never reset, so a match in an earlier
	 * list is still reported after the later lists are scanned.
	 */
	public boolean duplicate_value_check() {
		boolean result = false;
		
		comment_1:
		for(int i = 0; i < arrayListCommentItems.size(); ++i) {
			comment_2:
			for(int j = 0; j < arrayListCommentItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListCommentItems.get(i);
					String checkText = arrayListCommentItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break comment_2;
					}
				}
			}
			if(result) {
				break comment_1;
			}
		}
		
		breast_1:
		for(int i = 0; i < arrayListBreastItems.size(); ++i) {
			breast_2:
			for(int j = 0; j < arrayListBreastItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListBreastItems.get(i);
					String checkText = arrayListBreastItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break breast_2;
					}
				} 
			}
			if(result) {
				break breast_1;
			}
		}

		axilla_1:
		for(int i = 0; i < arrayListAxillaItems.size(); ++i) {
			axilla_2:
			for(int j = 0; j < arrayListAxillaItems.size(); ++j) {
				if(i != j) {
					String baseText = arrayListAxillaItems.get(i);
					String checkText = arrayListAxillaItems.get(j);
					
					if(baseText.equals(checkText)) {
						result = true;
						break axilla_2;
					}
				} 
			}
			if(result) {
				break axilla_1;
			}
		}
			
		return result;
	}
	
	/**
	 * SmartReport Comment Input: adds the phrase, on a line of its own, to the parent report's
	 * field of menu number menuNum (0 right breast, 1 left breast, 2 right axilla, 3 left axilla,
	 * 4 comment).
	 */
	public void commentSetting(String commentMsg, int menuNum) {
		
		log.trace("insertMenu: " + menuNum);
		// A line separator is added only when the field already has text; for example, an empty
		// field becomes "abc", while "x" becomes "x", a line break, then "abc".
		TextInputControl field = parent.field(menuNum);
		field.appendText(field.getText().isEmpty() ? commentMsg : System.lineSeparator() + commentMsg);
	}
}
