/*
 * Shows a pull-to-refresh list of video entries, each with a thumbnail, title and time, and opens
 * a StrategyArticleView activity for the tapped entry. onCreateView sets up the shared image
 * loader and creates a VideoInfoManager that reports back through OnGetArticleInfoFinshed. It also
 * wires pull-down to reload the first page and pull-up to fetch the next one. Each callback either
 * builds the adapter around the manager's current list or tells the existing adapter the data
 * changed, then ends the refresh animation. The adapter recycles rows through a ViewHolder tag,
 * which also carries the page path that the click handler reads.
 */
package yjk.youjuku.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import yjk.youjuku.Manager.GetArticleListner;
import yjk.youjuku.Manager.VideoInfoManager;
import yjk.youjuku.Manager.VideoListInfo;
import yjk.youjuku.R;
import yjk.youjuku.StrategyArticleView;

/**装修攻略下的视频容器
 * A simple {@link Fragment} subclass.
 */
public class DecorateVideo extends Fragment implements GetArticleListner {

    /**
     * Set in onCreateView and used by OnGetArticleInfoFinshed to attach the adapter and stop the
     * refresh indicator.
     */
    private PullToRefreshListView m_listView = null;
    private ImageLoader m_imgloader = null;
    private DisplayImageOptions m_options = null;

    /**
     * Created anew each time the view is created; the pull handlers and the adapter callback both
     * go through it.
     */
    private VideoInfoManager m_videoManager = null;
    public DecorateVideo() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs before any row is drawn, because getView depends on m_imgloader and m_options.
        InitAUIL(getActivity().getApplicationContext());

        m_videoManager = new VideoInfoManager();
        m_adapter = null;//新的列表视图和管理器需要新的适配器
        // The listener is registered before Init, so any result that Init triggers already reaches
        // this fragment.
        m_videoManager.SetVideoListener(this);
        m_videoManager.Init();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_decorate_video, container, false);
        m_listView = (PullToRefreshListView) v.findViewById(R.id.videoList);
        m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down asks for page one again, while pull-up asks for the following page;
                // either way the list updates only when the manager calls back.
                if (m_videoManager!=null)
                    m_videoManager.RrefreshFistPageData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (m_videoManager!=null)
                    m_videoManager.AnsyGetNextPage();
            }
        });
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag is the ViewHolder filled in getView, so the click uses the PagePath of
                // the entry that row was last bound to rather than the position argument.
                VideoListAdapter.ViewHolder vh = (VideoListAdapter.ViewHolder) view.getTag();

                    System.out.println("攻略的文章是:" + vh.VideoPath);
                    Intent it = new Intent(getActivity(),StrategyArticleView.class);
                    it.putExtra("AticleUrl",vh.VideoPath);
                    startActivity(it);
            }
        });
        return v;
    }


    /**
     * Builds the loader settings: decoding threads run at NORM_PRIORITY-2 (priority 3), newest
     * requests are served first (LIFO), and files are cached under the app cache directory with
     * MD5-hashed names.
     */
    private void InitAUIL(Context context){
        m_imgloader = ImageLoader.getInstance();
        File cacheDir = StorageUtils.getCacheDirectory(context);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY-2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())//1.将缓存的图片名称加密
                .discCacheFileCount(100) //2.缓存的文件数量
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .build();

        //配置一些选项
        m_options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
        // ImageLoader is a process-wide singleton; once it has been initialized, later init calls
        // keep the first configuration and only log a warning.
        m_imgloader.init(config);
    }

    /**
     * Callback from VideoInfoManager after a page has loaded; neither argument is read here.
     */
    @Override
    public void OnGetArticleInfoFinshed(int pagenum, boolean isrefresh) {
        if (getActivity() == null) return;//界面已离开，不再更新列表
        // The adapter is built once per view, on its first callback, around the list returned by
        // GetCurVideoListInfo. Later callbacks only notify it, so new pages show up only if that
        // same list object is updated.
        if (m_adapter==null)
        {
            m_adapter = new VideoListAdapter(m_videoManager.GetCurVideoListInfo(),getActivity().getApplicationContext());
            m_listView.setAdapter(m_adapter);
        }
        else
        {
            m_adapter.notifyDataSetChanged();
        }
        // Also called after the first load, so the pull header or footer returns to its idle state
        // whichever kind of refresh ran.
        m_listView.onRefreshComplete();
    }

    private VideoListAdapter m_adapter = null;
    /**
     * Wraps the manager's list without copying it, so every count and row is read from that live
     * list.
     */
    private class VideoListAdapter extends BaseAdapter
    {
        private LayoutInflater  m_inflater;
        private ArrayList<VideoListInfo> m_data;
        public VideoListAdapter(ArrayList<VideoListInfo> infos,Context ct){
            m_inflater = LayoutInflater.from(ct);
            m_data = infos;
        }

        @Override
        public int getCount() {
            // The size is read on each call, so items appended to the shared list appear after
            // notifyDataSetChanged.
            return m_data.size();
        }

        @Override
        public Object getItem(int position) {
            return m_data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder  viewHolder = null;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in its tag is reused.
            if (convertView==null)
            {
                viewHolder = new ViewHolder();
                convertView = m_inflater.inflate(R.layout.video_list_item, null);
                viewHolder.Dsphoto = (ImageView) convertView.findViewById(R.id.videoPhoto);
                viewHolder.Title = (TextView) convertView.findViewById(R.id.videoTitle);
                viewHolder.Time = (TextView) convertView.findViewById(R.id.videoTime);
                convertView.setTag(viewHolder);

            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.Dsphoto.setBackground(null);//复用的行不保留上一项的缩略图
            // The thumbnail is loaded asynchronously; on success the listener below moves it into
            // the view's background.
            m_imgloader.displayImage(m_data.get(position).VideoImg, viewHolder.Dsphoto, m_options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View imageElement) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View imageElement, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View imageElement, Bitmap loadedImage) {

                    ImageView iv = (ImageView) imageElement;
                    // The fixed imgvideo drawable is drawn as the foreground over the thumbnail
                    // background, giving an overlay on every loaded thumbnail.
                    iv.setImageDrawable(iv.getResources().getDrawable(R.drawable.imgvideo));
                    iv.setBackground(new BitmapDrawable(loadedImage));

                }
            });


            viewHolder.Title.setText(m_data.get(position).VideoTitle);
            viewHolder.Time.setText(m_data.get(position).CreateTime);
            // Kept on the holder so the item click handler can open this entry's page.
            viewHolder.VideoPath = m_data.get(position).PagePath;

            return convertView;
        }

        /**
         * Cached row views plus the entry's page path; one holder per inflated row, rebound on
         * each getView.
         */
        class ViewHolder{
              ImageView Dsphoto;
              TextView  Title;
              TextView  Time;
              String    VideoPath;   //这个视频的地址
        }
    }



}
