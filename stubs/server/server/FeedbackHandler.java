package server;

import com.google.gson.JsonObject;

/**
 * Replacement server (stand-in for the app's support desk): request type "feedback" from the
 * feedback form. A report with content and a feedback type goes to the store's list
 * "feedback/inbox" (type, content, e-mail, device info) and gets result 0; else result 1.
 */
public class FeedbackHandler extends Handler {

    @Override
    public String[] types() {
        return new String[]{"feedback"};
    }

    @Override
    public JsonObject api(String type, JsonObject entity, Store store) {
        String content = AccountHandler.text(entity, "content");
        String kind = AccountHandler.text(entity, "feedbacktype");
        boolean taken = content != null && !content.trim().isEmpty() && kind != null && !kind.isEmpty();
        if (taken) {
            JsonObject report = new JsonObject();
            report.addProperty("feedbacktype", kind);
            report.addProperty("content", content);
            report.addProperty("email", AccountHandler.text(entity, "email"));
            report.addProperty("deviceinfo", AccountHandler.text(entity, "deviceinfo"));
            if (entity.has("files")) {
                report.add("files", entity.get("files"));
            }
            store.add("feedback/inbox", report);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", taken ? ReplacementServer.RESULT_OK : ReplacementServer.RESULT_FAILED);
        return answer;
    }
}
