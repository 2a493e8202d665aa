package jp.co.obnodex.libjeid.priv.json;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON オブジェクトの配列.
 */
public class JsonArray {
    private List<JsonObject> elements = new ArrayList<>();

    public void add(JsonObject element) {
        elements.add(element);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (JsonObject o : elements) {
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(o == null ? "null" : o.toString());
        }
        return sb.append("]").toString();
    }
}
