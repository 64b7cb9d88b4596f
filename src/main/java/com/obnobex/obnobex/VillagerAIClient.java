/*
 * Registers a client tick handler that, while a world is loaded, opens VillagerDialogScreen on the
 * V key and runs four checks each tick: player hits, fleeing, random chatter and timed
 * villager-to-villager dialogue. Hits and flights are edge-detected and turned into event prompts
 * sent through OllamaService.askAsyncWithMessage without saving history, with replies printed to
 * the player's chat. The per-UUID maps and triggeredDialogues are static state shared across
 * ticks. They are emptied, together with OllamaService history, once client.field_1724 turns null
 * after having been set. dialogKey must be registered in onInitializeClient before the first tick
 * reads it.
 */
package com.obnobex.obnobex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_3966;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class VillagerAIClient implements ClientModInitializer {

    /**
     * Key category for dialogKey, built from the identifier examplemod:general.
     */
    private static final class_304.class_11900 MOD_CATEGORY =
            class_304.class_11900.method_74698(
                    class_2960.method_60655("examplemod", "general")
            );

    /**
     * Static so the tick handler can read it; it stays null until onInitializeClient runs, and
     * onTick dereferences it without a check.
     */
    private static class_304 dialogKey;

    /**
     * Previous tick's presence of client.field_1724, so state is cleared once on the change from
     * set to null rather than on every tick spent outside a world.
     */
    private boolean wasInGame = false;
    /**
     * Previous tick's isSwinging, kept for edge detection in checkPlayerHits.
     */
    private boolean wasSwinging = false;

    /**
     * Per-villager time of the last spontaneous line, in method_75260 units; a missing entry reads
     * as 0.
     */
    private static final Map<UUID, Long> lastSpontaneousTalk = new HashMap<>();
    /**
     * Time of the last flee warning per villager, compared against WARNING_COOLDOWN.
     */
    private static final Map<UUID, Long> lastWarningTime = new HashMap<>();
    /**
     * True while a villager's current flight has already been announced; it is set back to false
     * as soon as the villager stops qualifying, so one flight gives one warning.
     */
    private static final Map<UUID, Boolean> wasFleeing = new HashMap<>();

    // Время диалогов в тиках (0-24000)
    private static final long[] DIALOGUE_TICKS = {9_500L, 10_500L};
    /**
     * Half-width of the window around each DIALOGUE_TICKS entry, so 9,500 matches time of day
     * 9,400 to 9,600.
     */
    private static final int DIALOGUE_TICK_TOLERANCE = 100;
    /**
     * Keys of finished dialogue slots, day number * 24,000 + target tick, so a finished slot is
     * not started again inside its window.
     */
    private static final Set<Long> triggeredDialogues = new HashSet<>();
    private static final double DIALOGUE_SEARCH_RADIUS = 16.0;
    private static final double DIALOGUE_SEARCH_RADIUS_SQ = DIALOGUE_SEARCH_RADIUS * DIALOGUE_SEARCH_RADIUS;

    /**
     * Minimum gap between one villager's spontaneous lines; doubled to 12,000 for villagers that
     * OllamaService.isChild reports as children.
     */
    private static final long MIN_TIME_BETWEEN_TALK = 6_000L;
    /**
     * Chance per tick for each villager past its cooldown; at 0.0002 a villager in range waits
     * about 5,000 ticks on average.
     */
    private static final double TALK_PROBABILITY = 0.0002;
    /**
     * A villager is not warned twice within 300 ticks, even if it stops and flees again in
     * between.
     */
    private static final long WARNING_COOLDOWN = 300L;
    private static final double MAX_TALK_DISTANCE = 6.0;
    private static final double MAX_TALK_DISTANCE_SQUARED = MAX_TALK_DISTANCE * MAX_TALK_DISTANCE;
    /**
     * Radius around a moving villager in which a class_1588 entity is considered as a pursuer.
     */
    private static final double HOSTILE_DETECTION_RANGE = 6.0;
    private static final double HOSTILE_DETECTION_RANGE_SQ = HOSTILE_DETECTION_RANGE * HOSTILE_DETECTION_RANGE;

    @Override
    public void onInitializeClient() {

        // Binds V by default under MOD_CATEGORY and keeps the binding for polling in onTick.
        dialogKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.examplemod.dialog",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                MOD_CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);

    }

    private void onTick(class_310 client) {

        // ====== ДЕТЕКТОР ВЫХОДА ИЗ МИРА ======
        if (client.field_1724 == null && wasInGame) {
            // The detector must run before the null return below, or clearing would never happen;
            // leaving one world thus drops chat history, cooldowns and fired dialogue slots before
            // the next.
            clearAllData();
            wasInGame = false;
        } else if (client.field_1724 != null) {
            wasInGame = true;
        }
        // ====== КОНЕЦ ДЕТЕКТОРА ======

        if (client.field_1724 == null || client.field_1687 == null) return;
        // While the dialog screen is open, the key and all four checks pause, and wasSwinging
        // keeps its last value.
        if (client.field_1755 instanceof VillagerDialogScreen) return;

        // With the crosshair on a class_1646 only that villager is addressed; any other entity
        // hit, or no entity hit, falls back to the group dialog around the player.
        if (dialogKey.method_1436()) {
            class_239 hit = client.field_1765;

            if (hit instanceof class_3966 hitEntity) {
                class_1297 entity = hitEntity.method_17782();

                if (entity instanceof class_1646 villager) {
                    client.method_1507(new VillagerDialogScreen(villager));
                } else {
                    openGroupDialog(client);
                }
            } else {
                openGroupDialog(client);
            }
        }

        // These run every tick in this order, including a tick that has just opened a dialog
        // screen.
        checkPlayerHits(client);
        checkVillagerFleeing(client);
        checkSpontaneousTalk(client);
        checkVillagerToVillagerDialogue(client);
    }

    /**
     * Resets every static map plus OllamaService history; the instance flag wasInGame is reset by
     * the caller.
     */
    private void clearAllData() {
        OllamaService.clearAllHistory();
        lastSpontaneousTalk.clear();
        lastWarningTime.clear();
        wasFleeing.clear();
        triggeredDialogues.clear();
    }

    /**
     * Collects villagers within MAX_TALK_DISTANCE (squared 36) whose method_6113() is false; if
     * none remain, no screen opens and the key press does nothing.
     */
    private void openGroupDialog(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;

        List<class_1646> nearbyVillagers = new ArrayList<>();

        for (class_1297 entity : client.field_1687.method_18112()) {
            if (entity instanceof class_1646 villager) {
                if (!villager.method_6113() &&
                        client.field_1724.method_5858(villager) <= MAX_TALK_DISTANCE_SQUARED) {
                    nearbyVillagers.add(villager);
                }
            }
        }

        if (!nearbyVillagers.isEmpty()) {
            client.method_1507(new VillagerDialogScreen(nearbyVillagers));
        }
    }

    private void checkPlayerHits(class_310 client) {
        float cooldown = client.field_1724.method_7261(0.0f);

        // A swing restarts the cooldown, so only its drop below 0.8 counts, with what is under the
        // crosshair at that tick; a value held below 0.8 over many ticks reports one hit.
        boolean isSwinging = cooldown < 0.8f;

        // Only the first tick of a swing is checked; the hit is credited to whatever class_1646 is
        // under the crosshair then, and the reply is not saved to history.
        if (isSwinging && !wasSwinging) {
            class_239 hit = client.field_1765;
            if (hit instanceof class_3966 hitEntity) {
                class_1297 entity = hitEntity.method_17782();
                if (entity instanceof class_1646 villager) {
                    triggerEvent(client, villager, "hurt", false);
                }
            }
        }

        wasSwinging = isSwinging;
    }

    /**
     * A villager within 10 blocks of the player counts as fleeing when it moves at speed 0.12 or
     * more and some class_1588 within 6 blocks moves, like the villager itself, positively along
     * toVillager.
     */
    private void checkVillagerFleeing(class_310 client) {
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof class_1646 villager)) continue;
            // 100.0 is a squared limit, so villagers beyond 10 blocks are skipped and keep their
            // old flag.
            if (client.field_1724.method_5858(villager) > 100.0) continue;

            class_243 villagerVelocity = villager.method_18798();
            double villagerSpeed = villagerVelocity.method_1033();

            // Villagers slower than 0.12 are not fleeing: their flag is cleared, so the next flight
            // can warn again.
            if (villagerSpeed >= 0.12) {
                boolean isFleeingFromHostile = false;
                class_243 villagerPos = new class_243(
                        villager.method_23317(),
                        villager.method_23318(),
                        villager.method_23321()
                );

                // The inner scan goes over all entities for each moving villager and stops at the
                // first mob that qualifies.
                for (class_1297 mob : client.field_1687.method_18112()) {
                    if (!(mob instanceof class_1588)) continue;
                    double distanceSq = villager.method_5858(mob);
                    if (distanceSq > HOSTILE_DETECTION_RANGE_SQ) continue;

                    class_243 mobPos = new class_243(mob.method_23317(), mob.method_23318(), mob.method_23321());
                    class_243 mobVelocity = mob.method_18798();
                    class_243 toVillager = villagerPos.method_1020(mobPos).method_1029();

                    double mobApproachDot = mobVelocity.method_1026(toVillager);
                    // Both dot thresholds demand positive motion along toVillager, which filters
                    // out mobs and villagers standing still or moving across that line.
                    if (mobApproachDot < 0.01) continue;

                    double villagerFleeDot = villagerVelocity.method_1026(toVillager);
                    if (villagerFleeDot < 0.05) continue;

                    isFleeingFromHostile = true;
                    break;
                }

                if (isFleeingFromHostile) {
                    UUID id = villager.method_5667();
                    boolean wasFleeingBefore = wasFleeing.getOrDefault(id, false);
                    long now = client.field_1687.method_75260();

                    // Example: warned at 1,000, flag cleared when it slows, flees again at 1,250;
                    // 250 is not over 300, so no warning, and since the flag stays false it warns
                    // on the first fleeing tick after 1,300.
                    if (!wasFleeingBefore &&
                            now - lastWarningTime.getOrDefault(id, 0L) > WARNING_COOLDOWN) {
                        lastWarningTime.put(id, now);
                        wasFleeing.put(id, true);
                        triggerEvent(client, villager, "flee", false);
                    }
                } else {
                    wasFleeing.put(villager.method_5667(), false);
                }
            } else {
                wasFleeing.put(villager.method_5667(), false);
            }
        }
    }

    private void checkSpontaneousTalk(class_310 client) {
        for (class_1297 entity : client.field_1687.method_18112()) {
            if (!(entity instanceof class_1646 villager)) continue;

            double distanceSquared = client.field_1724.method_5858(villager);
            if (distanceSquared > MAX_TALK_DISTANCE_SQUARED) continue;

            UUID villagerId = villager.method_5667();
            long currentTime = client.field_1687.method_75260();

            // Example: an adult that spoke at 10,000 is eligible again from 16,000, a child from
            // 22,000.
            long talkCooldown = OllamaService.isChild(villager) ? MIN_TIME_BETWEEN_TALK * 2 : MIN_TIME_BETWEEN_TALK;
            long lastTalk = lastSpontaneousTalk.getOrDefault(villagerId, 0L);
            // A villager never seen counts as having spoken at time 0, so none speaks before the
            // clock reaches its cooldown.
            if (currentTime - lastTalk < talkCooldown) continue;

            if (Math.random() < TALK_PROBABILITY) {
                // The cooldown is claimed before the async request, so a slow reply cannot let the
                // same villager send a second request.
                lastSpontaneousTalk.put(villagerId, currentTime);
                // The callback checks field_1724 because the player may have left the world before
                // the reply arrives.
                OllamaService.askAsync(client, villager, client.field_1687, response -> {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(
                                class_2561.method_43470("§e[" + OllamaService.getVillagerName(villager) + "] §f" + response),
                                false
                        );
                    }
                });
            }
        }
    }

    private void checkVillagerToVillagerDialogue(class_310 client) {
        // Only one villager dialogue at a time; while one runs, no new slot starts.
        if (OllamaService.isDialogueRunning()) return;

        long worldTime = client.field_1687.method_8532();
        long timeOfDay = worldTime % 24_000L;
        long dayNumber = worldTime / 24_000L;

        for (long targetTick : DIALOGUE_TICKS) {
            long diff = timeOfDay - targetTick;
            if (diff >= -DIALOGUE_TICK_TOLERANCE && diff <= DIALOGUE_TICK_TOLERANCE) {

                // Example: worldTime 58,450 gives time of day 10,450 and day 2; diff -50 is within
                // tolerance, so the key is 58,500.
                long key = dayNumber * 24_000L + targetTick;
                if (triggeredDialogues.contains(key)) continue;

                List<class_1646> candidates = new ArrayList<>();
                for (class_1297 entity : client.field_1687.method_18112()) {
                    if (!(entity instanceof class_1646 candidate)) continue;
                    if (client.field_1724.method_5858(candidate) > DIALOGUE_SEARCH_RADIUS_SQ) continue;
                    candidates.add(candidate);
                }

                // Fewer than two villagers within 16 blocks ends the check for this tick without
                // marking the slot, so it is retried every tick until the window closes.
                if (candidates.size() < 2) return;

                int idxA = (int)(Math.random() * candidates.size());
                class_1646 first = candidates.get(idxA);

                class_1646 second;
                // Redraws until the second villager's UUID differs from the first's.
                do {
                    int idxB = (int)(Math.random() * candidates.size());
                    second = candidates.get(idxB);
                } while (second.method_5667().equals(first.method_5667()));

                // The slot key is recorded only in the completion callback; until then,
                // isDialogueRunning keeps the slot from restarting.
                OllamaService.startVillagerDialogue(client, first, second, client.field_1687, () ->
                        triggeredDialogues.add(key)
                );
                return;
            }
        }
    }

    /**
     * Maps an event name to a fixed Russian instruction prompt, and any other name to an empty
     * context. The prompt is sent in place of a player message, and the reply is printed as the
     * villager's chat line.
     */
    private void triggerEvent(class_310 client, class_1646 villager, String eventType, boolean saveToHistory) {
        String context = switch (eventType) {
            case "hurt" -> "[СОБЫТИЕ: Тебя только что ударили. Скажи 'Не бей меня!' или что-то подобное. Коротко. Не упоминай ИИ.]";
            case "flee" -> """
                    [СОБЫТИЕ: ЗА ТОБОЙ БЕЖИТ ЗОМБИ! Ты в панике убегаешь именно от зомби. Кричи про зомби! Коротко. Не упоминай ИИ. Не упоминай скелетов, слизней и других мобов — только зомби.]""";
            default -> "";
        };

        OllamaService.askAsyncWithMessage(client, villager, client.field_1687, context, response -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(
                        class_2561.method_43470("§e[" + OllamaService.getVillagerName(villager) + "] §f" + response),
                        false
                );
            }
        }, saveToHistory);
    }
}
