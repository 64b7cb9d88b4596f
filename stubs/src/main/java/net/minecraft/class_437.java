// Stand-in for the game's screen (not the real game): holds its widgets and renders them as text.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    public class_310 field_22787;
    public class_327 field_22793;
    public int field_22789;
    public int field_22790;
    public final List<Object> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {}

    /** What the client does on opening a screen: client, size and text renderer, then init. */
    public void open(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = new class_327();
        field_22789 = width;
        field_22790 = height;
        widgets.clear();
        method_25426();
    }

    protected void method_25426() {}

    public void method_25393() {}

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (Object widget : widgets) {
            context.method_51433(field_22793, widget.toString(), 0, 0, 0xFFFFFF, false);
        }
    }

    protected <T> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }
}
