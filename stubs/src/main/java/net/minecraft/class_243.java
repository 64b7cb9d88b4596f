// Stand-in for the game's 3-vector (not the real game).
package net.minecraft;

public record class_243(double x, double y, double z) {
    public double method_1033() { return Math.sqrt(method_1026(this)); }

    public class_243 method_1020(class_243 v) { return new class_243(x - v.x, y - v.y, z - v.z); }

    public class_243 method_1029() {
        double length = method_1033();
        return length < 1.0E-5 ? new class_243(0, 0, 0) : new class_243(x / length, y / length, z / length);
    }

    public double method_1026(class_243 v) { return x * v.x + y * v.y + z * v.z; }
}
