/*
 * Pages through a JSON video list over HTTP and gathers the entries into one shared list of
 * VideoListInfo records for page layout. Each request goes through AnsyGetCurPage. It starts an
 * AsyncTask that downloads the page text on a background thread, then passes that text back on the
 * main thread to ParseVideoInfo through a DataFinishListener. Parsed entries are appended to
 * m_videolistinfo, and the registered GetArticleListner is then told which page finished and
 * whether it was a refresh. Init loads page 1, and the other public calls either append later
 * pages or reload page 1.
 */
package yjk.youjuku.Manager;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//页面布局用的数据
public class VideoInfoManager{
    /**
     * Callback from the download task to the manager; it receives the raw response text, or an
     * empty string when the download did not succeed.
     */
    public interface DataFinishListener {
        void GetDataFinshed(String data);
    }
    /**
     * String.format fills this with the page number and then the page size, so page 3 with size 20
     * ends in 3-20.html.
     */
    private String Base_Video_URL="http://api.videolist.example/videos/videolist/%d-%d.html";
    /**
     * Number of the last page requested through AnsyGetNextPage; it starts at 1 because Init loads
     * page 1.
     */
    private int m_pagnum=1;
    private int m_pagcount=20;

    private GetArticleListner m_listener=null;
    /**
     * All entries gathered so far, in arrival order; nothing here clears or removes them.
     */
    private ArrayList<VideoListInfo> m_videolistinfo=new ArrayList<VideoListInfo>();
    public void Init() {
        //得到信息下来
        AnsyGetCurPage(1, false);
    }

    /**
     * Returns the list object itself, so later loads change what the caller already holds.
     */
    public ArrayList<VideoListInfo> GetCurVideoListInfo(){
        return  m_videolistinfo;
    }

    public void SetVideoListener(GetArticleListner listener) {
        m_listener = listener;
    }

    /**
     * Page 1 entries whose VideoId is already held are skipped, and any new ones go to the end of
     * the list.
     */
    public void RrefreshFistPageData(){
        AnsyGetCurPage(1,true);
    }

    /**
     * The page counter advances before the request and goes back when that page fails, so the next
     * call retries it. A first-page refresh does not reset it.
     */
    public void AnsyGetNextPage() {
        m_pagnum++;
        AnsyGetCurPage(m_pagnum,false);
    }

    /**
     * Returns true as soon as the task is started; whether the load succeeded is only known in the
     * callback.
     */
    public boolean AnsyGetCurPage(final int pagenum,final boolean isRefresh) {
        AnsyGetVideoInfo  getvideo = new AnsyGetVideoInfo();
        getvideo.SetGetDataFinshedListener(new DataFinishListener() {
            @Override
            public void GetDataFinshed(String data) {
                // A failed non-refresh load rolls the counter back, so if page 3 fails, m_pagnum
                // goes to 2 and the next AnsyGetNextPage asks for page 3 again.
                if (!ParseVideoInfo(data,isRefresh) && !isRefresh)
                {
                    m_pagnum--;//下一页获取失败，下次重新获取这一页
                }
                // The listener is told about every finished request, including failed ones.
                if (m_listener != null)
                {
                    m_listener.OnGetArticleInfoFinshed(pagenum,isRefresh);
                }
            }
        });
        getvideo.execute(pagenum);
        return true;
    }

    /**
     * Returns false only for an empty response; a JSON or date error ends the loop, keeps the
     * entries already added and still returns true.
     */
    private boolean ParseVideoInfo(String jsdata, Boolean isrefresh) {
        if ("".equals(jsdata)) {
            System.out.println("解析失败，json不合法:" + jsdata);
            return false;
        }
        try {
            JSONObject jsroot = new JSONObject(jsdata);
            int retcode = jsroot.getInt("ReturnCode");
            // A ReturnCode other than 10000 is only logged, and the list is still read.
            if (retcode != 10000) {
                System.out.println("攻略列表状态吗错误：:" + Integer.toString(retcode));
            }

            JSONArray jsarticles = jsroot.getJSONArray("VideoList");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            for (int i = 0; i < jsarticles.length(); i++) {
                JSONObject jstempobj = jsarticles.getJSONObject(i);
                VideoListInfo videolistinfo=new VideoListInfo();
                videolistinfo.VideoId = jstempobj.getInt("VideoId");
                // The ID is read first so that a duplicate is skipped before the other fields are
                // parsed.
                if (isrefresh && IsHaveSameVideo(videolistinfo.VideoId)) {
                    continue;
                }
                videolistinfo.VideoTitle = jstempobj.getString("VideoTitle");
                videolistinfo.VideoSummary = jstempobj.getString("VideoSummary");
                videolistinfo.CreateTime = jstempobj.getString("CreateTime");
                videolistinfo.PagePath = jstempobj.getString("PagePath");
                videolistinfo.VideoImg = jstempobj.getString("VideoImg");


                // The server time separates date and time with T, but the pattern above expects a
                // space there.
                String s  = videolistinfo.CreateTime.replace("T"," ");
                Date dt = df.parse(s);
                // Date.getMonth counts from zero, so the fifth month and third day give 5-3, with
                // no zero padding.
                videolistinfo.CreateTime = (dt.getMonth() + 1) + "-" + dt.getDate();
                m_videolistinfo.add(videolistinfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Scans every held entry in turn, so each refresh check costs one pass over the list.
     */
    private Boolean IsHaveSameVideo(int id) {
        for (int i = 0; i < m_videolistinfo.size(); i++)
        {
            if (m_videolistinfo.get(i).VideoId == id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * One task is created per request, because an AsyncTask instance can run only once.
     */
    private class AnsyGetVideoInfo extends AsyncTask<Integer, Void, Void> {
        /**
         * Stays empty when the status is not 200 or the request throws, and the parser treats that
         * as a failure.
         */
        private String m_resultjson="";
        private  DataFinishListener m_downfinshlister;
        @Override
        protected Void doInBackground(Integer... params) {
            GetCurPageVideoInfo(params[0]);
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            if (m_downfinshlister != null) {
                m_downfinshlister.GetDataFinshed(m_resultjson);
            }
            super.onPostExecute(aVoid);
        }
        /**
         * Runs on the background thread and writes its result into m_resultjson, which
         * onPostExecute then passes on.
         */
        private  boolean GetCurPageVideoInfo(int page) {
            try {
                String geturl = String.format(Base_Video_URL, page, m_pagcount);
                System.out.println("获取攻略接口的文章列表为：" + geturl);
                URL url = new URL(geturl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 设置连接超时3秒
                connection.setConnectTimeout(3000);
                connection.setDoInput(true);
                if (connection.getResponseCode() == 200) {
                    InputStream is = connection.getInputStream();
                    m_resultjson = GetStringFromStream(is);
                    is.close();
                } else {
                    System.out.println("获取攻略失败:" + geturl);
                }
                connection.disconnect();
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
            return false;
        }

        private String GetStringFromStream(InputStream inputStream) {
            String jsonString = "";
            ByteArrayOutputStream outPutStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int len;
            try {
                while ((len = inputStream.read(data)) != -1) {
                    outPutStream.write(data, 0, len);
                }
                // Decodes the bytes with the platform default charset.
                jsonString = new String(outPutStream.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonString;
        }

        public void SetGetDataFinshedListener(DataFinishListener listner) {
            m_downfinshlister = listner;
        }
    }


}
