// Stand-in for the maker's ink.yer JSON library, which cannot be had here: only what this project
// calls, written out as JSON by Jackson.
package ink.yer.json;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {

    @JsonValue
    private final Map<String, Object> map = new LinkedHashMap<>();

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    /**
     * The object as JSON text.
     */
    @Override
    public String toString() {
        try {
            return JSONUtil.MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
