/*
 * Checks that the launcher loads exactly one mod, VillagerAIClient, and that the mod registers its
 * dialog key binding. It also checks that pressing V while looking at a villager opens
 * VillagerDialogScreen.
 */
package com.obnobex.obnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import net.minecraft.class_304;
import standin.Launcher;

class LoadingTest extends GameTest {
    @Test
    void loaderFindsTheModAndVOpensTheDialog() {
        assertEquals(1, Launcher.mods.size());
        assertInstanceOf(VillagerAIClient.class, Launcher.mods.get(0));
        class_304 dialog = class_304.bindings().stream()
                .filter(binding -> binding.getTranslationKey().equals("key.examplemod.dialog")).findFirst().orElseThrow();
        // 86 is GLFW's code for the V key.
        assertEquals(86, dialog.getCode());

        run("look 1");
        // Looking alone opens nothing; the screen appears only once the key press is handled on a
        // tick.
        assertNull(Launcher.client.field_1755);
        run("key V");
        assertInstanceOf(VillagerDialogScreen.class, Launcher.client.field_1755);
    }
}
