// Stand-in for the game's world (not the real game): time, weather, one biome and block states.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1937 {
    private final String biome;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private long timeOfDay, time;
    private boolean raining, thundering;

    public class_1937(String biome) { this.biome = biome; }

    public long method_8532() { return timeOfDay; }
    public long method_75260() { return time; }
    public boolean method_8419() { return raining; }
    public boolean method_8546() { return thundering; }
    /**
     * Every position gives the one biome here, unlike the game, where biomes vary by position.
     */
    public class_6880<class_1959> method_23753(class_2338 pos) { return new class_6880<>(biome); }
    public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos, class_2680.AIR); }

    public void setTimeOfDay(long timeOfDay) { this.timeOfDay = timeOfDay; }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    public void setBlockState(class_2338 pos, class_2680 state) { blocks.put(pos, state); }

    void tick() {
        timeOfDay++;
        time++;
    }
}
