// Stand-in for the game's key binding (not the real game): each press of its key is counted.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    private final String translationKey;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.code = code;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public String getTranslationKey() { return translationKey; }
    public int getCode() { return code; }

    /** The game's bindings, as KeyBindingHelper adds them. */
    public static List<class_304> bindings() { return BINDINGS; }

    /** A press of the key with this GLFW code. */
    public static void press(int code) {
        for (class_304 binding : BINDINGS) {
            if (binding.code == code) binding.timesPressed++;
        }
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }
    }
}
