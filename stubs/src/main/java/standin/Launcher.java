// Stand-in for the game's launcher (not the game): loads the mod as the loader does, joins a small
// world, ticks the client 20 times a second and applies one command a line from standard input, one
// between two ticks.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3850;
import net.minecraft.class_3966;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_746;

public final class Launcher {
    static final String TITLE = "Game stand-in";
    static final String USAGE = "usage: look [N] | key LETTER | type TEXT | click | attack | tp N X Y Z | vel N X Y Z | time T"
            + " | weather clear|rain|thunder | lang CODE | sprint N | wait S | leave | join | quit  (N: entity 1-5)";

    public static class_310 client;
    public static List<ClientModInitializer> mods;
    /** The scene's entities, numbered from 1. */
    public static final List<class_1297> scene = new ArrayList<>();
    private static class_437 shownScreen;

    public static void main(String[] args) throws Exception {
        start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.matches("wait \\d+(\\.\\d+)?")) Thread.sleep((long) (Double.parseDouble(line.substring(5)) * 1000));
                    else lines.add(line);
                }
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            String line = lines.poll();
            if (line != null && !run(line)) System.exit(0);
            tick();
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000L));
        }
    }

    /** Builds the client with its window, loads the mod and joins the world. */
    public static void start() throws Exception {
        client = new class_310(TITLE);
        System.out.println("window: " + TITLE);
        mods = Loader.loadClientMods();
        join();
    }

    private static void join() {
        class_638 world = new class_638("minecraft:plains");
        world.setTimeOfDay(1000);
        world.setBlockState(new class_2338(-2, 67, 1), new class_2680(new class_2248(), true));
        scene.clear();
        scene.add(villager(1, 2, 0, "minecraft:farmer", 2, false, false));
        scene.add(villager(2, -2, 1, "minecraft:librarian", 1, false, false));
        scene.add(villager(3, 0, 3, "minecraft:none", 1, true, false));
        scene.add(villager(4, 1, -3, "minecraft:cleric", 3, false, true));
        scene.add(new class_1588(new UUID(0, 5), 12, 64, 0));
        world.entities.addAll(scene);
        client.field_1687 = world;
        client.field_1724 = new class_746(new UUID(0, 0), 0, 64, 0);
    }

    private static class_1646 villager(int n, double x, double z, String profession, int level, boolean baby, boolean sleeping) {
        return new class_1646(new UUID(0, n), x, 64, z, new class_3850(new class_6880<>(profession), level), baby, sleeping);
    }

    /** Applies one command; false on quit. */
    public static boolean run(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0]) {
                // The target is set here and kept until the next look; in the game it is
                // recomputed every tick from where the player faces.
                case "look" -> client.field_1765 = w.length == 1 ? null : new class_3966(entity(w[1]));
                case "key" -> {
                    if (!w[1].matches("[A-Za-z]")) throw new IllegalArgumentException();
                    // As in the game, a key pressed while a screen is open goes to the screen, not to the bindings.
                    if (client.field_1755 == null) class_304.press(Character.toUpperCase(w[1].charAt(0)));
                }
                case "type" -> {
                    // The whole text replaces the field's contents at once, where the game
                    // delivers typed characters one by one.
                    widget(class_342.class).setText(line.trim().substring(4).trim());
                    render();
                }
                // Presses the first button on the screen, with no mouse position; the game presses
                // the button under the cursor.
                case "click" -> widget(class_4185.class).press();
                // Only restarts the swing timer; in the game an attack also swings the arm and
                // hits a targeted entity.
                case "attack" -> client.field_1724.swing();
                case "tp" -> entity(w[1]).setPosition(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "vel" -> entity(w[1]).setVelocity(new class_243(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
                case "time" -> client.field_1687.setTimeOfDay(Long.parseLong(w[1]));
                case "weather" -> {
                    if (!List.of("clear", "rain", "thunder").contains(w[1])) throw new IllegalArgumentException();
                    client.field_1687.setWeather(!w[1].equals("clear"), w[1].equals("thunder"));
                }
                case "lang" -> client.field_1690.field_1883 = w[1];
                case "sprint" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) tick();
                }
                case "leave" -> {
                    client.method_1507(null);
                    client.field_1765 = null;
                    client.field_1724 = null;
                    client.field_1687 = null;
                }
                case "join" -> join();
                case "quit" -> {
                    return false;
                }
                default -> throw new IllegalArgumentException();
            }
        } catch (RuntimeException e) {
            System.out.println(USAGE);
        }
        report();
        return true;
    }

    public static void tick() {
        client.tick();
        report();
    }

    /** Renders the open screen: the texts it draws and its widgets. */
    public static List<String> render() {
        class_332 context = new class_332();
        client.field_1755.method_25394(context, 0, 0, 0);
        return context.lines;
    }

    private static void report() {
        if (client.field_1755 == shownScreen) return;
        shownScreen = client.field_1755;
        System.out.println(shownScreen == null ? "[screen] closed" : "[screen] " + shownScreen.getClass().getSimpleName());
        if (shownScreen != null) render();
    }

    private static class_1297 entity(String number) {
        return scene.get(Integer.parseInt(number) - 1);
    }

    private static <T> T widget(Class<T> type) {
        return client.field_1755.widgets.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }
}
