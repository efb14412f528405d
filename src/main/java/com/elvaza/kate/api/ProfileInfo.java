/*
 * Parses editable profile data: names, birth date and its visibility, home town, sex and relation,
 * plus the nested city, country, relation partner and name request objects.
 */
package com.elvaza.kate.api;

import org.json.JSONObject;

public class ProfileInfo {
    public String first_name, last_name, maiden_name, birthdate, home_town, title_city;
    public String relation_partner_first_name, relation_partner_last_name;
    public int birthdate_visibility;
    public Integer sex, relation, city, country;
    public Long relation_partner_id;
    public NameRequest nameRequest;

    public static ProfileInfo parse(JSONObject o) {
        ProfileInfo p = new ProfileInfo();
        p.first_name = o.optString("first_name");
        p.last_name = o.optString("last_name");
        p.maiden_name = o.optString("maiden_name", null);
        p.birthdate = o.optString("bdate", null);
        p.birthdate_visibility = o.optInt("bdate_visibility");
        p.home_town = o.optString("home_town", null);
        p.sex = Json.integer(o, "sex");
        p.relation = Json.integer(o, "relation");
        JSONObject x;
        // city and country stay null without their objects; title_city comes from the same city
        // object.
        if ((x = o.optJSONObject("city")) != null) {
            p.city = x.optInt("id");
            p.title_city = x.optString("title");
        }
        if ((x = o.optJSONObject("country")) != null)
            p.country = x.optInt("id");
        // The partner fields stay null unless a relation_partner object is present, and its id is
        // stored as a Long.
        if ((x = o.optJSONObject("relation_partner")) != null) {
            p.relation_partner_id = x.optLong("id");
            p.relation_partner_first_name = x.optString("first_name");
            p.relation_partner_last_name = x.optString("last_name");
        }
        // nameRequest is built with NameRequest.parse only when the response has a name_request
        // object.
        if ((x = o.optJSONObject("name_request")) != null)
            p.nameRequest = NameRequest.parse(x);
        return p;
    }
}
