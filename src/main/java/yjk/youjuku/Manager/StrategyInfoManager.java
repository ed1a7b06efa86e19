/*
 * Loads an article list page by page from a JSON web API and accumulates the entries in one list
 * that callers read by reference. Each request runs in an AsyncTask: the background step fetches
 * the body for a page number, and the main-thread step parses it, appends entries and then
 * notifies the registered GetArticleListner with that page number. Next-page requests advance a
 * shared page counter and roll it back when nothing was read; a refresh reloads page one and skips
 * articles already held.
 */
package yjk.youjuku.Manager;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategyInfoManager {
    /**
     * The two placeholders take the page number and the page size, so page 3 with 20 per page ends
     * in 1-0-3-20.html.
     */
    private String Base_StrategyUrl="http://api.app.example/articles/articlelist/1-0-%s-%s.html";
    /**
     * Highest page requested so far; Init and refresh load page 1 without changing it.
     */
    private int m_number=1;
    private int m_pagecount=20;
    private ArrayList<ArticleListInfo> m_articlelistinfo;
    private  GetArticleListner m_listener=null;

    public StrategyInfoManager()
    {
        m_articlelistinfo=new ArrayList<ArticleListInfo>();
    }

    /**
     * Appends page 1 with no duplicate check, so entries already held from page 1 would be added
     * again.
     */
    public void Init()
    {
        AnsyGetCurPage(1,false);
    }

    public ArrayList<ArticleListInfo> GetCurArticleListInfo()
    {
        return  m_articlelistinfo;
    }

    public void SetArticleListener(GetArticleListner lisinfo)
    {
        m_listener=lisinfo;
    }

    public void RrefreshFistPageData()
    {
        AnsyGetCurPage(1, true);
    }

    public void AnsyGetNextPage()
    {
        // The counter advances before the request and goes back when the page fails, so the next
        // call retries it.
        m_number++;
        AnsyGetCurPage(m_number, false);
    }

    /**
     * Returns true at once, before the request completes. On completion the listener gets pagenum
     * even when parsing failed, and the counter rollback applies only to non-refresh loads.
     */
    public boolean AnsyGetCurPage(final int pagenum,final boolean isRefresh)
    {
        AnsyGetArticleInfo getarticle=new AnsyGetArticleInfo();
        getarticle.SetGetDataFinshedListener(new DataFinishListener() {
            @Override
            public void GetDataFinshed(String json) {
                if(!ParseArticleListInfo(json, isRefresh) && !isRefresh){
                    m_number--;//下一页获取失败，下次重新获取这一页
                }
                if(m_listener!=null){
                    m_listener.OnGetArticleInfoFinshed(pagenum,isRefresh);

                }
            }
        });
        getarticle.execute(pagenum);
        return  true;
    }

    private class AnsyGetArticleInfo extends AsyncTask<Integer,Void,Void>{

        /**
         * Stays empty when the response is not 200 or the request throws, which
         * ParseArticleListInfo treats as failure.
         */
        private String m_resultjson="";
        private DataFinishListener m_downfinshlister;
        @Override
        protected Void doInBackground(Integer... params) {
            GetCurPageArticleInfo(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(m_downfinshlister!=null){
                m_downfinshlister.GetDataFinshed(m_resultjson);
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Only a 200 response has its body read; other codes and exceptions are just logged.
         */
        private boolean GetCurPageArticleInfo(int number){
            try{
                String tmpurl=String.format(Base_StrategyUrl,number,m_pagecount);
                System.out.println("获取攻略接口的文章列表为："+tmpurl);
                URL url=new URL(tmpurl);
                HttpURLConnection conn=(HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3*1000);
                conn.setDoInput(true);
                if(conn.getResponseCode()==200){
                    InputStream ipst=conn.getInputStream();
                    m_resultjson=GetStringFromStream(ipst);
                    ipst.close();
                }else{
                    System.out.println("获取攻略失败:"+tmpurl);
                }
                conn.disconnect();
            }catch (Exception ex){
                System.out.println(ex.toString());
            }
            return  false;
        }

        /**
         * Copies the stream in 1024-byte chunks and decodes the whole byte array at once with the
         * platform default charset, so a multibyte character split across chunks stays intact. A
         * read error returns an empty string, discarding any bytes already read.
         */
        private String GetStringFromStream(InputStream ips)
        {
            String jssring="";
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            byte[] bt=new byte[1024];
            int len;
            try{
                while ((len=ips.read(bt))!=-1){
                    baos.write(bt,0,len);
                }
                jssring=new String(baos.toByteArray());
            }catch (Exception e){
                e.printStackTrace();
            }
            return  jssring;
        }

        public void SetGetDataFinshedListener(DataFinishListener listner)
        {
            m_downfinshlister=listner;
        }
    }

    /**
     * Returns false only for the empty default left when no body was read. A ReturnCode other than
     * 10000 is only logged, and a JSON error stops the loop with the articles parsed so far kept;
     * both still return true.
     */
    private boolean ParseArticleListInfo(String jsdata,Boolean isrefresh){
        if(jsdata==""){
            System.out.println("解析失败，json不合法:"+jsdata);
            return  false;
        }
        try{
            JSONObject jsroot=new JSONObject(jsdata);
                int retcode=jsroot.getInt("ReturnCode");
                if(retcode!=10000)
                {
                    System.out.println("攻略列表状态吗错误：:"+Integer.toString(retcode));
                }
                JSONArray jsarticles=jsroot.getJSONArray("ArticleList");
                for(int i=0;i<jsarticles.length();i++) {
                    JSONObject jstempobj=jsarticles.getJSONObject(i);
                    ArticleListInfo tmpinfo=new ArticleListInfo();
                    tmpinfo.ArticleId=jstempobj.getInt("ArticleId");
                    // on refresh, skip articles that are already in the list
                    if(isrefresh&&IsHaveSameArticle(tmpinfo.ArticleId)){
                        continue;
                    }
                    tmpinfo.ArticleDetailUrl=jstempobj.getString("ArticleDetailUrl");
                    tmpinfo.ArticleShareUrl=jstempobj.getString("ArticleShareUrl");
                    tmpinfo.ArticleTitle=jstempobj.getString("ArticleTitle");
                    tmpinfo.FormatArticleMasterPicUrl=jstempobj.getString("FormatArticleMasterPicUrl");
                    tmpinfo.FormatPublishTime=jstempobj.getString("FormatPublishTime");
                    tmpinfo.PublishTime=jstempobj.getString("PublishTime");
                    // New articles go to the end of the list, on a refresh too.
                    m_articlelistinfo.add(tmpinfo);
                }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return  true;
    }

    /**
     * Linear scan, so a refresh of 20 entries against 200 held costs up to 4,000 comparisons.
     */
    private Boolean IsHaveSameArticle(int id){
        Boolean tmpb=false;
        for(int i=0;i<m_articlelistinfo.size();i++){
            if(m_articlelistinfo.get(i).ArticleId==id){
                tmpb=true;
                break;
            }
        }
        return  tmpb;
    }


    /**
     * Called once per request on the main thread with the response body, or an empty string when
     * none was read.
     */
    public interface DataFinishListener{
        public void  GetDataFinshed(String json);
    }

}
