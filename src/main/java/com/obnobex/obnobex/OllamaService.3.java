package com.obnobex.obnobex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class OllamaService {
    /**
     * The 2-second limit covers only opening the connection. send() then blocks until the model
     * has produced the whole reply.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();
    /**
     * Captures the raw string value of the first "response" field, so an escaped quote inside the
     * reply does not end the match. Only the first match is ever read.
     */
    private static final Pattern RESPONSE_PATTERN = Pattern.compile("\"response\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    
    private static final Map<UUID, String> VILLAGER_NAMES = new HashMap<>();
    private static final List<String> GOOD_PERSONALITY_POOL_EN = List.of(
            "kind", "talkative", "philosopher",
            "dreamer", "optimist", "curious"
    );

    private static final List<String> BAD_PERSONALITY_POOL_EN = List.of(
            "evil", "greedy", "boaster",
            "lazy", "grumpy", "skeptic"
    );
    private static final Map<UUID, String> VILLAGER_PERSONALITIES = new HashMap<>();
    private static final Map<UUID, Integer> VILLAGER_SPEECH_STYLE = new HashMap<>();
    private static final Map<UUID, Boolean> VILLAGER_STUTTER = new HashMap<>();
    private static final Map<UUID, String> CHILD_PERSONALITY = new HashMap<>();
    private static final AtomicBoolean dialogueRunning = new AtomicBoolean(false);

    private static final Map<String, String> BIOME_CATEGORY = new HashMap<>();
    private static final Map<String, String> BIOME_CATEGORY_EN;

    // Biome ids mapped to a coarse, human-readable category (Russian and English)
    static {
        BIOME_CATEGORY.put("plains", "равнина");
        BIOME_CATEGORY.put("sunflower_plains", "равнина");
        BIOME_CATEGORY.put("meadow", "луг");
        BIOME_CATEGORY.put("desert", "пустыня");
        BIOME_CATEGORY.put("savanna", "саванна");
        BIOME_CATEGORY.put("savanna_plateau", "саванна");
        BIOME_CATEGORY.put("windswept_savanna", "саванна");
        BIOME_CATEGORY.put("taiga", "тайга");
        BIOME_CATEGORY.put("old_growth_pine_taiga", "тайга");
        BIOME_CATEGORY.put("old_growth_spruce_taiga", "тайга");
        BIOME_CATEGORY.put("snowy_plains", "снежные равнины");
        BIOME_CATEGORY.put("snowy_taiga", "снежные равнины");
        BIOME_CATEGORY_EN = new HashMap<>();
        BIOME_CATEGORY_EN.put("plains", "plains");
        BIOME_CATEGORY_EN.put("sunflower_plains", "plains");
        BIOME_CATEGORY_EN.put("meadow", "meadow");
        BIOME_CATEGORY_EN.put("desert", "desert");
        BIOME_CATEGORY_EN.put("savanna", "savanna");
        BIOME_CATEGORY_EN.put("savanna_plateau", "savanna");
        BIOME_CATEGORY_EN.put("windswept_savanna", "savanna");
        BIOME_CATEGORY_EN.put("taiga", "taiga");
        BIOME_CATEGORY_EN.put("old_growth_pine_taiga", "taiga");
        BIOME_CATEGORY_EN.put("old_growth_spruce_taiga", "taiga");
        BIOME_CATEGORY_EN.put("snowy_plains", "snowy plains");
        BIOME_CATEGORY_EN.put("snowy_taiga", "snowy plains");
    }

    @Environment(EnvType.CLIENT)
    private static class Message {
        final String role;
        final String content;
        final long timestamp;

        Message(String role, String content) {
            this.role = role;
            this.content = content;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            // Entries older than 120,000 ms (2 minutes) count as expired.
            return System.currentTimeMillis() - timestamp > 120_000;
        }
    }

    public static boolean isChild(class_1646 v) {
        try {
            return v.method_6109();
        } catch (Exception e) {
            return false;
        }
    }

    public static String getVillagerName(class_1646 v) {
        UUID id = v.method_5667();
        // The name is chosen once per UUID under the language active at that first call. Later
        // language switches keep the cached name.
        return VILLAGER_NAMES.computeIfAbsent(id, k -> {
            String lang = getCurrentLanguage();
            if ("en".equals(lang)) {
                var pool = isChild(v) ? CHILD_NAME_POOL_EN : VILLAGER_NAME_POOL_EN;
                int idx = Math.abs(k.hashCode()) % pool.size();
                return pool.get(idx);
            }
            var pool = isChild(v) ? CHILD_NAME_POOL : VILLAGER_NAME_POOL;
            int idx = Math.abs(k.hashCode()) % pool.size();
            return pool.get(idx);
        });
    }

    public static String getChildPersonality(class_1646 v) {
        UUID id = v.method_5667();
        String lang = getCurrentLanguage();
        if ("en".equals(lang)) {
            // Both language branches share CHILD_PERSONALITY, so whichever language is active
            // first fixes the word stored for that UUID. About 1 in 5 hash remainders (r == 0)
            // give "cautious".
            return CHILD_PERSONALITY.computeIfAbsent(id, k -> {
                int r = Math.abs(k.hashCode() * 53) % 5;
                return (r == 0) ? "cautious" : "curious";
            });
        }

        return CHILD_PERSONALITY.computeIfAbsent(id, k -> {
            int r = Math.abs(k.hashCode() * 53) % 5;
            return (r == 0) ? "осторожный" : "любопытный";
        });
    }

    public static String getVillagerPersonality(class_1646 v) {
        if (isChild(v)) {
            return getChildPersonality(v);
        }
        
        UUID id = v.method_5667();
        String lang = getCurrentLanguage();
        // The 80/20 split and the pool index both come from the same hash. For example, hash 47
        // gives 47 % 10 = 7, which is below 8 and so picks the good pool, and 47 % 6 = 5 gives
        // "curious".
        return VILLAGER_PERSONALITIES.computeIfAbsent(id, k -> {
            int hash = Math.abs(k.hashCode() * 31);
            if (hash % 10 < 8) {
                if ("en".equals(lang)) {
                    return GOOD_PERSONALITY_POOL_EN.get(hash % GOOD_PERSONALITY_POOL_EN.size());
                }
                return GOOD_PERSONALITY_POOL.get(hash % GOOD_PERSONALITY_POOL.size());
            } else {
                if ("en".equals(lang)) {
                    return BAD_PERSONALITY_POOL_EN.get(hash % BAD_PERSONALITY_POOL_EN.size());
                }
                return BAD_PERSONALITY_POOL.get(hash % BAD_PERSONALITY_POOL.size());
            }
        });
    }

    public static int getSpeechStyle(class_1646 v) {
        UUID id = v.method_5667();
        // Remainders 0-5 give style 1 (casual, about 60%), 6-7 give style 0 (formal), and 8-9 give
        // style 2 (slang).
        return VILLAGER_SPEECH_STYLE.computeIfAbsent(id, k -> {
            int hash = Math.abs(k.hashCode() * 37);
            int mod = hash % 10;
            if (mod < 6) return 1; 
            if (mod < 8) return 0; return 2;
        });
    }

    public static String getSpeechStyleName(class_1646 v) {
        if (isChild(v)) {
            String lang = getCurrentLanguage();
            return "en".equals(lang) ? "child" : "детский";
        }
        
        String lang = getCurrentLanguage();
        return switch (getSpeechStyle(v)) {
            case 0 -> "en".equals(lang) ? "formal" : "официальный";
            case 1 -> "en".equals(lang) ? "casual" : "обычный";
            case 2 -> "en".equals(lang) ? "slang" : "сленг";
            default -> "en".equals(lang) ? "casual" : "обычный";
        };
    }

    public static boolean hasStutter(class_1646 v) {
        UUID id = v.method_5667();
        return VILLAGER_STUTTER.computeIfAbsent(id, k -> {
            int hash = Math.abs(k.hashCode() * 41);
            // True for roughly 1 in 15 villagers, fixed per UUID.
            return hash % 15 == 0;
        });
    }

    public static boolean isDialogueRunning() {
        return dialogueRunning.get();
    }

    public static void askAsync(class_310 client, class_1646 v, class_1937 world, Consumer<String> callback) {
        // An empty message is never saved to history.
        askAsyncWithMessage(client, v, world, "", callback, true, true);
    }

    public static void askAsyncWithMessage(class_310 client, class_1646 v, class_1937 world, String userMessage, Consumer<String> callback, boolean saveToHistory) {
        askAsyncWithMessage(client, v, world, userMessage, callback, saveToHistory, false);
    }

    public static void askAsyncWithMessage(class_310 client, class_1646 v, class_1937 world, String userMessage, Consumer<String> callback, boolean saveToHistory, boolean isSpontaneous) {
        // The check runs on the calling thread, so the warning is shown before any background work
        // starts.
        if (!checkOllamaAvailability()) {
            showOllamaWarning(client);
            return;
        }

        UUID villagerId = v.method_5667();

        // Stored before the background request is built, so the user line is already in history
        // when the prompt is assembled.
        if (!userMessage.isEmpty() && saveToHistory) {
            addMessage(villagerId, "user", userMessage);
        }

        CompletableFuture.runAsync(() -> {
            try {
                String lang = getCurrentLanguage();
                String prompt = buildPrompt(v, world, villagerId, userMessage, isSpontaneous, lang);
                String json = String.format(
                        "{\"model\":\"gemma3:4b\",\"system\":\"%s\",\"prompt\":\"%s\",\"stream\":false,\"temperature\":1.2}",
                        escape(getSystemPrompt(lang)), escape(prompt)
                );

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create("http://localhost:11434/api/generate"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();

                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                String body = resp.body();
                Matcher matcher = RESPONSE_PATTERN.matcher(body);

                // With no "response" field, and on any exception below, the callback is never
                // called.
                if (!matcher.find()) return;

                String rawText = matcher.group(1);
                // Line breaks become spaces so the reply stays on one line, and an empty reply is
                // shown as "...".
                String parsed = unescapeJsonString(rawText).replace("\n", " ").replace("\r", "").trim();
                final String text = parsed.isEmpty() ? "..." : parsed;

                if (saveToHistory) {
                    addMessage(villagerId, "assistant", text);
                }

                // Hands the text back on the client thread.
                client.execute(() -> callback.accept(text));

            } catch (Exception e) {
        
            }
        });
    }

    public static void startVillagerDialogue(class_310 client, class_1646 v1, class_1646 v2, class_1937 world, Runnable onSuccess) {
        if (dialogueRunning.get()) return;
        // The flag is raised before the availability check, so every early exit must lower it
        // again.
        dialogueRunning.set(true);
        
        
        if (!checkOllamaAvailability()) {
            showOllamaWarning(client);
            dialogueRunning.set(false);
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                String lang = getCurrentLanguage();
                String profession1 = getProfessionName(v1, lang);
                String profession2 = getProfessionName(v2, lang);
                
                String name1 = getVillagerName(v1);
                String name2 = getVillagerName(v2);
                
                List<String[]> dialogueHistory = new ArrayList<>();
                
                
                // v1 speaks on turns 0, 2 and 4, and v2 on turns 1 and 3. So v1 gets three lines
                // and v2 gets two.
                for (int i = 0; i < 5; i++) {
                    class_1646 speaker = (i % 2 == 0) ? v1 : v2;
                    class_1646 listener = (i % 2 == 0) ? v2 : v1;
                    String speakerName = (i % 2 == 0) ? name1 : name2;
                    String listenerName = (i % 2 == 0) ? name2 : name1;
                    String speakerProfession = (i % 2 == 0) ? profession1 : profession2;
                    String listenerProfession = (i % 2 == 0) ? profession2 : profession1;
                    
                    // Each turn receives the full dialogueHistory, so later lines can respond to
                    // earlier ones.
                    String prompt = buildVillagerDialoguePrompt(speaker, speakerName, speakerProfession, 
                            listener, listenerName, listenerProfession, world, dialogueHistory, lang);
                    
                    String json = String.format(
                            "{\"model\":\"gemma3:4b\",\"system\":\"%s\",\"prompt\":\"%s\",\"stream\":false,\"temperature\":1.3}",
                            escape(getSystemPrompt(lang)), escape(prompt)
                    );

                    HttpRequest req = HttpRequest.newBuilder()
                            .uri(URI.create("http://localhost:11434/api/generate"))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(json))
                            .build();

                    HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                    String body = resp.body();
                    Matcher matcher = RESPONSE_PATTERN.matcher(body);

                    // Ends the dialogue early but still falls through to onSuccess. An exception
                    // skips onSuccess.
                    if (!matcher.find()) break;

                    String rawText = matcher.group(1);
                    String text = unescapeJsonString(rawText).replace("\n", " ").replace("\r", "").trim();
                    
                    if (text.isEmpty()) text = "...";
                    
                    dialogueHistory.add(new String[]{speakerName, text});
                    
                    final String finalText = text;
                    final String finalSpeaker = speakerName;
                    final String finalListener = listenerName;
                    client.execute(() -> {
                        // When client.field_1724 is null, the line is dropped but the dialogue
                        // goes on.
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(
                                class_2561.method_43470("§d[" + finalSpeaker + " → " + finalListener + "] §f" + finalText),
                                false
                            );
                        }
                    });
                    
                    
                    // Spaces lines 3 seconds apart. This also runs after the last turn, so
                    // onSuccess comes at least 15 seconds after the loop starts, not counting
                    // request time.
                    Thread.sleep(3000);
                }
                
                client.execute(onSuccess);

            } catch (InterruptedException e) {
                // Restores the interrupt flag, and onSuccess is not run.
                Thread.currentThread().interrupt();
            } catch (Exception e) {

            } finally {
                // Runs on every path, so a failed or interrupted dialogue never blocks the next
                // one.
                dialogueRunning.set(false);
            }
        });
    }
}
