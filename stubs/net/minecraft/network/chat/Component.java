// Stand-in for Minecraft's Component (not its code): only the members this mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    class Serializer {
        public static String m_130703_(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.getString());
            return json.toString();
        }

        public static MutableComponent m_130701_(String json) {
            // Reads only an object's text, while Minecraft also takes strings, arrays and
            // translations.
            return new MutableComponent(JsonParser.parseString(json).getAsJsonObject().get("text").getAsString());
        }
    }
}
