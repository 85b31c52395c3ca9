/*
 * Holds a key code and three modifier flags, fixed when it is built; toString turns them into the
 * settings text.
 */
package elbelor.cmn;

import javafx.scene.input.KeyCode;

/**
 * A key with its modifiers, written as settings text such as "F2" or "Shift+F3".
 */
public class Hotkey {
    private final KeyCode key;
    private final boolean ctrl;
    private final boolean alt;
    private final boolean shift;

    public Hotkey(KeyCode key) {
        // A key alone has no modifiers.
        this(key, false, false, false);
    }

    public Hotkey(KeyCode key, boolean ctrl, boolean alt, boolean shift) {
        this.key = key;
        this.ctrl = ctrl;
        this.alt = alt;
        this.shift = shift;
    }

    @Override
    public String toString() {
        // Modifiers always come in the order Ctrl, Alt, Shift before the key's name, so Ctrl and
        // Shift with F3 give "Ctrl+Shift+F3".
        StringBuilder sb = new StringBuilder();
        if (ctrl) sb.append("Ctrl+");
        if (alt) sb.append("Alt+");
        if (shift) sb.append("Shift+");
        return sb.append(key.getName()).toString();
    }
}
