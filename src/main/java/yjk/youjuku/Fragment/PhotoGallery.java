/*
 * Shows a pull-to-refresh photo grid that can be filtered by three checkbox menus (room, style,
 * order), which share one popup ListView. onCreateView inflates the layout and calls Init, which
 * builds the menus and popup from the intent's Category, binds the checkboxes, then sets up the
 * grid and starts the first download. Every request reads the shared m_CurPhotoListParam: menu
 * picks write its ids and reset pagenum to 1, and pull-up raises pagenum. GetPhotoListTask
 * downloads through PhotoManager off the UI thread, then fills or refreshes the grid in
 * onPostExecute, using m_isUP to decide whether to scroll or roll back the page.
 */
package yjk.youjuku.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yjk.youjuku.Category;
import yjk.youjuku.CategoryInfo;
import yjk.youjuku.DetailInfoCache;
import yjk.youjuku.MainActivity;
import yjk.youjuku.Manager.DownPhotoListParam;
import yjk.youjuku.Manager.List_PhotoInfo;
import yjk.youjuku.Manager.PhotoGridViewAdapter;
import yjk.youjuku.Manager.PhotoManager;
import yjk.youjuku.PhotoVIew;
import yjk.youjuku.R;

public class PhotoGallery extends Fragment {
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Row last picked in each menu; it is pushed back into that menu's adapter as the highlighted
	 * row whenever the menu is reopened.
	 */
	private int m_lastRoomSelectPos =0;
	private int m_lastStypleSelectPos = 0;
	private int m_lastOrderSelectPos=0;
	//上次各个选项中的具体焦点子选项
	private int m_lastRoomSection =0;
	private int m_lastStyleSection = 0;
	private int m_lastOrderSection = 0;
	/**
	 * True when the latest request came from pull-up; onPostExecute reads it to scroll to the new
	 * page or, on failure, to step pagenum back.
	 */
	private Boolean m_isUP=false;
	private GridView m_GridView;
	private View m_view=null;
	private PhotoGridViewAdapter m_GridViewAdapter;
	private PhotoManager m_photoManager; // 相册管理
	private PullToRefreshGridView m_PullRefreshGridView;
	/**
	 * Shared filter and paging state; it is passed by reference to each task, so changes made
	 * before a download runs affect that request.
	 */
	private DownPhotoListParam m_CurPhotoListParam;
	public MenuListviewAdapter m_RoomAdapter;
	public MenuListviewAdapter m_StyleAdapter;
	public MenuListviewAdapter m_ColorAdapter;
	public MenuListviewAdapter m_OrderAdapter;
	/**
	 * One popup serves all three menus; ShowCurMenu swaps the adapter on m_listView before showing
	 * it.
	 */
	public PopupWindow m_popupWindow;
	public CheckBox m_cbxRoom;
	public CheckBox m_cbxStyle;
	public CheckBox m_cbxOrder;
	private ListView m_listView;
	private boolean lastshoroom=false;

	private View.OnClickListener m_cbxlistener=new View.OnClickListener()
	{
		public void onClick(View view)
		{	String reprot="";
			int selectindex=1;
			CheckBox ck=(CheckBox)view;

			// Keeps at most one checkbox checked, so only one menu is ever open.
			if(ck !=m_cbxRoom )
			{
				m_cbxRoom.setChecked(false);
			}
			if(ck !=m_cbxStyle )
			{
				m_cbxStyle.setChecked(false);
			}
			if(ck != m_cbxOrder)
			{
				m_cbxOrder.setChecked(false);
			}

			// If the click checked the box, its menu opens; selectindex is 2 when the tag holds an
			// earlier pick, but the saved-section setSelection below runs later and sets the final
			// scroll.
			if(ck.isChecked())
			{
				if(ck.getTag()!=null)
				{
					selectindex =2;
				}
				ShowCurMenu(ck);
				m_listView.clearFocus();
				m_listView.setSelection(selectindex);
			}
			else
			{
				// Clicking the box that was already open unchecks it, so the popup is closed.
				if(m_popupWindow !=null)
				{
					m_popupWindow.dismiss();
				}
			}

			//设置保存的上次选中项
			if(ck == m_cbxRoom  )
			{
				m_RoomAdapter.setSelectedPosition(m_lastRoomSelectPos);
				m_listView.setSelection(m_lastRoomSection);
				reprot ="房间";
			}
			else if(ck==m_cbxStyle)
			{
				m_StyleAdapter.setSelectedPosition(m_lastStypleSelectPos);
				m_listView.setSelection(m_lastStyleSection);
				reprot = "风格";
			}
			else if(ck == m_cbxOrder)
			{
				m_OrderAdapter.setSelectedPosition(m_lastOrderSelectPos);
				m_listView.setSelection(m_lastOrderSection);
				reprot ="排序" ;
			}
			// Reports which menu was touched; reprot stays empty only for a view that is none of
			// the three boxes.
			HashMap<String, String> property = new HashMap<String, String>();
			property.put("categorytype", reprot);
			MobclickAgent.onEvent(getActivity(),"categoryclick",property);
		}
	};

	/**
	 * Order matters: InitData creates the popup and menu adapters, InitControl finds the
	 * checkboxes, and InitPhotoGrideView starts the first download, which can finish only after
	 * the other two have run.
	 */
	public void Init()
	{
		InitData();
		InitControl();
		InitPhotoGrideView();
	}

	private void InitPhotoGrideView()
	{
		m_PullRefreshGridView = (PullToRefreshGridView) m_view.findViewById(R.id.pull_refresh_grid);
		
		m_PullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// 下拉重新获取当前分类的第一页，已加载到的页码不变
						DownPhotoListParam first = new DownPhotoListParam();
						// Copies the filter into a new object so that a pull-down never changes
						// the pagenum kept in m_CurPhotoListParam.
						first.categoryid = m_CurPhotoListParam.categoryid;
						first.styleid = m_CurPhotoListParam.styleid;
						first.sort = m_CurPhotoListParam.sort;
						first.pagesize = m_CurPhotoListParam.pagesize;
						new GetPhotoListTask().execute(first);
						MobclickAgent.onEvent(getActivity(),"refreshphotolist");
						m_isUP =false;
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Raises the page before fetching; e.g. pagenum 3 becomes 4, and if that
						// download fails onPostExecute puts it back to 3.
						m_CurPhotoListParam.pagenum+=1;
						
						GetCurCategoryPhotoList();	
						System.out.println("下拉刷新");
						HashMap<String, String> per = new HashMap<String, String>();
						per.put("pagnum",Integer.toString(m_CurPhotoListParam.pagenum));
						MobclickAgent.onEvent(getActivity(),"getnextcurphotolistpage",per);
						m_isUP=true;
					}
				});

		m_GridView = m_PullRefreshGridView.getRefreshableView();
		// Shown in place of the grid while it has no items.
		TextView tv =new TextView(getActivity().getApplicationContext());
		tv.setGravity(Gravity.CENTER);
		tv.setText("正在刷新...");
		m_PullRefreshGridView.setEmptyView(tv);

		m_photoManager = new PhotoManager();
		// A fresh parameter object with its default fields drives the first download, which runs
		// before any menu pick.
		m_CurPhotoListParam = new DownPhotoListParam();
		GetCurCategoryPhotoList();

		// Any touch on the grid closes the menu; returning false leaves scrolling and item clicks
		// to the grid.
		m_GridView.setOnTouchListener(new View.OnTouchListener() {	
		@Override
			public boolean onTouch(View v, MotionEvent event) {
				ClosePopWin();
				return false;
			}
		});
		
		m_GridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				ClosePopWin();

			    // 跳转至图片显示界面
				Intent it = new Intent(getActivity(), PhotoVIew.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("curid", position);
				ArrayList<List_PhotoInfo> photos = m_photoManager.GetPhotoListInfo();
				bundle.putSerializable("photoList", photos);
				bundle.putSerializable("isViewCollected", false);
				it.putExtras(bundle);
				startActivity(it);

				HashMap<String, String> property = new HashMap<String, String>();
				property.put("photoid", Integer.toString(photos.get(position).Id));
				MobclickAgent.onEvent(getActivity(),"smailphotoclick",property);
			}
		});
	}
	
	/**
	 * doInBackground leaves infos null when DownPhotoListFromWeb fails, and onPostExecute treats
	 * null as failure.
	 */
	class GetPhotoListTask extends AsyncTask<DownPhotoListParam,Void,Void> 
	{
		private  ArrayList<List_PhotoInfo> infos=null;
		private Boolean ret=false;
		@Override
		protected Void doInBackground(DownPhotoListParam... params) {
			System.out.println("正在获取相应分类数据");
		   	if(!m_photoManager.DownPhotoListFromWeb(params[0]))
			{
				System.out.println("获取列表信息失败，请退出后重试");
			}
		   	else
			{
				infos =m_photoManager.GetPhotoListInfo();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			if(getActivity()==null) return;//界面已离开，不再显示结果
			if(infos==null)
			{
				Toast.makeText(getActivity(),"获取列表失败",Toast.LENGTH_SHORT).show();
				m_PullRefreshGridView.onRefreshComplete();
				// 上拉失败时退回页码，下次上拉重新获取这一页；筛选后页码为1，下拉不改页码
				if(m_isUP && m_CurPhotoListParam.pagenum>1)
				{
					m_CurPhotoListParam.pagenum-=1;
				}
			}
			else
			{
				// The first success builds the adapter around infos; later successes only end the
				// refresh and call notifyDataSetChanged, without passing the new list in.
				if(m_GridViewAdapter==null)
				{
					m_GridViewAdapter=new PhotoGridViewAdapter(getActivity(),0, infos,m_GridView);
					m_GridView.setAdapter(m_GridViewAdapter);
				}
				else
				{
					m_PullRefreshGridView.onRefreshComplete();
					m_GridViewAdapter.notifyDataSetChanged();
					if(m_CurPhotoListParam.pagesize>1 && m_isUP)
					{
						// Scrolls to the first item of the page just loaded; e.g. pagesize 20 and
						// pagenum 3 give position 40.
						m_GridView.smoothScrollToPosition((m_CurPhotoListParam.pagenum-1)*m_CurPhotoListParam.pagesize);
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.fragment_photo_gallery, container, false);
		Init();
		return m_view;
	}
	public void InitData()
	{
		// Requires a serialized Category under the "category" extra; the menus are built from its
		// room, style and color lists.
		Category category =(Category)getActivity().getIntent().getExtras().getSerializable("category");
		ArrayList<CategoryInfo>roomInfo = category.GetCategoryRoomData();
		ArrayList<CategoryInfo>styleInfo = category.GetCategoryStyleData();
		ArrayList<CategoryInfo>colorInfo = category.GetCategoryColorData();
		ArrayList<CategoryInfo>orderInfo = new ArrayList<CategoryInfo>();
		CategoryInfo info =new CategoryInfo();

		// The order menu is built locally: ID 0 and ID 1 end up in m_CurPhotoListParam.sort when
		// picked.
		info.ID = 0;
		info.Name="最新";
		orderInfo.add(info);
		CategoryInfo info1 =new CategoryInfo();
		info1.ID = 1;
		info1.Name="最热";
		orderInfo.add(info1);

		m_RoomAdapter = new MenuListviewAdapter(getActivity(),GetMenuData(roomInfo));
		m_StyleAdapter = new MenuListviewAdapter(getActivity(),GetMenuData(styleInfo));
		m_ColorAdapter = new MenuListviewAdapter(getActivity(),GetMenuData(colorInfo));
		m_OrderAdapter = new MenuListviewAdapter(getActivity(),GetMenuData(orderInfo));

		View v =getActivity().getLayoutInflater().inflate(R.layout.yjkmenulist,null);
		m_listView =(ListView) v.findViewById(R.id.listView);

		m_listView.setFocusable(false);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		m_listView.setCacheColorHint(Color.TRANSPARENT);
		m_listView.setSelected(true);
		m_listView.setFocusableInTouchMode(true);
		m_listView.setMinimumHeight(200);
		m_listView.setFocusableInTouchMode(true);
		m_listView.setOnItemClickListener(m_listItemListener);

		// The final setOutsideTouchable(false) is the setting that stays in force, because it
		// replaces the earlier true.
		m_popupWindow =new PopupWindow(v,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		m_popupWindow.setOutsideTouchable(true);
		m_popupWindow.update();
		m_popupWindow.setTouchable(true);
		m_popupWindow.setOutsideTouchable(false);
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Unchecks all boxes when the popup closes, unless focus is on one of them; in that case
		// m_cbxlistener sets the box states itself.
		m_popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				View v = getActivity().getCurrentFocus();
				if(v !=m_cbxRoom && v!=m_cbxStyle && v != m_cbxOrder)
				{
					m_cbxRoom.setChecked(false);
					m_cbxStyle.setChecked(false);
					m_cbxOrder.setChecked(false);
				}
			}
		});
		((DetailInfoCache)getActivity().getApplication()).init();
		((DetailInfoCache)getActivity().getApplication()).SetMainActivti((MainActivity)getActivity());
	}

	/**
	 * Rows are the maps built by MakeCurrentMenuData; the label, position and Id go to whichever
	 * checkbox is checked, which tells which filter field to change.
	 */
	private AdapterView.OnItemClickListener m_listItemListener =new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			HashMap<String, Object>smap=(HashMap<String,Object>)parent.getItemAtPosition(position);
			String str=(String)smap.get("Name");
			int Id =(Integer)smap.get("Id");
			// With an empty name, no filter changes, but the list is still cleared and page 1 is
			// downloaded again.
			if(!str.isEmpty())
			{
				if(m_cbxRoom.isChecked())
				{
					m_cbxRoom.setText(str);
					m_cbxRoom.setTag(position);
					m_cbxRoom.setChecked(false);
					m_lastRoomSelectPos = position;
					// Saves the menu's scroll position so that reopening it shows the same part of
					// the list.
					m_lastRoomSection =m_listView.getFirstVisiblePosition();
					m_CurPhotoListParam.categoryid = Id;
				}
				else if(m_cbxStyle.isChecked())
				{
					m_cbxStyle.setText(str);
					m_cbxStyle.setTag(position);
					m_cbxStyle.setChecked(false);
					m_lastStypleSelectPos = position;
					m_lastStyleSection =m_listView.getFirstVisiblePosition();
					m_CurPhotoListParam.styleid = Id;
				}
				else if(m_cbxOrder.isChecked())
				{
					m_cbxOrder.setText(str);
					m_cbxOrder.setTag(position);
					m_cbxOrder.setChecked(false);
					m_lastOrderSelectPos = position;
					m_lastOrderSection =m_listView.getFirstVisiblePosition();
					m_CurPhotoListParam.sort = Id;
				}
			}
			view.setTag(position);
			m_popupWindow.dismiss();
			if(m_GridViewAdapter!=null) m_GridViewAdapter.clear();//首次获取失败时还没有适配器
			// A new filter always starts from page 1, so the grid is rebuilt from the first page
			// of results.
			m_CurPhotoListParam.pagenum = 1;
			GetCurCategoryPhotoList();

			HashMap<String, String> property = new HashMap<String, String>();
			property.put("selectedname",str);
			MobclickAgent.onEvent(getActivity(),"categoryslected",property);
		}
	};

	public void ClosePopWin()
	{
		if(m_popupWindow !=null)
		{
			m_popupWindow.dismiss();
		}	
	}
	
	/**
	 * Starts a new task each time; calls can overlap, and each one reads the same shared parameter
	 * object.
	 */
	private void GetCurCategoryPhotoList()
	{
		new GetPhotoListTask().execute(m_CurPhotoListParam);
	}
	public ArrayList<List_PhotoInfo> GetNexPageCategoryPhotoListInMainThread()
	{
		// Runs the download on the caller's thread. On failure pagenum goes back, so the next call
		// asks for the same page, and the method returns null.
		ArrayList<List_PhotoInfo> list=null;
		m_CurPhotoListParam.pagenum+=1;
		System.out.println("正在获取相应分类数据");
		if(!m_photoManager.DownPhotoListFromWeb(m_CurPhotoListParam))
		{
			System.out.println("获取列表信息失败，请退出后重试");
			m_CurPhotoListParam.pagenum-=1;
		}
		else
		{
			list=m_photoManager.GetPhotoListInfo();
		}
		return list;
	}
	/**
	 * All three checkboxes share m_cbxlistener, which tells them apart by identity.
	 */
	public void InitControl()
	{
		m_cbxRoom =(CheckBox)m_view.findViewById(R.id.cbxRoom);
		m_cbxStyle =(CheckBox)m_view.findViewById(R.id.cbxStyle);
		m_cbxOrder =(CheckBox)m_view.findViewById(R.id.cbxOrder);
		m_cbxRoom.setSelected(false);
		m_cbxStyle.setSelected(false);
		m_cbxOrder.setSelected(false);

		m_cbxRoom.setOnClickListener(m_cbxlistener);
		m_cbxStyle.setOnClickListener(m_cbxlistener);
		m_cbxOrder.setOnClickListener(m_cbxlistener);
	}

	/**
	 * The "Id" and "Name" keys are what m_listItemListener and MenuListviewAdapter.getView read
	 * back.
	 */
	public HashMap<String, Object> MakeCurrentMenuData(CategoryInfo info)
	{
		HashMap<String,Object> map=new HashMap<String,Object>();
		map.put("Id",info.ID);
		map.put("Name",info.Name);
		return map;
	}
	
	/**
	 * Keeps the source order, so the menu row positions match the indexes in infos; an empty list
	 * gives an empty menu.
	 */
	public List<HashMap<String, Object>> GetMenuData(ArrayList<CategoryInfo> infos)
	{
		List<HashMap<String,Object>>menuDate =new ArrayList<HashMap<String,Object>>();
		for(int i=0;i<infos.size();i++)
		{
			menuDate.add(MakeCurrentMenuData(infos.get(i)));
		}
		return menuDate;
	}

	/**
	 * Whatever menu is chosen, the popup is anchored below the room checkbox, 1 pixel lower.
	 */
	@SuppressWarnings("deprecation")
	public void ShowCurMenu(CheckBox cbx)
	{
		if(cbx ==m_cbxRoom)
		{
			m_listView.setAdapter(m_RoomAdapter);
		}
		else if(cbx ==m_cbxStyle)
		{
			m_listView.setAdapter(m_StyleAdapter);
		}
		else if(cbx == m_cbxOrder)
		{
			m_listView.setAdapter(m_OrderAdapter);
		}
		m_popupWindow.showAsDropDown(m_view.findViewById(R.id.cbxRoom),0,1) ;
	}

	/**
	 * Renders menu rows from the Id/Name maps and highlights one saved row.
	 */
	private class MenuListviewAdapter extends BaseAdapter
	{
		private LayoutInflater inflater=null;
		private List<HashMap<String,Object>>items=null;
		/**
		 * -1 matches no row, so nothing is highlighted until setSelectedPosition is called.
		 */
		private int selectedPosition=-1;
		private MenuListviewAdapter(Context context ,List<HashMap<String,Object>>arraylist)
		{
			items=arraylist;
		}
		public void setSelectedPosition(int pos)
		{
			selectedPosition =pos;
		}
		@Override
		public int getCount(){
			return items.size();
		}
		@Override
		public Object getItem(int position){
			return items.get(position);
		}
		@Override
		public long getItemId(int position){
			return position;
		}

		class ViewHolder
		{
			TextView text;
			LinearLayout layout;
		}
		@Override
		public View getView(int position, View convert,ViewGroup parent) 
		{
			inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// Recycled row views keep their ViewHolder in the tag, so findViewById runs only when
			// a row view is first inflated.
			if(convert==null)
			{
				convert=inflater.inflate(R.layout.yjkmenulist_item,null,false);
				holder=new ViewHolder();
				holder.text=(TextView)convert.findViewById(R.id.accountLongClickTextView);
				holder.layout=(LinearLayout)convert.findViewById(R.id.menulistlayout);
				convert.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)convert.getTag();
			}
			holder.text.setText((String)items.get(position).get("Name"));
			// Only the row equal to selectedPosition gets a white background; recycled views are
			// reset to transparent so old highlights don't carry over.
			if(selectedPosition== position)
			{
				holder.text.setBackgroundColor(Color.WHITE);
			}
			else
			{
				holder.text.setBackgroundColor(Color.TRANSPARENT);
			}
			return (convert);
		}
	}
}
