/*
 * A screen for typing one message to one or several villagers. On send, each villager gets the
 * text through OllamaService.askAsyncWithMessage and the screen closes at once. Each reply is
 * later printed to the player's chat under that villager's name. Villagers whose method_6113() is
 * true receive a fixed sleepy-reply prompt instead of the typed text, and that exchange is not
 * saved to history. Labels are English for five en_* language codes and Russian otherwise, and
 * Enter is polled through GLFW in the tick method alongside the send button.
 */
package com.obnobex.obnobex;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class VillagerDialogScreen extends class_437 {

    /**
     * Set once at construction; the single-villager constructor wraps its argument in List.of.
     */
    private final List<class_1646> villagers;

    private class_342 inputField;

    /**
     * Enter state from the previous tick, so holding Enter sends only once.
     */
    private boolean enterWasPressed = false;

    public VillagerDialogScreen(List<class_1646> villagers) {
        super(class_2561.method_43470("Диалог с жителем"));
        this.villagers = villagers;
    }

    public VillagerDialogScreen(class_1646 villager) {
        this(List.of(villager));
    }

    // Безопасное определение языка
    private String getCurrentLanguage() {
        // A missing client, options object or language code falls back to Russian.
        if (field_22787 == null || field_22787.field_1690 == null) return "ru";
        String lang = field_22787.field_1690.field_1883;
        if (lang == null) return "ru";
        return switch (lang) {
            // Only these five codes switch to English; every other code stays Russian.
            case "en_us", "en_gb", "en_ca", "en_au", "en_nz" -> "en";
            default -> "ru";
        };
    }

    private String getDialogTitle() {
        String lang = getCurrentLanguage();
        if (villagers.isEmpty()) {
            return lang.equals("en") ? "All villagers are sleeping..." : "Все жители спят...";
        }
        // A single villager gets a named prompt, or a wake-up question if its method_6113() is
        // true.
        if (villagers.size() == 1) {
            class_1646 villager = villagers.get(0);
            String name = OllamaService.getVillagerName(villager);
            if (villager.method_6113()) {
                return lang.equals("en")
                        ? "Villager " + name + " is sleeping. Wake up?"
                        : "Житель " + name + " спит. Разбудить?";
            }
            return lang.equals("en")
                    ? "Say something to villager " + name + ":"
                    : "Скажите что-нибудь жителю " + name + ":";
        }
        // Example: three villagers give "Say something to 3 villagers nearby:".
        return lang.equals("en")
                ? "Say something to " + villagers.size() + " villagers nearby:"
                : "Скажите что-нибудь " + villagers.size() + " жителям рядом:";
    }

    private String getSendButtonText() {
        String lang = getCurrentLanguage();
        return villagers.size() == 1
                ? (lang.equals("en") ? "Send" : "Отправить")
                : (lang.equals("en") ? "Send to all" : "Отправить всем");
    }

    private String getInputHint() {
        String lang = getCurrentLanguage();
        return lang.equals("en") ? "Message" : "Сообщение";
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // An empty list closes the screen before any widget is created.
        if (villagers.isEmpty()) {
            field_22787.method_1507(null);
            return;
        }

        // A 200-wide field centred horizontally, 20 pixels above the vertical centre; the button
        // below is 100 wide and starts 10 pixels below the centre.
        inputField = new class_342(
                this.field_22793,
                this.field_22789 / 2 - 100,
                this.field_22790 / 2 - 20,
                200,
                20,
                class_2561.method_43470(getInputHint())
        );
        inputField.method_1880(100);
        inputField.method_25365(true);
        this.method_37063(inputField);

        class_4185 sendButton = class_4185.method_46430(
                class_2561.method_43470(getSendButtonText()),
                button -> sendMessage()
        ).method_46434(this.field_22789 / 2 - 50, this.field_22790 / 2 + 10, 100, 20).method_46431();

        this.method_37063(sendButton);
    }

    @Override
    public void method_25393() {
        super.method_25393();

        if (field_22787 != null) {
            // Read straight from the window each tick; sending needs the press edge and non-blank
            // text.
            boolean enterPressed = GLFW.glfwGetKey(field_22787.method_22683().method_4490(), GLFW.GLFW_KEY_ENTER) == GLFW.GLFW_PRESS;

            if (enterPressed && !enterWasPressed && !inputField.method_1882().trim().isEmpty()) {
                sendMessage();
            }

            enterWasPressed = enterPressed;
        }
    }

    private void sendMessage() {
        // Blank input sends nothing and leaves the screen open.
        String message = inputField.method_1882().trim();
        if (message.isEmpty() || field_22787 == null || field_22787.field_1687 == null) return;

        for (class_1646 villager : villagers) {
            // The name is looked up now and captured by the callbacks, which run after the screen
            // has closed.
            String villagerName = OllamaService.getVillagerName(villager);

            if (villager.method_6113()) {
                // Спящий житель — отвечает с другим контекстом, не сохраняем в историю
                String lang = getCurrentLanguage();
                String sleepContext = lang.equals("en")
                        ? "[YOU ARE SLEEPING. The player is saying something to you, but you are sleepy, irritated and want to sleep. Respond briefly (1 sentence) in your character. Examples: 'leave me alone...', 'I'm sleeping, don't disturb...', 'five more minutes...', 'what do you want...', 'go away...', 'not now...', 'tired, let me sleep...'. Do not mention AI.]"
                        : "[ТЫ СПИШЬ. Игрок что-то говорит тебе, но ты сонный, раздражённый и хочешь спать дальше. Ответь коротко (1 предложение) в своём характере. Примеры: 'отстань...', 'я сплю, не мешай...', 'ещё пять минуток...', 'чего надо...', 'ну чего...', 'отойди...', 'не до тебя...', 'устал, дай поспать...'. Не упоминай ИИ.]";

                // The typed message is not sent to a sleeping villager; only the sleep prompt is,
                // with saveToHistory false.
                OllamaService.askAsyncWithMessage(field_22787, villager, field_22787.field_1687, sleepContext, response -> {
                    if (field_22787.field_1724 != null) {
                        // Ответ в чат, но в историю не добавляем
                        field_22787.field_1724.method_7353(
                                class_2561.method_43470("§e[" + villagerName + "] §f" + response),
                                false
                        );
                    }
                }, false);
            } else {
                // Обычный диалог
                OllamaService.askAsyncWithMessage(field_22787, villager, field_22787.field_1687, message, response -> {
                    // The player may be gone by the time the reply arrives, hence the null check.
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_7353(
                                class_2561.method_43470("§e[" + villagerName + "] §f" + response),
                                false
                        );
                    }
                }, true);
            }
        }

        // Closes right after dispatching; the requests are asynchronous, so replies show up only
        // in chat.
        field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // The empty case draws its own notice and skips the title.
        if (villagers.isEmpty()) {
            String lang = getCurrentLanguage();
            context.method_51433(
                    this.field_22793,
                    lang.equals("en") ? "All villagers are sleeping..." : "Все жители спят...",
                    this.field_22789 / 2 - 50,
                    this.field_22790 / 2 - 10,
                    0xFFFFFF,
                    false
            );
            return;
        }

        // The title sits 40 pixels above the centre, 20 above the input field's top edge.
        context.method_51433(
                this.field_22793,
                getDialogTitle(),
                this.field_22789 / 2 - 100,
                this.field_22790 / 2 - 40,
                0xFFFFFF,
                false
        );
    }
}
