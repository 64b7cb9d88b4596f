// Stand-in for the game's text field widget (not the real game).
package net.minecraft;

public class class_342 {
    private final class_2561 hint;
    private String text = "";
    private int maxLength = 32;
    private boolean focused;

    /**
     * Position and size are ignored here, unlike the game's widget, which keeps them.
     */
    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 hint) {
        this.hint = hint;
    }

    public void method_1880(int maxLength) { this.maxLength = maxLength; }
    public void method_25365(boolean focused) { this.focused = focused; }
    public String method_1882() { return text; }

    public void setText(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public String toString() {
        return "[field" + (focused ? ", focused" : "") + "] " + (text.isEmpty() ? "(" + hint.getString() + ")" : text);
    }
}
