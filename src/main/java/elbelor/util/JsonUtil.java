package elbelor.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JsonUtil {

    public static Gson createGson() {
        // Pretty printing makes files readable. With HTML escaping off, characters such as <, &
        // and = are written as they are.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    }

    /**
     * The answer as a JSON object; null for no answer or anything that is not an object.
     */
    public static JsonObject jse2json_array_or_object(JsonElement jse) {
        return (jse != null && jse.isJsonObject()) ? jse.getAsJsonObject() : null;
    }
}
