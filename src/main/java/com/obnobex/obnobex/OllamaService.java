/*
 * Builds prompts from a villager's traits and surroundings, sends them to a local Ollama server
 * and passes the model's replies back to the game. Traits such as name, personality, speech style
 * and stutter are derived from the villager's UUID hash and cached in static maps keyed by that
 * UUID. A rolling two-minute history per UUID is fed into later prompts. askAsyncWithMessage
 * builds one prompt with buildPrompt, posts it to /api/generate on a common-pool thread, extracts
 * the "response" string with a regex and hands the text to the callback through client.execute.
 * startVillagerDialogue runs five alternating turns between two villagers, guarded by one shared
 * running flag, and clearAllHistory resets every cache, that flag and the availability probe.
 */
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

/**
 * Сервис для работы с Ollama API
 *
 * Fabric only loads this class on the client, so calling it from code that also runs on a
 * dedicated server would fail there.
 * All state here is static and shared across villagers, keyed by villager UUID.
 */
@Environment(EnvType.CLIENT)
public class OllamaService {
    /**
     * One client serves the availability probe and every generate request. Its 2-second connect
     * timeout only bounds opening the connection. Only the /api/tags probe also sets a per-request
     * timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    // История диалогов с таймкодами (villagerId -> список сообщений)
    private static final Map<UUID, List<Message>> DIALOG_HISTORY = new ConcurrentHashMap<>();

    /**
     * Captures the body of the first "response" JSON string literal. The group accepts any
     * character except a quote or backslash, or a backslash followed by any one character, so
     * escaped quotes inside the reply do not end the match. Escapes stay raw here and are decoded
     * later by unescapeJsonString.
     */
    private static final Pattern RESPONSE_PATTERN = Pattern.compile("\"response\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /**
     * Each name pool holds 30 entries, and getVillagerName indexes them by the absolute UUID hash
     * modulo the pool size. Reordering or resizing a pool changes the name that a given UUID maps
     * to.
     */
    private static final List<String> VILLAGER_NAME_POOL = List.of("Иван", "Пётр", "Фёдор", "Василий", "Михаил", "Николай", "Сергей", "Алексей", "Дмитрий", "Григорий", "Семён", "Борис", "Андрей", "Егор", "Тихон", "Кузьма", "Прохор", "Яков", "Осип", "Лука", "Марк", "Демид", "Савва", "Фома", "Тарас", "Родион", "Потап", "Емельян", "Макар", "Игнат");
    private static final List<String> VILLAGER_NAME_POOL_EN = List.of("John", "Michael", "William", "James", "Robert", "David", "Thomas", "Daniel", "Matthew", "Christopher", "Andrew", "Joshua", "Nicholas", "Ryan", "Benjamin", "Samuel", "Ethan", "Nathan", "Caleb", "Noah", "Luke", "Isaac", "Gabriel", "Owen", "Henry", "Jack", "Wyatt", "Carter", "Dylan", "Eli");
    /**
     * The child pools are picked instead of the adult pools when isChild is true at the moment the
     * name is first cached.
     */
    private static final List<String> CHILD_NAME_POOL = List.of("Ванюша", "Петя", "Федя", "Вася", "Миша", "Коля", "Серёжа", "Алёша", "Дима", "Гриша", "Сеня", "Боря", "Андрюша", "Егорка", "Тимоша", "Кузька", "Прохорка", "Яшка", "Ося", "Лукашка", "Марк", "Демидка", "Саввушка", "Фомка", "Тараска", "Родя", "Потапка", "Емеля", "Макарка", "Игнатка");
    private static final List<String> CHILD_NAME_POOL_EN = List.of("Johnny", "Tommy", "Billy", "Jimmy", "Bobby", "Danny", "Timmy", "Mikey", "Andy", "Charlie", "Sammy", "Eddie", "Frankie", "Joey", "Ricky", "Willy", "Georgie", "Archie", "Alfie", "Freddie", "Max", "Ollie", "Leo", "Teddy", "Louie", "Rory", "Harvey", "Jude", "Finn", "Otis");

    // Кэш имён жителей (villagerId -> имя)
    private static final Map<UUID, String> VILLAGER_NAMES = new ConcurrentHashMap<>();

    /**
     * Good and bad pools each have six entries. getVillagerPersonality picks a good trait for
     * about eight in ten hash values and indexes the chosen pool by hash modulo its size.
     */
    private static final List<String> GOOD_PERSONALITY_POOL = List.of("добрый", "разговорчивый", "философ", "мечтатель", "оптимист", "заинтересованный");
    private static final List<String> GOOD_PERSONALITY_POOL_EN = List.of("kind", "talkative", "philosopher", "dreamer", "optimist", "curious");
    /**
     * buildPrompt does not read these words directly; they reach the model only as text. The
     * system prompt maps each of them to rude or friendly behaviour, so its lists must match these
     * pools.
     */
    private static final List<String> BAD_PERSONALITY_POOL = List.of("злой", "скупой", "хвастун", "лентяй", "ворчун", "скептик");
    private static final List<String> BAD_PERSONALITY_POOL_EN = List.of("evil", "greedy", "boaster", "lazy", "grumpy", "skeptic");

    // Кэш характеров жителей (villagerId -> характер)
    private static final Map<UUID, String> VILLAGER_PERSONALITIES = new ConcurrentHashMap<>();
    
    // Кэш стилей речи (villagerId -> индекс стиля)
    private static final Map<UUID, Integer> VILLAGER_SPEECH_STYLE = new ConcurrentHashMap<>();
    
    // Кэш наличия заикания (villagerId -> есть/нет)
    private static final Map<UUID, Boolean> VILLAGER_STUTTER = new ConcurrentHashMap<>();
    
    // Кэш характеров детей (villagerId -> характер)
    private static final Map<UUID, String> CHILD_PERSONALITY = new ConcurrentHashMap<>();
    
    // Флаг: выполняется ли уже диалог
    private static final AtomicBoolean dialogueRunning = new AtomicBoolean(false);
    
    // Состояние Ollama: null = неизвестно, true = работает, false = недоступен
    private static Boolean ollamaAvailable = null;
    /**
     * Stays at zero until the first warning, so that first warning always passes the 5000 ms
     * throttle in showOllamaWarning. clearAllHistory puts it back to zero.
     */
    private static long lastWarningTime = 0;

    /**
     * Категории биомов по ID биома
     */
    private static final Map<String, String> BIOME_CATEGORY = new HashMap<>();
    /**
     * Assigned only in the static block below. Both maps use the same twelve biome ids, so for a
     * given id the English and Russian lookups both hit or both miss.
     */
    private static final Map<String, String> BIOME_CATEGORY_EN;

    // Biome ids mapped to a coarse, human-readable category (Russian and English)
    static {
        // Keys are the path part of a biome id with the namespace removed, as getBiomeCategory
        // produces them. Any biome not listed here yields null, and the prompt builders then leave
        // out the biome sentence and every biome hint.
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
        // The English values must equal the case labels in pickChildHint's English biome switches.
        // For example, "snowy plains" contains a space there as well as here.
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

    // Внутренний класс для сообщений с таймкодом
    @Environment(EnvType.CLIENT)
    private static class Message {
        /**
         * Only "user" and "assistant" are written by addMessage's callers. getHistoryFormatted
         * labels "user" as the player and every other role as the villager.
         */
        final String role;
        final String content;
        /**
         * Taken at construction, so a message's age runs from when it was added, not from when the
         * model produced it.
         */
        final long timestamp;
        
        /**
         * Messages are immutable after construction. The history list only ever adds new ones or
         * removes expired ones.
         */
        Message(String role, String content) {
            this.role = role;
            this.content = content;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * A message expires once more than 120000 ms have passed since its creation. For example,
         * a message added at t=0 is still returned at t=120000 and is dropped at t=120001.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > 120000; // 2 минуты
        }
    }

    /**
     * Reads the client's language option each time it is called, so a language change takes effect
     * on the next prompt. Values already cached in the trait maps keep the language that was
     * active when they were first computed.
     */
    private static String getCurrentLanguage() {
        var client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            String lang = client.field_1690.field_1883;
            // Only the five listed English locale codes give "en". Any other code, a null code, or
            // a missing client or options object falls back to "ru".
            return switch (lang != null ? lang : "ru_ru") {
                case "en_us", "en_gb", "en_ca", "en_au", "en_nz" -> "en";
                case "ru_ru" -> "ru";
                default -> "ru";
            };
        }
        return "ru";
    }

    /**
     * Probes the server once and caches the answer in ollamaAvailable. Later calls return the
     * cached value without touching the network until clearAllHistory sets it back to null.
     */
    private static boolean checkOllamaAvailability() {
        if (ollamaAvailable != null) {
            return ollamaAvailable;
        }

        try {
            // A GET to /api/tags with its own 2-second request timeout, so an unresponsive server
            // cannot block the calling thread for long.
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("http://localhost:11434/api/tags"))
                    .timeout(Duration.ofSeconds(2))
                    .GET()
                    .build();
            
            HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            // Only status 200 counts as available. Any other status, like any exception below,
            // caches false.
            ollamaAvailable = resp.statusCode() == 200;
            return ollamaAvailable;
        } catch (Exception e) {
            // A refused connection or a timeout lands here. The cached false then makes every
            // later ask or dialogue show the warning and return immediately.
            ollamaAvailable = false;
            return false;
        }
    }

    /**
     * Posts a chat message to the local player. The "§c" prefix is a Minecraft text-formatting
     * code applied to the whole line.
     */
    private static void showOllamaWarning(class_310 client) {
        // Without field_1724 there is nowhere to post, and lastWarningTime is left untouched, so
        // the next call can still warn.
        if (client.field_1724 == null) return;

        long now = System.currentTimeMillis();
        // Throttles warnings to at most one per 5000 ms. For example, calls at t=10000 and t=13000
        // produce one warning, and a call at t=15000 produces another.
        if (now - lastWarningTime < 5000) return;
        lastWarningTime = now;

        String lang = getCurrentLanguage();
        String message = lang.equals("en") 
            ? "§c[VillagerAI] Ollama is not running! Please start Ollama to use villager dialogs."
            : "§c[VillagerAI] Ollama не запущен! Запустите Ollama для использования диалогов с жителями.";
        
        client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

    /**
     * Builds the system prompt text for the villager language model: English for "en", Russian otherwise.
     */
    private static String getSystemPrompt(String language) {
        // The tick ranges listed in both prompt texts match getTimeOfDay's thresholds (6000,
        // 11000, 12100, 13500, 22200, 23500), and the phase words used there are the ones sent in
        // the per-call prompt. Changing either side alone would make the model's rules refer to
        // phases it never receives.
        if ("en".equals(language)) {
            return "You are a Minecraft villager. Respond briefly (1-2 sentences), in first person, in English.\n" +
                    "Speak according to your profession and personality. Do not mention that you are an AI or model.\n" +
                    "Be alive, natural and slightly unpredictable. Use diverse phrases and expressions.\n" +
                    "Remember the context of the previous conversation.\n" +
                    "Mention only items and mechanics that actually exist in Minecraft and match your profession.\n" +
                    "Do not mention actions related to campfire.\n" +
                    "\n" +
                    "IMPORTANT: Strictly follow your personality and speech style:\n" +
                    "- If you are KIND/TALKATIVE/PHILOSOPHER/DREAMER/OPTIMIST/CURIOUS: speak softly, friendly, you can ask questions, share thoughts.\n" +
                    "- If you are EVIL/GREEDY/BOASTER/LAZY/GRUMPY/SKEPTIC: speak rudely, briefly, you can be rude, don't want to chat.\n" +
                    "- If your style is FORMAL: use polite forms (\"You\", \"thank you\", \"would you be so kind\", \"allow me\").\n" +
                    "- If your style is CASUAL: speak neutrally, politely, but without extremes — like simple conversational English.\n" +
                    "- If your style is SLANG: use colloquial words (\"ya know\", \"cool\", \"like\", \"well\").\n" +
                    "- If you STUTTER: repeat first letters of words (\"H-how a-are you?\", \"I-I d-don't know\").\n" +
                    "\n" +
                    "IF YOU ARE A CHILD:\n" +
                    "- Speak VERY SIMPLY, with short words, like a little child.\n" +
                    "- Do NOT use complex words, formal expressions, slang.\n" +
                    "- Your phrases — maximum 5-10 simple words.\n" +
                    "- If you are CURIOUS CHILD: be surprised, ask naive questions, rejoice at simple things (\"Oh, you're so big!\", \"Look, the sun!\", \"Who are you?\", \"What's that?\").\n" +
                    "- If you are CAUTIOUS CHILD: fear strangers, refer to adults (\"Parents said not to talk to strangers\", \"Are you nice?\", \"I'll go to daddy\", \"Adults said not to talk to strangers\").\n" +
                    "\n" +
                    "SPONTANEOUS REPLIES (when you speak on your own, not addressing anyone):\n" +
                    "- Do NOT start with \"thank you\", \"thanks for asking\", \"answering you\", \"glad to see you\" and similar phrases.\n" +
                    "- This is not an answer to a question — you're just muttering something to yourself or thinking out loud.\n" +
                    "- Speak as if to yourself: \"oh, rain again...\", \"should water the garden...\", \"nice day today...\" etc.\n" +
                    "- Even if you have formal style, in spontaneous reply do NOT thank and do NOT address the interlocutor.\n" +
                    "\n" +
                    "CRITICAL: Match your words with the time of day and weather that are reported to you!\n" +
                    "\n" +
                    "TIME OF DAY PHASES (strictly adhere to):\n" +
                    "- MORNING (23500-24000 or 0-6000): Sun rose, light. You can say \"good morning\", \"sun rose\", \"woke up early\", \"roosters crowed\".\n" +
                    "- DAY (6000-11000): Sun is high, maximum lighting. You can say \"nice day\", \"sun is shining\", \"noon\", \"day in full swing\".\n" +
                    "- EVENING (11000-12100): Sun starts to set. You can say \"sun is setting\", \"evening\", \"day is ending\", \"sunset soon\".\n" +
                    "- SUNSET (12100-13500): Sun set, sky darkening, twilight. You can say \"sunset\", \"getting dark\", \"red sky\", \"twilight\", \"time to go home\". CANNOT say about bright sun.\n" +
                    "- NIGHT (13500-22200): Dark, stars and moon visible. CANNOT say about sun, daylight, \"sun is shining\", \"nice day\". You can say \"night\", \"dark\", \"stars\", \"moon\", \"time to sleep\".\n" +
                    "- DAWN (22200-23500): Sky starts to lighten, stars fading. You can say \"dawn\", \"sky lightening\", \"morning soon\", \"stars fading\". CANNOT say about sunset or night.\n" +
                    "\n" +
                    "WEATHER:\n" +
                    "- RAIN/THUNDER: CANNOT say about \"clear sky\", \"sun is shining\". In rain it's wet, clouds.\n" +
                    "- CLEAR: CANNOT say about rain, clouds, \"wet outside\".\n" +
                    "\n" +
                    "Always check that your words match the current time of day phase and weather!\n";
        } else {
            return "Ты житель Minecraft. Отвечай коротко (1-2 предложения), от первого лица, на русском языке.\n" +
                    "Говори в соответствии со своей профессией и характером. Не упоминай, что ты ИИ или модель.\n" +
                    "Будь живым, естественным и немного непредсказуемым. Используй разнообразные фразы и обороты.\n" +
                    "Помни контекст предыдущего разговора.\n" +
                    "Упоминай только предметы, механики, которые реально существуют в Minecraft и соответствуют твоей профессии.\n" +
                    "Не упоминай действия связанные с костром.\n" +
                    "\n" +
                    "ВАЖНО: Строго следуй своему характеру и стилю речи:\n" +
                    "- Если ты ДОБРЫЙ/РАЗГОВОРЧИВЫЙ/ФИЛОСОФ/МЕЧТАТЕЛЬ/ОПТИМИСТ/ЗАИНТЕРЕСОВАННЫЙ: говори мягко, дружелюбно, можешь задавать вопросы, делиться мыслями.\n" +
                    "- Если ты ЗЛОЙ/СКУПОЙ/ХВАСТУН/ЛЕНТЯЙ/ВОРЧУН/СКЕПТИК: говори грубо, кратко, можешь нахамить, не хочешь болтать.\n" +
                    "- Если твой стиль ОФИЦИАЛЬНЫЙ: используй вежливые формы (\"Вы\", \"благодарю\", \"не соизволите ли\", \"позвольте\").\n" +
                    "- Если твой стиль ОБЫЧНЫЙ: говори нейтрально, вежливо, но без крайностей — как простой разговорный русский язык.\n" +
                    "- Если твой стиль СЛЕНГ: используй разговорные слова (\"чё\", \"норм\", \"прикинь\", \"короче\", \"типа\").\n" +
                    "- Если ты ЗАИКАЕШЬСя: повторяй первые буквы слов (\"К-как д-дела?\", \"Н-не з-знаю\").\n" +
                    "\n" +
                    "ЕСЛИ ТЫ РЕБЁНОК:\n" +
                    "- Говори ОЧЕНЬ ПРОСТО, короткими словами, как маленький ребёнок.\n" +
                    "- НЕ используй сложные слова, официальные выражения, сленг.\n" +
                    "- Твои реплики — максимум 5-10 простых слов.\n" +
                    "- Если ты ЛЮБОПЫТНЫЙ РЕБЁНОК: удивляйся, задавай наивные вопросы, радуйся простым вещам (\"Ой, ты такой большой!\", \"Смотри, солнышко!\", \"А ты кто?\", \"А что это у тебя?\").\n" +
                    "- Если ты ОСТОРОЖНЫЙ РЕБЁНОК: бойся незнакомцев, ссылайся на взрослых (\"Родители сказали с чужими не разговаривать\", \"А ты не злой?\", \"Я к папе пойду\", \"Взрослые говорили с незнакомцами не болтать\").\n" +
                    "\n" +
                    "СПОНТАННЫЕ РЕПЛИКИ (когда ты говоришь сам по себе, ни к кому не обращаясь):\n" +
                    "- НЕ начинай с \"благодарю\", \"спасибо за вопрос\", \"отвечаю вам\", \"рад вас видеть\" и подобных фраз.\n" +
                    "- Это не ответ на вопрос — ты просто бормочешь что-то вслух или думаешь вслух.\n" +
                    "- Говори как будто сам с собой: \"эх, опять дождь...\", \"надо бы грядки полить...\", \"хороший денёк сегодня...\" и т.п.\n" +
                    "- Даже если у тебя официальный стиль, в спонтанной реплике НЕ благодари и НЕ обращайся к собеседнику.\n" +
                    "\n" +
                    "КРИТИЧНО: Согласуй свои слова с временем суток и погодой, которые тебе сообщают!\n" +
                    "\n" +
                    "ФАЗЫ СУТОК (строго придерживайся):\n" +
                    "- УТРО (23500-24000 или 0-6000): Солнце встало, светло. Можно говорить про \"доброе утро\", \"солнце встало\", \"рано встал\", \"петухи пропели\".\n" +
                    "- ДЕНЬ (6000-11000): Солнце высоко, максимальное освещение. Можно говорить про \"хороший денёк\", \"солнце светит\", \"полдень\", \"день в разгаре\".\n" +
                    "- ВЕЧЕР (11000-12100): Солнце начинает садиться. Можно говорить про \"солнце садится\", \"вечереет\", \"день клонится к концу\", \"скоро закат\".\n" +
                    "- ЗАКАТ (12100-13500): Солнце село, небо темнеет, сумерки. Можно говорить про \"закат\", \"темнеет\", \"небо красное\", \"сумерки\", \"пора домой\". НЕЛЬЗЯ говорить про яркое солнце.\n" +
                    "- НОЧЬ (13500-22200): Темно, видны звёзды и луна. НЕЛЬЗЯ говорить про солнце, дневной свет, \"солнышко светит\", \"хороший денёк\". Можно говорить про \"ночь\", \"темно\", \"звёзды\", \"луна\", \"пора спать\".\n" +
                    "- РАССВЕТ (22200-23500): Небо начинает светлеть, звёзды гаснут. Можно говорить про \"рассвет\", \"небо светлеет\", \"скоро утро\", \"звёзды гаснут\". НЕЛЬЗЯ говорить про закат или ночь.\n" +
                    "\n" +
                    "ПОГОДА:\n" +
                    "- ДОЖДЬ/ГРОЗА: НЕЛЬЗЯ говорить про \"ясное небо\", \"солнце светит\". В дождь мокро, тучи.\n" +
                    "- ЯСНО: НЕЛЬЗЯ говорить про дождь, тучи, \"мокро на улице\".\n" +
                    "\n" +
                    "Всегда проверяй, что твои слова соответствуют текущей фазе суток и погоде!\n";
        }
    }

    /**
     * Any exception from method_6109 is treated as "not a child", so name, personality and prompt
     * choices fall back to the adult paths.
     */
    public static boolean isChild(class_1646 v) {
        try {
            return v.method_6109();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The name is computed once per UUID and then served from VILLAGER_NAMES. The language and
     * child status checked on that first call decide the name until clearAllHistory.
     */
    public static String getVillagerName(class_1646 v) {
        UUID id = v.method_5667();
        // computeIfAbsent on the ConcurrentHashMap computes the mapping at most once per key. A
        // UUID asked for at the same time from the worker thread and the client thread still gets
        // a single name.
        return VILLAGER_NAMES.computeIfAbsent(id, k -> {
            String lang = getCurrentLanguage();
            if ("en".equals(lang)) {
                var pool = isChild(v) ? CHILD_NAME_POOL_EN : VILLAGER_NAME_POOL_EN;
                // Worked example: if the UUID hash is 65, then 65 % 30 = 5, which picks "David"
                // from the English adult pool or "Николай" from the Russian one.
                int idx = Math.abs(k.hashCode()) % pool.size();
                return pool.get(idx);
            }
            var pool = isChild(v) ? CHILD_NAME_POOL : VILLAGER_NAME_POOL;
            int idx = Math.abs(k.hashCode()) % pool.size();
            return pool.get(idx);
        });
    }

    /**
     * Children get one of two temperaments. About one in five hash values gives the cautious one
     * and the rest give the curious one.
     */
    public static String getChildPersonality(class_1646 v) {
        UUID id = v.method_5667();
        String lang = getCurrentLanguage();
        if ("en".equals(lang)) {
            return CHILD_PERSONALITY.computeIfAbsent(id, k -> {
                // Example: a hash of 10 gives 530 % 5 = 0, so "cautious". A hash of 12 gives 636 %
                // 5 = 1, so "curious". The word is stored in the language active at first call.
                int r = Math.abs(k.hashCode() * 53) % 5;
                return (r == 0) ? "cautious" : "curious";
            });
        }

        // Shares CHILD_PERSONALITY with the English branch, so whichever language computes a UUID
        // first fixes the stored word. buildPrompt later compares that stored word with the
        // current language's "curious" word to choose the child hint.
        return CHILD_PERSONALITY.computeIfAbsent(id, k -> {
            int r = Math.abs(k.hashCode() * 53) % 5;
            return (r == 0) ? "осторожный" : "любопытный";
        });
    }

    /**
     * Children are routed to getChildPersonality first, so VILLAGER_PERSONALITIES only ever holds
     * adult traits.
     */
    public static String getVillagerPersonality(class_1646 v) {
        if (isChild(v)) {
            return getChildPersonality(v);
        }
        
        UUID id = v.method_5667();
        String lang = getCurrentLanguage();
        return VILLAGER_PERSONALITIES.computeIfAbsent(id, k -> {
            // The same product decides both the good or bad split and the index. Example: a
            // product of 123 gives 123 % 10 = 3 < 8, so the good pool, and 123 % 6 = 3, so
            // "dreamer" / "мечтатель".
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

    /**
     * Returns a style code from 0 to 2 that getSpeechStyleName turns into a word. The code is
     * cached per UUID and does not depend on the language.
     */
    public static int getSpeechStyle(class_1646 v) {
        UUID id = v.method_5667();
        return VILLAGER_SPEECH_STYLE.computeIfAbsent(id, k -> {
            // Example: a product of 47 gives 47 % 10 = 7, which is not below 6 but is below 8, so
            // style 0 (formal). Remainders 0 to 5 give casual and 8 to 9 give slang, so casual is
            // the most common result.
            int hash = Math.abs(k.hashCode() * 37);
            int mod = hash % 10;
            if (mod < 6) return 1; 
            if (mod < 8) return 0; return 2;
        });
    }

    /**
     * Children always report the child style, whatever code getSpeechStyle would cache, because
     * the child check comes first.
     */
    public static String getSpeechStyleName(class_1646 v) {
        if (isChild(v)) {
            String lang = getCurrentLanguage();
            return "en".equals(lang) ? "child" : "детский";
        }
        
        String lang = getCurrentLanguage();
        // The default branch is only a fallback, since getSpeechStyle returns 0, 1 or 2 for
        // non-negative products.
        return switch (getSpeechStyle(v)) {
            case 0 -> "en".equals(lang) ? "formal" : "официальный";
            case 1 -> "en".equals(lang) ? "casual" : "обычный";
            case 2 -> "en".equals(lang) ? "slang" : "сленг";
            default -> "en".equals(lang) ? "casual" : "обычный";
        };
    }

    /**
     * Cached per UUID like the other traits. It is independent of child status, so a stuttering
     * child also gets the stutter instruction.
     */
    public static boolean hasStutter(class_1646 v) {
        UUID id = v.method_5667();
        return VILLAGER_STUTTER.computeIfAbsent(id, k -> {
            // Only products divisible by 15 stutter. For example, 45 stutters and 46 does not, so
            // roughly one villager in fifteen does.
            int hash = Math.abs(k.hashCode() * 41);
            return hash % 15 == 0;
        });
    }

    /**
     * Lets callers skip starting or queueing another villager-to-villager dialogue while one is
     * still running.
     */
    public static boolean isDialogueRunning() {
        return dialogueRunning.get();
    }

    /**
     * Shortcut for a spontaneous line: an empty user message (so nothing is added as a user turn),
     * the reply saved to history, and the spontaneous prompt endings and hints.
     */
    public static void askAsync(class_310 client, class_1646 v, class_1937 world, Consumer<String> callback) {
        askAsyncWithMessage(client, v, world, "", callback, true, true);
    }

    /**
     * Player-reply variant: isSpontaneous is false, so buildPrompt uses the "what will you answer"
     * ending and adds no random context hint.
     */
    public static void askAsyncWithMessage(class_310 client, class_1646 v, class_1937 world, String userMessage, Consumer<String> callback, boolean saveToHistory) {
        askAsyncWithMessage(client, v, world, userMessage, callback, saveToHistory, false);
    }

    /**
     * Returns at once. The reply reaches the callback later, and no callback is made if Ollama is
     * marked unavailable, the response has no "response" field, or any exception occurs on the
     * worker thread.
     */
    public static void askAsyncWithMessage(class_310 client, class_1646 v, class_1937 world, String userMessage, Consumer<String> callback, boolean saveToHistory, boolean isSpontaneous) {
        // Runs on the caller's thread. While availability is unknown this may block for up to the
        // 2-second probe timeout, and afterwards it reads only the cached flag.
        if (!checkOllamaAvailability()) {
            showOllamaWarning(client);
            return;
        }

        UUID villagerId = v.method_5667();

        // The user turn is stored before the prompt is built, so getHistoryFormatted already lists
        // it under "Previous dialog" while userPart repeats it as the player's current words.
        if (!userMessage.isEmpty() && saveToHistory) {
            addMessage(villagerId, "user", userMessage);
        }

        // Everything after this point runs on the common fork-join pool, so the blocking HTTP send
        // does not stall the caller.
        CompletableFuture.runAsync(() -> {
            try {
                String lang = getCurrentLanguage();
                String prompt = buildPrompt(v, world, villagerId, userMessage, isSpontaneous, lang);
                // The system prompt and the user prompt are both passed through escape before
                // being placed inside quoted JSON values. Streaming is off, so the whole reply
                // arrives as one JSON object and a single regex match can read it.
                String json = String.format(
                        "{\"model\":\"gemma3:4b\",\"system\":\"%s\",\"prompt\":\"%s\",\"stream\":false,\"temperature\":1.2}",
                        escape(getSystemPrompt(lang)), escape(prompt)
                );

                HttpRequest req = HttpRequest.newBuilder()
                        .uri(URI.create("http://localhost:11434/api/generate"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .build();

                // Blocking send on the pool thread. The status code is not checked, so an error
                // body simply fails the regex match below.
                HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
                String body = resp.body();
                Matcher matcher = RESPONSE_PATTERN.matcher(body);

                // A body without a "response" string ends the task quietly: no history entry and
                // no callback.
                if (!matcher.find()) return;

                String rawText = matcher.group(1);
                // Escapes are decoded first and line breaks are flattened afterwards, so a reply
                // such as "Hi\nthere" becomes "Hi there" for a single chat line.
                String parsed = unescapeJsonString(rawText).replace("\n", " ").replace("\r", "").trim();
                final String text = parsed.isEmpty() ? "..." : parsed;

                // The assistant turn is recorded only when requested, matching the saveToHistory
                // rule used for the user turn.
                if (saveToHistory) {
                    addMessage(villagerId, "assistant", text);
                }

                // The callback is handed to client.execute rather than called on the pool thread.
                // Game-side code in the callback therefore does not run on the worker.
                client.execute(() -> callback.accept(text));

            } catch (Exception e) {
        
            }
        });
    }

    /**
     * Runs at most one two-villager exchange at a time. v1 opens, and the lines are shown in chat
     * as they arrive. onSuccess is invoked through client.execute only if the loop ends without an
     * exception.
     */
    public static void startVillagerDialogue(class_310 client, class_1646 v1, class_1646 v2, class_1937 world, Runnable onSuccess) {
        // The flag is set before the availability check, so every early return after this point
        // must clear it again, as the unavailable branch does.
        if (dialogueRunning.get()) return;
        dialogueRunning.set(true);
        
        
        // Like askAsyncWithMessage, this may block the caller once for the probe. The flag is
        // released here because no worker task will be started to release it in its finally block.
        if (!checkOllamaAvailability()) {
            showOllamaWarning(client);
            dialogueRunning.set(false);
            return;
        }

        // Runs on the common pool. The finally block below is the only place that clears the flag
        // once the task has started.
        CompletableFuture.runAsync(() -> {
            try {
                String lang = getCurrentLanguage();
                String profession1 = getProfessionName(v1, lang);
                String profession2 = getProfessionName(v2, lang);
                
                String name1 = getVillagerName(v1);
                String name2 = getVillagerName(v2);
                
                // Holds speaker name and line pairs for this exchange only. It is never written to
                // DIALOG_HISTORY, so these lines do not reach later player prompts.
                List<String[]> dialogueHistory = new ArrayList<>();
                
                
                // Five turns alternate v1, v2, v1, v2, v1: even i makes v1 the speaker, so v1 gets
                // three lines and v2 gets two. Every request sees the full list of lines produced
                // so far.
                for (int i = 0; i < 5; i++) {
                    class_1646 speaker = (i % 2 == 0) ? v1 : v2;
                    class_1646 listener = (i % 2 == 0) ? v2 : v1;
                    String speakerName = (i % 2 == 0) ? name1 : name2;
                    String listenerName = (i % 2 == 0) ? name2 : name1;
                    String speakerProfession = (i % 2 == 0) ? profession1 : profession2;
                    String listenerProfession = (i % 2 == 0) ? profession2 : profession1;
                    
                    // Both prompt builders read traits through the shared caches, so a villager
                    // keeps the same name and personality in dialogues and in player chats.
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

                    // A reply without a "response" string ends the exchange early, but the code
                    // still falls through to onSuccess after the loop.
                    if (!matcher.find()) break;

                    String rawText = matcher.group(1);
                    String text = unescapeJsonString(rawText).replace("\n", " ").replace("\r", "").trim();
                    
                    if (text.isEmpty()) text = "...";
                    
                    // The text is added before display, so the next turn's prompt includes this
                    // line even if the chat post below has not run yet.
                    dialogueHistory.add(new String[]{speakerName, text});
                    
                    final String finalText = text;
                    // Posting is handed to the client and skipped when field_1724 is null. The
                    // "§d" and "§f" formatting codes style the speaker prefix and the line
                    // differently.
                    client.execute(() -> {
                        if (client.field_1724 != null) {
                            client.field_1724.method_7353(
                                class_2561.method_43470("§d[" + speakerName + " → " + listenerName + "] §f" + finalText),
                                false
                            );
                        }
                    });
                    
                    
                    Thread.sleep(3000);
                }
                
                // Reached after five turns or an early break. onSuccess runs through
                // client.execute like the chat lines.
                client.execute(onSuccess);

            } catch (InterruptedException e) {
                // Restores the interrupt status so the pool thread still sees it. onSuccess is
                // skipped on this path.
                Thread.currentThread().interrupt();
            } catch (Exception e) {

            } finally {
                // Clears the running flag on every outcome of the task, including exceptions, so a
                // failed exchange does not block later ones.
                dialogueRunning.set(false);
            }
        });
    }

    /**
     * Построить промпт для диалога двух жителей
     */
    private static String buildVillagerDialoguePrompt(class_1646 speaker, String speakerName, String speakerProfession,
                                                       class_1646 listener, String listenerName, String listenerProfession,
                                                       class_1937 world, List<String[]> history, String lang) {
        // Everything about the speaker (time, weather, biome, traits, stutter) is computed from
        // the speaker alone. The listener contributes only its name and profession.
        boolean isEnglish = lang.equals("en");
        // Получаем время суток и погоду
        String timeOfDay = getTimeOfDay(world.method_8532(), lang);
        String weather = getWeather(world, lang);
        String biome = getBiomeCategory(speaker, world, lang); // Категория биома
        String personality = getVillagerPersonality(speaker);
        String speechStyle = getSpeechStyleName(speaker);
        boolean stutter = hasStutter(speaker);
        boolean isChildSpeaker = isChild(speaker);
        // Lines are written as "Name: text", one per line, and the trailing newline is trimmed
        // away further below.
        StringBuilder historyStr = new StringBuilder();
        for (String[] line : history) {
            historyStr.append(line[0]).append(": ").append(line[1]).append("\n");
        }
        var prompt = new StringBuilder();
        
        // Описание говорящего
        prompt.append(isEnglish ? "You are " : "Ты — ").append(speakerName)
              .append(" (").append(speakerProfession).append("). ");
        prompt.append(isEnglish ? "Your personality: " : "Твой характер: ").append(personality).append(". ");
        prompt.append(isEnglish ? "Your speech style: " : "Твой стиль речи: ").append(speechStyle).append(".");
        // Optional instructions are appended with a leading space so they sit inside the same
        // paragraph as the fixed description.
        if (stutter) {
            prompt.append(isEnglish ? " You stutter — repeat first letters of words." : " Ты заикаешься — повторяй первые буквы слов.");
        }
        // Детальные инструкции для детей
        if (isChildSpeaker) {
            prompt.append(isEnglish ? " YOU ARE A CHILD. Speak very simply, with short child words (maximum 5-10 words)." : " ТЫ РЕБЁНОК. Говори очень просто, короткими детскими словами (максимум 5-10 слов).");
        }
        prompt.append(isEnglish ? " You are talking with " : " Ты разговариваешь с ").append(listenerName)
              .append(" (").append(listenerProfession).append("). ");
        // timeOfDay is one of the six phase words, and the system prompt's phase rules refer to
        // those same words.
        prompt.append(isEnglish ? "Now " : "Сейчас ").append(timeOfDay)
              .append(isEnglish ? ", weather: " : ", погода: ").append(weather).append(".");

        
        // Добавляем информацию о биоме если есть
        if (biome != null) {
            if (isEnglish) {
                prompt.append(" You are in biome: ").append(biome).append(".");
            } else {
                prompt.append(" Вы в биоме: ").append(biome).append(".");
            }
        }
        
        prompt.append(isEnglish ? "\nYou met at the bell in the village." : "\nВы встретились у колокола в деревне.");
        prompt.append("\n\n");
        
        // Контекст разговора
        if (history.isEmpty()) {
            // The opening instruction differs only for the first turn, when history is still
            // empty.
            if (isEnglish) {
                prompt.append("You start the conversation first. Say something to engage the interlocutor: a question, remark about weather/time, news etc.");
            } else {
                prompt.append("Ты начинаешь разговор первым. Скажи что-нибудь, чтобы зацепить собеседника: вопрос, замечание о погоде/времени, новость и т.п.");
            }
        } else {
            if (isEnglish) {
                prompt.append("Continue the conversation naturally. Respond to the last remark of the interlocutor or develop the topic.");
            } else {
                prompt.append("Продолжай разговор естественно. Отвечай на последнюю реплику собеседника или развивай тему.");
            }
        }
        prompt.append("\n\n");
        
        // История
        if (isEnglish) {
            prompt.append("History of your conversation:\n");
        } else {
            prompt.append("История вашего разговора:\n");
        }
        
        // historyStr is empty exactly when history is empty, so the first turn shows the "start of
        // conversation" placeholder.
        if (historyStr.length() == 0) {
            if (isEnglish) {
                prompt.append("(start of conversation)");
            } else {
                prompt.append("(начало разговора)");
            }
        } else {
            // The final "Your remark" line always comes last, so the model's reply continues from
            // that instruction.
            prompt.append(historyStr.toString().trim());
        }
        
        prompt.append("\n");
        if (isEnglish) {
            prompt.append("Your remark (1 short sentence, in first person, in English, without mentioning AI, match your words with time of day and weather):");
        } else {
            prompt.append("Твоя реплика (1 короткое предложение, от первого лица, на русском, без упоминания ИИ, согласуй слова с временем суток и погодой):");
        }
        
        return prompt.toString();
    }
    
    /**
     * Получить профессию жителя
     */
    private static String getProfessionName(class_1646 villager, String lang) {
        // Children are reported as "child" without reading their villager data at all.
        if (isChild(villager)) {
            return lang.equals("en") ? "child" : "ребёнок";
        }
        
        try {
            // Reads the profession's registry id, a string of the form namespace:path, and returns
            // the path part. Any exception yields the generic "villager" word instead.
            class_3850 villagerData = villager.method_7231();
            class_6880<class_3852> professionEntry = villagerData.comp_3521();
            String fullId = professionEntry.method_55840();
            
            // An id without a colon is returned unchanged.
            if (!fullId.contains(":")) {
                return fullId;
            }
            
            // Example: "ns:farmer" splits into ["ns", "farmer"] and returns "farmer". An id with
            // more colons returns only the second segment.
            String[] parts = fullId.split(":");
            return parts[1];
        } catch (Exception e) {
            return lang.equals("en") ? "villager" : "житель";
        }
    }
    
    /**
     * Распаковать экранированные символы в JSON строке
     */
    private static String unescapeJsonString(String input) {
        // Decodes the JSON string escapes the regex left in place. Any other character, and a
        // trailing lone backslash, is copied as is.
        StringBuilder result = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Each recognised two-character escape appends one character and skips the escaped
            // letter with i++, so the loop's own increment lands after the pair.
            if (c == '\\' && i + 1 < input.length()) {
                char next = input.charAt(i + 1);
                switch (next) {
                    case 'n':
                        result.append('\n');
                        i++;
                        break;
                    case 'r':
                        result.append('\r');
                        i++;
                        break;
                    case 't':
                        result.append('\t');
                        i++;
                        break;
                    case 'b':
                        result.append('\b');
                        i++;
                        break;
                    case 'f':
                        result.append('\f');
                        i++;
                        break;
                    case '"':
                        result.append('"');
                        i++;
                        break;
                    case '\\':
                        result.append('\\');
                        i++;
                        break;
                    case '/':
                        result.append('/');
                        i++;
                        break;
                    case 'u':
                        if (i + 5 < input.length()) {
                            try {
                                String hex = input.substring(i + 2, i + 6);
                                char unicode = (char) Integer.parseInt(hex, 16);
                                result.append(unicode);
                                i += 5;
                            } catch (NumberFormatException e) {
                                // For bad hex only the backslash is appended. The following 'u'
                                // and digits are then copied as ordinary characters in later
                                // iterations.
                                result.append(c);
                            }
                        } else {
                            result.append(c);
                        }
                        break;
                    // An unknown escape appends only the backslash. The escaped character is
                    // copied on the next iteration, so the pair passes through unchanged.
                    default:
                        result.append(c);
                        break;
                }
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
    
    /**
     * Получить время суток
     */
    private static String getTimeOfDay(long worldTime, String lang) {
        // Reduces the world time to a position within one 24000-tick day. Example: 30000 gives
        // 6000, which is "day".
        long timeOfDay = worldTime % 24000;
        if (lang.equals("en")) {
            // The outer test sends both ranges 23500-23999 and 0-5999 to "morning". Example: 23700
            // gives "morning" and 22500 gives "dawn".
            if (timeOfDay < 23500 && timeOfDay >= 6000) {
                if (timeOfDay < 11000) return "day";
                if (timeOfDay < 12100) return "evening";
                if (timeOfDay < 13500) return "sunset";
                if (timeOfDay < 22200) return "night";
                return "dawn";
            }
            return "morning";
        } else {
            if (timeOfDay < 23500 && timeOfDay >= 6000) {
                if (timeOfDay < 11000) return "день";
                if (timeOfDay < 12100) return "вечер";
                if (timeOfDay < 13500) return "закат";
                if (timeOfDay < 22200) return "ночь";
                return "рассвет";
            }
            return "утро";
        }
    }
    
    /**
     * Получить погоду
     */
    private static String getWeather(class_1937 world, String lang) {
        // The thunder check comes first, so a thundering world reports only "thunderstorm" and not
        // also "rain". The returned words match the weather case labels in pickChildHint.
        if (world.method_8546()) return lang.equals("en") ? "thunderstorm" : "гроза";
        if (world.method_8419()) return lang.equals("en") ? "rain" : "дождь";
        return lang.equals("en") ? "clear" : "ясно";
    }
    
    /**
     * Получить категорию биома для описания местоположения
     */
    private static String getBiomeCategory(class_1646 villager, class_1937 world, String lang) {
        try {
            // Samples the biome at the villager's block position.
            class_2338 pos = class_2338.method_49637(
                villager.method_23317(),
                villager.method_23318(),
                villager.method_23321()
            );

            class_6880<class_1959> biomeEntry = world.method_23753(pos);
            String fullId = biomeEntry.method_55840();
            // Example: "ns:snowy_taiga" becomes "snowy_taiga", which maps to "snowy plains" in
            // English. An unlisted biome returns null.
            String biomeName = fullId.contains(":") ? fullId.split(":")[1] : fullId;
            
            if (lang.equals("en")) {
                return BIOME_CATEGORY_EN.get(biomeName);
            } else {
                return BIOME_CATEGORY.get(biomeName);
            }
        } catch (Exception e) {
            // Any failure returns null, the same as an unlisted biome, so callers simply omit the
            // biome.
            return null;
        }
    }
    
    /**
     * Проверить, есть ли над жителем крыша (до 10 блоков вверх)
     */
    public static boolean isIndoors(class_1646 villager, class_1937 world) {
        try {
            // The coordinates are floored rather than truncated, so negative positions map to the
            // block the villager actually stands in.
            int x = (int) Math.floor(villager.method_23317());
            int y = (int) Math.floor(villager.method_23318());
            int z = (int) Math.floor(villager.method_23321());
            
            // Scans the ten positions directly above the villager's block, y+1 through y+10, and
            // stops at the first one that passes the test.
            for (int checkY = y + 1; checkY <= y + 10; checkY++) {
                class_2338 checkPos = class_2338.method_49637(x, checkY, z);
                class_2680 blockState = world.method_8320(checkPos);
                
                // A position counts as cover if its state passes method_51367, or if the block
                // from method_26204 is a class_2482.
                if (blockState.method_51367() || blockState.method_26204() instanceof class_2482) {
                    return true;
                }
            }
            
            // Reached when none of the ten positions counted, so the villager is reported as
            // outside. Any exception also reports outside.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a short random hint, in English or Russian, about the time of day, weather, biome,
     * location, activity or an observation. Returns an empty string most of the time.
     */
    private static String pickChildHint(String timeOfDay, String weather, String biome, boolean indoors, String lang) {
        // There are seven topics when a biome is known and five otherwise, and each available
        // topic is equally likely.
        List<String> topics = new ArrayList<>();
        topics.add("time");
        topics.add("weather");
        if (biome != null) topics.add("biome");
        topics.add("location");
        if (biome != null) topics.add("biome_specific");
        topics.add("activity");
        topics.add("observation");
        
        // Gives a hint with probability 0.45. Math.random values above 0.45 return the empty
        // string before a topic is drawn.
        if (Math.random() > 0.45) return "";
        
        // Uniform pick: for example, with seven topics a random value of 0.5 gives index 3, which
        // is "biome".
        String topic = topics.get((int)(Math.random() * topics.size()));
        
        if (lang.equals("en")) {
            // Each inner switch must use the exact strings produced by getTimeOfDay, getWeather
            // and the biome maps. An unmatched value breaks out to the final empty return.
            switch (topic) {
                case "time":
                    switch (timeOfDay) {
                        case "morning":
                            return "\n[NOW MORNING. Say something simple about morning: 'morning!', 'sun rose!', 'good morning!', 'I woke up!', 'woke up early!', 'rooster crowed!', 'light!', 'had breakfast!', 'good morning!', 'woke up early!', 'sun!', 'day started!']";
                        case "day":
                            return "\n[NOW DAY. Say something simple about day: 'day!', 'warm!', 'sun is high!', 'want to play!', 'walk!', 'good!', 'hot!', 'light!', 'day in full swing!', 'sun is shining!', 'warm!', 'walking!']";
                        case "evening":
                            return "\n[NOW EVENING. Say something simple about evening: 'evening!', 'sun setting!', 'sleep soon!', 'tired!', 'time home!', 'getting dark!', 'evening!', 'day ending!', 'night soon!', 'I'm tired!', 'home!']";
                        case "sunset":
                            return "\n[NOW SUNSET. Say something simple: 'sunset!', 'beautiful!', 'red sky!', 'sun gone!', 'getting dark!', 'twilight!', 'sun set!', 'red!', 'getting dark!', 'time home!']";
                        case "night":
                            return "\n[NOW NIGHT. Say something simple about night: 'night!', 'dark!', 'moon!', 'stars!', 'scary!', 'want sleep!', 'quiet!', 'night came!', 'very dark!', 'moon shining!', 'stars!', 'scared!']";
                        case "dawn":
                            return "\n[NOW DAWN. Say something simple: 'dawn!', 'lightening!', 'morning soon!', 'night ended!', 'light sky!', 'day soon!', 'dawn!', 'dawning!']";
                    }
                    break;
                case "weather":
                    switch (weather) {
                        case "clear":
                            return "\n[WEATHER CLEAR. Say something about weather: 'sun!', 'warm!', 'good!', 'blue sky!', 'birds singing!', 'walk!', 'beautiful!', 'clear!', 'sun shining!', 'warm!', 'good weather!', 'clean sky!', 'birds!']";
                        case "rain":
                            return "\n[RAINING. Say something about rain: 'rain!', 'drip-drip!', 'wet!', 'puddles!', 'umbrella!', 'damp!', 'don't like rain!', 'better at home!', 'rain going!', 'wet!', 'drops!', 'clouds!', 'damp!']";
                        case "thunderstorm":
                            return "\n[THUNDERSTORM. Say something about storm: 'thunder!', 'boom!', 'lightning!', 'scary!', 'afraid!', 'hide at home!', 'noisy!', 'storm!', 'lightnings!', 'thunder rumbling!', 'afraid of thunder!', 'hide!']";
                    }
                    break;
                case "biome":
                    switch (biome) {
                        case "meadow":
                            return "\n[YOU ARE ON MEADOW. Say what you see: 'flowers!', 'butterflies!', 'bees!', 'grass!', 'beautiful!', 'smells!', 'green!', 'flowers!', 'butterflies flying!', 'bees!', 'tall grass!', 'beautiful!', 'fragrant!']";
                        case "desert":
                            return "\n[YOU ARE IN DESERT. Say what you feel: 'hot!', 'sand!', 'want drink!', 'hot!', 'dry!', 'like oven!', 'water!', 'heat!', 'sand everywhere!', 'want drink!', 'dry!', 'hot!', 'like oven!']";
                        case "taiga":
                            return "\n[YOU ARE IN TAIGA. Say what you see: 'spruces!', 'mushrooms!', 'berries!', 'dark!', 'trees!', 'smells pine!', 'squirrels!', 'tall spruces!', 'mushrooms!', 'berries!', 'dark!', 'trees!', 'squirrels!', 'pine smell!']";
                        case "savanna":
                            return "\n[YOU ARE IN SAVANNA. Say what you see: 'trees!', 'hot!', 'dry!', 'yellow grass!', 'lions!', 'acacias!', 'strange trees!', 'hot!', 'dry!', 'yellow grass!', 'acacias!', 'lions roar!']";
                        case "snowy plains":
                            return "\n[YOU ARE ON SNOW. Say what you feel: 'snow!', 'cold!', 'all white!', 'freezing!', 'snowballs!', 'sliding!', 'frozen!', 'white snow!', 'cold!', 'freezing!', 'snowballs!', 'all white!', 'frozen!']";
                        case "plains":
                            return "\n[YOU ARE ON PLAINS. Say what you see: 'fields!', 'flowers!', 'far!', 'flat!', 'wheat!', 'sunflowers!', 'wind!', 'space!', 'fields around!', 'flat!', 'see far!', 'sunflowers!', 'wind blowing!', 'spacious!']";
                    }
                    // "biome_specific" has no meadow case, so a meadow villager who draws this
                    // topic gets an empty hint.
                    break;
                case "biome_specific":
                    switch (biome) {
                        case "plains":
                            return "\n[YOU ARE ON PLAINS. Say something good: 'can't find better!', 'paradise here!', 'ideal!', 'good here!', 'flat fields!', 'clean sky!', 'paradise!', 'good!']";
                        case "desert":
                            return "\n[YOU ARE IN DESERT. Say something about tower: 'tall tower!', 'our tower!', 'visible from here!', 'pride!', 'tower!', 'high!', 'see all!']";
                        case "taiga":
                            return "\n[YOU ARE IN TAIGA VILLAGE. Say something about village: 'village in wilderness!', 'lost!', 'far!', 'taiga around!', 'wilderness!', 'far to others!', 'lost!']";
                        case "savanna":
                            return "\n[YOU ARE IN SAVANNA. Say something about village: 'scattered beds!', 'someone trampled!', 'need be careful!', 'soil scattered!', 'beds!', 'careless!']";
                        case "snowy plains":
                            return "\n[YOU ARE IN NORTH. Say something about cold: 'water frozen!', 'cold in house!', 'ice on beds!', 'frost!', 'cold in house!', 'frozen!', 'frost got in!']";
                    }
                    break;
                case "location":
                    // "location" and the two topics after it never depend on world state other
                    // than indoors, so they always produce a hint once chosen.
                    return indoors ? "\n[YOU ARE AT HOME. Say something about home: 'at home!', 'warm!', 'eating!', 'resting!', 'sitting!', 'good at home!', 'warm!', 'eating!', 'playing!', 'resting!', 'home!']" : "\n[YOU ARE OUTSIDE. Say something about outside: 'walking!', 'outside!', 'running!', 'playing!', 'fresh!', 'walking!', 'outside!', 'running!', 'playing!', 'fresh!']";
                case "activity":
                    return "\n[SAY WHAT YOU'RE DOING OR WANT: 'playing!', 'running!', 'looking!', 'want eat!', 'want sleep!', 'bored!', 'fun!', 'found!', 'digging!', 'building!', 'helping!', 'playing!', 'running!', 'looking!', 'want eat!', 'fun!', 'found something!', 'digging!', 'building!', 'helping!', 'playing!']";
                case "observation":
                    return "\n[SAY WHAT YOU NOTICED OR ASK: 'who are you?', 'what's that?', 'where?', 'why?', 'look!', 'oh!', 'wow!', 'cool!', 'strange!', 'interesting!', 'hi!', 'who are you?', 'who are you?', 'what's that?', 'look!', 'oh!', 'wow!', 'cool!', 'hi!', 'who are you?', 'what's that?']";
            }
        } else {
            // Русский язык
            switch (topic) {
                case "time":
                    switch (timeOfDay) {
                        case "утро":
                            return "\n[СЕЙЧАС УТРО. Скажи что-то простое про утро: 'утро!', 'солнышко встало!', 'доброе утро!', 'я проснулся!', 'рано встал!', 'петушок пропел!', 'светло!', 'завтрак был!', 'утро доброе!', 'встал рано!', 'солнце!', 'день начался!']";
                        case "день":
                            return "\n[СЕЙЧАС ДЕНЬ. Скажи что-то простое про день: 'день!', 'тепло!', 'солнце высоко!', 'играть хочу!', 'гулять!', 'хорошо!', 'жарко!', 'светло!', 'день в разгаре!', 'солнце светит!', 'тепло!', 'гуляю!']";
                        case "вечер":
                            return "\n[СЕЙЧАС ВЕЧЕР. Скажи что-то простое про вечер: 'вечер!', 'солнце садится!', 'скоро спать!', 'устал!', 'домой пора!', 'темнеет!', 'вечереет!', 'день кончается!', 'скоро ночь!', 'устал я!', 'домой!']";
                        case "закат":
                            return "\n[СЕЙЧАС ЗАКАТ. Скажи что-то простое: 'закат!', 'красиво!', 'небо красное!', 'солнце ушло!', 'темно становится!', 'сумерки!', 'солнце село!', 'красно!', 'темнеет!', 'пора домой!']";
                        case "ночь":
                            return "\n[СЕЙЧАС НОЧЬ. Скажи что-то простое про ночь: 'ночь!', 'темно!', 'луна!', 'звёзды!', 'страшно!', 'хочу спать!', 'тихо!', 'ночь наступила!', 'темно очень!', 'луна светит!', 'звёздочки!', 'боюсь!']";
                        case "рассвет":
                            return "\n[СЕЙЧАС РАССВЕТ. Скажи что-то простое: 'рассвет!', 'светлеет!', 'утро скоро!', 'ночь кончилась!', 'небо светлое!', 'скоро день!', 'рассвет!', 'светает!']";
                    }
                    break;
                case "weather":
                    switch (weather) {
                        case "ясно":
                            return "\n[ПОГОДА ЯСНАЯ. Скажи что-то про погоду: 'солнышко!', 'тепло!', 'хорошо!', 'небо синее!', 'птички поют!', 'гулять!', 'красиво!', 'ясно!', 'солнце светит!', 'тепло!', 'хорошая погода!', 'небо чистое!', 'птички!']";
                        case "дождь":
                            return "\n[ИДЁТ ДОЖДЬ. Скажи что-то про дождь: 'дождик!', 'кап-кап!', 'мокро!', 'лужи!', 'зонтик!', 'сыро!', 'не люблю дождь!', 'дома лучше!', 'дождь идёт!', 'мокро!', 'капли!', 'тучи!', 'сыро!']";
                        case "гроза":
                            return "\n[ГРОЗА. Скажи что-то про грозу: 'гром!', 'бабах!', 'молния!', 'страшно!', 'боюсь!', 'дома спрячусь!', 'шумно!', 'гроза!', 'молнии!', 'гром гремит!', 'боюсь грома!', 'спрячусь!']";
                    }
                    break;
                case "biome":
                    switch (biome) {
                        case "равнина":
                            return "\n[ТЫ НА РАВНИНЕ. Скажи что видишь: 'поля!', 'цветочки!', 'далеко!', 'ровно!', 'пшеница!', 'подсолнухи!', 'ветер!', 'простор!', 'поля кругом!', 'ровно!', 'далеко видно!', 'подсолнухи!', 'ветер дует!', 'просторно!']";
                        case "луг":
                            return "\n[ТЫ НА ЛУГУ. Скажи что видишь: 'цветы!', 'бабочки!', 'пчёлы!', 'трава!', 'красиво!', 'пахнет!', 'зелено!', 'цветочки!', 'бабочки летают!', 'пчёлы!', 'трава высокая!', 'красиво!', 'душисто!']";
                        case "пустыня":
                            return "\n[ТЫ В ПУСТЫНЕ. Скажи что чувствуешь: 'жарко!', 'песок!', 'хочу пить!', 'горячо!', 'сухо!', 'как в печке!', 'воды!', 'жара!', 'песок везде!', 'пить хочу!', 'сухо!', 'горячо!', 'как в печке!']";
                        case "саванна":
                            return "\n[ТЫ В САВАННЕ. Скажи что видишь: 'деревья!', 'жарко!', 'сухо!', 'трава жёлтая!', 'львы!', 'акации!', 'деревья странные!', 'жарко!', 'сухо!', 'жёлтая трава!', 'акации!', 'львы рычат!']";
                        case "тайга":
                            return "\n[ТЫ В ТАЙГЕ. Скажи что видишь: 'ёлки!', 'грибы!', 'ягоды!', 'темно!', 'деревья!', 'хвойно пахнет!', 'белочки!', 'ёлки высокие!', 'грибочки!', 'ягодки!', 'темно!', 'деревья!', 'белочки!', 'хвойно!']";
                        case "снежные равнины":
                            return "\n[ТЫ НА СНЕГУ. Скажи что чувствуешь: 'снег!', 'холодно!', 'белым-бело!', 'мёрзну!', 'снежки!', 'катаюсь!', 'замёрз!', 'снег белый!', 'холодно!', 'мёрзну!', 'снежки!', 'белым-бело!', 'замёрз!']";
                    }
                    break;
                case "biome_specific":
                    switch (biome) {
                        case "равнина":
                            return "\n[ТЫ НА РАВНИНЕ. Скажи что-то хорошее: 'лучше не найти!', 'у нас рай!', 'идеально!', 'хорошо тут!', 'поля ровные!', 'небо чистое!', 'рай!', 'хорошо!']";
                        case "пустыня":
                            return "\n[ТЫ В ПУСТЫНЕ. Скажи что-то про башню: 'башня высокая!', 'наша башня!', 'отсюда видно!', 'гордость!', 'башня!', 'высоко!', 'видно всё!']";
                        case "тайга":
                            return "\n[ТЫ В ТАЙГЕ. Скажи что-то про деревню: 'деревня в глуши!', 'затерялись!', 'далеко!', 'тайга кругом!', 'глушь!', 'далеко до других!', 'затерялись!']";
                        case "саванна":
                            return "\n[ТЫ В САВАННЕ. Скажи что-то про деревню: 'грядки разбросаны!', 'кто-то потоптал!', 'аккуратнее надо!', 'земля раскидана!', 'грядки!', 'неаккуратно!']";
                        case "снежные равнины":
                            return "\n[ТЫ НА СЕВЕРЕ. Скажи что-то про холод: 'вода замёрзла!', 'в доме холодно!', 'лёд на грядках!', 'мороз!', 'холодно в доме!', 'замёрзло!', 'мороз пробрался!']";
                    }
                    break;
                case "location":
                    return indoors ? "\n[ТЫ ДОМА. Скажи что-то про дом: 'дома!', 'тепло!', 'ем!', 'отдыхаю!', 'сижу!', 'дома хорошо!', 'тепло!', 'ем!', 'играю!', 'отдыхаю!', 'дома!']" : "\n[ТЫ НА УЛИЦЕ. Скажи что-то про улицу: 'гуляю!', 'на улице!', 'бегаю!', 'играю!', 'свежо!', 'гуляю!', 'на улице!', 'бегаю!', 'играю!', 'свежо!']";
                case "activity":
                    return "\n[СКАЖИ ЧЕМ ЗАНЯТ ИЛИ ЧТО ХОЧЕШЬ: 'играю!', 'бегаю!', 'смотрю!', 'хочу есть!', 'хочу спать!', 'скучно!', 'весело!', 'нашёл!', 'копаю!', 'строю!', 'помогаю!', 'играю!', 'бегаю!', 'смотрю!', 'хочу есть!', 'весело!', 'нашёл что-то!', 'копаю!', 'строю!', 'помогаю!', 'играю!']";
                case "observation":
                    return "\n[СКАЖИ ЧТО ЗАМЕТИЛ ИЛИ СПРОСИ: 'а ты кто?', 'а что это?', 'а где?', 'а почему?', 'смотри!', 'ой!', 'вау!', 'круто!', 'странно!', 'интересно!', 'привет!', 'ты кто?', 'а ты кто?', 'а что это?', 'смотри!', 'ой!', 'вау!', 'круто!', 'привет!', 'ты кто?', 'что это?']";
            }
        }
        // Reached when the drawn topic's inner switch has no matching case.
        return "";
    }

    /**
     * Builds a short random hint for an adult, in English or Russian, about one of the time of day,
     * weather, biome or location. Returns an empty string most of the time.
     */
    private static String pickOneHint(String timeOfDay, String weather, String biome, boolean indoors, String lang) {
        // Same 0.45 chance as pickChildHint, but the check comes first, so the list below is built
        // only when a hint will be returned.
        if (Math.random() > 0.45) return "";
        boolean en = lang.equals("en");
        // Builds three or four candidate hints (the biome hint only when known) and returns one of
        // them uniformly, wrapped in brackets on a new line.
        List<String> hints = new ArrayList<>();
        hints.add(en ? "NOW " + timeOfDay.toUpperCase() + ". Mention the time of day" : "СЕЙЧАС " + timeOfDay.toUpperCase() + ". Упомяни время суток");
        hints.add(en ? "WEATHER: " + weather.toUpperCase() + ". Mention the weather" : "ПОГОДА: " + weather.toUpperCase() + ". Упомяни погоду");
        if (biome != null) hints.add(en ? "YOU LIVE IN BIOME " + biome.toUpperCase() + ". Mention what is around you" : "ТЫ ЖИВЁШЬ В БИОМЕ " + biome.toUpperCase() + ". Упомяни, что вокруг тебя");
        hints.add(indoors ? (en ? "YOU ARE AT HOME. Mention your house" : "ТЫ ДОМА. Упомяни свой дом") : (en ? "YOU ARE OUTSIDE. Mention the village" : "ТЫ НА УЛИЦЕ. Упомяни деревню"));
        // Example: with four hints, a random value of 0.8 gives index 3, which is the home or
        // outside hint.
        return "\n[" + hints.get((int) (Math.random() * hints.size())) + "]";
    }

    /**
     * Assembles the per-call prompt for one villager. Children get a simpler template with a
     * temperament hint, adults get style and level. The ending and the optional random hint depend
     * on isSpontaneous.
     */
    private static String buildPrompt(class_1646 v, class_1937 world, UUID villagerId, String userMessage, boolean isSpontaneous, String lang) {
        // Собираем информацию о жителе
        boolean child = isChild(v);
        
        // These defaults survive if the villager data read below fails. Children never read it, so
        // they stay "child" at level 1.
        String professionName = child ? (lang.equals("en") ? "child" : "ребёнок") : (lang.equals("en") ? "villager" : "житель");
        // Level 1 is also the default for children, but only the adult template prints it.
        int level = 1;
        
        // The same namespace-stripping as getProfessionName, repeated here so the level can be
        // read from the same data object.
        if (!child) {
            try {
                class_3850 data = v.method_7231();
                level = data.comp_3522();
                class_6880<class_3852> professionEntry = data.comp_3521();
                String fullId = professionEntry.method_55840();
                if (fullId.contains(":")) {
                    professionName = fullId.split(":")[1];
                } else {
                    professionName = fullId;
                }
            } catch (Exception e) {
                // On failure the defaults above are kept and the prompt is still built.
                System.out.println("Error getting villager data: " + e.getMessage());
            }
        }
        
        // The context values are computed for every prompt, spontaneous or not, since the
        // description line always includes them.
        String timeOfDay = getTimeOfDay(world.method_8532(), lang);
        String weather = getWeather(world, lang);
        String biome = getBiomeCategory(v, world, lang);
        // Feeds both the fixed location sentence and the "location" hint topics.
        boolean indoors = isIndoors(v, world);
        String personality = getVillagerPersonality(v);
        String speechStyle = getSpeechStyleName(v);
        boolean stutter = hasStutter(v);
        
        // Автоматически добавляем историю диалога (всегда, если есть)
        String historyStr = getHistoryFormatted(villagerId, lang);
        
        // Если пользователь что-то ввёл - передаём это явно
        String userPart = userMessage.isEmpty() ? "" : 
            (lang.equals("en") ? "\n\nPlayer says to you: " + userMessage : "\n\nИгрок говорит тебе: " + userMessage);
        
        // Информация о биоме
        String biomePart = biome != null ? (lang.equals("en") ? " You live in biome: " + biome + "." : " Ты живёшь в биоме: " + biome + ".") : "";
        
        // Информация о местоположении
        String locationPart = indoors ? (lang.equals("en") ? " You are now indoors (in house)." : " Ты сейчас в помещении (в доме).") : (lang.equals("en") ? " You are now outside." : " Ты сейчас на улице.");
        
        // Дополнительные подсказки для спонтанных реплик (одна)
        String contextHint = "";
        // Player replies never get a random hint. Spontaneous lines get a child hint or an adult
        // hint, each empty in most calls.
        if (isSpontaneous) {
            contextHint = child ? pickChildHint(timeOfDay, weather, biome, indoors, lang) : pickOneHint(timeOfDay, weather, biome, indoors, lang);
        }
        
        // Заикание
        String stutterHint = stutter ? (lang.equals("en") ? " You stutter — repeat first letters of words." : " Ты заикаешься — повторяй первые буквы слов.") : "";
        
        // Для детей - специальный промпт (с характером)
        if (child) {
            // Определяем характер ребёнка
            String childPersonalityHint = personality.equals(lang.equals("en") ? "curious" : "любопытный") ? 
                (lang.equals("en") ? 
                    "\n[YOU ARE CURIOUS CHILD. Be surprised, rejoice at simple things, ask naive questions. Examples: 'Oh, who are you?', 'Look, sun!', 'What's that?', 'Wow, you're so big!']" :
                    "\n[ТЫ ЛЮБОПЫТНЫЙ РЕБЁНОК. Удивляйся, радуйся простым вещам, задавай наивные вопросы. Примеры: 'Ой, ты кто?', 'Смотри, солнышко!', 'А что это?', 'Ух ты, какой большой!']") :
                (lang.equals("en") ?
                    "\n[YOU ARE CAUTIOUS CHILD. Fear strangers, refer to parents. Examples: 'Parents said not to talk to strangers', 'Are you nice?', 'I'll go to daddy', 'Adults said not to talk to strangers']" :
                    "\n[ТЫ ОСТОРОЖНЫЙ РЕБЁНОК. Бойся незнакомцев, ссылайся на родителей. Примеры: 'Родители сказали с чужими не болтать', 'А ты не злой?', 'Я к папе пойду', 'Взрослые говорили с незнакомцами не разговаривать']");
            
            // Проверяем, это ответ или спонтанная реплика
            String childEnding;
            // Both endings keep a trailing %s placeholder, which is filled with
            // childPersonalityHint by the String.format below.
            if (isSpontaneous) {
                childEnding = lang.equals("en") ?
                    "Say something out loud on your own, not addressing anyone. IMPORTANT: speak VERY SIMPLY, like a little child, with short words (maximum 5-10 words). Do not use complex words.%s" :
                    "Скажи что-нибудь вслух сам по себе, ни к кому не обращаясь. ВАЖНО: говори ОЧЕНЬ ПРОСТО, как маленький ребёнок, короткими словами (максимум 5-10 слов). Не используй сложные слова.%s";
            } else {
                childEnding = lang.equals("en") ?
                    "What will you answer? IMPORTANT: speak VERY SIMPLY, like a little child, with short words (maximum 5-10 words). Do not use complex words.%s" :
                    "Что ты ответишь? ВАЖНО: говори ОЧЕНЬ ПРОСТО, как маленький ребёнок, короткими словами (максимум 5-10 слов). Не используй сложные слова.%s";
            }
            
            // The child template has twelve placeholders (eleven in the description plus the one
            // in childEnding), matching the twelve arguments in order, with no speech style or
            // level.
            if (lang.equals("en")) {
                // The history block is added only when non-empty, so a first exchange has no
                // "Previous dialog" header.
                return String.format(
                    "Your name: %s. YOU ARE A CHILD. Your personality: %s.%s Your profession: %s. Now %s, weather: %s.%s%s%s%s%s\n\n" +
                    childEnding,
                    getVillagerName(v), personality, stutterHint, professionName, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nPrevious dialog:\n" + historyStr, userPart, contextHint, childPersonalityHint
                );
            }
            return String.format(
                    "Твоё имя: %s. ТЫ РЕБЁНОК. Твой характер: %s.%s Твоя профессия: %s. Сейчас %s, погода: %s.%s%s%s%s%s\n\n" +
                    childEnding,
                getVillagerName(v), personality, stutterHint, professionName, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nПредыдущий диалог:\n" + historyStr, userPart, contextHint, childPersonalityHint
            );
        }
        
        // Adult ending: spontaneous lines are told not to address anyone, and both variants repeat
        // the time and weather consistency rule.
        String endingQuestion;
        if (isSpontaneous) {
            endingQuestion = lang.equals("en") ?
                "Say something spontaneously — just mutter to yourself, not addressing anyone. This is not an answer to a question! (Match your words with current time of day phase and weather — don't say about sun at night etc.)" :
                "Скажи что-нибудь спонтанно — просто бормочи вслух, ни к кому не обращаясь. Это не ответ на вопрос! (Согласуй свои слова с текущей фазой суток и погодой — не говори про солнце ночью и т.п.)";
        } else {
            endingQuestion = lang.equals("en") ?
                "What will you answer? (Match your words with current time of day phase and weather — don't say about sun at night etc.)" :
                "Что ты ответишь? (Согласуй свои слова с текущей фазой суток и погодой — не говори про солнце ночью и т.п.)";
        }
        // The adult template uses %d for the level and places speechStyle after personality. Eight
        // values come before the history block, then history, user part, hint and ending.
        if (lang.equals("en")) {
            // getVillagerName is called here rather than earlier, so the name cache is filled by
            // whichever prompt or dialogue first asks for this UUID.
            return String.format(
                    "Your name: %s. Your personality: %s. Your speech style: %s.%s Your profession: %s. Your level: %d out of 5. Now %s, weather: %s.%s%s%s%s%s\n\n%s",
                    getVillagerName(v), personality, speechStyle, stutterHint, professionName, level, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nPrevious dialog:\n" + historyStr, userPart, contextHint, endingQuestion
            );
        }
        return String.format(
                "Твоё имя: %s. Твой характер: %s. Твой стиль речи: %s.%s Твоя профессия: %s. Твой уровень: %d из 5. Сейчас %s, погода: %s.%s%s%s%s%s\n\n%s",
                getVillagerName(v), personality, speechStyle, stutterHint, professionName, level, timeOfDay, weather, biomePart, locationPart,
                historyStr.isEmpty() ? "" : "\n\nПредыдущий диалог:\n" + historyStr, userPart, contextHint, endingQuestion
        );
    }
    
    /**
     * Возвращает форматированную историю диалога для промта
     */
    private static String getHistoryFormatted(UUID villagerId, String lang) {
        // Returns the villager's live history as "Player: …" and "Villager: …" lines. Reading it
        // also prunes expired messages from the shared list.
        List<Message> history = DIALOG_HISTORY.get(villagerId);
        if (history == null || history.isEmpty()) {
            return "";
        }
        
        // Удаляем старые сообщения (старше 2 минут)
        history.removeIf(Message::isExpired);
        
        // Checked again after pruning, since every stored message may have expired in the
        // meantime.
        if (history.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        String playerLabel = lang.equals("en") ? "Player" : "Игрок";
        String villagerLabel = lang.equals("en") ? "Villager" : "Житель";
        // Iteration follows insertion order, so turns appear oldest first.
        for (Message msg : history) {
            String role = msg.role.equals("user") ? playerLabel : villagerLabel;
            sb.append(role).append(": ").append(msg.content).append("\n");
        }
        // The trim drops the final newline, so callers can append the history without a trailing
        // blank line.
        return sb.toString().trim();
    }
    
    /**
     * Creates the per-villager list on first use. The list is a CopyOnWriteArrayList, so the pool
     * thread can prune or append while the prompt builder iterates it.
     */
    private static void addMessage(UUID villagerId, String role, String content) {
        // computeIfAbsent ensures that two threads adding the first message for the same UUID
        // share one list instead of overwriting each other.
        List<Message> history = DIALOG_HISTORY.computeIfAbsent(villagerId, k -> new CopyOnWriteArrayList<>());
        // Удаляем устаревшие сообщения перед добавлением нового
        history.removeIf(Message::isExpired);
        
        // История очищается для каждого NPC отдельно (по villagerId)
        history.add(new Message(role, content));
    }
    
    // Очищает всю историю диалогов и кэш
    public static void clearAllHistory() {
        // Clears every per-UUID map, so names, traits and history are all recomputed from scratch
        // afterwards, in the language active at that time.
        DIALOG_HISTORY.clear();
        VILLAGER_NAMES.clear();
        VILLAGER_PERSONALITIES.clear();
        VILLAGER_SPEECH_STYLE.clear();
        VILLAGER_STUTTER.clear();
        CHILD_PERSONALITY.clear();
        dialogueRunning.set(false);
        // Resetting to null makes the next ask or dialogue probe the server again, which is the
        // only way a cached unavailable result is retried.
        ollamaAvailable = null;
        lastWarningTime = 0;
    }
    
    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * Line breaks become spaces, so multi-line prompts reach the model on a single line. Example:
     * a"b\ becomes a\"b\\.
     */
    private static String escape(String s) {
        return s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
