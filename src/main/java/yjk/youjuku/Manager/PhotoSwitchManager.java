/*
 * Fetches one photo's detail by ID through PhotoManager's GET helper. It parses the PhotoDetail
 * object, with every entry of its HotShot array, into a new Detail_PhotoInfo. Nothing is kept
 * between calls.
 */
package yjk.youjuku.Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Fetches one photo's detail with its goods.
 */
public class PhotoSwitchManager {
    /**
     * The single %d takes the photo ID, so pid 42 yields a path ending in photodetail/42.html.
     */
    private String Base_PhotoDetailUrl = "http://api.app.example/photos/photodetail/%d.html";

    /**
     * Blocking; null when the request or the parse fails.
     */
    public Detail_PhotoInfo GetDetalPhotoInfoFromPid(int pid) {
        String jsdata = PhotoManager.GetStringFromUrl(String.format(Base_PhotoDetailUrl, pid));
        if ("".equals(jsdata)) {
            return null;
        }
        try {
            // Every field is read with a strict getter, so one missing or mistyped key, here or in
            // any goods entry, makes the whole result null rather than partly filled.
            JSONObject js = new JSONObject(jsdata).getJSONObject("PhotoDetail");
            Detail_PhotoInfo info = new Detail_PhotoInfo();
            info.Id = js.getInt("Id");
            info.Title = js.getString("Title");
            info.PhotoSummary = js.getString("PhotoSummary");
            info.CollectCount = js.getInt("CollectCount");
            info.FirstCategoryName = js.getString("FirstCategoryName");
            info.StyleName = js.getString("StyleName");
            info.ImageUrl = js.getString("ImageUrl");
            info.ImageWidth = js.getInt("ImageWidth");
            info.ImageHeight = js.getInt("ImageHeight");
            info.HotShot = new ArrayList<Detail_HotShot>();
            JSONArray jshots = js.getJSONArray("HotShot");
            for (int i = 0; i < jshots.length(); i++) {
                JSONObject jh = jshots.getJSONObject(i);
                Detail_HotShot hot = new Detail_HotShot();
                hot.ImageUrl = jh.getString("ImageUrl");
                hot.Title = jh.getString("Title");
                // getInt truncates a fractional JSON number, so a price of 9.9 is stored as 9.
                hot.Price = jh.getInt("Price");
                hot.BuyUrl = jh.getString("BuyUrl");
                hot.X = jh.getInt("X");
                hot.Y = jh.getInt("Y");
                info.HotShot.add(hot);
            }
            return info;
        } catch (JSONException e) {
            System.out.println("照片详情解析失败:" + pid);
            e.printStackTrace();
        }
        return null;
    }
}
