/*
 * Round-trips an Account through save() and parse(): mid, access_token, group_tokens and user_name
 * (which toString returns) survive. parse throws JSONException on JSON that holds mid without
 * access_token.
 */
package com.elvaza.kate.account;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void savedAccountParsesBackWithItsGroupTokens() throws Exception {
        Account a = new Account();
        a.mid = "100";
        a.access_token = "t100";
        a.user_name = "Anna";
        a.group_tokens.put(7L, "g7");
        Account b = Account.parse(new JSONObject(a.save().toString()));
        assertEquals("100", b.mid);
        assertEquals("t100", b.access_token);
        assertEquals("Anna", b.toString());
        assertEquals("g7", b.group_tokens.get(7L));
    }

    @Test(expected = org.json.JSONException.class)
    public void accountWithoutTokenIsRefused() throws Exception {
        Account.parse(new JSONObject("{\"mid\":\"1\"}"));
    }
}
