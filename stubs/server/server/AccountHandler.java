package server;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Replacement server (stand-in for the app's account and licence service): the request types of
 * the account screens and the premium checks. It keeps its accounts ("accounts": username, hash,
 * token, licencetype, expiretime...), the devices that took a free trial ("devices") and the
 * committed Play orders ("orders") in its store; times are in seconds, as the app expects.
 * Result codes are the app's: 2 user exists, 3 wrong password, 4 no such user, 5 not signed in,
 * 7 trial used up, 12 order unknown, 13 order already bound, 14 register failed.
 * An order is accepted only when the store holds its purchase token in "play/purchases" (the
 * Play store's record of a paid purchase; none exists unless a test puts one there). A licence
 * code is always refused.
 */
public class AccountHandler extends Handler {
    static final int TRIAL_DAYS = 7;
    private static final long DAY = 24 * 60 * 60;

    @Override
    public String[] types() {
        return new String[]{"register", "login", "logout", "getprofile", "modifypassword", "givepro",
                "order", "getorderinfo", "bundlepro", "activelicensecode"};
    }

    @Override
    public synchronized JsonObject api(String type, JsonObject entity, Store store) {
        switch (type) {
            case "register":
                return register(entity, store);
            case "login":
                return login(entity, store);
            case "logout":
                return logout(entity, store);
            case "getprofile":
                return profile(entity, store);
            case "modifypassword":
                return modifyPassword(entity, store);
            case "givepro":
                return givePro(entity, store);
            case "order":
                return order(entity, store);
            case "getorderinfo":
                return orderInfo(entity, store);
            case "bundlepro":
                return bindOrder(entity, store);
            default: // activelicensecode: licence codes are never accepted
                return result(ReplacementServer.RESULT_FAILED);
        }
    }

    private JsonObject register(JsonObject entity, Store store) {
        String username = text(entity, "username");
        String hash = text(entity, "hash");
        if (empty(username) || empty(hash)) {
            return result(14);
        }
        if (store.find("accounts", "username", username) != null) {
            return result(2);
        }
        JsonObject account = new JsonObject();
        account.addProperty("username", username);
        account.addProperty("hash", hash);
        account.addProperty("deviceid", text(entity, "deviceid"));
        account.addProperty("licencetype", 0);
        account.addProperty("expiretime", 0L);
        account.addProperty("token", newToken());
        store.add("accounts", account);
        return signedIn(account);
    }

    private JsonObject login(JsonObject entity, Store store) {
        JsonObject account = store.find("accounts", "username", String.valueOf(text(entity, "username")));
        if (account == null) {
            return result(4);
        }
        // from 1 is an e-mail sign-in; third-party sign-ins cannot be verified here
        if (!"1".equals(text(entity, "from"))) {
            return result(1);
        }
        if (!account.get("hash").getAsString().equals(text(entity, "hash"))) {
            return result(3);
        }
        account.addProperty("token", newToken());
        return signedIn(account);
    }

    private JsonObject logout(JsonObject entity, Store store) {
        JsonObject account = signedInAccount(entity, store);
        if (account == null) {
            return result(5);
        }
        account.remove("token");
        return result(ReplacementServer.RESULT_OK);
    }

    /** A signed-in user's profile, else the device's (a trial taken without an account). */
    private JsonObject profile(JsonObject entity, Store store) {
        JsonObject holder;
        if (!empty(text(entity, "token"))) {
            holder = signedInAccount(entity, store);
            if (holder == null) {
                return result(5);
            }
        } else {
            holder = store.find("devices", "deviceid", String.valueOf(text(entity, "deviceid")));
        }
        JsonObject answer = profileOf(holder);
        answer.addProperty("result", ReplacementServer.RESULT_OK);
        return answer;
    }

    private JsonObject modifyPassword(JsonObject entity, Store store) {
        JsonObject account = signedInAccount(entity, store);
        if (account == null) {
            return result(5);
        }
        if (!account.get("username").getAsString().equals(text(entity, "username"))
                || !account.get("hash").getAsString().equals(text(entity, "oldhash"))
                || empty(text(entity, "newhash"))) {
            return result(3);
        }
        account.addProperty("hash", text(entity, "newhash"));
        account.addProperty("token", newToken());
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.addProperty("token", account.get("token").getAsString());
        return answer;
    }

    /** One free trial per device; a signed-in user's account gets it too. */
    private JsonObject givePro(JsonObject entity, Store store) {
        String deviceId = text(entity, "deviceid");
        if (empty(deviceId)) {
            return result(ReplacementServer.RESULT_FAILED);
        }
        if (store.find("devices", "deviceid", deviceId) != null) {
            return result(7);
        }
        long expires = now() + TRIAL_DAYS * DAY;
        JsonObject device = new JsonObject();
        device.addProperty("deviceid", deviceId);
        grant(device, 2, expires, null);
        device.addProperty("trialstatus", 1);
        store.add("devices", device);
        JsonObject account = signedInAccount(entity, store);
        if (account != null) {
            grant(account, 2, expires, null);
            account.addProperty("trialstatus", 1);
        }
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.addProperty("servertime", now());
        answer.addProperty("expiretime", expires);
        answer.addProperty("codetype", 0);
        return answer;
    }

    /** A Play subscription order: product type 3 runs a year, others a month. */
    private JsonObject order(JsonObject entity, Store store) {
        String token = text(entity, "purchasetoken");
        String orderId = text(entity, "orderid");
        if (empty(token) || empty(orderId) || store.find("play/purchases", "purchasetoken", token) == null) {
            return result(ReplacementServer.RESULT_FAILED);
        }
        JsonObject order = store.find("orders", "orderid", orderId);
        if (order == null) {
            order = new JsonObject();
            order.addProperty("orderid", orderId);
            long months = "3".equals(text(entity, "producttype")) ? 12 : 1;
            order.addProperty("expiretime", now() + months * 30 * DAY);
            order.addProperty("subscriptionid", text(entity, "subscriptionid"));
            order.addProperty("purchasetoken", token);
            order.addProperty("deviceid", text(entity, "deviceid"));
            order.addProperty("price", text(entity, "price"));
            store.add("orders", order);
        }
        JsonObject account = signedInAccount(entity, store);
        JsonObject holder = account;
        if (account != null && !order.has("username")) {
            order.addProperty("username", account.get("username").getAsString());
        }
        if (holder == null) {
            holder = device(store, text(entity, "deviceid"));
        }
        grant(holder, 2, order.get("expiretime").getAsLong(), text(entity, "subscriptionid"));
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.add("profile", profileOf(holder));
        return answer;
    }

    private JsonObject orderInfo(JsonObject entity, Store store) {
        JsonObject order = store.find("orders", "orderid", String.valueOf(text(entity, "orderid")));
        if (order == null) {
            return result(12);
        }
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.addProperty("purchaseemail", order.has("username") ? order.get("username").getAsString() : "");
        answer.addProperty("purchasedeviceid", text(order, "deviceid") == null ? "" : text(order, "deviceid"));
        return answer;
    }

    private JsonObject bindOrder(JsonObject entity, Store store) {
        JsonObject account = signedInAccount(entity, store);
        if (account == null) {
            return result(5);
        }
        JsonObject order = store.find("orders", "orderid", String.valueOf(text(entity, "orderid")));
        if (order == null) {
            return result(12);
        }
        if (order.has("username")) {
            return result(13);
        }
        order.addProperty("username", account.get("username").getAsString());
        grant(account, 2, order.get("expiretime").getAsLong(), text(order, "subscriptionid"));
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.add("profile", profileOf(account));
        return answer;
    }

    private JsonObject signedIn(JsonObject account) {
        JsonObject answer = result(ReplacementServer.RESULT_OK);
        answer.addProperty("token", account.get("token").getAsString());
        answer.add("profile", profileOf(account));
        return answer;
    }

    private static JsonObject signedInAccount(JsonObject entity, Store store) {
        String token = text(entity, "token");
        return empty(token) ? null : store.find("accounts", "token", token);
    }

    private static JsonObject device(Store store, String deviceId) {
        JsonObject device = store.find("devices", "deviceid", String.valueOf(deviceId));
        if (device == null) {
            device = new JsonObject();
            device.addProperty("deviceid", deviceId);
            store.add("devices", device);
        }
        return device;
    }

    private static void grant(JsonObject holder, int licenceType, long expires, String subscriptionId) {
        holder.addProperty("licencetype", licenceType);
        holder.addProperty("expiretime", expires);
        if (subscriptionId != null) {
            holder.addProperty("subscriptionid", subscriptionId);
        }
    }

    /** The profile the app reads; a licence past its expiry is reported as free. */
    private static JsonObject profileOf(JsonObject holder) {
        JsonObject profile = new JsonObject();
        long expires = holder == null || !holder.has("expiretime") ? 0 : holder.get("expiretime").getAsLong();
        int type = holder == null || !holder.has("licencetype") ? 0 : holder.get("licencetype").getAsInt();
        profile.addProperty("servertime", now());
        profile.addProperty("expiretime", expires);
        profile.addProperty("licencetype", expires > now() ? type : 0);
        profile.addProperty("trialstatus", holder == null || !holder.has("trialstatus") ? 0 : holder.get("trialstatus").getAsInt());
        profile.addProperty("subscriptionid", holder == null ? null : text(holder, "subscriptionid"));
        profile.addProperty("lastbackuptime", 0L);
        profile.addProperty("codetype", 0);
        return profile;
    }

    private static JsonObject result(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", code);
        return answer;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String text(JsonObject entity, String field) {
        return entity.has(field) && !entity.get(field).isJsonNull() ? entity.get(field).getAsString() : null;
    }
}
