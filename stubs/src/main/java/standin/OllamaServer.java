// Stand-in for the Ollama server (not Ollama; no language model): on localhost:11434, GET /api/tags
// lists one model and POST /api/generate answers with a reply computed from the prompt.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OllamaServer {
    /** The prompts received, in order. */
    public static final List<String> PROMPTS = new CopyOnWriteArrayList<>();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Ollama stand-in on http://localhost:11434");
    }

    public static synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 11434), 0);
        // Always lists this one model, where Ollama lists the models actually installed.
        server.createContext("/api/tags", exchange -> answer(exchange, 200, "{\"models\":[{\"name\":\"gemma3:4b\"}]}"));
        server.createContext("/api/generate", OllamaServer::generate);
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
    }

    private static void generate(HttpExchange exchange) throws IOException {
        JsonObject request;
        try (var reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The model name is not checked; Ollama answers an unknown model with an error.
        String model = request.get("model").getAsString();
        String prompt = request.get("prompt").getAsString();
        System.out.println("[ollama] " + model + ": " + prompt);
        PROMPTS.add(prompt);
        // Always one JSON object with only these fields, whatever the request's stream flag;
        // Ollama streams line by line by default and adds more fields.
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("model", model);
        response.put("response", reply(prompt));
        response.put("done", true);
        // As the real server encodes JSON: <, > and & as \\u escapes.
        answer(exchange, 200, GSON.toJson(response).replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026"));
    }

    /** The prompt's first 160 characters, then the player's words in quotes where it carries them. */
    static String reply(String prompt) {
        String reply = prompt.substring(0, Math.min(160, prompt.length()));
        for (String marker : List.of("Player says to you: ", "Игрок говорит тебе: ")) {
            int start = prompt.indexOf(marker);
            if (start < 0) continue;
            start += marker.length();
            int end = prompt.indexOf("  ", start);
            reply += " \"" + prompt.substring(start, end < 0 ? prompt.length() : end) + "\"";
        }
        return reply;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (var out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
