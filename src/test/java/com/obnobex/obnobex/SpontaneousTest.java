/*
 * Checks talk that villagers start on their own: lone villagers muttering after a cooldown, the
 * random hint added to an adult's prompt, and a five-line conversation between two villagers at a
 * daily time slot. The tests move the clock with time and sprint commands and poll a bounded
 * number of times until the expected prompts appear. ADULT and CHILD are the closing instructions
 * expected in an adult's and a child's prompt.
 */
package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SpontaneousTest extends GameTest {
    static final String ADULT = "Say something spontaneously — just mutter to yourself, not addressing anyone. This is not an answer to a question!"
            + " (Match your words with current time of day phase and weather — don't say about sun at night etc.)";
    static final String CHILD = "Say something out loud on your own, not addressing anyone. IMPORTANT: speak VERY SIMPLY, like a little child";

    @Test
    void nearbyVillagersSpeakOnTheirOwnAfterTheirCooldown() {
        // The time of day is kept away from the dialogue slots; villager 2 stands beyond 6 blocks.
        run("tp 2 -7 64 1", "time 11000", "sprint 6000");
        for (int i = 0; i < 100 && prompts().isEmpty(); i++) {
            run("time 11000", "sprint 500");
            settle();
        }
        String first = prompts().get(0);
        // A spontaneous prompt starts with the speaker's name up to the first full stop, and that
        // prefix is used to count the same speaker's later prompts.
        String speaker = first.substring(0, first.indexOf('.'));
        // The first prompt came during the last 500-tick sprint, so at most 5400 ticks have passed
        // after this, and the test expects no repeat yet.
        run("sprint 4900");
        settle();
        assertEquals(1, prompts().stream().filter(prompt -> prompt.startsWith(speaker + ".")).count(), "within its cooldown");

        for (int i = 0; i < 80 && !(seen(ADULT) && seen(CHILD)); i++) {
            run("time 11000", "sprint 1000");
            settle();
        }
        assertTrue(prompts().stream().anyMatch(prompt -> prompt.endsWith(ADULT)));
        assertTrue(prompts().stream().anyMatch(prompt -> prompt.contains("YOU ARE A CHILD") && prompt.contains(CHILD)));
        // The prompts searched for "librarian" are those of villager 2, which was moved to x -7 at
        // the start.
        assertFalse(seen("librarian"), "villager 2 is too far");
        // Every prompt must have its chat line before chat is searched for villager 3.
        until(() -> chat().size() == prompts().size());
        assertTrue(chat().stream().anyMatch(line -> line.startsWith("§e[" + name(3) + "] §f")));
    }

    static boolean seen(String text) {
        return prompts().stream().anyMatch(prompt -> prompt.contains(text));
    }

    @Test
    void adultHintIsAboutOneTopicInTheGivenLanguage() throws Exception {
        Set<String> hints = new HashSet<>();
        // The arguments are time, weather, biome (null here), a flag (true here, false below,
        // where an outdoor hint appears) and the language. Three hundred draws are enough to see
        // every outcome.
        for (int i = 0; i < 300; i++) hints.add((String) call("pickOneHint", "night", "rain", null, true, "en"));
        assertTrue(hints.contains(""));
        for (String hint : hints) {
            assertTrue(hint.isEmpty() || hint.startsWith("\n[") && hint.endsWith("]"), hint);
        }
        assertEquals(4, hints.size(), "none, or the time, the weather or home: " + hints);
        assertTrue(String.join("", hints).contains("NIGHT") && String.join("", hints).contains("RAIN"));

        Set<String> russian = new HashSet<>();
        for (int i = 0; i < 300; i++) russian.add((String) call("pickOneHint", "ночь", "ясно", "тайга", false, "ru"));
        // A non-null biome adds a fifth outcome, and the Russian hints come in capitals, as in
        // ТАЙГА and НА УЛИЦЕ.
        assertEquals(5, russian.size(), "the biome as a fifth: " + russian);
        assertTrue(String.join("", russian).contains("ТАЙГА") && String.join("", russian).contains("НА УЛИЦЕ"));
    }

    @Test
    void twoVillagersTalkFiveLinesAtTheSlotOncePerDay() {
        // Villagers 2 to 4 are moved 40 blocks away, leaving villager 1 alone while the clock is
        // at 9450.
        run("tp 2 0 64 40", "tp 3 0 64 40", "tp 4 0 64 40", "time 9450", "sprint 10");
        settle();
        assertTrue(prompts().isEmpty(), "one villager near is not enough");

        // Villager 2 is brought within about two blocks to make a pair, and resetting the time to
        // 9450 starts the conversation.
        run("tp 2 -2 64 1", "time 9450");
        until(() -> chat().size() == 5 && !OllamaService.isDialogueRunning());
        // The first speaker's name lies between "You are " and " ("; the other speaker is
        // whichever of villagers 1 and 2 it is not.
        String a = prompts().get(0).substring("You are ".length(), prompts().get(0).indexOf(" ("));
        String b = a.equals(name(1)) ? name(2) : name(1);
        assertTrue(prompts().get(0).contains("(start of conversation)"));
        // Speakers alternate a, b, a, b, a, and each chat line is tagged from → to. Every prompt
        // after the first quotes the previous chat line's text that follows the §f colour code.
        for (int i = 0; i < 5; i++) {
            String from = i % 2 == 0 ? a : b, to = i % 2 == 0 ? b : a;
            assertTrue(prompts().get(i).startsWith("You are " + from + " ("), prompts().get(i));
            assertTrue(chat().get(i).startsWith("§d[" + from + " → " + to + "] §f"), chat().get(i));
            if (i > 0) {
                String line = chat().get(i - 1);
                assertTrue(prompts().get(i).contains(line.substring(line.indexOf("§f") + 2)), prompts().get(i));
            }
        }

        run("time 9450", "sprint 10");
        settle();
        assertEquals(5, prompts().size(), "the slot is done for the day");
        // 33450 is 9450 plus one 24000-tick day, so the next day's slot starts. Waiting for the
        // conversation to end keeps it from running into the next test.
        run("time 33450");
        prompted(6);
        until(() -> !OllamaService.isDialogueRunning());
    }
}
