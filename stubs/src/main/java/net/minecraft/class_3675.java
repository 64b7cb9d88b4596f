// Stand-in for the game's input utilities (not the real game): the input types.
package net.minecraft;

public class class_3675 {
    public enum class_307 { field_1668 }
}
