// Stand-in for the ad SDK's CustomParams: the targeting values of an ad request.
package com.my.target.common;

import java.util.HashMap;

public final class CustomParams {
    private final HashMap<String, String> params = new HashMap<>();

    public void setCustomParam(String name, String value) {
        params.put(name, value);
    }

    public void setVKId(String id) {
        params.put("user_id", id);
    }

    public void setAge(int age) {
        params.put("age", Integer.toString(age));
    }

    public void setGender(int gender) {
        params.put("gender", Integer.toString(gender));
    }
}
