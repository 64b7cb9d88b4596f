package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import net.minecraft.class_1646;
import standin.Launcher;
import standin.OllamaServer;

/**
 * The mod as the launcher joins it: loaded once per JVM (it keeps static state), the Ollama stand-in
 * up, the scene joined before each test and left after it.
 */
abstract class GameTest {
    static {
        try {
            OllamaServer.start();
            Launcher.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void join() {
        run("lang en_us", "join");
        OllamaServer.PROMPTS.clear();
    }

    @AfterEach
    void leave() {
        run("leave");
    }

    /** Launcher commands, each followed by one tick, as the launcher applies them. */
    static void run(String... commands) {
        for (String command : commands) {
            Launcher.run(command);
            Launcher.tick();
        }
    }

    /** Ticks until done, for up to 30 seconds. */
    static void until(BooleanSupplier done) {
        waitFor(done, true);
    }

    /** Waits, without ticking, until the stand-in has n prompts. */
    static void prompted(int n) {
        waitFor(() -> prompts().size() == n, false);
    }

    /** Waits a quarter second, without ticking, time for a request that would come. */
    static void settle() {
        long end = System.currentTimeMillis() + 250;
        waitFor(() -> System.currentTimeMillis() > end, false);
    }

    private static void waitFor(BooleanSupplier done, boolean tick) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            if (tick) Launcher.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls a private member of OllamaService. */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : OllamaService.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static String name(int n) {
        return OllamaService.getVillagerName((class_1646) Launcher.scene.get(n - 1));
    }

    static List<String> chat() {
        return Launcher.client.field_1724.chat;
    }

    static List<String> prompts() {
        return OllamaServer.PROMPTS;
    }

    /** Swings at entity n and waits for the villager's request and reply. */
    static String hit(int n) {
        int asked = prompts().size(), shown = chat().size();
        run("look " + n, "attack");
        until(() -> prompts().size() == asked + 1 && chat().size() == shown + 1);
        return prompts().get(asked);
    }

    /** Says the text to entity n (or to the group with n = 0) and waits for the request and the replies. */
    static String say(int n, String text, int replies) {
        int asked = prompts().size(), shown = chat().size();
        run(n == 0 ? "look" : "look " + n, "key V", "type " + text, "click");
        until(() -> prompts().size() == asked + replies && chat().size() == shown + replies);
        return prompts().get(prompts().size() - 1);
    }
}
