/*
 * Checks behaviour tied to the session: the warning shown when OllamaServer is down and how often
 * it repeats, what leaving the world resets, and which language the screen and prompts use. Tests
 * that stop the server start it again in a finally block, so later tests find it running.
 */
package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.OllamaServer;

class WorldTest extends GameTest {
    static final String WARNING = "§c[VillagerAI] Ollama is not running! Please start Ollama to use villager dialogs.";

    @Test
    void withoutTheServerAWarningShowsAtMostEvery5Seconds() throws Exception {
        OllamaServer.stop();
        try {
            run("look 1", "key V", "type Hello", "click");
            // The first failed request puts exactly one warning in chat.
            assertEquals(List.of(WARNING), chat());
            run("look 2", "attack", "sprint 6", "time 9450", "sprint 5");
            // The 5-second gap is measured in real time, not ticks, so sprinting adds no warning.
            // Only after a real 5-second sleep does the next tick show a second one.
            assertEquals(1, chat().size(), "a hit and a dialogue slot within 5 s warn no more");
            assertFalse(OllamaService.isDialogueRunning());
            Thread.sleep(5000);
            run("sprint 1");
            assertEquals(List.of(WARNING, WARNING), chat());
            assertFalse(OllamaService.isDialogueRunning());
        } finally {
            OllamaServer.start();
        }
    }

    @Test
    void leavingClearsHistoryNamesAndTheServerCheck() throws Exception {
        say(1, "Remember me", 1);
        String english = name(1);
        // The warning text follows the new language, and it shows at once because leaving reset
        // the server check.
        run("leave", "lang ru_ru", "join");
        OllamaServer.stop();
        try {
            run("look 1", "key V", "type Есть кто?", "click");
            assertEquals(List.of("§c[VillagerAI] Ollama не запущен! Запустите Ollama для использования диалогов с жителями."), chat());
        } finally {
            OllamaServer.start();
        }
        // With the server back up, the new prompt holds neither the English exchange nor, in chat,
        // the old name.
        run("leave", "join");
        String prompt = say(1, "Привет", 1);
        assertTrue(prompt.contains("Игрок говорит тебе: Привет"), prompt);
        assertFalse(prompt.contains("Remember me"), prompt);
        assertNotEquals(english, name(1), "the name is chosen again");
        assertTrue(chat().get(0).startsWith("§e[" + name(1) + "] §f"));
    }

    @Test
    void englishForTheFiveEnglishLanguagesRussianOtherwise() {
        // Each of the five English codes shows the English screen text.
        for (String lang : List.of("en_us", "en_gb", "en_ca", "en_au", "en_nz")) {
            run("lang " + lang, "look 2", "key V");
            assertTrue(Launcher.render().contains("Say something to villager " + name(2) + ":"), lang);
            run("leave", "join");
        }
        // A null language code falls back to Russian.
        Launcher.client.field_1690.field_1883 = null;
        run("look 2", "key V");
        assertTrue(Launcher.render().contains("Скажите что-нибудь жителю " + name(2) + ":"), "no language");
        // Any other code, German here, gives Russian in the prompt as well.
        run("leave", "lang de_de", "join");
        assertTrue(say(2, "Hallo", 1).startsWith("Твоё имя: " + name(2) + ". Твой характер: "));
        assertTrue(chat().get(0).startsWith("§e[" + name(2) + "] §f"));
    }
}
