/*
 * Performs a password-grant login against an OAuth token endpoint and reports the outcome as an
 * Object array whose first element is a result code. A 200 response yields {0, access_token,
 * user_id}. Error bodies from 400, 401 or 500, or read after an IOException, are parsed for their
 * error field and mapped to captcha, invalid-client, invalid-request or validation results.
 * Everything else ends as {5}. Unexpected failures are reported through Helper.reportError rather
 * than thrown.
 */
package com.elvaza.kate.api;

import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KateConstants;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.TokenHider;
import com.elvaza.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginLogic {
    /**
     * captcha_sid and captcha_key are sent only when both are non-null, such as the sid from an
     * earlier {2, ...} result plus the user's answer; userAgent is optional.
     */
    public Object[] logInDirect(String login, String password, String captcha_sid, String captcha_key, String userAgent) {
        HttpURLConnection conn = null;
        try{
            // Login, password, API version and scope are URL-encoded; the client id and secret
            // come from KateConstants.
            String url = "https://oauth-proxy.example/token?grant_type=password&client_id="+KateConstants.API_ID+
                    "&client_secret="+KateConstants.tmp+"&username="+URLEncoder.encode(login)+"&password="+URLEncoder.encode(password)+
                    "&v="+URLEncoder.encode("5.131")+
                    "&scope="+URLEncoder.encode(Auth.getSettings());
            if(captcha_sid!=null && captcha_key!=null)
                url+="&captcha_sid="+URLEncoder.encode(captcha_sid)+"&captcha_key="+URLEncoder.encode(captcha_key);
            conn = ProxyManager.getConnection(new URL(url));
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (userAgent != null){
                conn.setRequestProperty("User-Agent", userAgent);
            }
            InputStream inputStream;
            String errorResponse;
            // getResponseCode can throw IOException instead of returning; that case is handled in
            // the IOException branch by reading the error stream.
            int rc = conn.getResponseCode();
            Log.i("Kate.LoginLogic", "rc="+rc);
            if (rc == 200) {
                inputStream = conn.getInputStream();
                String res = Utils.convertStreamToString(inputStream);
                // The response is passed through TokenHider before it is logged.
                String log="response="+TokenHider.hideAccessTokenInJson(res);
                Log.i("Kate.LoginLogic", log);
                JSONObject obj = new JSONObject(res);
                String access_token = obj.getString("access_token");
                String user_id = obj.getString("user_id");
                return new Object[]{0,access_token,user_id};
            } else {
                // These statuses carry a JSON error body, which is parsed after this if; an empty
                // error stream gives {5} at once.
                if(rc == 500 || rc==400 || rc==401) {
                    errorResponse = getConnectionError(conn);
                    if(errorResponse==null)
                        return new Object[]{5};
                    Log.i("Kate.LoginLogic", "error response="+errorResponse);
                }
                else{
                    // Any other status is reported with its code and body and ends as {5}.
                    String res = getConnectionError(conn);
                    Log.i("Kate.LoginLogic", "error response="+res);
                    String err="code="+rc;
                    err+=" message="+res;
                    Helper.reportError(new Exception(err));
                    return new Object[]{5};
                }

            }
            // Codes: 2 for need_captcha with image url and sid, 1 for invalid_client, 7 for
            // invalid_request with its description, 6 for need_validation with its redirect uri.
            try{
                JSONObject obj = new JSONObject(errorResponse);
                String error = obj.optString("error");
                if("need_captcha".equals(error))
                    return new Object[]{2, obj.optString("captcha_img"), obj.optString("captcha_sid")};
                if("invalid_client".equals(error))
                    return new Object[]{1};
                if("invalid_request".equals(error))
                    return new Object[]{7, obj.optString("error_description")};
                if ("need_validation".equals(error)) {
                    return new Object[]{6, obj.optString("redirect_uri")};
                }
            } catch(JSONException ex2) {
                ex2.printStackTrace();
                Helper.reportError(ex2);
            }
            // Reached when the error value matched none of the known ones or the body was not
            // JSON; the method then returns {5}.
            Helper.reportError(new Exception(errorResponse));

        } catch(MalformedURLException ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        } catch(JSONException ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        } catch(IOException ex) {
            ex.printStackTrace();
            // Applies the same error mapping to the body left on the connection; conn is null if
            // opening it failed, and getConnectionError then returns null.
            String err = getConnectionError(conn);
            if (err != null) {
                Log.i("Kate.LoginLogic", "error response="+err);
                try{
                    JSONObject obj = new JSONObject(err);
                    String error = obj.optString("error");
                    if("need_captcha".equals(error))
                        return new Object[]{2, obj.optString("captcha_img"), obj.optString("captcha_sid")};
                    if("invalid_client".equals(error))
                        return new Object[]{1};
                    if("invalid_request".equals(error))
                        return new Object[]{7, obj.optString("error_description")};
                    if ("need_validation".equals(error)) {
                        return new Object[]{6, obj.optString("redirect_uri")};
                    }
                } catch(JSONException ex2) {
                    ex2.printStackTrace();
                    Helper.reportError(ex2);
                }
                Helper.reportError(new Exception(err));
            }
            String msg = ex.getMessage();
            // This particular IOException message is mapped to code 1, the same result as
            // invalid_client.
            if (msg != null && msg.equals("Received authentication challenge is null"))
                return new Object[]{1};
        } catch(Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        // Code 5 is the generic failure for every path that did not return earlier.
        return new Object[]{5};
    }

    /**
     * Returns the error body as a string, or null when there is no connection, no error stream, or
     * reading it fails.
     */
    private String getConnectionError(HttpURLConnection connection){
        if (connection==null)
            return null;
        InputStream stream = connection.getErrorStream();
        if (stream==null)
            return null;
        try {
            return Utils.convertStreamToString(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
