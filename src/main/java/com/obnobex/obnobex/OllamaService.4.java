package com.obnobex.obnobex;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_6880;

/**
 * Сервис для работы с Ollama API
 */
@Environment(EnvType.CLIENT)
public class OllamaService {

    /**
     * Категории биомов по ID биома
     */
    private static final Map<String, String> BIOME_CATEGORY = new HashMap<>();
    private static final Map<String, String> BIOME_CATEGORY_EN;

    /**
     * Построить промпт для диалога двух жителей
     */
    private static String buildVillagerDialoguePrompt(class_1646 speaker, String speakerName, String speakerProfession,
                                                       class_1646 listener, String listenerName, String listenerProfession,
                                                       class_1937 world, List<String[]> history, String lang) {
        // Any lang value other than "en" produces the Russian text.
        boolean isEnglish = lang.equals("en");
        // Получаем время суток и погоду
        String timeOfDay = getTimeOfDay(world.method_8532(), lang);
        String weather = getWeather(world, lang);
        String biome = getBiomeCategory(speaker, world, lang); // Категория биома
        String personality = getVillagerPersonality(speaker);
        String speechStyle = getSpeechStyleName(speaker);
        boolean stutter = hasStutter(speaker);
        boolean isChildSpeaker = isChild(speaker);
        StringBuilder historyStr = new StringBuilder();
        for (String[] line : history) {
            // Each history entry must have at least two elements, the name and the line; any extra
            // elements are ignored.
            historyStr.append(line[0]).append(": ").append(line[1]).append("\n");
        }
        var prompt = new StringBuilder();
        
        // Описание говорящего
        prompt.append(isEnglish ? "You are " : "Ты — ").append(speakerName)
              .append(" (").append(speakerProfession).append("). ");
        prompt.append(isEnglish ? "Your personality: " : "Твой характер: ").append(personality).append(". ");
        prompt.append(isEnglish ? "Your speech style: " : "Твой стиль речи: ").append(speechStyle).append(".");
        // The stutter and child rules are appended to the same paragraph, after the speech style.
        if (stutter) {
            prompt.append(isEnglish ? " You stutter — repeat first letters of words." : " Ты заикаешься — повторяй первые буквы слов.");
        }
        // Детальные инструкции для детей
        if (isChildSpeaker) {
            prompt.append(isEnglish ? " YOU ARE A CHILD. Speak very simply, with short child words (maximum 5-10 words)." : " ТЫ РЕБЁНОК. Говори очень просто, короткими детскими словами (максимум 5-10 слов).");
        }
        prompt.append(isEnglish ? " You are talking with " : " Ты разговариваешь с ").append(listenerName)
              .append(" (").append(listenerProfession).append("). ");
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
        
        prompt.append(isEnglish ? "\nIt's evening, you met at the bell in the village." : "\nЭто вечер, вы встретились у колокола в деревне.");
        prompt.append("\n\n");
        
        // Контекст разговора
        if (history.isEmpty()) {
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
        
        // This is empty only when history is empty, because every entry adds at least ": " and a
        // newline.
        if (historyStr.length() == 0) {
            if (isEnglish) {
                prompt.append("(start of conversation)");
            } else {
                prompt.append("(начало разговора)");
            }
        } else {
            // The trim drops the trailing newline of the last entry, so the prompt's own "\n"
            // follows directly.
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
        // Children are named "child" whatever their profession is.
        if (isChild(villager)) {
            return lang.equals("en") ? "child" : "ребёнок";
        }
        
        try {
            class_3850 villagerData = villager.method_7231();
            class_6880<class_3852> professionEntry = villagerData.comp_3521();
            String fullId = professionEntry.method_55840();
            
            if (!fullId.contains(":")) {
                return fullId;
            }
            
            String[] parts = fullId.split(":");
            // "a:b:c" yields "b". "a:" splits to one element, because trailing empty strings are
            // dropped, so parts[1] throws and the catch returns the default name.
            return parts[1];
        } catch (Exception e) {
            return lang.equals("en") ? "villager" : "житель";
        }
    }
    
    /**
     * Распаковать экранированные символы в JSON строке
     */
    private static String unescapeJsonString(String input) {
        StringBuilder result = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A backslash as the last character has nothing to pair with and is copied unchanged.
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
                                // On a bad hex value only the backslash is kept; the 'u' and the
                                // digits are copied literally on the following passes.
                                result.append(c);
                            }
                        } else {
                            result.append(c);
                        }
                        break;
                    default:
                        // An unknown escape keeps its backslash, and the next character is copied
                        // as-is on the next pass, so "\x" stays "\x".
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
        // The remainder keeps the sign of worldTime, so a negative time lands below 6000 and reads
        // as morning. For example, 30000 % 24000 = 6000 gives "day", and 23600 falls outside the
        // 6000–23499 window and gives "morning".
        long timeOfDay = worldTime % 24000;
        if (lang.equals("en")) {
            // The checks run in rising order, so each branch covers up to its own bound:
            // 6000–10999 is day, 11000–12099 evening, 12100–13499 sunset, 13500–22199 night and
            // 22200–23499 dawn.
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
        if (world.method_8546()) return lang.equals("en") ? "thunderstorm" : "гроза";
        if (world.method_8419()) return lang.equals("en") ? "rain" : "дождь";
        return lang.equals("en") ? "clear" : "ясно";
    }
    
    /**
     * Получить категорию биома для описания местоположения
     */
    private static String getBiomeCategory(class_1646 villager, class_1937 world, String lang) {
        try {
            class_2338 pos = class_2338.method_49637(
                villager.method_23317(),
                villager.method_23318(),
                villager.method_23321()
            );

            class_6880<class_1959> biomeEntry = world.method_23753(pos);
            String fullId = biomeEntry.method_55840();
            // As with professions, an id ending in ':' throws here and makes the method return
            // null.
            String biomeName = fullId.contains(":") ? fullId.split(":")[1] : fullId;
            
            if (lang.equals("en")) {
                // This returns null when the biome has no mapped category, and the prompt then
                // leaves the biome sentence out.
                return BIOME_CATEGORY_EN.get(biomeName);
            } else {
                return BIOME_CATEGORY.get(biomeName);
            }
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Проверить, есть ли над жителем крыша (до 10 блоков вверх)
     */
    public static boolean isIndoors(class_1646 villager, class_1937 world) {
        try {
            // Math.floor is needed because a plain cast rounds toward zero: -0.5 would become 0
            // instead of -1, and the wrong column would be checked.
            int x = (int) Math.floor(villager.method_23317());
            int y = (int) Math.floor(villager.method_23318());
            int z = (int) Math.floor(villager.method_23321());
            
            // Only the ten blocks directly above are scanned, starting one above the villager's
            // own block.
            for (int checkY = y + 1; checkY <= y + 10; checkY++) {
                class_2338 checkPos = class_2338.method_49637(x, checkY, z);
                class_2680 blockState = world.method_8320(checkPos);
                
                if (blockState.method_51367() || blockState.method_26204() instanceof class_2482) {
                    return true;
                }
            }
            
            return false;
        } catch (Exception e) {
            // Any failure while reading the world counts as being outdoors.
            return false;
        }
    }
}
