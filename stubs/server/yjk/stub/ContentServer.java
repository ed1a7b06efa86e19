/*
 * Answers every request on one HttpServer bound to 127.0.0.1. Handle matches the URL path against
 * fixed patterns: generated images, photo lists filtered by room and style ids (0 means any),
 * sorted by view count or creation time and paged, photo details with id % 4 goods, and fixed
 * article and video lists. Any other path, and any photo id outside 1 to 50, gets a 404.
 */
package yjk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's content servers (article list, video list, photo list and detail, images),
 * which can't be had here. The app's JVM reaches it as its HTTP proxy (http.proxyHost/http.proxyPort),
 * so it gets each request's whole URL. Its content is made by a loop: 50 photos spread over the room
 * and style ids of res/values/arrays.xml, 25 articles, 25 videos; every image is a solid PNG made on request.
 */
public class ContentServer {
    static final String IMG = "http://img.app.example/img/%dx%d/%06x.png";
    static final String SITE = "http://m.decor-site.example/";
    private final HttpServer m_server;
    private final List<JSONObject> m_photos = new ArrayList<JSONObject>();

    public ContentServer(int port) throws Exception {
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), StandardCharsets.UTF_8);
        List<String> rooms = Items(arrays, "room_names"), roomIds = Items(arrays, "room_ids");
        List<String> styles = Items(arrays, "style_names"), styleIds = Items(arrays, "style_ids");
        for (int i = 1; i <= 50; i++) {
            int room = 1 + i % (rooms.size() - 1), style = 1 + (i * 3) % (styles.size() - 1);
            int w = 600 + (i % 3) * 100, h = 450;
            JSONObject p = new JSONObject().put("Id", i).put("Title", "效果图" + i)
                    .put("ImageUrl", String.format(IMG, 200, 150, Colour(i)))
                    .put("ImageUrl0x0", String.format(IMG, w, h, Colour(i)))
                    .put("CreateTime", String.format("2015-%02d-%02dT10:00:00", 1 + i / 28, 1 + i % 28))
                    .put("CollectCount", i % 13).put("ViewCount", (i * 37) % 101)
                    .put("UserId", 100 + i % 5).put("UserName", "用户" + i % 5)
                    .put("ImageWidth", w).put("ImageHeight", h)
                    .put("CategoryId", Integer.parseInt(roomIds.get(room))).put("CategoryName", rooms.get(room))
                    .put("StyleId", Integer.parseInt(styleIds.get(style))).put("StyleName", styles.get(style))
                    .put("ColorId", 0).put("ColorName", "");
            m_photos.add(p);
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this::Handle);
        m_server.start();
    }

    public int Port() {
        return m_server.getAddress().getPort();
    }

    public void Stop() {
        m_server.stop(0);
    }

    /** Unique per id: multiplying by an odd number is a bijection modulo 2^24. */
    static int Colour(int id) {
        return (id * 0x9E3779) & 0xFFFFFF;
    }

    static List<String> Items(String xml, String name) {
        Matcher block = Pattern.compile("name=\"" + name + "\">(.*?)-array>", Pattern.DOTALL).matcher(xml);
        block.find();
        List<String> items = new ArrayList<String>();
        Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(block.group(1));
        while (item.find()) {
            items.add(item.group(1));
        }
        return items;
    }

    private void Handle(HttpExchange ex) {
        try {
            String path = URI.create(ex.getRequestURI().toString()).getPath();
            Matcher m;
            if ((m = Match("/img/(\\d+)x(\\d+)/([0-9a-f]{6})\\.png", path)) != null) {
                BufferedImage img = new BufferedImage(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(Integer.parseInt(m.group(3), 16)));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                Send(ex, 200, "image/png", png.toByteArray());
            } else if ((m = Match("/photos/photolist/(\\d+)-(\\d+)-(\\d+)-(\\d+)-(\\d+)\\.html", path)) != null) {
                int cat = Integer.parseInt(m.group(1)), style = Integer.parseInt(m.group(2));
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (JSONObject p : m_photos) {
                    if ((cat == 0 || p.getInt("CategoryId") == cat) && (style == 0 || p.getInt("StyleId") == style)) {
                        rows.add(p);
                    }
                }
                Comparator<JSONObject> order = "1".equals(m.group(3)) ? Comparator.comparingInt((JSONObject p) -> p.optInt("ViewCount"))
                        : Comparator.comparing((JSONObject p) -> p.optString("CreateTime"));
                rows.sort(order.reversed());
                SendList(ex, "PhotoList", rows, Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
            } else if ((m = Match("/photos/photodetail/(\\d+)\\.html", path)) != null) {
                int id = Integer.parseInt(m.group(1));
                if (id < 1 || id > m_photos.size()) {
                    Send(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                JSONObject p = m_photos.get(id - 1);
                int w = p.getInt("ImageWidth"), h = p.getInt("ImageHeight");
                JSONArray hots = new JSONArray();
                for (int k = 0; k < id % 4; k++) {
                    hots.put(new JSONObject().put("ImageUrl", String.format(IMG, 120, 120, Colour(id * 4 + k)))
                            .put("Title", "商品" + id + "-" + k).put("Price", 99 + id * 10 + k)
                            .put("BuyUrl", SITE + "goods/" + id + "-" + k + ".html")
                            .put("X", w * (k + 1) / 4).put("Y", h / 2));
                }
                JSONObject detail = new JSONObject().put("Id", id).put("Title", p.get("Title"))
                        .put("PhotoSummary", p.get("CategoryName") + "·" + p.get("StyleName") + "的" + p.get("Title"))
                        .put("CollectCount", p.get("CollectCount")).put("FirstCategoryName", p.get("CategoryName"))
                        .put("StyleName", p.get("StyleName")).put("ImageUrl", p.get("ImageUrl0x0"))
                        .put("ImageWidth", w).put("ImageHeight", h).put("HotShot", hots);
                SendJson(ex, new JSONObject().put("ReturnCode", 10000).put("PhotoDetail", detail));
            } else if ((m = Match("/articles/articlelist/1-0-(\\d+)-(\\d+)\\.html", path)) != null) {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int i = 25; i >= 1; i--) {
                    String day = String.format("2015-03-%02d", i);
                    rows.add(new JSONObject().put("ArticleId", i).put("ArticleDetailUrl", SITE + "article/" + i + ".html")
                            .put("ArticleShareUrl", "http://share.example/article/" + i + ".html")
                            .put("ArticleTitle", "装修攻略" + i).put("FormatArticleMasterPicUrl", String.format(IMG, 160, 120, Colour(100 + i)))
                            .put("FormatPublishTime", day).put("PublishTime", day + "T10:00:00"));
                }
                SendList(ex, "ArticleList", rows, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            } else if ((m = Match("/videos/videolist/(\\d+)-(\\d+)\\.html", path)) != null) {
                List<JSONObject> rows = new ArrayList<JSONObject>();
                for (int i = 25; i >= 1; i--) {
                    rows.add(new JSONObject().put("VideoId", i).put("VideoTitle", "装修视频" + i).put("VideoSummary", "视频简介" + i)
                            .put("CreateTime", String.format("2015-%02d-%02dT10:00:00", 1 + i / 10, 1 + i % 10))
                            .put("PagePath", SITE + "video/" + i + ".html").put("VideoImg", String.format(IMG, 160, 120, Colour(200 + i))));
                }
                SendList(ex, "VideoList", rows, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            } else {
                Send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    private static Matcher Match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static void SendList(HttpExchange ex, String name, List<JSONObject> rows, int page, int size) throws Exception {
        JSONArray arr = new JSONArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(rows.size(), page * size); i++) {
            arr.put(rows.get(i));
        }
        SendJson(ex, new JSONObject().put("ReturnCode", 10000).put(name, arr));
    }

    private static void SendJson(HttpExchange ex, JSONObject js) throws Exception {
        Send(ex, 200, "application/json; charset=utf-8", js.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void Send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
        }
        ex.close();
    }
}
