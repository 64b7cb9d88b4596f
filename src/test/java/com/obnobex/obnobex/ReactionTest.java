/*
 * Checks reactions that send prompts without the player speaking. A hit draws a one-off complaint
 * that history does not keep. A villager running from a moving zombie cries out once per flight,
 * and not again within 300 ticks of its last cry.
 */
package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReactionTest extends GameTest {
    @Test
    void hitVillagerSaysDontHitMeAndIsNotRemembered() {
        String prompt = hit(1);
        assertTrue(prompt.contains("Тебя только что ударили"), prompt);
        assertTrue(chat().get(0).startsWith("§e[" + name(1) + "] §f"));
        assertFalse(say(1, "Sorry", 1).contains("ударили"), "the hit is not kept in history");

        run("look", "attack", "look 1", "sprint 6", "look 5", "attack", "sprint 6");
        settle();
        assertEquals(2, prompts().size(), "a swing at nothing, then a look at a villager, or at the zombie sends nothing");
        run("look 2", "attack", "look");
        until(() -> chat().size() == 3);
        assertTrue(chat().get(2).startsWith("§e[" + name(2) + "] §f"), "a villager hit, then looked away from, answers");
    }

    @Test
    void fleeingVillagerCriesOncePerFlightAtMostEvery300Ticks() {
        // Sprinting 301 ticks first puts the clock past the cooldown. The zombie, entity 5, is
        // placed six blocks out and moves toward negative x, and villager 1 moves the same way
        // faster, which counts as a flight.
        run("sprint 301", "tp 5 6 64 0", "vel 5 -0.1 0 0", "vel 1 -0.2 0 0");
        prompted(1);
        assertTrue(prompts().get(0).contains("ЗА ТОБОЙ БЕЖИТ ЗОМБИ"));
        run("sprint 20");
        settle();
        assertEquals(1, prompts().size(), "one cry while the flight goes on");

        // Stopping and starting again makes a new flight, but only about 260 ticks (20 + 240) have
        // passed since the cry. The cry is held back until the next 60 ticks carry it past 300.
        run("vel 1 0 0 0", "vel 1 -0.2 0 0", "sprint 240");
        settle();
        assertEquals(1, prompts().size(), "a new flight within 300 ticks of the last cry");
        run("sprint 60");
        prompted(2);

        run("vel 1 0.2 0 0", "sprint 301", "vel 1 0 0 0.2", "sprint 5", "vel 5 0 0 0", "vel 1 -0.2 0 0", "sprint 5");
        settle();
        assertEquals(2, prompts().size(), "running sideways, or from a mob that stands still, is no flight");
        until(() -> chat().size() == 2);
        assertTrue(chat().get(0).startsWith("§e[" + name(1) + "] §f"));
    }
}
