/*
 * Builds a MarketItem from a market item JSON object, flattening the nested price and category
 * objects into plain fields and parsing the photos array with Photo.parse.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketItem implements Serializable {
    public long id, owner_id, category_id, price_amount;
    public String title, description, price_text, thumb_photo, url;
    public ArrayList<Photo> photos;

    public static MarketItem parse(JSONObject o) throws JSONException {
        MarketItem m = new MarketItem();
        m.id = o.optLong("id");
        m.owner_id = o.optLong("owner_id");
        m.title = o.optString("title");
        m.description = o.optString("description");
        m.thumb_photo = o.optString("thumb_photo", null);
        m.url = o.optString("url", null);
        JSONObject x;
        // price_amount and price_text keep their defaults of 0 and null when the item has no price
        // object; the same holds for category_id when there is no category object.
        if ((x = o.optJSONObject("price")) != null) {
            m.price_amount = x.optLong("amount");
            m.price_text = x.optString("text");
        }
        if ((x = o.optJSONObject("category")) != null)
            m.category_id = x.optLong("id");
        m.photos = Json.list(o.optJSONArray("photos"), Photo::parse);
        return m;
    }
}
