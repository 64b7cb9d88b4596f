// Stand-in for the game's local player (not the real game): shows chat lines and keeps the attack timer.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_746 extends class_1297 {
    public final List<String> chat = new CopyOnWriteArrayList<>();
    private int ticksSinceSwing = 100;

    public class_746(UUID uuid, double x, double y, double z) {
        super(uuid, x, y, z);
    }

    public void method_7353(class_2561 text, boolean overlay) {
        chat.add(text.getString());
        System.out.println("[chat] " + text.getString());
    }

    /** The game's rule for a bare hand: full after 5 ticks. */
    public float method_7261(float baseTime) {
        return Math.min(1f, (ticksSinceSwing + baseTime) / 5f);
    }

    public void swing() { ticksSinceSwing = 0; }

    void tick() { ticksSinceSwing++; }
}
