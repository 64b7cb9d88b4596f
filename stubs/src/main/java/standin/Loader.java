// Stand-in for the mod loader (not Fabric Loader): reads each fabric.mod.json on the class path,
// creates its client entrypoints and calls onInitializeClient on each.
package standin;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;

public final class Loader {
    public static List<ClientModInitializer> loadClientMods() throws Exception {
        List<ClientModInitializer> mods = new ArrayList<>();
        for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) continue;
                // Only plain string entries under "client" are read; Fabric Loader also runs
                // "main" entrypoints and accepts object entries with an adapter.
                for (JsonElement name : entrypoints.getAsJsonArray("client")) {
                    var mod = (ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    mod.onInitializeClient();
                    mods.add(mod);
                }
            }
        }
        return mods;
    }
}
