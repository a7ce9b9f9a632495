// Stand-in of net.minecraft.util.GsonHelper for the mod's build and run; not the game's code.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    private static String type(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        if (e.getAsJsonPrimitive().isNumber()) return "a number";
        if (e.getAsJsonPrimitive().isBoolean()) return "a boolean";
        return e.toString();
    }

    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + type(element));
    }

    public static JsonArray m_13933_(JsonObject object, String key) {
        JsonElement e = object.get(key);
        if (e == null) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + type(e));
    }

    public static String m_13906_(JsonObject object, String key) {
        JsonElement e = object.get(key);
        if (e == null) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + type(e));
    }

    public static int m_13824_(JsonObject object, String key, int fallback) {
        JsonElement e = object.get(key);
        if (e == null) return fallback;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + key + " to be a Int, was " + type(e));
    }
}
