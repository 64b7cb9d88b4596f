// Stand-in for the game's draw context (not the real game): prints and keeps the text drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> lines = new ArrayList<>();

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        lines.add(text);
        System.out.println("  " + text);
    }
}
