// Stand-in of net.minecraft.server.players.ServerOpList for the mod's build and run; not the game's code.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The operators, by UUID, kept in an ops.json file like the game's. */
public class ServerOpList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final Map<UUID, ServerOpListEntry> entries = new LinkedHashMap<>();

    public ServerOpList(Path file) {
        this.file = file;
    }

    /** add */
    public void m_11381_(ServerOpListEntry entry) {
        entries.put(entry.m_11373_().getId(), entry);
        m_11398_();
    }

    /** get */
    public ServerOpListEntry m_11388_(GameProfile profile) {
        return entries.get(profile.getId());
    }

    /** remove */
    public void m_11393_(GameProfile profile) {
        entries.remove(profile.getId());
        m_11398_();
    }

    /** isEmpty */
    public boolean m_11390_() {
        return entries.isEmpty();
    }

    /** getEntries */
    public Collection<ServerOpListEntry> m_11395_() {
        return entries.values();
    }

    /** save */
    public void m_11398_() {
        JsonArray array = new JsonArray();
        for (ServerOpListEntry entry : entries.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("uuid", entry.m_11373_().getId().toString());
            object.addProperty("name", entry.m_11373_().getName());
            object.addProperty("level", entry.m_11363_());
            object.addProperty("bypassesPlayerLimit", entry.m_11364_());
            array.add(object);
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(array, writer);
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** load */
    public void m_11399_() throws IOException {
        entries.clear();
        if (!Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                GameProfile profile = new GameProfile(UUID.fromString(object.get("uuid").getAsString()), object.get("name").getAsString());
                entries.put(profile.getId(), new ServerOpListEntry(profile, object.get("level").getAsInt(),
                        object.has("bypassesPlayerLimit") && object.get("bypassesPlayerLimit").getAsBoolean()));
            }
        }
    }
}
