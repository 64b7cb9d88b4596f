// Stand-in for the game's crosshair target (not the real game).
package net.minecraft;

public class class_239 {
}
