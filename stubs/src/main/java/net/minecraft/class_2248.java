// Stand-in for the game's block (not the real game).
package net.minecraft;

public class class_2248 {
}
