/*
 * Backs a GridView of photos from a list it shares with the caller. getView inflates each cell,
 * tags its image with the photo Id as a string and has Universal Image Loader fill it, while a
 * scroll listener reloads the visible range when the grid first shows items and each time
 * scrolling stops. Two other loading paths, a five-thread pool and AsyncTasks, download by hand
 * into an in-memory LruCache keyed by that same Id string, then find the target view again by tag.
 * An edit mode keeps a list of selected Ids, which getView marks with an overlay and
 * DeleteSelectEditPhotos removes from the shared list; SetEditEable(true) must run before any
 * selection call.
 */
package yjk.youjuku.Manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import yjk.youjuku.R;

@SuppressLint("NewApi")
public class PhotoGridViewAdapter extends ArrayAdapter<List_PhotoInfo> {
    /**
     * True until the first onScroll that reports visible items; that call loads the first screen,
     * since no idle scroll event arrives before the user scrolls.
     */
    private boolean isFirstEnterThisActivity=true;
    private DisplayImageOptions m_options;
    private ImageLoader m_AUILLoader = ImageLoader.getInstance();
    /**
     * The same list object handed to the ArrayAdapter superclass, so removals here change what the
     * adapter shows once notifyDataSetChanged runs.
     */
    private ArrayList<List_PhotoInfo> m_allPhotoListInfo;
    private boolean m_editflag=false;
    private ImageView tmpe =null;
    private ArrayList<Integer> m_editIdList;
    /**
     * Last range reported by onScroll, read again when scrolling goes idle.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private GridView mGridView;
    /**
     * AsyncTask downloads in flight; each removes itself in onPostExecute, and cancelAllTasks
     * walks the set.
     */
    private HashSet<DownloadBitmapAsyncTask> mDownloadBitmapAsyncTaskHashSet;
    private LruCache<String,Bitmap> mLruCache;
    private int m_cacheSize;
    /**
     * Runs loadBitMapsInThread1 downloads at most five at a time; extra tasks wait in the pool's
     * queue.
     */
    private  ExecutorService executorService = Executors.newFixedThreadPool(5);

    public PhotoGridViewAdapter(Context context, int textViewResourceId,ArrayList<List_PhotoInfo> objects,GridView view) {
        super(context, textViewResourceId, objects);
        m_allPhotoListInfo=objects;
        mGridView=view;
        mGridView.setOnScrollListener(new ScrollListenerImpl());
        mDownloadBitmapAsyncTaskHashSet=new HashSet<DownloadBitmapAsyncTask>();
        int maxMemory=(int) Runtime.getRuntime().maxMemory();
        // The cache limit is a quarter of the heap limit in bytes, and sizeOf counts each bitmap's
        // bytes so both use one unit: a 256 MB heap gives 64 MB, of which a 1000x800 ARGB_8888
        // bitmap takes 3,200,000 bytes.
        m_cacheSize=maxMemory/4;
        mLruCache=new LruCache<String,Bitmap>(m_cacheSize){
            @Override
            protected  int sizeOf(String key, Bitmap bitmap){
                return bitmap.getByteCount();
            }
        };
        InitAUIL(context);
    }

    /**
     * Sets up the shared ImageLoader singleton: downloads run below normal thread priority, newest
     * request first, memory keeps one size per image, and the disk cache holds at most 60 files
     * named by the MD5 of their URL. Both caches are emptied on every adapter construction, so
     * images are fetched again.
     */
    private void InitAUIL(Context context)
    {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCacheFileCount(60)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Every missing, empty or failed image shows the default drawable instead.
        m_options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.defaultimg)
                .showImageForEmptyUri(R.drawable.defaultimg)
                .showImageOnFail(R.drawable.defaultimg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        m_AUILLoader.init(config);
        m_AUILLoader.clearDiskCache();
        m_AUILLoader.clearMemoryCache();
    }

    /**
     * Reuses rowView when given, so a cell's earlier tag and image are overwritten for the new
     * position. The tag is the photo Id as a string, the lookup key for loadBitmaps and the
     * download callbacks; the overlay shows only in edit mode and only for a selected Id.
     */
    @Override
    public View getView(int position, View rowView, ViewGroup rootview) {
        List_PhotoInfo photoinfo=getItem(position);
        View RowView = rowView;
        if (RowView == null) {
            RowView = LayoutInflater.from(getContext()).inflate(R.layout.photogrdview_item, null);
        }
        ImageView imgtemp=(ImageView)RowView.findViewById(R.id.photo_item);
        imgtemp.setTag(Integer.toString(photoinfo.Id));
        ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,100);
        m_AUILLoader.displayImage(photoinfo.ImageUrl,imgtemp,m_options);
        ImageView ivedit=(ImageView)RowView.findViewById(R.id.collecteditimg);
        System.out.println(photoinfo.ImageUrl+" ID是:"+imgtemp.getId()+"Postion:"+position);
        if(m_editflag) {
            if (IsEditPhoto(m_allPhotoListInfo.get(position).Id)) {
                ivedit.setVisibility(View.VISIBLE);
                System.out.println("下标:" + position + "在被编辑");
            }
            else
            {
                ivedit.setVisibility(View.GONE);
                System.out.println("下标:"+position+"没有被编辑");
            }
        }
        else {
            ivedit.setVisibility(View.GONE);
        }
        return  RowView;
    }

    /**
     * Turning edit mode on starts an empty selection; turning it off clears it. Add, Del and
     * IsEditPhoto need it turned on at least once, or m_editIdList is null.
     */
    public void SetEditEable(Boolean flag)
    {
        m_editflag=flag;
        if(m_editflag){
            m_editIdList=new ArrayList<Integer>();
        }
        else
        {
            if(m_editIdList!=null) {
                m_editIdList.clear();
            }
        }
    }

    public void AddEditPhoto(int pid)
    {
        mGridView.setItemChecked(0, true);
        // Keeps Ids unique, so a single remove in DelEditPhoto drops the Id entirely.
        if(!m_editIdList.contains(pid)) {
            m_editIdList.add(pid);
        }
    }

    public void DelEditPhoto(int pid)
    {
        // Boxing to Integer picks remove(Object), which drops the matching Id; remove(int) would
        // drop by index instead.
        m_editIdList.remove(Integer.valueOf(pid));
    }

    public boolean IsEditPhoto(int pid)
    {
        return m_editIdList.contains(pid);
    }

    /**
     * Does nothing on an empty selection, leaving edit mode on. Otherwise it clears the edit flag
     * directly, removes every photo whose Id was selected, empties the selection and redraws; e.g.
     * selection [7, 3] is sorted to [3, 7], and each Id costs one full pass over the photos.
     */
    public void DeleteSelectEditPhotos()
    {
        if(m_editIdList.size()>0) {
            Collections.sort(m_editIdList);
            m_editflag=false;
            for (int i = 0; i < m_editIdList.size(); i++) {
                int k=m_editIdList.get(i);
                System.out.println("删除照片ID:"+k+"的收藏目前还有："+m_allPhotoListInfo.size()+"个");
                DelcollectFromPid(k);
            }
            m_editIdList.clear();
            notifyDataSetChanged();
        }
    }

    private void DelcollectFromPid()
    {
        for(int i=0;i<m_allPhotoListInfo.size();i++)
        {
            if(m_editIdList.contains(m_allPhotoListInfo.get(i).Id))
            {
                m_allPhotoListInfo.remove(i--);//后面的项前移，重新检查这个下标
            }
        }
    }

    /**
     * Removes every photo with this Id, not only the first: for Ids [5, 5, 9] and Pid 5, index 0
     * is removed twice before 9 is checked, leaving [9].
     */
    private void DelcollectFromPid(int Pid)
    {
        for(int i=0;i<m_allPhotoListInfo.size();i++)
        {
            if(m_allPhotoListInfo.get(i).Id==Pid)
            {
                m_allPhotoListInfo.remove(i--);//后面的项前移，重新检查这个下标
            }
        }
    }

    private void setImageForImageView(String url,ImageView imageView)
    {
        Bitmap bmap= getBitmapFromLruCache(url);
        if(bmap!=null)
        {
            imageView.setImageBitmap(bmap);
        }else
        {
            imageView.setImageResource(R.drawable.defaultimg);
        }
    }

    /**
     * The first bitmap stored under a key is kept; a later one for the same key is dropped.
     */
    public void addBitmapToLruCache(String key,Bitmap bmap)
    {
        if(getBitmapFromLruCache(key)==null) {
            mLruCache.put(key,bmap);
        }
    }

    /**
     * Returns null on a miss; a hit also marks the entry as recently used, which delays its
     * eviction.
     */
    public Bitmap getBitmapFromLruCache(String key)
    {
        return  mLruCache.get(key);
    }

    /**
     * Downloads on a pool thread; the photo Id string is the cache key, and a download happens only
     * on a cache miss. The view is updated on the main thread.
     */
    public void loadBitMapsInThread1(final int itmeindex)
    {
        executorService.submit(new Runnable() {
            int index=itmeindex;
            // 列表在调用线程(主线程)读取，线程池里不再读取会被主线程修改的列表
            String url=m_allPhotoListInfo.get(index).ImageUrl;
            String imgid= Integer.toString(m_allPhotoListInfo.get(index).Id);
            @Override
            public void run() {
                Bitmap tmpBmap=getBitmapFromLruCache(imgid);
                if(tmpBmap==null)
                {
                    System.out.println("线程池开始下载图片 " + Thread.currentThread().getId());
                    tmpBmap =downloadBitmap(url);
                    System.out.println("下载完成 " + Thread.currentThread().getId());
                    if(tmpBmap!=null)
                    {
                        addBitmapToLruCache(imgid,tmpBmap);
                    }
                }
                final Bitmap bmap=tmpBmap;
                // 视图只能在主线程更新
                mGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Matching by tag means a recycled cell now showing another photo is not
                        // found and keeps its own image; a failed download leaves the cell as it
                        // was.
                        ImageView mimg=(ImageView) mGridView.findViewWithTag(imgid);
                        if(mimg!=null&&bmap!=null)
                        {
                            mimg.setImageBitmap(bmap);
                        }
                    }
                });


            }
        });
    }

    /**
     * AsyncTask variant: on a cache miss it starts a tracked DownloadBitmapAsyncTask, on a hit it
     * sets the cached bitmap at once. It must run on the main thread, since AsyncTask.execute and
     * view lookups require it.
     */
    public void loadBitMapsInThread(int itemindex)
    {
        String url=m_allPhotoListInfo.get(itemindex).ImageUrl;
        String imgid= Integer.toString(m_allPhotoListInfo.get(itemindex).Id);
        Bitmap tmpBmap=getBitmapFromLruCache(imgid);
        if(tmpBmap==null)
        {
            DownloadBitmapAsyncTask bitmaTask = new DownloadBitmapAsyncTask();
            mDownloadBitmapAsyncTaskHashSet.add(bitmaTask);
            bitmaTask.execute(m_allPhotoListInfo.get(itemindex));
        }else
        {

            ImageView mimg=(ImageView) mGridView.findViewWithTag(imgid);
            if(mimg!=null&&tmpBmap!=null)
            {
                mimg.setImageBitmap(tmpBmap);
            }

        }
    }

    /**
     * Loads positions from firstVisibleItem up to but excluding firstVisibleItem +
     * visibleItemCount through the ImageLoader, finding each cell by its Id tag; e.g. 6 and 9
     * cover items 6 to 14. Any exception, such as an index past the list end, is printed and skips
     * the rest of the range.
     */
    public void loadBitmaps(int firstVisibleItem,int visibleItemCount)
    {
        try
        {
            for (int i=firstVisibleItem;i<firstVisibleItem+visibleItemCount;i++)
            {
                ImageView tmpImg=(ImageView)mGridView.findViewWithTag(Integer.toString(m_allPhotoListInfo.get(i).Id));
                m_AUILLoader.displayImage(m_allPhotoListInfo.get(i).ImageUrl,tmpImg);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * Records the visible range on every scroll callback, loads it once on the first non-empty
     * report and again whenever scrolling settles.
     */
    private class ScrollListenerImpl implements GridView.OnScrollListener
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mFirstVisibleItem=firstVisibleItem;
            mVisibleItemCount=visibleItemCount;
            if(isFirstEnterThisActivity&&visibleItemCount>0)
            {
                loadBitmaps(mFirstVisibleItem,visibleItemCount);
                isFirstEnterThisActivity=false;
                System.out.println("第一页已经加载");
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
            }
        }
    }

    /**
     * cancel(false) lets a running download finish and cache its bitmap, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so no view is updated by that task.
     */
    public void cancelAllTasks()
    {
        if(mDownloadBitmapAsyncTaskHashSet!=null)
        {
            for(DownloadBitmapAsyncTask task:mDownloadBitmapAsyncTaskHashSet)
            {
                task.cancel(false);
            }
        }
    }

    /**
     * Downloads one photo off the main thread and caches it under its Id string; onPostExecute,
     * back on the main thread, puts it into the cell still tagged with that Id and drops the task
     * from the tracking set.
     */
    class DownloadBitmapAsyncTask extends AsyncTask<List_PhotoInfo,Void,Bitmap>
    {
        private List_PhotoInfo m_photoLisinfo;
        @Override
        protected Bitmap doInBackground(List_PhotoInfo... params) {
            // Kept in a field because onPostExecute receives only the bitmap and needs the Id to
            // find the tagged cell.
            m_photoLisinfo=params[0];
            System.out.println("开始下载图片 "+ Thread.currentThread().getId());
            Bitmap tmpBmap=downloadBitmap(m_photoLisinfo.ImageUrl);
            System.out.println("下载完成 "+ Thread.currentThread().getId());
            if(tmpBmap!=null){
                addBitmapToLruCache(Integer.toString(m_photoLisinfo.Id),tmpBmap);
            }
            return tmpBmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ImageView mimg=(ImageView) mGridView.findViewWithTag(Integer.toString(m_photoLisinfo.Id));
            if(mimg!=null&&bitmap!=null)
            {
                mimg.setImageBitmap(bitmap);
            }
            mDownloadBitmapAsyncTaskHashSet.remove(this);
        }
    }

    /**
     * Returns null when the URL is malformed, the connection fails or the body is not a decodable
     * image. The 3-second limit applies to connecting, not to reading, and the connection is
     * closed in every case.
     */
    private Bitmap downloadBitmap(String url){
        Bitmap bmap=null;
        HttpURLConnection urlConnection=null;
        try
        {
            URL tmpurl=new URL(url);
            urlConnection=(HttpURLConnection) tmpurl.openConnection();
            urlConnection.setConnectTimeout(3 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            bmap= BitmapFactory.decodeStream(urlConnection.getInputStream());
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally {
            if(urlConnection!=null)
            {
                urlConnection.disconnect();
            }
        }
        return bmap;
    }

    /**
     * Empties the list the adapter shares without notifying it; the caller has to call
     * notifyDataSetChanged before the grid redraws.
     */
    public void ClearAdapterData()
    {
        m_allPhotoListInfo.clear();
    }
}
