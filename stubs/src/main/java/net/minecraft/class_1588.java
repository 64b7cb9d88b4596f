// Stand-in for the game's hostile mob, such as a zombie (not the real game).
package net.minecraft;

import java.util.UUID;

public class class_1588 extends class_1297 {
    public class_1588(UUID uuid, double x, double y, double z) {
        super(uuid, x, y, z);
    }
}
