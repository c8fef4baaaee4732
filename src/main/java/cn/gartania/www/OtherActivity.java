/*
 * Shows a rank list that BusinessService supplies through broadcasts. onCreate registers the
 * receiver, then starts and binds the service. Once connected, the activity broadcasts a rank
 * request and shows the progress views. The receiver then either shows an error or reveals the
 * list and refreshes the adapter. The adapter reads messageList and, for rows whose image file
 * cannot be loaded yet, asks the service to download it through addToQueue. It skips that request
 * while the list is flinging or being dragged, and a return to idle redraws the rows so the
 * skipped images get queued.
 */
package cn.gartania.www;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.RankItem;
import cn.gartania.www.service.BusinessService;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherActivity extends Activity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	final String TAG = "OtherActivity";
	
	private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// A broadcast without the identity extra yields -1, falls into default and is ignored.
			int identity = intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1);
			switch (identity) {
			default:
				break;
				
			// fetch failed
			case BusinessService.NOTIFY_SERVICE_MESSAGE_RANK_FAILED:
				Log.d(TAG, "serviceMessageReceiver NOTIFY_SERVICE_MESSAGE_FETCHER_FAILD");
				probar.setVisibility(View.INVISIBLE);
				textView.setVisibility(View.VISIBLE);
				// The progress text view doubles as the error label once the spinner is hidden.
				textView.setText("net error");
				// serviceBinder is null here if the service disconnected before this broadcast
				// arrived.
				if (serviceBinder != null && !serviceBinder.isNetActive()) {
					Toast.makeText(OtherActivity.this,
						getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				}
				break;
				
			// list data loaded
			case BusinessService.NOTIFY_SERVICE_MESSAGE_RANK:
				probar.setVisibility(View.INVISIBLE);
				textView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
				// The adapter counts and reads messageList directly, so this redraw is what makes
				// rows appear.
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, so every use outside the
	 * connection callbacks checks it first.
	 */
	private BusinessService serviceBinder = null;
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			// Assumes the binder returned by BusinessService is its BusinessServiceBinder;
			// getService hands back the running service object.
			serviceBinder = ((BusinessService.BusinessServiceBinder)service).getService();
			if (serviceBinder != null) {
				// ask the service to load the rank list
				Intent it = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
				it.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_RANK);
				sendBroadcast(it);
				// The progress bar and text stay up until the rank list or its failure arrives.
				probar.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected");
			serviceBinder = null;
		}
	};

	private ListView listView = null;
	/**
	 * True while flinging or touch-scrolling; getView reads it to hold back image download
	 * requests.
	 */
	private boolean mBusy = false;
	/**
	 * True between onResume and onPause.
	 */
	private boolean show = false;
	protected ProgressBar probar = null;
	protected TextView textView = null;
	protected ImageView imgView = null;
	/**
	 * Maps a local image path to the URL requested for it; entries are only ever added, so each
	 * path is requested at most once for this activity's lifetime.
	 */
	private Map<String, String> queue = new HashMap<String, String>();
	/**
	 * Backing list for the adapter; getView casts every element to RankItem, so any other
	 * BaseClientItem subtype here would throw ClassCastException.
	 */
	private List<BaseClientItem> messageList = new ArrayList<BaseClientItem>();
	ListAdapter listAdapter = null;
	
	@Override
	public void onCreate(Bundle s) {
		super.onCreate(s);
		setContentView(R.layout.listactivity);
		probar = (ProgressBar)findViewById(R.id.progress);
		probar.setVisibility(View.INVISIBLE);
		textView = (TextView)findViewById(R.id.progressText);
		textView.setVisibility(View.INVISIBLE);
		imgView = (ImageView)findViewById(R.id.ListImageView);
		imgView.setVisibility(View.INVISIBLE);
		
		listView = (ListView)findViewById(R.id.MyListView);
		listView.setBackgroundColor(Color.WHITE);
		listView.setDividerHeight(1);
		listView.setCacheColorHint(Color.BLACK);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDrawingCacheBackgroundColor(Color.BLACK);
		listView.setDrawingCacheEnabled(true);
		listView.setDrawSelectorOnTop(false);
		
		listAdapter = new ListAdapter(this);
		listView.setAdapter(listAdapter);
		
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		// Only broadcasts from senders holding BusinessService.NOTIFY_PERMISSION reach this
		// receiver.
		registerReceiver(serviceMessageReceiver, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null);
		// Starting the service as well as binding keeps it alive apart from the binding, until
		// stopService in onDestroy.
		startService(new Intent(this, BusinessService.class));
		// Bound through the application context, so onDestroy must unbind through that same
		// context, as it does.
		getApplicationContext().bindService(new Intent(this,
				BusinessService.class), connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate registered, bound and started whether or not the service connected since.
		unregisterReceiver(serviceMessageReceiver);
		getApplicationContext().unbindService(connection);
		stopService(new Intent(this, BusinessService.class));
	}
	
	private class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;

		public ListAdapter(Context c) {
			mContext = c;
			mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return messageList.size();
		}

		public Object getItem(int position) {
			return messageList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Holds a position in range only, because getCount reports messageList.size().
			RankItem data = (RankItem)getItem(position);
			RankCell holder;
			// A fresh row inflates listcell and stores its RankCell in the tag; a recycled row
			// reuses the holder from its tag instead of looking the views up again.
			if (convertView == null) {
				holder = new RankCell();
				convertView = mInflater.inflate(R.layout.listcell, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.listicon);
				holder.des = (TextView)convertView.findViewById(R.id.desc);
				holder.text = (TextView)convertView.findViewById(R.id.listtext);
				convertView.setTag(holder);
			} else {
				holder = (RankCell)convertView.getTag();
			}
			// The minimum height comes from the holder's height(), which RankCell inherits from
			// ListCell.
			convertView.setMinimumHeight(holder.height());
			convertView.setBackgroundColor(Color.WHITE);

			holder.text.setText(data.caption);
			holder.des.setText(data.des);
			String imgFilePath = data.imgPath();
			// Rows whose image path is null or empty skip the icon step entirely.
			if (imgFilePath != null && imgFilePath.length() > 0) {
				// A null drawable means the file at imgFilePath is not loadable yet, so the row
				// shows the preview placeholder and may request a download.
				Drawable drawable = ParamSetting.loadImage(imgFilePath);
				if (drawable != null) {
					holder.setIcon(drawable);
				} else {
					holder.setIcon(R.drawable.preview);
					// During a scroll no request is sent; when scrolling stops,
					// onScrollStateChanged redraws and this branch runs again for the rows on
					// screen.
					if (mBusy == false) {
						addToQueue(position, imgFilePath, data);
					}
				}
			}
			return convertView;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			// Redrawing here reruns getView with mBusy false, e.g. a fling past rows 10 to 30
			// queues images only for the rows visible when it stops.
			listAdapter.notifyDataSetChanged();
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		default:
			break;
		}
	}

	private void addToQueue(int position, String imgFilePath, RankItem data) {
		// Keyed by file path, so two rows sharing a path produce one download request, from
		// whichever row is drawn first.
		if (!queue.containsKey(imgFilePath)) {
			String url = data.imgUrl;
			queue.put(imgFilePath, url);
			Log.d(TAG, imgFilePath);
			// ask the service to download the image
			Intent it = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
			// The image request asks the service to download data.imgUrl into imgFilePath for the
			// row at position.
			it.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_IMAGE);
			it.putExtra("PREF_GET_IMAGE", url);
			it.putExtra("PREF_CELL_POSITION", position);
			it.putExtra("PREF_IMAGE_NAME", imgFilePath);
			this.sendBroadcast(it);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		RankItem rankItem = (RankItem) listAdapter.getItem(position);
		String url = rankItem.link;
		// An empty link or one ending in "#", e.g. "page#", is treated as having no target and the
		// tap does nothing.
		if (url.length() != 0 && !url.endsWith("#")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rankItem.link)));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, is left to default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		show = false;
		Log.d(TAG, "onPause");
		// The list is emptied whenever the activity leaves the foreground, so the rows are gone
		// when it returns.
		messageList.clear();
		listAdapter.notifyDataSetChanged();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		show = true;
		// On the first resume the service is usually not yet connected, so this clearing applies
		// to later resumes.
		if (serviceBinder != null) {
			Log.d(TAG, "onStart load");
			messageList.clear();
			listAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
}
