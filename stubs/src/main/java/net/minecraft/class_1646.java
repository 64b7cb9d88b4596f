// Stand-in for the game's villager (not the real game).
package net.minecraft;

import java.util.UUID;

public class class_1646 extends class_1297 {
    private final class_3850 data;
    /**
     * Both flags are fixed here; the game's villagers grow up and wake.
     */
    private final boolean baby, sleeping;

    public class_1646(UUID uuid, double x, double y, double z, class_3850 data, boolean baby, boolean sleeping) {
        super(uuid, x, y, z);
        this.data = data;
        this.baby = baby;
        this.sleeping = sleeping;
    }

    public boolean method_6109() { return baby; }
    public boolean method_6113() { return sleeping; }
    public class_3850 method_7231() { return data; }
}
