/*
 * Drives the villager dialog through launcher commands and checks two things: the prompts that
 * reach OllamaServer and the chat lines shown back. Each exchange follows the same steps: look at
 * an entity, press V, type, click, then wait for both the prompt and the reply. The tests cover
 * one villager, the group screen, a sleeping villager, and the world context written into prompts.
 * The time-of-day table and reply unescaping are checked by calling private OllamaService methods
 * through reflection.
 */
package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import standin.Launcher;

class DialogTest extends GameTest {
    @Test
    void oneVillagerRepliesAndKeepsTheExchange() {
        run("look 1", "key V");
        assertTrue(Launcher.render().contains("Say something to villager " + name(1) + ":"));
        // An empty message is not sent, so the screen stays open and no prompt appears; settle
        // first gives any request a quarter second to arrive.
        run("type", "click");
        settle();
        assertNotNull(Launcher.client.field_1755, "a blank message leaves the screen open");
        assertTrue(prompts().isEmpty());

        run("type Hello there", "click");
        assertNull(Launcher.client.field_1755);
        until(() -> chat().size() == 1);
        String prompt = prompts().get(0);
        assertTrue(prompt.contains("Player says to you: Hello there"), prompt);
        // The expected reply is built from the prompt's first 160 characters, trimmed, followed by
        // the player's words in quotes. This assertion therefore depends on how OllamaServer forms
        // its answer.
        assertEquals("§e[" + name(1) + "] §f" + prompt.substring(0, 160).trim() + " \"Hello there\"", chat().get(0));

        // The second message to villager 1 carries the first exchange as history, and the
        // villager's part is matched only by the first 20 characters of the earlier reply.
        String second = say(1, "And again", 1);
        assertTrue(second.contains("Previous dialog: Player: Hello there Villager: " + prompt.substring(0, 20)), second);
    }

    @Test
    void groupScreenAsksEveryAwakeVillagerNearby() {
        run("look", "key V");
        // Looking at no entity opens the group screen, which counts nearby villagers: three of the
        // four, because the sleeping one is not counted.
        assertTrue(Launcher.render().containsAll(List.of("Say something to 3 villagers nearby:", "[button] Send to all")));
        run("type Hi all", "click");
        until(() -> chat().size() == 3);
        String all = String.join("\n", prompts());
        assertTrue(all.contains("farmer") && all.contains("librarian") && all.contains("YOU ARE A CHILD"), all);
        assertFalse(all.contains("cleric"), "the sleeping villager is left out");
        for (int n = 1; n <= 3; n++) {
            String shown = "§e[" + name(n) + "] §f";
            assertTrue(chat().stream().anyMatch(line -> line.startsWith(shown)), shown);
        }

        // With villagers 1 to 3 each moved seven blocks out along an axis and villager 4 asleep,
        // no villager qualifies, so V opens nothing.
        run("tp 1 7 64 0", "tp 2 0 64 -7", "tp 3 -7 64 0", "look", "key V");
        assertNull(Launcher.client.field_1755, "no villager near: no screen");
    }

    @Test
    void sleepingVillagerAnswersSleepilyAndIsNotRemembered() {
        run("look 4", "key V");
        assertTrue(Launcher.render().contains("Villager " + name(4) + " is sleeping. Wake up?"));
        run("type Wake up", "click");
        until(() -> chat().size() == 1);
        assertTrue(chat().get(0).startsWith("§e[" + name(4) + "] §f"));
        String prompt = prompts().get(0);
        // The sleeping villager's prompt puts a sleeping marker where the player's words would go,
        // so the typed text never reaches the model.
        assertTrue(prompt.contains("Player says to you: [YOU ARE SLEEPING.") && !prompt.contains("Wake up"), prompt);

        // The sleepy exchange is not kept as history, so the next prompt has no previous dialog.
        assertFalse(say(4, "Still sleeping?", 1).contains("Previous dialog"));
    }

    @Test
    void promptNamesProfessionLevelTimeWeatherBiomeAndPlace() throws Exception {
        assertTrue(hit(1).contains("Your profession: farmer. Your level: 2 out of 5. Now morning, weather: clear."
                + " You live in biome: plains. You are now outside."));
        assertTrue(hit(2).contains("You are now indoors"), "a solid block three above");
        class_638 world = Launcher.client.field_1687;
        // Both slab states are built with solid set to false, yet the one at y 74 makes villager 1
        // count as indoors. So a slab counts as cover within reach, and y 75 is one block beyond
        // it.
        world.setBlockState(new class_2338(2, 75, 0), new class_2680(new class_2482(), false));
        assertTrue(hit(1).contains("You are now outside."), "a slab eleven above is too high");
        world.setBlockState(new class_2338(2, 74, 0), new class_2680(new class_2482(), false));
        assertTrue(hit(1).contains("You are now indoors"), "a slab ten above");
        run("weather rain");
        assertTrue(hit(1).contains("weather: rain."));
        run("weather thunder");
        assertTrue(hit(1).contains("weather: thunderstorm."));

        // An unknown biome id gives null, and a known one is translated into the requested
        // language.
        assertNull(call("getBiomeCategory", Launcher.scene.get(0), new class_638("minecraft:the_void"), "en"));
        assertEquals("снежные равнины", call("getBiomeCategory", Launcher.scene.get(0), new class_638("minecraft:snowy_taiga"), "ru"));

        // Each pair of ticks tests both sides of a boundary: 5999 is still morning and 6000 is
        // day. The last entry, 30000, is expected to match 6000, i.e. ticks wrap over a 24000-tick
        // day.
        long[] ticks = {0, 5999, 6000, 10999, 11000, 12099, 12100, 13499, 13500, 22199, 22200, 23499, 23500, 23999, 30000};
        String[] en = {"morning", "morning", "day", "day", "evening", "evening", "sunset", "sunset", "night", "night", "dawn", "dawn", "morning", "morning", "day"};
        String[] ru = {"утро", "утро", "день", "день", "вечер", "вечер", "закат", "закат", "ночь", "ночь", "рассвет", "рассвет", "утро", "утро", "день"};
        for (int i = 0; i < ticks.length; i++) {
            assertEquals(en[i], call("getTimeOfDay", ticks[i], "en"), "tick " + ticks[i]);
            assertEquals(ru[i], call("getTimeOfDay", ticks[i], "ru"), "tick " + ticks[i]);
        }
    }

    @Test
    void replyUnescaping() throws Exception {
        assertEquals("say \"hi\" \\ now\nA", call("unescapeJsonString", "say \\\"hi\\\" \\\\ now\\n\\u0041"));
        // Both malformed forms are copied through unchanged: non-hex digits, and too few digits at
        // the end of the string.
        assertEquals("\\uZZZZ \\u12", call("unescapeJsonString", "\\uZZZZ \\u12"), "a bad \\u is left as it is");
    }
}
