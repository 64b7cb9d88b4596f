// Stand-in for the game's villager profession (not the real game).
package net.minecraft;

public class class_3852 {
}
