// Stand-in for the game's registry entry (not the real game): its id.
package net.minecraft;

public class class_6880<T> {
    private final String id;

    public class_6880(String id) { this.id = id; }

    public String method_55840() { return id; }
}
