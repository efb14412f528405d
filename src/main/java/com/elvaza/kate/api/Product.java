/*
 * Reads a pack's id, title and sticker id array from the nested stickers object.
 */
package com.elvaza.kate.api;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/** A sticker pack. */
public class Product implements Serializable {
    public long id;
    public String title;
    public int[] sticker_ids;

    public static Product parse(JSONObject o) {
        Product p = new Product();
        p.id = o.optLong("id");
        p.title = o.optString("title");
        JSONObject stickers = o.optJSONObject("stickers");
        JSONArray ids = stickers != null ? stickers.optJSONArray("sticker_ids") : null;
        // Sizing the array to 0 when ids is missing keeps the loop from touching the null array; a
        // missing stickers object also gives an empty array.
        p.sticker_ids = new int[ids != null ? ids.length() : 0];
        for (int i = 0; i < p.sticker_ids.length; ++i)
            p.sticker_ids[i] = ids.optInt(i);
        return p;
    }
}
