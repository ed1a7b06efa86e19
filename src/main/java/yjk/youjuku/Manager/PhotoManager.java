/*
 * Downloads and parses photo list pages. A DownPhotoListParam fills the list URL, the page is
 * fetched with a blocking HTTP GET, and its JSON PhotoList is parsed into List_PhotoInfo records.
 * Records are appended to one list that grows across calls. A photo whose Id is already held is
 * skipped, so fetching the same page again adds nothing. GetPhotoListInfo returns that same list,
 * so callers see later appends. The static GetStringFromUrl is also used by PhotoSwitchManager.
 */
package yjk.youjuku.Manager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads photo list pages and keeps every photo loaded so far in one list.
 */
public class PhotoManager {
    /**
     * The five %d slots take category, style, sort, page number and page size in that order; the
     * defaults fill them as 0-0-0-1-20.
     */
    private String Base_PhotoListUrl = "http://api.app.example/photos/photolist/%d-%d-%d-%d-%d.html";
    private ArrayList<List_PhotoInfo> m_photolistinfo = new ArrayList<List_PhotoInfo>();

    public ArrayList<List_PhotoInfo> GetPhotoListInfo() {
        return m_photolistinfo;
    }

    public boolean DownPhotoListFromWeb(DownPhotoListParam param) {
        String jsdata = GetStringFromUrl(String.format(Base_PhotoListUrl, param.categoryid, param.styleid,
                param.sort, param.pagenum, param.pagesize));
        // A failed fetch leaves the list untouched and reports false.
        if ("".equals(jsdata)) {
            System.out.println("解析失败，json不合法:" + jsdata);
            return false;
        }
        try {
            JSONObject jsroot = new JSONObject(jsdata);
            int retcode = jsroot.getInt("ReturnCode");
            // A ReturnCode other than 10000 is only logged; parsing still goes on and the call can
            // still return true.
            if (retcode != 10000) {
                System.out.println("照片列表状态码错误：" + retcode);
            }
            JSONArray jsphotos = jsroot.getJSONArray("PhotoList");
            for (int i = 0; i < jsphotos.length(); i++) {
                JSONObject js = jsphotos.getJSONObject(i);
                List_PhotoInfo info = new List_PhotoInfo();
                info.Id = js.getInt("Id");
                // Checked before any other field is read, so a duplicate with a malformed field
                // does not fail the page. IsHaveSamePhoto scans the whole list, so loading n
                // photos costs on the order of n² comparisons.
                if (IsHaveSamePhoto(info.Id)) {
                    continue;
                }
                info.Title = js.getString("Title");
                info.ImageUrl = js.getString("ImageUrl");
                info.ImageUrl0x0 = js.getString("ImageUrl0x0");
                info.CreateTime = js.getString("CreateTime");
                info.CollectCount = js.getInt("CollectCount");
                info.ViewCount = js.getInt("ViewCount");
                info.UserId = js.getInt("UserId");
                info.UserName = js.getString("UserName");
                info.ImageHeight = js.getInt("ImageHeight");
                info.ImageWidth = js.getInt("ImageWidth");
                info.StyleId = js.getInt("StyleId");
                info.StyleName = js.getString("StyleName");
                info.ColorId = js.getInt("ColorId");
                info.ColorName = js.getString("ColorName");
                info.CategoryId = js.getInt("CategoryId");
                info.CategoryName = js.getString("CategoryName");
                // Photos appended before a JSONException on a later item stay in the list even
                // though the call returns false.
                m_photolistinfo.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean IsHaveSamePhoto(int id) {
        for (int i = 0; i < m_photolistinfo.size(); i++) {
            if (m_photolistinfo.get(i).Id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking GET; "" when the request fails or the status is not 200.
     */
    static String GetStringFromUrl(String tmpurl) {
        try {
            System.out.println("获取接口数据：" + tmpurl);
            HttpURLConnection conn = (HttpURLConnection) new URL(tmpurl).openConnection();
            // Limits connecting to 3 seconds; reading keeps the default timeout.
            conn.setConnectTimeout(3 * 1000);
            conn.setDoInput(true);
            // getResponseCode sends the request and reads the status line, so nothing goes out
            // before this call.
            if (conn.getResponseCode() != 200) {
                System.out.println("获取数据失败:" + tmpurl);
                return "";
            }
            InputStream ipst = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bt = new byte[1024];
            int len;
            // Copies the body in 1 KB chunks until end of stream. It decodes all bytes as UTF-8
            // only afterwards, so a multi-byte character split across two chunks stays whole.
            while ((len = ipst.read(bt)) != -1) {
                baos.write(bt, 0, len);
            }
            ipst.close();
            conn.disconnect();
            return new String(baos.toByteArray(), "UTF-8");
        } catch (Exception ex) {
            // Any exception, from network or decoding, is logged and becomes the empty result
            // below.
            System.out.println(ex.toString());
        }
        return "";
    }
}
