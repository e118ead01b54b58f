package server;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/**
 * Replacement server (stand-in for the app's mail service): request type "sendemail", posted by the
 * privacy locker's and the anti-theft's password recovery with the recipient, subject, content and
 * a request key. No mail leaves this machine: a well-formed request is put in the outbox (the
 * store's list "mail/outbox"), where a test reads what would have been sent.
 */
public class SendEmailHandler extends Handler {
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern KEY = Pattern.compile("[0-9a-fA-F]{32}");

    @Override
    public String[] types() {
        return new String[]{"sendemail"};
    }

    @Override
    public JsonObject api(String type, JsonObject entity, Store store) {
        String email = text(entity, "email");
        String content = text(entity, "content");
        String key = text(entity, "key");
        boolean sendable = email != null && ADDRESS.matcher(email).matches()
                && content != null && !content.isEmpty() && key != null && KEY.matcher(key).matches();
        if (sendable) {
            JsonObject mail = new JsonObject();
            mail.addProperty("to", email);
            mail.addProperty("subject", text(entity, "subject"));
            mail.addProperty("content", content);
            store.add("mail/outbox", mail);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", sendable ? ReplacementServer.RESULT_OK : ReplacementServer.RESULT_FAILED);
        return answer;
    }

    private static String text(JsonObject entity, String field) {
        return entity.has(field) && !entity.get(field).isJsonNull() ? entity.get(field).getAsString() : null;
    }
}
