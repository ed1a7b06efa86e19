/*
 * Shows one product-photo entry received through the "shoppinginfo" extra, and a grid of its
 * hot-shot goods. Init fills the text views and starts DownloadPhotoTask. On a background thread,
 * the task fetches every hot-shot image one after another and adds a map per item to m_dataSoruce,
 * keyed "img", "title", "price" and "url". onPostExecute then attaches ShoppingAdapter, so the
 * grid stays empty until all downloads end. Tapping a cell opens CommodityDetail with that cell's
 * URL and records an analytics event.
 */
package yjk.youjuku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import yjk.youjuku.Manager.ActivityManager;
import yjk.youjuku.Manager.Detail_HotShot;
import yjk.youjuku.Manager.Detail_PhotoInfo;

public class ShoppingCart extends Activity implements AdapterView.OnItemClickListener {
	private ArrayList<HashMap<String, Object>> m_dataSoruce;
	private GridView m_gridVeiw;
	private Detail_PhotoInfo m_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		ActivityManager.getInstance().addActivity(this);
		Init();
		
		PushAgent.getInstance(this).onAppStart();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // MobclickAgent onResume and onPause are paired so the analytics session covers only the
	    // time this screen is visible.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	private void Init() {
		// The extras must carry a Detail_PhotoInfo under "shoppinginfo". Its HotShot list later
		// drives the download task.
		m_info = (Detail_PhotoInfo) getIntent().getExtras().getSerializable("shoppinginfo");
		
		TextView name = (TextView) findViewById(R.id.shoppingname);
		name.setText(m_info.Title);
		
		TextView summary = (TextView) findViewById(R.id.summary);
		summary.setText(m_info.PhotoSummary);

		TextView collectcount = (TextView) findViewById(R.id.collectcount);
		// The count is turned into text first, for example 12 becomes "12", because setText with
		// an int would be taken as a string resource id.
		collectcount.setText(Integer.toString(m_info.CollectCount));
		
		TextView type = (TextView) findViewById(R.id.txttype);
		type.setText(m_info.FirstCategoryName);
		
		TextView style = (TextView) findViewById(R.id.txtstyle);
		style.setText(m_info.StyleName);
		
		TextView tag = (TextView) findViewById(R.id.txttag);
		String strTag = "";
		tag.setText(strTag);
		
		m_gridVeiw = (GridView) findViewById(R.id.shopingview);
		// Filled by the background task and read only by the adapter, which is attached after the
		// task has finished.
		m_dataSoruce = new ArrayList<HashMap<String, Object>>();
		
		findViewById(R.id.shoppingret).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// finish() does not end this handler, so the return event below is still
						// logged.
						finish();
						HashMap<String, String> per = new HashMap<String,String>();
						per.put("type","shoppingret");
						MobclickAgent.onEvent(ShoppingCart.this, "returnclick",per);
					}
				});

		// Runs the downloads off the UI thread; MakeGridViewData runs from onPostExecute once all
		// rows are collected.
		new DownloadPhotoTask().execute();
		
	}
	
	/**
	 * The adapter holds no data of its own: it reads m_dataSoruce on every call.
	 */
	private void MakeGridViewData() throws MalformedURLException {
		ShoppingAdapter ad = new ShoppingAdapter();
		m_gridVeiw.setAdapter(ad);
		m_gridVeiw.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_shopping_cart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ViewHolder tag and its m_url come from ShoppingAdapter.getView for the tapped cell.
		ViewHolder vd = (ViewHolder) view.getTag();
		Intent it = new Intent(ShoppingCart.this,CommodityDetail.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("url",vd.m_url);
		it.putExtras(bundle);
		startActivity(it);
		
		HashMap<String, String> per = new HashMap<String,String>();
		per.put("url",vd.m_url);
		MobclickAgent.onEvent(this, "shoppingcartgoodsclick",per);
		
	}

	class ViewHolder {
		public ImageView m_img;
		public TextView m_title;
		public TextView m_price;
		public String m_url;
	}

	class ShoppingAdapter extends BaseAdapter {
		
		public ShoppingAdapter() {
		}

		@Override
		public int getCount() {
			// Returns 0 when the list is null.
			return m_dataSoruce == null ? 0 : m_dataSoruce.size();
		}

		@Override
		public Object getItem(int position) {
			return m_dataSoruce.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(ShoppingCart.this).inflate(
						R.layout.shoppingitem, null);
				viewHolder = new ViewHolder();
				viewHolder.m_img = (ImageView) convertView
						.findViewById(R.id.goodspic);
				viewHolder.m_title = (TextView) convertView
						.findViewById(R.id.goodstitle);
				viewHolder.m_price = (TextView) convertView
						.findViewById(R.id.goodsprice);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Can be null when GetHttpBitmap failed; setImageBitmap(null) then leaves the cell
			// without a picture.
			Bitmap bm = (Bitmap) m_dataSoruce.get(position).get("img");
			viewHolder.m_img.setImageBitmap(bm);
			viewHolder.m_title.setText((String) m_dataSoruce.get(position).get(
					"title"));
			viewHolder.m_price.setText((String) m_dataSoruce.get(position).get(
					"price"));
			viewHolder.m_url = (String) m_dataSoruce.get(position).get("url");
			return convertView;
		}
	}

	class DownloadPhotoTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			// Images download one at a time, so the grid's wait is the sum of all fetches.
			List<Detail_HotShot> dht = m_info.HotShot;
			for(int i=0; i<dht.size(); i++)
			{
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				Bitmap drb = GetHttpBitmap(dht.get(i).ImageUrl);
				dataMap.put("img", drb);
				dataMap.put("title", dht.get(i).Title);
				// The price is shown with a yen sign in front, for example 99 becomes "¥99"; the
				// exact digits depend on Price's toString.
				dataMap.put("price", "¥" + dht.get(i).Price.toString());
				dataMap.put("url", dht.get(i).BuyUrl);
				// Rows are added in HotShot order, so a grid position matches the same HotShot
				// index.
				m_dataSoruce.add(dataMap);	
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			try {
				MakeGridViewData();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null when URL parsing, connecting or reading throws, or when decodeStream cannot
		 * decode the data.
		 */
		public Bitmap GetHttpBitmap(String url) {
			URL myFileURL;
			Bitmap bitmap = null;
			try {
				myFileURL = new URL(url);

				HttpURLConnection conn = (HttpURLConnection) myFileURL
						.openConnection();
				// Only the connection phase is bounded, at 6000 ms; setUseCaches(false) asks for a
				// fresh fetch each time.
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);

				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;

		}
	}
}
