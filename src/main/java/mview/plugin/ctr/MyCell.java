/*
 * Table cell that shows its item as text, casting it to String, in 18-point Verdana; an empty cell
 * shows "".
 */
package mview.plugin.ctr;

import javafx.scene.control.TableCell;
import javafx.scene.text.Font;

class MyCell<M, E> extends TableCell<M, E>{ 

    @Override 
    protected void updateItem ( E item, boolean empty )  { 
        super.updateItem(item, empty); 
 
        setText( empty ? "" : (String)item ); 

        if (!empty)  { 
            setFont(Font.font("Verdana", 18));
        } 
    } 
}
