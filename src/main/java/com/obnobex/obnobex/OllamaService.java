package com.obnobex.obnobex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class OllamaService {
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    private static final Map<UUID, List<Message>> DIALOG_HISTORY = new HashMap<>();
    private static final long MESSAGE_LIFETIME_MS = 120_000;

    /**
     * Captures the raw body of the "response" JSON string, stopping at the first unescaped quote.
     * Escape sequences such as \" or \n stay undecoded in the group.
     */
    private static final Pattern RESPONSE_PATTERN = Pattern.compile("\"response\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private static final List<String> VILLAGER_NAME_POOL = List.of("Иван", "Пётр", "Фёдор", "Василий", "Михаил", "Николай", "Сергей", "Алексей", "Дмитрий", "Григорий", "Семён", "Борис", "Андрей", "Егор", "Тихон", "Кузьма", "Прохор", "Яков", "Осип", "Лука", "Марк", "Демид", "Савва", "Фома", "Тарас", "Родион", "Потап", "Емельян", "Макар", "Игнат");
    private static final List<String> VILLAGER_NAME_POOL_EN = List.of("John", "Michael", "William", "James", "Robert", "David", "Thomas", "Daniel", "Matthew", "Christopher", "Andrew", "Joshua", "Nicholas", "Ryan", "Benjamin", "Samuel", "Ethan", "Nathan", "Caleb", "Noah", "Luke", "Isaac", "Gabriel", "Owen", "Henry", "Jack", "Wyatt", "Carter", "Dylan", "Eli");
    private static final List<String> CHILD_NAME_POOL = List.of("Ванюша", "Петя", "Федя", "Вася", "Миша", "Коля", "Серёжа", "Алёша", "Дима", "Гриша", "Сеня", "Боря", "Андрюша", "Егорка", "Тимоша", "Кузька", "Прохорка", "Яшка", "Ося", "Лукашка", "Марк", "Демидка", "Саввушка", "Фомка", "Тараска", "Родя", "Потапка", "Емеля", "Макарка", "Игнатка");
    private static final List<String> CHILD_NAME_POOL_EN = List.of("Johnny", "Tommy", "Billy", "Jimmy", "Bobby", "Danny", "Timmy", "Mikey", "Andy", "Charlie", "Sammy", "Eddie", "Frankie", "Joey", "Ricky", "Willy", "Georgie", "Archie", "Alfie", "Freddie", "Max", "Ollie", "Leo", "Teddy", "Louie", "Rory", "Harvey", "Jude", "Finn", "Otis");
    private static final Map<UUID, String> VILLAGER_NAMES = new HashMap<>();

    private static final List<String> GOOD_PERSONALITY_POOL = List.of("добрый", "разговорчивый", "философ", "мечтатель", "оптимист", "заинтересованный");
    private static final List<String> GOOD_PERSONALITY_POOL_EN = List.of("kind", "talkative", "philosopher", "dreamer", "optimist", "curious");
    private static final List<String> BAD_PERSONALITY_POOL = List.of("злой", "скупой", "хвастун", "лентяй", "ворчун", "скептик");
    private static final List<String> BAD_PERSONALITY_POOL_EN = List.of("evil", "greedy", "boaster", "lazy", "grumpy", "skeptic");
    private static final Map<UUID, String> VILLAGER_PERSONALITIES = new HashMap<>();
    private static final Map<UUID, Integer> VILLAGER_SPEECH_STYLE = new HashMap<>();
    private static final Map<UUID, Boolean> VILLAGER_STUTTER = new HashMap<>();

    private static final Map<UUID, String> CHILD_PERSONALITY = new HashMap<>();
    
    private static final AtomicBoolean dialogueRunning = new AtomicBoolean(false);

    /**
     * Null means not yet checked; see checkOllamaAvailability.
     */
    private static Boolean ollamaAvailable = null;
    private static long lastWarningTime = 0;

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

        /**
         * A message expires only once strictly more than 120 000 ms have passed since it was
         * created.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > MESSAGE_LIFETIME_MS;
        }
    }

    private static String getCurrentLanguage() {
        var client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            String lang = client.field_1690.field_1883;
            // A null language code is treated as Russian. Any locale outside the five English ones
            // also maps to "ru".
            return switch (lang != null ? lang : "ru_ru") {
                case "en_us", "en_gb", "en_ca", "en_au", "en_nz" -> "en";
                case "ru_ru" -> "ru";
                default -> "ru";
            };
        }
        return "ru";
    }

    /**
     * The first result, true or false, is cached and returned from then on, so a server started
     * later is not detected. Any exception or non-200 status counts as unavailable. The call
     * blocks the caller for up to the 2 s connect timeout plus the 2 s request timeout.
     */
    private static boolean checkOllamaAvailability() {
        if (ollamaAvailable != null) {
            return ollamaAvailable;
        }

        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("http://localhost:11434/api/tags"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            ollamaAvailable = resp.statusCode() == 200;
            return ollamaAvailable;
        } catch (Exception e) {
            ollamaAvailable = false;
            return false;
        }
    }

    private static void showOllamaWarning(class_310 client) {
        // With no target to show it to, the message is dropped and the throttle timestamp is left
        // unchanged.
        if (client.field_1724 == null) return;

        long now = System.currentTimeMillis();
        // Throttles the warning to at most once per 5000 ms. For example, a call at 3000 ms after
        // the last one shows nothing.
        if (now - lastWarningTime < 5000) return;
        lastWarningTime = now;

        String lang = getCurrentLanguage();
        // The §c prefix is the Minecraft formatting code for red text.
        String message = lang.equals("en") 
            ? "§c[VillagerAI] Ollama is not running! Please start Ollama to use villager dialogs."
            : "§c[VillagerAI] Ollama не запущен! Запустите Ollama для использования диалогов с жителями.";
        
        client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

}
