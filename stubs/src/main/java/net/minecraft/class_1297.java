// Stand-in for the game's entity (not the real game): a UUID, a position and the velocity it reports.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final UUID uuid;
    private double x, y, z;
    private class_243 velocity = new class_243(0, 0, 0);

    public class_1297(UUID uuid, double x, double y, double z) {
        this.uuid = uuid;
        setPosition(x, y, z);
    }

    public UUID method_5667() { return uuid; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_18798() { return velocity; }

    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Velocity is only reported here; the game's ticking entities also move by it.
     */
    public void setVelocity(class_243 velocity) { this.velocity = velocity; }
}
