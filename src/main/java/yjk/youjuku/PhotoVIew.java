/*
 * Shows a swipeable full-screen pager of photos whose list, start index and collection-mode flag
 * come from the launching intent's extras. Each page the adapter creates starts a
 * GetDetailPhotoInfo task. That task fetches the photo's detail record (large image URL, hotspots,
 * original size) through PhotoSwitchManager and caches it in the application-level
 * DetailInfoCache, keyed by the small image URL with non-word characters removed. It then displays
 * the large image through Universal Image Loader. Tapping a page toggles the action bar and
 * hotspot tags, and the menu can download, share, collect to a serialized file, or open the
 * shopping cart. InitData must run before InitAUIL, because InitAUIL builds the adapter and sets
 * the current item from the list and position that InitData reads.
 */
package yjk.youjuku;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import yjk.youjuku.Manager.ActivityManager;
import yjk.youjuku.Manager.Detail_HotShot;
import yjk.youjuku.Manager.Detail_PhotoInfo;
import yjk.youjuku.Manager.List_PhotoInfo;
import yjk.youjuku.Manager.PhotoSwitchManager;

public class PhotoVIew extends Activity implements ViewSwitcher.ViewFactory ,View.OnTouchListener  {
    /**
     * Shared Universal Image Loader singleton; it is initialized in InitAUIL before the adapter
     * exists, so every displayImage call finds it ready.
     */
    private ImageLoader m_AUILloader;
    /**
     * Container that ShowInfoTag adds the hotspot tag icons to.
     */
    private RelativeLayout m_imgswLayout  ;
    private PhotoSwitchManager  m_switchManager  ;
    /**
     * Photos in pager order; GetDetailPhotoInfo may replace the whole list when the next page of
     * an endless listing arrives.
     */
    private ArrayList<List_PhotoInfo> m_photoListInfo ;
    /**
     * Index of the shown photo, set from the "curid" extra, by onPageSelected and by onTouch; the
     * collection menu item reads it.
     */
    private int m_currentPosition ;
    /**
     * How many neighbouring photos the swipe handler in onTouch counts when it computes its
     * preload range.
     */
    private final int m_PreLoadCount=3 ;
    private int m_lastPstion=0;
    /**
     * Static, so it is shared by every instance; it holds the last detail record fetched from the
     * network, not one read from the cache.
     */
    private static Detail_PhotoInfo m_curdetailinfo;
    /**
     * Collected photos loaded from the collection file; entries are matched by Id in
     * IsHavecollected and appended by SaveCollectPhoto.
     */
    private ArrayList<List_PhotoInfo> m_collectPhotoInfo;
    /**
     * The Application object, cast to DetailInfoCache; its map of stripped small URL to detail
     * record is shared by all tasks and handlers here.
     */
    private DetailInfoCache m_detailcache = null ;
    private ImageView m_imgReturn ;
    private ImageView m_imgShopping ;
    /**
     * X coordinate at ACTION_DOWN, compared with the ACTION_UP coordinate to tell the swipe
     * direction.
     */
    private float downX;
    private  ViewPager m_viewpager  ;
    /**
     * Tag icons built for the current photo; a non-empty list tells ShowInfoTag to toggle these
     * instead of building new ones.
     */
    private  ArrayList<ImageView> m_curTagImgelist  ;
    private ActionBar m_topactionBar ;
    /**
     * Whether the action bar is showing; page taps flip it, and while it is true instantiateItem
     * refreshes the collection icon.
     */
    private boolean m_isShowBar ;

    private ImageView shorcut =null ;
    private UMSocialService mController ;

    /**
     * Cart button; it is visible only when the on-screen photo's detail record has at least one
     * hotspot.
     */
    private ImageView m_imgShotcut =null ;
    private String m_collectPhotoPath ="";
    /**
     * When true, the pager has exactly as many pages as the list and never asks for more; when
     * false, it pages endlessly.
     */
    private Boolean m_isViewCollect =false ;
    /**
     * Set in onCreateOptionsMenu; item index 2 is the collection item whose icon shows whether the
     * photo is collected.
     */
    private Menu m_menu=null ;
    /**
     * Display options built in InitAUIL and used for both shown and preloaded images.
     */
    private DisplayImageOptions m_options ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay mode lets the action bar float over the photo when it is shown, so the page is
        // not resized.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR) ;//在set content view之前调用
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // Registers this activity with the app's ActivityManager list.
        ActivityManager.getInstance().addActivity(this);
        // Order matters: InitControl must run before any tag is shown, and InitAUIL needs the
        // photo list and position from InitData to create and position the pager.
        InitData();
        InitControl();
        InitAUIL(getApplicationContext());

        m_topactionBar = getActionBar();
        if(m_topactionBar==null){
            System.out.println("没有获取到actionbar");
        }
        // The bar uses only the custom title view and starts hidden; the first page tap shows it.
        m_topactionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        m_topactionBar.setCustomView(R.layout.viewtitlebar);
        m_topactionBar.setDisplayUseLogoEnabled(false);
        m_topactionBar.setDisplayHomeAsUpEnabled(false);
        m_topactionBar.setDisplayShowHomeEnabled(false);
        m_topactionBar.setDisplayShowCustomEnabled(true);
        m_topactionBar.setDisplayShowTitleEnabled(false);
        m_topactionBar.hide();
        // Records a return event tagged with the view type, then closes, as the photoret button
        // does through OnPhotoViewButtonClick.
        findViewById(R.id.retunView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String,String> per = new HashMap<String, String>();
                per.put("type","retunView");
                MobclickAgent.onEvent(PhotoVIew.this,"returnclick",per);
                finish();
            }
        });

        findViewById(R.id.photoret).setOnClickListener(new OnPhotoViewButtonClick());

        m_imgShotcut  = (ImageView) findViewById(R.id.shopingcut)   ;
        m_imgShotcut.setOnClickListener(new OnPhotoViewButtonClick());

        // Reports the app start to the push service.
        PushAgent.getInstance(this).onAppStart();
    }
    /**
     * Analytics sessions are opened here and closed in onPause, so they pair with the activity's
     * visible lifetime.
     */
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Arguments for one GetDetailPhotoInfo run: the page index, the view and spinner to update,
     * and whether to only warm the cache (isPreload) instead of displaying.
     */
    public class RunGetDetalPhotoInfoParam
    {
        public int Postion ;
        public ImageView pv ;
        public ProgressBar sp ;
        public Boolean isPreload = false ;
        public int PhotoID = 0 ;
    }
    /**
     * Keeps m_currentPosition in step with the pager and resets the tags and cart button for the
     * newly selected page.
     */
    private ViewPager.OnPageChangeListener m_pagechanage =new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // Tags belong to the previous photo, so they are hidden before the position changes.
            ClearTagImageList();
            System.out.println("OnageSelected:"+Integer.toString(position));
            m_currentPosition=position ;
            // 购物车按钮跟随屏幕上的图片，详情还没取到时先隐藏
            Detail_PhotoInfo inf = position<m_photoListInfo.size() ? m_detailcache.GetDetailInfoCache().get(m_photoListInfo.get(position).ImageUrl.replaceAll("[^\\w]", "")) : null ;
            if(m_imgShotcut !=null) m_imgShotcut.setVisibility(inf!=null && inf.HotShot.size()>0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            System.out.println("onPageScrollStateChanged："+ Integer.toString(state));
        }
    };
    /**
     * A fresh AsyncTask is created on each call because an AsyncTask instance can be executed only
     * once.
     */
    public void RunGetDetailPhotoInfoTask(RunGetDetalPhotoInfoParam rdpa){

        new GetDetailPhotoInfo().execute(rdpa) ;

    }
    /**
     * Reads the intent extras; they must be present, and "curid" must be an Integer for the cast
     * and unboxing to succeed.
     */
    public void InitData()
    {
        m_currentPosition= (int)getIntent().getExtras().getSerializable("curid") ;
        m_photoListInfo=  (ArrayList<List_PhotoInfo>)getIntent().getExtras().getSerializable("photoList");
        m_isViewCollect  = (Boolean) getIntent().getExtras().getSerializable("isViewCollected");
        m_switchManager = new PhotoSwitchManager();
        m_curTagImgelist= new ArrayList<ImageView>();
        // Only works when the app's Application class is DetailInfoCache.
        m_detailcache= (DetailInfoCache)getApplication() ;

        mController = UMServiceFactory.getUMSocialService("com.umeng.share") ;
        mController.setShareContent("优居库，在这里发现家具之美，http://share.example/pic/158893.html");

        // Loads the collection before any page can call IsHavecollected.
        ReadCollectPhotoList() ;
    }

    /**
     * Configures the image loader and then attaches the pager adapter, so no page can request an
     * image before the loader is initialized.
     */
    private  void InitAUIL(Context context) {
        m_AUILloader =ImageLoader.getInstance();
        File cacheDir = StorageUtils.getCacheDirectory(context);


        // LIFO processing loads the most recently requested image first, which is usually the page
        // just swiped to; the disk cache lives in the app cache dir with MD5 file names.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .discCacheFileCount(100)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .build();
        // RGB_565 uses 2 bytes per pixel instead of 4. Resetting the view before loading clears a
        // recycled page's old image. Empty or failed URIs show placeholder drawables.
        m_options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();

        m_AUILloader.init(config);

        m_viewpager=  (ViewPager)findViewById(R.id.viewpager) ;
        m_viewpager.setAdapter(new PhotoViewPagerAdapter(this));
        // The listener is added after setCurrentItem, so opening at "curid" does not pass through
        // onPageSelected; the first page's cart button is set by GetDetailPhotoInfo.onPostExecute.
        m_viewpager.setCurrentItem(m_currentPosition) ;
        m_viewpager.addOnPageChangeListener(m_pagechanage);
    }

    public void InitControl()
    {
        m_imgswLayout = (RelativeLayout) findViewById(R.id.imageSwitcherlayout);
    }

    /**
     * Inflates one page per position and starts a detail fetch for it; pages are never recycled,
     * only removed in destroyItem.
     */
    class PhotoViewPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public PhotoViewPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // In collection mode the count is the list size; otherwise it is effectively
            // unbounded, and new photos are appended by GetDetailPhotoInfo when it reaches the end
            // of the list.
            return m_isViewCollect ? m_photoListInfo.size() : (Integer.MAX_VALUE);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.detailphotoview, container, false);
            assert imageLayout != null;
            // The image view carries its page position as a tag, so the click handler and
            // onPostExecute can tie a view back to its list entry.
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            // Inserted at index 0 of the container; ViewPager positions pages by its own layout,
            // not by child order.
            container.addView(imageLayout, 0);

            System.out.println("instantiateItem执行，pos:"+ position);

            // Each page starts a display run (isPreload false) for its own position; neighbouring
            // pages get their own runs when the pager instantiates them.
            RunGetDetalPhotoInfoParam rp= new RunGetDetalPhotoInfoParam() ;
            rp.isPreload=false ;
            rp.pv=imageView ;
            rp.sp=spinner ;
            System.out.println("需要显示的位置是:"+Integer.toString(m_currentPosition)+" instantiateItem的位置是："+Integer.toString(position));
            rp.isPreload=false ;
            rp.Postion=position;
            imageView.setTag(position);
            RunGetDetailPhotoInfoTask(rp) ;

            MobclickAgent.onEvent(PhotoVIew.this,"slidephoto");

            // Instantiating a neighbour can happen while the bar is open, so the collection icon
            // is recomputed for the current item each time.
            if(m_isShowBar==true)
            {

                if(IsHavecollected(m_viewpager.getCurrentItem()))//收藏图标跟随屏幕上的图片，不跟随预加载的相邻页
                    m_menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.photocollected));
                else
                    m_menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.photocollection));
            }

            // A tap toggles the bar and the tag icons together, so both are either shown or
            // hidden.
            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(PhotoVIew.this,"detailphotoclick");
                    // The position comes from the image view's tag set above, not from a captured
                    // variable.
                    int pos = (int) v.findViewById(R.id.image).getTag() ;
                    // Same key derivation as the cache writer in GetDetailPhotoInfo, so the lookup
                    // finds the record only after that task has stored it.
                    String picturePath = m_photoListInfo.get(pos).ImageUrl.replaceAll("[^\\w]", "") ;
                    Detail_PhotoInfo inf = m_detailcache.GetDetailInfoCache().get(picturePath) ;

                    if(m_isShowBar==true)
                    {
                        m_topactionBar.hide();
                        m_isShowBar =false ;
                        // ShowInfoTag returns early on a null record, so tapping before the
                        // details arrive only toggles the bar.
                        ShowInfoTag(false,inf,v) ;
                    }
                    else {
                        m_topactionBar.show()  ;
                        m_isShowBar =true ;
                        ShowInfoTag(true,inf,v) ;
                        // m_menu must already be set by onCreateOptionsMenu here, because the bar
                        // has just been shown.
                        if(IsHavecollected(pos))
                            m_menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.photocollected));
                        else
                            m_menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.photocollection));
                    }
                }
            });

            return imageLayout;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is the key object returned by instantiateItem, so it is removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, matching what instantiateItem returns.
            return view == object;
        }
    }
    /**
     * Runs the detail lookup for one page in the background, then in onPostExecute either displays
     * the large image or only loads it into the loader's caches. Fields are copied from the
     * parameter in doInBackground and read in onPostExecute.
     */
    class GetDetailPhotoInfo extends AsyncTask<RunGetDetalPhotoInfoParam , Void,Void>{

        private Integer index ;
        private ProgressBar m_sp ;
        private Boolean m_isPreload =false ;
        private ImageView m_pv ;
        private Detail_PhotoInfo m_dinfo ;
        private String m_photourl ="" ;
        private int m_photoID =0 ;

        @Override
        protected Void doInBackground(RunGetDetalPhotoInfoParam... params) {
            // In endless mode, reaching the last index asks the main activity for the next page;
            // for example, with 20 photos a request for position 19 triggers the fetch.
            if(params[0].Postion>= m_photoListInfo.size()-1 &&m_isViewCollect==false)
            {
                ArrayList<List_PhotoInfo> list= m_detailcache.GetMainActivit().GetNexPageCategoryPhotoListInMainThread() ;
                if(list!=null) m_photoListInfo= list ;//下一页获取失败时保留已有的图片
            }
            index =params[0].Postion ;
            m_pv  =params[0].pv ;
            m_isPreload  =params[0].isPreload ;
            m_sp =params[0].sp ;
            m_photoID =params[0].PhotoID ;
            if(index>= m_photoListInfo.size()) return null ;//没有这一页的图片，onPostExecute隐藏进度条

            System.out.println("开始获取:" + index + "的图片信息");
            System.out.println("预加载状态:"+m_isPreload) ;
            // 以去掉非单词字符的小图地址作为详情缓存的键
            String smalUrl = m_photoListInfo.get(index).ImageUrl.replaceAll("[^\\w]", "") ;
            // On a miss, the record is fetched by photo Id and stored under the stripped URL, so
            // later pages, taps and menu actions can read it from the cache.
            if(getDetailFromMemCache(smalUrl)==null)
            {
                System.out.println("缓存中没有，重新获取:" + smalUrl);
                m_dinfo= m_switchManager.GetDetalPhotoInfoFromPid(m_photoListInfo.get(index).Id);
                // Publishes the freshly fetched record through the static field.
                m_curdetailinfo= m_dinfo ;
                m_detailcache.GetDetailInfoCache().put(smalUrl,m_dinfo) ;
            }
            else {
                System.out.println("缓存中发现，不用获取：" + smalUrl);
                // A hit reuses the cached record without any network call.
                m_dinfo= getDetailFromMemCache(smalUrl) ;
            }

            return  null ;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(m_dinfo==null){//详情获取失败，没有可显示的大图和商品
                m_sp.setVisibility(View.GONE);
                // Only the task for the on-screen page changes the cart button, so a failing
                // neighbour cannot hide it.
                if(m_imgShotcut !=null && index==m_viewpager.getCurrentItem()) m_imgShotcut.setVisibility(View.INVISIBLE);
                return;
            }
            if(m_isPreload ==false) {
                System.out.println("用于显示URl:" + m_dinfo.ImageUrl + "下标信息:" + Integer.toString(index));
                // The spinner shows while loading and hides on completion or failure.
                m_AUILloader.displayImage(m_dinfo.ImageUrl, m_pv, m_options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        m_sp.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Maps the loader's failure type to a short toast message.
                        String message = null;
                        switch (failReason.getType()) {
                            case IO_ERROR:
                                message = "Input/Output error";
                                break;
                            case DECODING_ERROR:
                                message = "Image can't be decoded";
                                break;
                            case NETWORK_DENIED:
                                message = "Downloads are denied";
                                break;
                            case OUT_OF_MEMORY:
                                message = "Out Of Memory error";
                                break;
                            case UNKNOWN:
                                message = "Unknown error";
                                break;
                        }
                        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                        m_sp.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        m_sp.setVisibility(View.GONE);

                    }
                });
             }
            else{
                System.out.println("用于预先加的:" + m_dinfo.ImageUrl + "下标信息:" + Integer.toString(index));
                // Loads the image into the memory and disk caches according to m_options; the
                // bitmap itself is not shown or kept.
                m_AUILloader.loadImageSync(m_dinfo.ImageUrl, m_options);
            }
            if(m_imgShotcut !=null && index==m_viewpager.getCurrentItem())//只有屏幕上的图片决定购物车按钮
            {
                // A record with no hotspots hides the cart, since goBuyGoods would have nothing to
                // show.
                if(m_dinfo.HotShot.size()<=0)
                    m_imgShotcut.setVisibility(View.INVISIBLE);
                else
                    m_imgShotcut.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Looks up a detail record by its stripped small-URL key; null means it has not been
         * fetched yet.
         */
        public Detail_PhotoInfo getDetailFromMemCache(String key) {
            return m_detailcache.GetDetailInfoCache().get(key);
        }

        private void SetCurImg(String detailPhotoInfoUrl,int isPreload )	{
        }
    }
    /**
     * Returns the path of the collection file itself: under the external storage root when media
     * is mounted, otherwise under the app cache dir. The reader and the writer share it, so they
     * agree only while the mount state stays the same.
     */
    private String GetCurCollectPath(){
        String FOLDER_NAME =   "/Yojuku/collectphoto";
        String mDataRootPath =getCacheDir().getPath();
        String mSdRootPath = Environment.getExternalStorageDirectory().getPath();
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在
        if (sdCardExist) {
           return mSdRootPath+FOLDER_NAME ;
        } else {
            return mDataRootPath+FOLDER_NAME ;
        }
    }
    /**
     * Replaces m_collectPhotoInfo with the deserialized list; because an empty list is assigned
     * first, a missing or unreadable file leaves an empty collection.
     */
    private void ReadCollectPhotoList()	{
        try {

            m_collectPhotoInfo  = new ArrayList<List_PhotoInfo>();
            File file = new File(GetCurCollectPath());
            // The file's parent folder is created here so that a later SaveCollectPhoto can open
            // the file for writing.
            if (!file.getParentFile().exists())                //如果目录不存在，创建该目录
                file.getParentFile().mkdirs();

            if ( file.exists())
            {
                FileInputStream fileInputStream = new FileInputStream(file.toString());
                ObjectInputStream objectInputStream =	new ObjectInputStream(fileInputStream);
                m_collectPhotoInfo  = (ArrayList<List_PhotoInfo>)objectInputStream.readObject();
                objectInputStream.close();
                System.out.println("发现了"+m_collectPhotoInfo.size()+"个收藏收藏");

            }
        }
        catch (Exception ex)
        {

        }
    }
    /**
     * Appends to the in-memory collection, updates the menu icon, and rewrites the whole list to
     * the file. If the write fails, the entry stays in memory but is not on disk.
     */
    private void SaveCollectPhoto(List_PhotoInfo   listinfo){
        File file = new File(GetCurCollectPath());
        if (!file.getParentFile().exists())                //如果目录不存在，创建该目录
            file.getParentFile().mkdirs();

        m_collectPhotoInfo.add(listinfo) ;
        m_menu.getItem(2).setIcon(getResources().getDrawable(R.drawable.photocollected));
        try (FileOutputStream out = new FileOutputStream(file)) {//出错时也关闭文件
            // Serializes the entire list each time, so the file always holds the full collection
            // rather than a log of additions.
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(m_collectPhotoInfo);
            objOut.flush();
            objOut.close();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }
    /**
     * Linear scan matching by Id; for example, with collected Ids {5, 9}, the photo at pos with Id
     * 9 returns true. pos must be within the photo list.
     */
    private Boolean IsHavecollected(int pos){
        Boolean isHasc= false ;
        List_PhotoInfo listinfo = m_photoListInfo.get(pos) ;
        for(int i=0 ;i <m_collectPhotoInfo.size();i++)
        {
            if(m_collectPhotoInfo.get(i).Id==listinfo.Id)
            {
                isHasc= true ;

                break ;
            }
        }

        return isHasc ;
    }
    /**
     * Opens the shopping cart for the pager's current photo, passing its cached detail record
     * under "shoppinginfo"; typename records which control was used in the analytics event.
     */
    private void goBuyGoods(String typename){
        int pos = m_viewpager.getCurrentItem() ;
        String key = m_photoListInfo.get(pos).ImageUrl.replaceAll("[^\\w]", "") ;
        Detail_PhotoInfo inf = m_detailcache.GetDetailInfoCache().get(key) ;
        if(inf==null) return ;//详情获取失败，没有商品信息
        Intent it = new Intent(PhotoVIew.this, ShoppingCart.class) ;
        Bundle ble = new Bundle() ;
        ble.putSerializable("shoppinginfo",inf);
        it.putExtras(ble);
        startActivity(it);
        HashMap<String,String> per = new HashMap<String, String>();
        per.put("type",typename);
        per.put("photoid",Integer.toString(inf.Id));
        MobclickAgent.onEvent(PhotoVIew.this,"shoppingcartclick",per);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_view, menu);
        // Kept for later icon updates; it is null until this runs, and several handlers call
        // getItem(2) on it.
        m_menu = menu ;
        return true;
    }
    /**
     * Items that return early skip the superclass; the others fall through to super after their
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            return true;
        } else if(id==R.id.photoinfo){
            goBuyGoods("photoinfo");
        }
        else if(id==R.id.retunView){
            return  true ;
        }
        else if(id==R.id.photodownload){//"下载本张图片"
            // Uses the pager's current item to find the cached record whose large image URL is
            // downloaded.
            String key = m_photoListInfo.get(m_viewpager.getCurrentItem()).ImageUrl.replaceAll("[^\\w]", "") ;
            Detail_PhotoInfo inf = m_detailcache.GetDetailInfoCache().get(key) ;
            if(inf==null) return true ;//详情获取失败，没有大图地址
            String downurl =m_detailcache.GetDetailInfoCache().get(key).ImageUrl ;
            new DownOnePhoto().execute(downurl) ;


            HashMap<String,String> per = new HashMap<String, String>();
            per.put("photoid",Integer.toString(inf.Id));
            MobclickAgent.onEvent(PhotoVIew.this, "downphotoclick", per);
        }
        else if(id==R.id.photoshare){
            // Opens the share panel with the content set in InitData.
            mController.openShare(this, false);

            MobclickAgent.onEvent(PhotoVIew.this, "shareclick");

        }
        else if(id==R.id.photocollection && !IsHavecollected(m_currentPosition))//已收藏的不再重复加入
            SaveCollectPhoto(m_photoListInfo.get(m_currentPosition)) ;//"成功收藏到本地"

        return super.onOptionsItemSelected(item);
    }

    /**
     * Factory for ViewSwitcher children: a black, full-size ImageView that scales its image to fit
     * while keeping the aspect ratio.
     */
    @Override
    public View makeView() {
        ImageView i = new ImageView(this);
        i.setBackgroundColor(Color.BLACK);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);//此为设置layout
        lParams.topMargin = 0;
        lParams.leftMargin = 0;
        i.setLayoutParams(lParams);

        return i;
    }
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; at density 2.0, 10.3dp gives 20.6
     * + 0.5 = 21.1, which becomes 21.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse; at density 1.5, 25px gives 16.67 + 0.5 = 17.17, which becomes 17.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }
    /**
     * Each tag icon's tag holds the hotspot's BuyUrl (set in ShowInfoTag), which is passed to
     * CommodityDetail as "url" and logged.
     */
    final  class  OnTagClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(PhotoVIew.this,CommodityDetail.class) ;
            Bundle bundle = new Bundle() ;
            bundle.putSerializable("url",v.getTag().toString());
            it.putExtras(bundle);
            startActivity(it);

            HashMap<String,String> per = new HashMap<String, String>();
            per.put("url",v.getTag().toString());
            MobclickAgent.onEvent(PhotoVIew.this,"phototagclick",per);
        }
    }
    /**
     * Hides the current tag icons and forgets them, so the next ShowInfoTag builds fresh ones for
     * the new photo; the views stay in m_imgswLayout.
     */
    public void ClearTagImageList(){
        for(int i=0;i<m_curTagImgelist.size();i++)
        {
            m_curTagImgelist.get(i).setVisibility(View.INVISIBLE);
        }
        m_curTagImgelist.clear();
    }
    /**
     * Shows or hides hotspot tags for a photo: if tags already exist, only their visibility
     * changes; otherwise one clickable icon is built per hotspot. A null record or an empty
     * hotspot list does nothing.
     */
    public void ShowInfoTag(Boolean flag ,Detail_PhotoInfo photoinfo , View curView){
        if(photoinfo ==null) return ;
        List<Detail_HotShot> hots = photoinfo.HotShot ;
        if(hots ==null||hots.size()<=0)
            return;
        if(m_curTagImgelist.size()>0)
        {
            for(int i=0;i<m_curTagImgelist.size();i++)
            {
                m_curTagImgelist.get(i).setVisibility(flag?View.VISIBLE:View.INVISIBLE);
            }
            return ;
        }

        // The page's image view supplies the context for the new icons.
        ImageView imv =(ImageView) curView.findViewById(R.id.image) ;
        Drawable drbk =imv.getBackground();
        for(int i=0;i<hots.size();i++)
        {
            Detail_HotShot ht = hots.get(i) ;
            ImageView iv = new ImageView(imv.getContext());
            iv.setTag(ht.BuyUrl);
            iv.setOnClickListener(new OnTagClick());
            iv.setImageDrawable(getResources().getDrawable(R.drawable.infotag)) ;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            float drawableWidth= drbk.getIntrinsicWidth();
            float drawableHeight= drbk.getIntrinsicHeight();
            float pcImageW = curView.getWidth();
            float pcImageH = curView.getHeight();

            // 按视图尺寸与原图尺寸之比换算标签位置
            float sx =pcImageW/photoinfo.ImageWidth;
            // Example: a page 1080 wide showing an image 720 wide gives sx = 1.5, so a hotspot at
            // X = 100 gets a left margin of 150.
            float sy =pcImageH/photoinfo.ImageHeight;
            lp.leftMargin = (int)(ht.X*sx) ;
            lp.topMargin  =(int)(ht.Y*sy) ;
            iv.setLayoutParams(lp) ;

            // Icons go into the shared switcher layout, not the page, and are tracked in
            // m_curTagImgelist so they can be hidden later.
            m_imgswLayout.addView(iv);

            m_curTagImgelist.add(iv);
            iv.setVisibility(flag?View.VISIBLE:View.INVISIBLE);
        }

    }
    /**
     * Treats a touch as a swipe by comparing the X at down and up. Up-right moves back and up-left
     * moves forward, bounded by the list ends with a toast. Returning true consumes every event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                float lastX = event.getX();
                if(lastX>downX){
                    if(m_currentPosition>0){
                        // Tags belong to the old position, so they are cleared before it changes.
                        ClearTagImageList();
                        m_currentPosition--;

                        int pcount = m_currentPosition-m_PreLoadCount ;
                        if(pcount<=0) pcount=0;
                        for(int p= m_currentPosition;p>pcount;p--)
                        {
                            if(p==m_currentPosition)
                                continue ;
                        }

                    }
                    else{
                        Toast.makeText(getApplication(), "已经是第一张", Toast.LENGTH_SHORT).show();
                    }
                }
                if(lastX<downX){
                    ClearTagImageList();
                    // The last valid index is size - 1; at that point a forward swipe only shows
                    // the toast.
                    if(m_currentPosition<(m_photoListInfo.size()-1))
                    {

                        m_currentPosition++;
                        int pcount = m_currentPosition+m_PreLoadCount ;
                        if(pcount>(m_photoListInfo.size()-1))
                            pcount=(m_photoListInfo.size()-1);
                        for(int p= m_currentPosition;p<pcount;p++)
                        {
                            if(p==m_currentPosition)
                                continue ;
                        }

                    }else{
                        Toast.makeText(getApplication(), "到了最后一张", Toast.LENGTH_SHORT).show();
                    }
                }
                if(lastX==downX){

                }
                break;
        }

        return true;
    }
    private void setImageBackground(int selectItems){
    }

    /**
     * Downloads the current photo's large image, saves it as a timestamped JPEG in a public
     * folder, and asks the media scanner to index it. Toasts mark the start and the end.
     */
    class DownOnePhoto extends AsyncTask<String, Void, Void>{
        @Override
        protected void onPreExecute(){
            Toast.makeText(getApplicationContext(),"下载图片中...", Toast.LENGTH_SHORT).show();
        }
        /**
         * Uses the external storage root when media is mounted, otherwise the app cache dir.
         */
        private String getStorageDirectory(){
            String mSdRootPath = Environment.getExternalStorageDirectory().getPath();
            String mDataRootPath = getCacheDir().getPath();
            String FOLDER_NAME =   "/优居库";
            boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); //判断sd卡是否存在
            if (sdCardExist) {
                return  mSdRootPath + FOLDER_NAME ;
            } else {
                return  mDataRootPath +FOLDER_NAME ;
            }
        }
        @Override
        protected Void doInBackground(String... params) {
            String url =params[0] ;
            URL mImageUrl = null;
            HttpURLConnection conn  =null ;
            Bitmap mBitmap=null;
            try {
                mImageUrl = new URL(url);
                conn = (HttpURLConnection)mImageUrl.openConnection();
                // Sets a 3000 ms connect timeout.
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // decodeStream returns null for data it cannot decode, which the check below
                // treats like a failed download.
                mBitmap =BitmapFactory.decodeStream(conn.getInputStream());

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally
            {
                if (conn != null) {
                    // The connection is released whether decoding succeeded or threw.
                    conn.disconnect();
                }
            }
            // Without a bitmap nothing is written; onPostExecute still runs and shows its toast.
            if (mBitmap == null) {
                return null;
            }
            try {
                saveFile(mBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Toast.makeText(getApplicationContext(),"下载完成", Toast.LENGTH_SHORT).show();

        }
        /**
         * Action string for a directory scan, sent by scanDirAsync.
         */
        public static final String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";

        /**
         * Broadcasts a scan for one file so that gallery apps list the new image.
         */
        public void scanFileAsync(Context ctx, String filePath) {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanIntent.setData(Uri.fromFile(new File(filePath)));
            ctx.sendBroadcast(scanIntent);
        }

        public void scanDirAsync(Context ctx, String dir) {
            Intent scanIntent = new Intent(ACTION_MEDIA_SCANNER_SCAN_DIR);
            scanIntent.setData(Uri.fromFile(new File(dir)));
            ctx.sendBroadcast(scanIntent);
        }
        private void saveFile(Bitmap bm) throws IOException {
            // The timestamp resolves to seconds, so two saves within the same second use the same
            // file name and the later one overwrites the first.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String systemTime = dateFormat.format(new Date());
            String dirPath = getStorageDirectory();
            File dirFile = new File(dirPath);
            if(!dirFile.exists()){
                // mkdir creates only the last folder level, so its parent must already exist.
                dirFile.mkdir();
            }
            File file = new File(dirPath + "/yojuku_"+systemTime+".jpg");
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            scanFileAsync(PhotoVIew.this,file.getPath());
            scanDirAsync(PhotoVIew.this,dirPath);
        }
    }

    /**
     * Shared handler for the cart button and the photoret button, dispatched by view id.
     */
    class OnPhotoViewButtonClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.shopingcut){//"点击购物车"
                goBuyGoods("shopingcut") ;
            }
            else if(v.getId()==R.id .photoret) {
                HashMap<String,String> per = new HashMap<String, String>();
                per.put("type","photoret");
                MobclickAgent.onEvent(PhotoVIew.this,"returnclick",per);
                finish();
            }
        }
    }
}
