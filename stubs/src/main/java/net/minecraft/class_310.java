// Stand-in for the game client (not the real game): one instance, its window, world, player and screen,
// and the tick that runs queued tasks, polls the window, advances the world and calls the tick listeners.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import org.lwjgl.glfw.GLFW;

public class class_310 {
    private static class_310 instance;

    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public class_239 field_1765;

    private final class_1041 window;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(String title) {
        window = new class_1041(title);
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.open(this, 854, 480);
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        GLFW.glfwPollEvents();
        if (field_1687 != null) field_1687.tick();
        if (field_1724 != null) field_1724.tick();
        if (field_1755 != null) field_1755.method_25393();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }
}
