// Stand-in for the game's button widget (not the real game).
package net.minecraft;

public class class_4185 {
    private final class_2561 label;
    private final class_4241 onPress;

    private class_4185(class_2561 label, class_4241 onPress) {
        this.label = label;
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 label, class_4241 onPress) { return new class_7840(label, onPress); }

    public void press() { onPress.method_25306(this); }

    @Override
    public String toString() { return "[button] " + label.getString(); }

    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    public static class class_7840 {
        private final class_2561 label;
        private final class_4241 onPress;

        class_7840(class_2561 label, class_4241 onPress) {
            this.label = label;
            this.onPress = onPress;
        }

        /**
         * Ignores position and size, unlike the game's builder, which gives them to the built
         * button.
         */
        public class_7840 method_46434(int x, int y, int width, int height) { return this; }

        public class_4185 method_46431() { return new class_4185(label, onPress); }
    }
}
