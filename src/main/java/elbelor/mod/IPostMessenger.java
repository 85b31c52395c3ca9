package elbelor.mod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Posts JSON requests to one server endpoint.
 */
public interface IPostMessenger {

    /**
     * The parsed JSON answer, or null when the server cannot be reached or answers no JSON.
     */
    JsonElement requestPost(JsonObject request);

    /**
     * The answer's body text, or null when the server cannot be reached.
     */
    String getStrRequestPost(JsonObject request);

    /**
     * The address requests are posted to.
     */
    String getUrl();
}
