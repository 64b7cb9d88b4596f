// Stand-in for the game's slab block (not the real game).
package net.minecraft;

public class class_2482 extends class_2248 {
}
