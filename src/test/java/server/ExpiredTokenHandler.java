package server;

import com.google.gson.JsonObject;

/** Test fixture: answers the request type "test_expired_token" as the server does for a token it no longer accepts. */
public class ExpiredTokenHandler extends Handler {
    @Override
    public String[] types() {
        return new String[]{"test_expired_token"};
    }

    @Override
    public JsonObject api(String type, JsonObject entity, Store store) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 5);
        return answer;
    }
}
