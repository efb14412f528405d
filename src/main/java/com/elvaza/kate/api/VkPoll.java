/*
 * Turns a poll object into a VkPoll and later rebuilds its answers from stored text. parse keeps
 * the answers array as a JSON string. getPollAnswers parses that string again and hands the array,
 * together with VkPollAnswer::parse, to Json.list; a null string is passed on as a null array.
 */
package com.elvaza.kate.api;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** answers_json keeps the answers array as the server sent it. */
public class VkPoll implements Serializable {
    public long id, owner_id, end_date;
    public String question, answers_json;
    public Long created, votes;
    public boolean anonymous, multiple, is_board;

    public static VkPoll parse(JSONObject o) {
        VkPoll p = new VkPoll();
        p.id = o.optLong("id");
        p.owner_id = o.optLong("owner_id");
        p.end_date = o.optLong("end_date");
        p.question = o.optString("question");
        p.created = Json.lng(o, "created");
        p.votes = Json.lng(o, "votes");
        p.anonymous = Json.is(o, "anonymous");
        p.multiple = Json.is(o, "multiple");
        p.is_board = Json.is(o, "is_board");
        JSONArray answers = o.optJSONArray("answers");
        // A missing answers array stores null, not the text of an empty array.
        p.answers_json = answers != null ? answers.toString() : null;
        return p;
    }

    public static ArrayList<VkPollAnswer> getPollAnswers(String answers_json) {
        try {
            return Json.list(answers_json != null ? new JSONArray(answers_json) : null, VkPollAnswer::parse);
        } catch (JSONException e) {
            // A stored string that is not a valid JSON array surfaces as an unchecked
            // RuntimeException wrapping the JSONException.
            throw new RuntimeException(e);
        }
    }
}
