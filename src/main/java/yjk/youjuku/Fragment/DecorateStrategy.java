/*
 * Shows a pull-to-refresh list of strategy articles and opens a tapped article in
 * StrategyArticleView. onCreateView sets up the shared image loader and creates a
 * StrategyInfoManager that reports back through OnGetArticleInfoFinshed. Pulling down reloads the
 * first page and pulling up asks for the next one. Each finished load either builds the adapter
 * around the manager's current list or tells the existing adapter to redraw. The adapter's getView
 * uses m_imgloader and m_options, and stores each row's article URL in the row tag, where the
 * click listener reads it.
 */
package yjk.youjuku.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import yjk.youjuku.Manager.ArticleListInfo;
import yjk.youjuku.Manager.GetArticleListner;
import yjk.youjuku.Manager.StrategyInfoManager;
import yjk.youjuku.R;
import yjk.youjuku.StrategyArticleView;

public class DecorateStrategy extends Fragment implements GetArticleListner {
	
	private PullToRefreshListView m_listView = null;
	private ImageLoader m_imgloader = null;
	private DisplayImageOptions m_options = null;
	private StrategyInfoManager m_siManager = null; 
	private StrategyListAdapter m_adapter = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Runs on every view creation, so the ImageLoader singleton's configuration and m_options
		// exist before any getView call uses them.
		InitAUIL(getActivity().getApplicationContext());
		m_siManager = new StrategyInfoManager();
		m_adapter = null;//新的列表视图和管理器需要新的适配器
		// The listener is set before Init, so any load that Init triggers reports back to this
		// fragment.
		m_siManager.SetArticleListener(this);
		m_siManager.Init();
        View v = inflater.inflate(R.layout.fragment_decorate_strategy, container, false);
        m_listView = (PullToRefreshListView)v.findViewById(R.id.StrategyList);
        // OnRefreshListener2 gives the two gestures separate callbacks. Both end in
        // OnGetArticleInfoFinshed, which stops the refresh indicator.
        m_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() 
        {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				if(m_siManager != null){
					m_siManager.RrefreshFistPageData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				if(m_siManager != null){
					m_siManager.AnsyGetNextPage();
				}
			}
		});
        
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// getView sets this tag and rewrites ArticleUrl whenever it rebinds a recycled
				// row, so the URL always belongs to the tapped position.
				StrategyListAdapter.ViewHolder vh = (StrategyListAdapter.ViewHolder)view.getTag();
				System.out.println("攻略的文章是:" + vh.ArticleUrl);
				Intent it = new Intent(getActivity(),StrategyArticleView.class);
				// The extra key must match, spelling included, the key StrategyArticleView checks
				// with containsKey.
				it.putExtra("AticleUrl",vh.ArticleUrl);
				startActivity(it);
			}
		});
        
        return v;
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	 private void InitAUIL(Context context)
	 {
	     m_imgloader = ImageLoader.getInstance();
	     File cacheDir = StorageUtils.getCacheDirectory(context);
	     // Lowered thread priority keeps decoding behind the UI thread. LIFO runs the newest
	     // requests (the rows just scrolled into view) first. Disk files are named by the MD5 of
	     // their URLs and kept in the app cache directory.
	     ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	         .threadPriority(Thread.NORM_PRIORITY - 2)
	         .denyCacheImageMultipleSizesInMemory()
	         .discCacheFileNameGenerator(new Md5FileNameGenerator())
	         .discCacheFileCount(100)
	         .tasksProcessingOrder(QueueProcessingType.LIFO)
	         .diskCache(new UnlimitedDiscCache(cacheDir))
	         .build();

	     // A missing URL shows ic_empty and a failed load shows ic_error. RGB_565 takes 2 bytes
	     // per pixel instead of 4. resetViewBeforeLoading blanks a recycled ImageView, so it does
	     // not show the previous row's photo while loading.
	     m_options = new DisplayImageOptions.Builder()
	         .showImageForEmptyUri(R.drawable.ic_empty)
	         .showImageOnFail(R.drawable.ic_error)
	         .cacheInMemory(true)
	         .cacheOnDisk(true)
	         .bitmapConfig(Bitmap.Config.RGB_565)
	         .considerExifParams(true)
	         .resetViewBeforeLoading(true)
	         .build();
	     m_imgloader.init(config);
	 }
	 
	/**
	 * Neither pagenum nor isrefresh affects the result: the first callback after onCreateView
	 * creates the adapter, and every later one only notifies it.
	 */
	@Override
	public void OnGetArticleInfoFinshed(int pagenum,boolean isrefresh) 
	{
		if(getActivity() == null) return;//界面已离开，不再更新列表
		// The adapter keeps the list returned on the first call after the view is made. Later calls
		// only notify, so new pages appear only if they are added to that same list object.
		if(m_adapter == null){
			m_adapter = new StrategyListAdapter(m_siManager.GetCurArticleListInfo(),getActivity().getApplicationContext());
			m_listView.setAdapter(m_adapter);
		}else{
			m_adapter.notifyDataSetChanged();
		}
			
		// Called on every callback, so the pull indicator stops after both pull-down and pull-up
		// loads.
		m_listView.onRefreshComplete();
	}
	
	/**
	 * Reads the list it was given directly and keeps no copy, so it reflects whatever the manager
	 * has put in that list.
	 */
	private class StrategyListAdapter extends BaseAdapter
	{
		private LayoutInflater m_inflater;
		private ArrayList<ArticleListInfo> m_data;
		public StrategyListAdapter(ArrayList<ArticleListInfo> infos,Context ct)
		{
			m_inflater = LayoutInflater.from(ct);
			m_data = infos;
		}
		
		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			// A null convertView means no row is free for reuse: the layout is inflated once and
			// its child views are cached in a ViewHolder tag.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = m_inflater.inflate(R.layout.strategy_list_item,null);
				viewHolder.Dsphoto = (ImageView) convertView.findViewById(R.id.strategyPhoto);
				viewHolder.Title = (TextView) convertView.findViewById(R.id.strategyTitle);
				viewHolder.Time = (TextView) convertView.findViewById(R.id.strategyTime);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
					
			// Loads asynchronously through the shared loader. Because the ImageView is reset
			// first, a quickly reused row never shows a stale picture.
			m_imgloader.displayImage(m_data.get(position).FormatArticleMasterPicUrl, viewHolder.Dsphoto,m_options);
			viewHolder.Title.setText(m_data.get(position).ArticleTitle);
			viewHolder.Time.setText(m_data.get(position).FormatPublishTime);
			viewHolder.ArticleUrl = m_data.get(position).ArticleDetailUrl;
			return convertView;
		}
		
		/**
		 * ArticleUrl is the only field not tied to a view; the fragment's item click listener
		 * reads it.
		 */
		class ViewHolder {
			ImageView Dsphoto;
			TextView Time;
			TextView Title;
			String ArticleUrl;
		}

	}
}
