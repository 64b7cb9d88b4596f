package com.obnobex.obnobex;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class OllamaService {
    /**
     * Builds a short random hint, in English or Russian, about the time of day, weather, biome,
     * location, activity or an observation. Returns an empty string most of the time.
     */
    private static String pickChildHint(String timeOfDay, String weather, String biome, boolean indoors, String lang) {
        // "biome" and "biome_specific" are listed only when biome is non-null. The biome switches
        // below would throw a NullPointerException on a null biome, so they can only be reached
        // with a real value. That gives 7 topics with a biome and 5 without.
        List<String> topics = new ArrayList<>();
        topics.add("time");
        topics.add("weather");
        if (biome != null) topics.add("biome");
        topics.add("location");
        if (biome != null) topics.add("biome_specific");
        topics.add("activity");
        topics.add("observation");
        
        // Math.random() is in [0, 1), so a hint is attempted only for draws up to 0.45. That is
        // roughly 45% of calls, and the other ~55% return "" before a topic is picked.
        if (Math.random() > 0.45) return "";
        
        // The index is in 0..size-1, so each topic is equally likely. For example, with a biome
        // each topic comes up about 0.45 / 7 ≈ 6.4% of the time; without one, 0.45 / 5 = 9%.
        String topic = topics.get((int)(Math.random() * topics.size()));
        
        // Only the exact, case-sensitive "en" selects English, and any other value falls through
        // to Russian. A null lang throws a NullPointerException here, but only after the 45% roll
        // has passed.
        if (lang.equals("en")) {
            switch (topic) {
                case "time":
                    // A String switch on null throws a NullPointerException, so timeOfDay must be
                    // non-null whenever "time" can be picked. Keys are matched exactly and must be
                    // the English names in this branch. A Russian name here matches nothing and
                    // ends in "".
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
                    // An unmatched value breaks out to the final return "" rather than retrying
                    // another topic. This makes the real hint rate lower than the roll alone
                    // suggests.
                    break;
                case "weather":
                    // Like timeOfDay, a null weather throws here. Only "clear", "rain" and
                    // "thunderstorm" produce text.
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
                    // The keys must be the English biome names. "meadow" is listed here but has no
                    // entry in the "biome_specific" switch.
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
                    break;
                case "biome_specific":
                    // "meadow" is missing from this switch, so it gets "" whenever this topic is
                    // drawn. The same holds for any biome not listed.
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
                    // "location", "activity" and "observation" never depend on the other inputs.
                    // Once picked, they always return a non-empty hint.
                    return indoors ? "\n[YOU ARE AT HOME. Say something about home: 'at home!', 'warm!', 'eating!', 'resting!', 'sitting!', 'good at home!', 'warm!', 'eating!', 'playing!', 'resting!', 'home!']" : "\n[YOU ARE OUTSIDE. Say something about outside: 'walking!', 'outside!', 'running!', 'playing!', 'fresh!', 'walking!', 'outside!', 'running!', 'playing!', 'fresh!']";
                case "activity":
                    return "\n[SAY WHAT YOU'RE DOING OR WANT: 'playing!', 'running!', 'looking!', 'want eat!', 'want sleep!', 'bored!', 'fun!', 'found!', 'digging!', 'building!', 'helping!', 'playing!', 'running!', 'looking!', 'want eat!', 'fun!', 'found something!', 'digging!', 'building!', 'helping!', 'playing!']";
                case "observation":
                    return "\n[SAY WHAT YOU NOTICED OR ASK: 'who are you?', 'what's that?', 'where?', 'why?', 'look!', 'oh!', 'wow!', 'cool!', 'strange!', 'interesting!', 'hi!', 'who are you?', 'who are you?', 'what's that?', 'look!', 'oh!', 'wow!', 'cool!', 'hi!', 'who are you?', 'what's that?']";
            }
        } else {
            // Русский язык
            switch (topic) {
                // The Russian branch keys on Russian names for time of day, weather and biome.
                // Callers must pass values that match lang, or every context topic ends in "".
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
                        // A null weather throws here just as in the English branch. Only "ясно",
                        // "дождь" and "гроза" produce text.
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
                        // This branch also accepts "равнина" and "луг". Like the English side,
                        // "луг" has a "biome" entry but no "biome_specific" entry.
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
        // This is reached only after an inner switch found no match. Every non-empty result above
        // starts with "\n" and is wrapped in square brackets. Callers can therefore tell the two
        // outcomes apart by isEmpty() alone.
        return "";
    }
}
