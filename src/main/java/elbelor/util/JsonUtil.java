package elbelor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtil {

    public static Gson createGson() {
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * An object is returned as is; an array is wrapped as {"array": [...]}. Null, JSON null or a
     * primitive (no usable answer) gives null.
     */
    public static JsonObject jse2json_array_or_object(JsonElement jse) {
        if (jse == null) return null;
        if (jse.isJsonObject()) return jse.getAsJsonObject();
        if (jse.isJsonArray()) {
            JsonObject jso = new JsonObject();
            jso.add("array", (JsonArray) jse);
            return jso;
        }
        return null;
    }
}
