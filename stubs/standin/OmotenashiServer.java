package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Omotenashi ad and measurement API server (the code names
 * https://api.example/api/v1), which cannot be had here. Point the SDK at it with
 * OmotenashiPrivate.setConfigDebugMode(true), OmotenashiPrivate.setServerUrl(url()) and
 * Omotenashi.setDebugMode(true).
 * /Install makes an INSTALL_ID; /Session, /MeasurementEvent and /MeasurementLTV accept;
 * /AdLink answers the ads put in with addAd for the SHOW_ID and TYPE it receives; /images/ID.png
 * serves each ad's image as a PNG of its size in one colour, which tells the ads apart;
 * /MeasurementAd answers the ad's click URL.
 */
public class OmotenashiServer extends StandInServer {

    private static final class Ad {
        final int id, showId, width, height;
        final String type, clickUrl;
        final boolean external;

        Ad(int id, int showId, String type, int width, int height, String clickUrl, boolean external) {
            this.id = id;
            this.showId = showId;
            this.type = type;
            this.width = width;
            this.height = height;
            this.clickUrl = clickUrl;
            this.external = external;
        }
    }

    private final Map<Integer, Ad> ads = new ConcurrentHashMap<>();
    private final AtomicInteger installCount = new AtomicInteger();
    private volatile long delayMillis = 0;

    public OmotenashiServer() throws IOException {
        super();
    }

    /**
     * Puts in an ad that /AdLink answers for showId and type. An external ad's image is on another
     * host name of this machine (localhost), not on the Omotenashi host.
     */
    public void addAd(int id, int showId, String type, int width, int height, String clickUrl, boolean external) {
        ads.put(id, new Ad(id, showId, type, width, height, clickUrl, external));
    }

    /** @return the URL of the ad's image, as /AdLink answers it */
    public String imageUrl(int id) {
        Ad ad = ads.get(id);
        return (ad.external ? "http://localhost:" + port() : url()) + "/images/" + id + ".png";
    }

    /** Makes every answer come this much later (0: at once). */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    @Override
    protected Answer answer(Request request) throws IOException {
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        switch (request.path) {
            case "/Install":
                return Answer.json(200, "{\"INSTALL_ID\":\"iid-" + port() + "-" + installCount.incrementAndGet() + "\"}");
            case "/Session":
            case "/MeasurementEvent":
            case "/MeasurementLTV":
                return Answer.json(200, "{\"result\":\"OK\"}");
            case "/AdLink":
                return adLink(request.form.get("TYPE"), request.form.get("SHOW_ID"));
            case "/MeasurementAd":
                Ad clicked = ads.get(parseId(request.form.get("AD_ID")));
                return clicked == null
                        ? Answer.json(404, "{\"error\":\"unknown AD_ID\"}")
                        : Answer.json(200, "{\"redirect\":\"" + clicked.clickUrl + "\"}");
            default:
                if (request.path.startsWith("/images/") && request.path.endsWith(".png")) {
                    Ad ad = ads.get(parseId(request.path.substring(8, request.path.length() - 4)));
                    if (ad != null) {
                        return new Answer(200, "image/png", solidPng(ad.id, ad.width, ad.height));
                    }
                }
                return Answer.json(404, "{\"error\":\"not found\"}");
        }
    }

    private Answer adLink(String type, String showId) {
        StringBuilder json = new StringBuilder("{\"ads\":[");
        String separator = "";
        for (Ad ad : ads.values()) {
            if (ad.type.equals(type) && String.valueOf(ad.showId).equals(showId)) {
                json.append(separator).append("{\"id\":").append(ad.id)
                        .append(",\"url\":\"").append(imageUrl(ad.id))
                        .append("\",\"width\":").append(ad.width)
                        .append(",\"height\":").append(ad.height)
                        .append(",\"click\":\"").append(ad.clickUrl).append("\"}");
                separator = ",";
            }
        }
        return Answer.json(200, json.append("]}").toString());
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A PNG filled with one colour, one of six hues picked by the ad's id, so that ads side by side differ. */
    private static byte[] solidPng(int id, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(id % 6 / 6f, 0.7f, 0.9f));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
