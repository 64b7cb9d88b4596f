// Stand-in for the game's options (not the real game): the language code.
package net.minecraft;

public class class_315 {
    public String field_1883 = "en_us";
}
