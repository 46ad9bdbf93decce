// Stand-in for the maker's ink.yer JSON library, which cannot be had here: only what this project
// calls, handed on to Jackson.
package ink.yer.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class JSONUtil {

    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses JSON text holding an object; nested objects come back as JSONObject too.
     */
    public static JSONObject parseObj(String text) {
        try {
            return (JSONObject) toValue(MAPPER.readTree(text));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            JSONObject object = new JSONObject();
            node.fields().forEachRemaining(field -> object.put(field.getKey(), toValue(field.getValue())));
            return object;
        }
        if (node.isArray()) {
            List<Object> list = new ArrayList<>();
            node.forEach(item -> list.add(toValue(item)));
            return list;
        }
        return MAPPER.convertValue(node, Object.class);
    }
}
