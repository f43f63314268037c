/*
 * Holds one store entry parsed from a JSON object; the constructor copies seven fields and the
 * getters return them as read.
 */
package store;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem {

    private String youtube;
    private Boolean premium;
    private Integer coins;
    private String name;
    private String id;
    private String type;
    private String thumb;

    /**
     * Every key is required: a missing key, or a value the org.json getters can't coerce, throws
     * JSONException, so no partly filled item is returned.
     */
    public StoreItem(JSONObject data) throws JSONException {

        youtube = data.getString("youtube");
        premium = data.getBoolean("premium");
        coins = data.getInt("coins");
        name = data.getString("name");
        id = data.getString("id");
        type = data.getString("type");
        thumb = data.getString("thumb");

    }

    public Integer getCoins() {
        return coins;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getPremium() {
        return premium;
    }

    public String getThumb() {
        return thumb;
    }

    public String getType() {
        return type;
    }

    public String getYoutube() {
        return youtube;
    }

}
