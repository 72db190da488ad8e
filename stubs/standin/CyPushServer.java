package standin;

import java.io.IOException;

/**
 * Stand-in for the CyPush push server (the code names https://push-service.example), which cannot
 * be had here. Point the SDK at it after CyPushAPI.initialize with
 * DefaultRequestSender.setHosts(url(), url(), url()). It accepts what DefaultRequestSender sends
 * (/notifications with the registration id and flag, /events with a tag and record), answering
 * with what it stored, or refuses every request with HTTP 500 after setRefusing(true).
 */
public class CyPushServer extends StandInServer {

    private volatile boolean refusing = false;

    public CyPushServer() throws IOException {
        super();
    }

    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
    }

    @Override
    protected Answer answer(Request request) {
        if (refusing) {
            return Answer.json(500, "{\"status\":\"error\"}");
        }
        String user = request.form.get("user_id");
        if (user == null || user.isEmpty()) {
            return Answer.json(400, "{\"status\":\"no user_id\"}");
        }
        switch (request.path) {
            case "/notifications":
                return Answer.json(200, "{\"status\":\"ok\",\"notify\":" + "true".equals(request.form.get("notify")) + "}");
            case "/events":
                return Answer.json(200, "{\"status\":\"ok\",\"tag\":\"" + request.form.get("tag") + "\"}");
            default:
                return Answer.json(404, "{\"status\":\"not found\"}");
        }
    }
}
