package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Replacement server (stand-in for the app's own API server): the security zone's requests.
 * "setphonelocation": a lost phone reports its location (phone, location), kept in the list
 * "antitheft/location". "getphonelocation": the owner's phone asks for the newest location
 * reported for a number; answered with it, or with result 1 and no location while none is known.
 * "paymentappsubmit": apps (appname, pkgname, signcode) proposed as payment apps, kept in the
 * list "payment/submitted"; a request without a complete app is refused.
 */
public class SecurityHandler extends Handler {

    @Override
    public String[] types() {
        return new String[]{"setphonelocation", "getphonelocation", "paymentappsubmit"};
    }

    @Override
    public JsonObject api(String type, JsonObject entity, Store store) {
        JsonObject answer = new JsonObject();
        boolean ok = false;
        switch (type) {
            case "setphonelocation": {
                String phone = text(entity, "phone");
                String location = text(entity, "location");
                ok = phone != null && !phone.isEmpty() && location != null;
                if (ok) {
                    JsonObject record = new JsonObject();
                    record.addProperty("phone", phone);
                    record.addProperty("location", location);
                    store.add("antitheft/location", record);
                }
                break;
            }
            case "getphonelocation": {
                String phone = text(entity, "phone");
                JsonObject record = phone == null ? null : store.find("antitheft/location", "phone", phone);
                ok = record != null;
                if (ok) {
                    answer.addProperty("location", record.get("location").getAsString());
                }
                break;
            }
            case "paymentappsubmit": {
                JsonArray apps = entity.has("apps") && entity.get("apps").isJsonArray() ? entity.getAsJsonArray("apps") : null;
                ok = apps != null && apps.size() > 0;
                for (int i = 0; ok && i < apps.size(); i++) {
                    JsonElement app = apps.get(i);
                    ok = app.isJsonObject() && text(app.getAsJsonObject(), "pkgname") != null
                            && text(app.getAsJsonObject(), "signcode") != null;
                }
                for (int i = 0; ok && i < apps.size(); i++) {
                    store.add("payment/submitted", apps.get(i).getAsJsonObject());
                }
                break;
            }
        }
        answer.addProperty("result", ok ? ReplacementServer.RESULT_OK : ReplacementServer.RESULT_FAILED);
        return answer;
    }

    private static String text(JsonObject entity, String field) {
        return entity.has(field) && !entity.get(field).isJsonNull() ? entity.get(field).getAsString() : null;
    }
}
