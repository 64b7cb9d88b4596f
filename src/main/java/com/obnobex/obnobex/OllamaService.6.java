package com.obnobex.obnobex;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

/**
 * All state here is static and shared across villagers, keyed by villager UUID.
 */
@Environment(EnvType.CLIENT)
public class OllamaService {

    // История диалогов с таймкодами (villagerId -> список сообщений)
    private static final Map<UUID, List<Message>> DIALOG_HISTORY = new HashMap<>();
    
    // Кэш имён жителей (villagerId -> имя)
    private static final Map<UUID, String> VILLAGER_NAMES = new HashMap<>();
    
    // Кэш характеров жителей (villagerId -> характер)
    private static final Map<UUID, String> VILLAGER_PERSONALITIES = new HashMap<>();
    
    // Кэш стилей речи (villagerId -> индекс стиля)
    private static final Map<UUID, Integer> VILLAGER_SPEECH_STYLE = new HashMap<>();
    
    // Кэш наличия заикания (villagerId -> есть/нет)
    private static final Map<UUID, Boolean> VILLAGER_STUTTER = new HashMap<>();
    
    // Кэш характеров детей (villagerId -> характер)
    private static final Map<UUID, String> CHILD_PERSONALITY = new HashMap<>();
    
    // Флаг: выполняется ли уже диалог
    private static final AtomicBoolean dialogueRunning = new AtomicBoolean(false);
    
    // Состояние Ollama: null = неизвестно, true = работает, false = недоступен
    private static Boolean ollamaAvailable = null;
    private static long lastWarningTime = 0;
    
    // Внутренний класс для сообщений с таймкодом
    @Environment(EnvType.CLIENT)
    private static class Message {
        final String role;
        final String content;
        final long timestamp;
        
        Message(String role, String content) {
            this.role = role;
            this.content = content;
            // The timestamp is taken at construction, so age is measured from when the message was
            // added.
            this.timestamp = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // The comparison is strictly greater, so a message exactly 120000 ms old still counts.
            // 120000 ms is 2 minutes.
            return System.currentTimeMillis() - timestamp > 120000; // 2 минуты
        }
    }

    private static String buildPrompt(class_1646 v, class_1937 world, java.util.UUID villagerId, String userMessage, boolean isSpontaneous, String lang) {
        // Собираем информацию о жителе
        boolean child = isChild(v);
        
        String professionName = child ? (lang.equals("en") ? "child" : "ребёнок") : (lang.equals("en") ? "villager" : "житель");
        // Level is only read for adults. Children keep 1, and the child prompt never prints it.
        int level = 1;
        
        if (!child) {
            try {
                class_3850 data = v.method_7231();
                level = data.comp_3522();
                class_6880<class_3852> professionEntry = data.comp_3521();
                String fullId = professionEntry.method_55840();
                // Only the part after the first colon is kept, so "minecraft:farmer" becomes
                // "farmer". An id without a colon is used whole.
                if (fullId.contains(":")) {
                    professionName = fullId.split(":")[1];
                } else {
                    professionName = fullId;
                }
            } catch (Exception e) {
                System.out.println("Error getting villager data: " + e.getMessage());
            }
        }
        
        String timeOfDay = getTimeOfDay(world.method_8532(), lang);
        String weather = getWeather(world, lang);
        String biome = getBiomeCategory(v, world, lang);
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
        // Hints are added only to unprompted lines. Replies to the player get an empty
        // contextHint.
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
            if (isSpontaneous) {
                childEnding = lang.equals("en") ?
                    "Say something out loud on your own, not addressing anyone. IMPORTANT: speak VERY SIMPLY, like a little child, with short words (maximum 5-10 words). Do not use complex words.%s" :
                    "Скажи что-нибудь вслух сам по себе, ни к кому не обращаясь. ВАЖНО: говори ОЧЕНЬ ПРОСТО, как маленький ребёнок, короткими словами (максимум 5-10 слов). Не используй сложные слова.%s";
            } else {
                childEnding = lang.equals("en") ?
                    "What will you answer? IMPORTANT: speak VERY SIMPLY, like a little child, with short words (maximum 5-10 words). Do not use complex words.%s" :
                    "Что ты ответишь? ВАЖНО: говори ОЧЕНЬ ПРОСТО, как маленький ребёнок, короткими словами (максимум 5-10 слов). Не используй сложные слова.%s";
            }
            
            if (lang.equals("en")) {
                // childEnding is appended to the format string and ends in its own %s, so this
                // call takes twelve arguments, and childPersonalityHint fills that last slot. Keep
                // the argument order in step with the placeholders when editing either string.
                return String.format(
                    "Your name: %s. YOU ARE A CHILD. Your personality: %s.%s Your profession: %s. Now %s, weather: %s.%s%s%s%s%s\n\n" +
                    childEnding,
                    getVillagerName(v), personality, stutterHint, professionName, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nPrevious dialog:\n" + historyStr, userPart, contextHint, childPersonalityHint
                );
            }
            // This is the same layout as the English branch. Any lang other than "en" falls
            // through to the Russian text.
            return String.format(
                    "Твоё имя: %s. ТЫ РЕБЁНОК. Твой характер: %s.%s Твоя профессия: %s. Сейчас %s, погода: %s.%s%s%s%s%s\n\n" +
                    childEnding,
                getVillagerName(v), personality, stutterHint, professionName, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nПредыдущий диалог:\n" + historyStr, userPart, contextHint, childPersonalityHint
            );
        }
        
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
        if (lang.equals("en")) {
            return String.format(
                    "Your name: %s. Your personality: %s. Your speech style: %s.%s Your profession: %s. Your level: %d out of 5. Now %s, weather: %s.%s%s%s%s%s\n\n%s",
                    getVillagerName(v), personality, speechStyle, stutterHint, professionName, level, timeOfDay, weather, biomePart, locationPart, historyStr.isEmpty() ? "" : "\n\nPrevious dialog:\n" + historyStr, userPart, contextHint, endingQuestion
            );
        }
        // The fourteen arguments map to the placeholders in order, with level filling the single
        // %d. Child prompts omit speech style and level entirely.
        return String.format(
                "Твоё имя: %s. Твой характер: %s. Твой стиль речи: %s.%s Твоя профессия: %s. Твой уровень: %d из 5. Сейчас %s, погода: %s.%s%s%s%s%s\n\n%s",
                getVillagerName(v), personality, speechStyle, stutterHint, professionName, level, timeOfDay, weather, biomePart, locationPart,
                historyStr.isEmpty() ? "" : "\n\nПредыдущий диалог:\n" + historyStr, userPart, contextHint, endingQuestion
        );
    }
    
    /**
     * Возвращает форматированную историю диалога для промта
     */
    private static String getHistoryFormatted(java.util.UUID villagerId, String lang) {
        List<Message> history = DIALOG_HISTORY.get(villagerId);
        if (history == null || history.isEmpty()) {
            return "";
        }
        
        // Удаляем старые сообщения (старше 2 минут)
        history.removeIf(Message::isExpired);
        
        // Check again because pruning can leave a list that was non-empty a moment ago with
        // nothing in it.
        if (history.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        String playerLabel = lang.equals("en") ? "Player" : "Игрок";
        String villagerLabel = lang.equals("en") ? "Villager" : "Житель";
        for (Message msg : history) {
            // Any role other than "user" is labelled as the villager.
            String role = msg.role.equals("user") ? playerLabel : villagerLabel;
            sb.append(role).append(": ").append(msg.content).append("\n");
        }
        // trim drops the trailing newline added after the last message.
        return sb.toString().trim();
    }
    
    private static void addMessage(java.util.UUID villagerId, String role, String content) {
        // Each villager gets its own list on first use. Expired entries are dropped before the
        // add, so a list holds only messages from the last two minutes plus the new one.
        List<Message> history = DIALOG_HISTORY.computeIfAbsent(villagerId, k -> new ArrayList<>());
        // Удаляем устаревшие сообщения перед добавлением нового
        history.removeIf(Message::isExpired);
        
        // История очищается для каждого NPC отдельно (по villagerId)
        history.add(new Message(role, content));
    }
    
    // Очищает всю историю диалогов и кэш
    public static void clearAllHistory() {
        // This resets every cache and the running flag to the same values they hold at class load,
        // so names, personalities and styles are chosen again afterwards.
        DIALOG_HISTORY.clear();
        VILLAGER_NAMES.clear();
        VILLAGER_PERSONALITIES.clear();
        VILLAGER_SPEECH_STYLE.clear();
        VILLAGER_STUTTER.clear();
        CHILD_PERSONALITY.clear();
        dialogueRunning.set(false);
        // null means availability is unknown again.
        ollamaAvailable = null;
        lastWarningTime = 0;
    }
    
    private static String escape(String s) {
        return s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
