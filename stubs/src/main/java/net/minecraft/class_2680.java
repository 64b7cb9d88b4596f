// Stand-in for the game's block state (not the real game).
package net.minecraft;

public record class_2680(class_2248 block, boolean solid) {
    public static final class_2680 AIR = new class_2680(new class_2248(), false);

    public boolean method_51367() { return solid; }
    public class_2248 method_26204() { return block; }
}
