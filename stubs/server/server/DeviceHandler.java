package server;

import com.google.gson.JsonObject;

/**
 * Replacement server (stand-in for the app's device registry): "setdevice" pairs a push
 * registration id with the device (kept in "push/devices", one record per registration id, the
 * newest device id winning), "getcountry" answers the caller's address and country. The server
 * only listens on 127.0.0.1, whose country is unknown: it answers the country the store holds in
 * the file "config/country", else an empty one.
 */
public class DeviceHandler extends Handler {

    @Override
    public String[] types() {
        return new String[]{"setdevice", "getcountry"};
    }

    @Override
    public synchronized JsonObject api(String type, JsonObject entity, Store store) {
        JsonObject answer = new JsonObject();
        if ("getcountry".equals(type)) {
            byte[] country = store.getFile("config/country");
            answer.addProperty("result", ReplacementServer.RESULT_OK);
            answer.addProperty("ip", "127.0.0.1");
            answer.addProperty("country", country == null ? "" : new String(country).trim());
            return answer;
        }
        String gcmId = AccountHandler.text(entity, "gcmid");
        if (gcmId == null || gcmId.isEmpty()) {
            answer.addProperty("result", ReplacementServer.RESULT_FAILED);
            return answer;
        }
        JsonObject device = store.find("push/devices", "gcmid", gcmId);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("gcmid", gcmId);
            store.add("push/devices", device);
        }
        device.addProperty("deviceid", AccountHandler.text(entity, "deviceid"));
        answer.addProperty("result", ReplacementServer.RESULT_OK);
        return answer;
    }
}
