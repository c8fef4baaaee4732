/*
 * Shows the download queue held by BusinessService as a list, with one row per queued item.
 * onCreate builds the views and adapter, registers a receiver for service broadcasts, then starts
 * and binds the service; once it connects, showList fills messageList from the service and swaps
 * between the list and an empty-state image. The receiver uses progress and status broadcasts to
 * update the bar and text that getView last remembered for the service's current item, and removes
 * finished rows. Thumbnails not yet on disk are requested from the service by broadcast through
 * addToQueue, but only while the list is not scrolling.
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
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartania.www.dataStruct.LibraryClientItem;
import cn.gartania.www.service.BusinessService;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends Activity implements OnScrollListener,OnItemClickListener{

	/**
	 * Sent to the service with each image request in addToQueue, and matched again in the receiver
	 * when the service replies.
	 */
	public static final int NOTIFY_SERVICE_MESSAGE_IMAGE = 52;
	public static final int NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED = 51;
	
	final String TAG = "DownloadActivity";
	
	private BusinessService serviceBinder = null;
	private ListView listView = null;
	/**
	 * True while the list is touch-scrolling or flinging; while set, progress updates, thumbnail
	 * requests and refreshes after an image arrives are skipped.
	 */
	private boolean mBusy = false;
	
	/**
	 * Keys are image file paths already requested and values their URLs; a key blocks repeat
	 * requests until the service reports success or failure for it.
	 */
	private Map<String, String> queue = new HashMap<String, String>();
	
	protected ProgressBar probar = null;
	protected TextView textView2 = null;
	protected ImageView imgView = null;
	
	/**
	 * Views of the row showing the service's current item, captured in getView; the receiver
	 * checks both for null before writing to them.
	 */
	private ProgressBar progressBar = null;
	private TextView textView = null;
	
	/**
	 * True between onResume and onPause; toasts and refreshes after an image arrives happen only
	 * while it is set.
	 */
	private boolean show = false;
	
	/**
	 * Positions in this list are the indexes passed to the service in deleteItem and changeStatus,
	 * and are compared with getCurItem.
	 */
	private List<LibraryClientItem> messageList = new ArrayList<LibraryClientItem>();
	ListAdapter listAdapter = null;
	
	private ServiceConnection connection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			Log.d(TAG,"onServiceConnected");
			// The cast assumes the service hands back its own BusinessServiceBinder, which works
			// when the service runs in this process.
			serviceBinder = ((BusinessService.BusinessServiceBinder)arg1).getService();
			if ( serviceBinder != null )
			{
				// First fill of the list; onResume refills it only when the binder is already
				// there.
				showList();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG,"onServiceDisconnected");
			serviceBinder = null;
		}
	
	};
	
	
	@Override
	protected void onPause() {
		this.show = false;
		Log.d(TAG,"onPause");
		// Emptied while paused, and refilled from the service in onResume.
		messageList.clear();
		listAdapter.notifyDataSetChanged();
		super.onPause();
	}


	@Override
	protected void onResume() {
		
		Log.d(TAG,"onResume");
		this.show = true;
		if ( this.serviceBinder != null )
		{
			Log.d(TAG,"onStart load");
			messageList.clear();
			showList();
		}	
		super.onResume();
	}


	@Override
	protected void onStart() {
		
		Log.d(TAG,"onStart");
		
	
		super.onStart();
	}


	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
	}


	@Override
	protected void onRestart() {
		Log.d(TAG,"onRestart");
		
		super.onRestart();
	}


	/**
	 * Needs a non-null serviceBinder; both callers check for one first.
	 */
	protected void showList()
	{
		serviceBinder.getQueueList(messageList);
		
		if ( messageList.size() == 0 ) {
			imgView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.INVISIBLE);
		} else {
			imgView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.VISIBLE);
		} 
		
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes onCreate in reverse order: the receiver is unregistered and the service unbound
		// through the application context, the same context that bound it.
		unregisterReceiver(serviceMessageReceiver);
		getApplicationContext().unbindService(connection);
		stopService(new Intent(this,BusinessService.class));
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listactivity);
		
		probar = (ProgressBar) findViewById(R.id.progress);
		probar.setVisibility(View.INVISIBLE);
		
		textView2 = (TextView) findViewById(R.id.progressText);
		textView2.setVisibility(View.INVISIBLE);
		
		imgView = (ImageView) findViewById(R.id.ListImageView);
		imgView.setVisibility(View.INVISIBLE);
		// Empty-state image, shown in place of the list whenever messageList has no entries.
		imgView.setImageResource(R.drawable.nodownload);
		
		this.listView = (ListView) findViewById(R.id.MyListView);
		listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(1);
        listView.setCacheColorHint(Color.BLACK);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setDrawingCacheBackgroundColor(Color.BLACK);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawSelectorOnTop(false);
        
        
        // The adapter exists before the service is bound, so the later call to showList from
        // onServiceConnected finds it.
        listAdapter = new ListAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setTextFilterEnabled(true);
		
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		
		
		// Only senders holding NOTIFY_PERMISSION can deliver broadcasts to this receiver.
		registerReceiver(this.serviceMessageReceiver, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null);
	
		// Started as well as bound, so the service keeps running outside the binding until
		// onDestroy stops it.
		startService(new Intent(this, BusinessService.class));
		getApplicationContext().bindService(new Intent(this,BusinessService.class), connection, Context.BIND_AUTO_CREATE);
			
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
        case SCROLL_STATE_FLING:
            mBusy = true;
            break;
        // On idle, the remembered views are dropped and the list rebinds, so getView captures the
        // current row's views again and retries thumbnail requests that were skipped while
        // scrolling.
        case SCROLL_STATE_IDLE:
            mBusy = false; 
            progressBar = null;
            textView = null;
            listAdapter.notifyDataSetChanged();
            break;
        case SCROLL_STATE_TOUCH_SCROLL:
            mBusy = true;
            break;
        default:
            break;
        }
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A missing identity gives -1, which matches no case, so the broadcast is ignored.
			int identity = intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1);
			
			switch ( identity ) {
				case NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED:
				{
					String fileName = intent.getStringExtra("PREF_IMAGE_NAME");
					
					// Also removed on failure, so a later getView can request the same image
					// again.
					queue.remove(fileName);
					Log.d(TAG,fileName + "finish");
					break;
				}
				case NOTIFY_SERVICE_MESSAGE_IMAGE:
				{
					String fileName = intent.getStringExtra("PREF_IMAGE_NAME");
					
					queue.remove(fileName);
					
					Log.d(TAG,fileName + "finish");
					
					// The list is redrawn only when idle and visible; otherwise the image appears
					// at the next rebind.
					if ( !mBusy && show ) { 
						listAdapter.notifyDataSetChanged();
					} 
					
					break;
				}
				// downloader progress and status messages
				case BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY:
				{
					int type = intent.getIntExtra("PREF_DOWNLOAD_TYPE", -1);
					
					switch ( type )
					{
						// download exception
						case 3:
						{
							String except = intent.getStringExtra("PREF_DOWNLOAD_EXCEPTION");
							Log.d(TAG,except);
							
							if ( show ) {
								Toast.makeText(DownloadActivity.this, except, Toast.LENGTH_SHORT).show();
							}
							break;
						}
						
						// finish text
						case 0:
						{
							String finish_text = intent.getStringExtra("PREF_DOWNLOAD_DONE_TEXT");
							Log.d(TAG,finish_text);
							
							if ( textView != null ) {
								textView.setText(finish_text);
							}
							
							break;
						}
						
						// finish status
						case 1:
						{
							int status = intent.getIntExtra("PREF_DOWNLOAD_STATUS", -1);
							
							switch ( status )
							{
								case 3:
								{
									Log.d(TAG,"DOWNLOAD_STATUS_CANCEL");
									
									break;
								}
								
								case 1:
								{
									Log.d(TAG,"DOWNLOAD_STATUS_FAILED");
									break;
								}
								
								case 2:
								{
									Log.d(TAG,"DOWNLOAD_STATUS_PAUSE");
									
									if ( textView != null ) {
										textView.setText("pause");
									}
									break;
								}
								
								case 0:
								{
									Log.d(TAG,"DOWNLOAD_STATUS_SUCESS");
									
									// The position is checked against the list bounds before the
									// finished row is removed; afterwards the empty-state image is
									// shown if no rows are left.
									int pos = intent.getIntExtra("PREF_DOWNLOAD_POSITION", -1);
									
									if ( pos >= 0 && pos < messageList.size() )
									{
										messageList.remove(pos);
										listAdapter.notifyDataSetChanged();
										
										if ( messageList.size() == 0 ) {
											imgView.setVisibility(View.VISIBLE);
											listView.setVisibility(View.INVISIBLE);
										} else {
											imgView.setVisibility(View.INVISIBLE);
											listView.setVisibility(View.VISIBLE);
										} 
									}
									

									break;
								}
							}
							
							break;
						}
						
						// download progress
						case 2:
						{
							int total = intent.getIntExtra("PREF_DOWNLOAD_TOTAL_SIZE", -1);
							int done = intent.getIntExtra("PREF_DOWNLOAD_DONE_SIZE", -1);
							
							int tdone,ttotal;
							float f;
							String unit = "KiB";
							
							Log.d(TAG,String.format("%d/%d",done,total));
							
							// Progress is only drawn while the list is idle, when progressBar and
							// textView belong to the current item's row.
							if ( !mBusy ) {
								
								// Sizes are converted to whole KiB first: done 512000 and total
								// 1024000 give 500 and 1000, f is 0.5 and the bar is set to 50,
								// with the text reading 500KiB/1000KiB.
								tdone = done / 1024;
								ttotal = total / 1024;
								
								if ( progressBar != null ) {
									
									f =  ( (float) tdone) / ttotal;
									int pro = (int) ( f * 100);
									
									progressBar.setProgress(pro);
									
								}
							    
								if ( textView != null ) {
									textView.setText( tdone + unit +  "/" + ttotal + unit );
								}
					 
							}
							break;
						}
					}
					
					break;
				}
			
			}
			
		}
	};
	
	/**
	 * Sends at most one request per file name: the name stays in queue until the receiver gets a
	 * success or failure message for it. The broadcast carries the image URL, the row position,
	 * the file name and the two reply identities this activity listens for.
	 */
	private void addToQueue(int position,String fileName,LibraryClientItem item)
	{
	    // push request to queue
	    if ( !queue.containsKey(fileName) )
	    {		
	    	queue.put(fileName, item.imgUrl );
	    	
	    	Log.d(TAG,fileName);
	    	
		    Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);

		    intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_IMAGE);
			intent.putExtra("PREF_GET_IMAGE",item.imgUrl);
			intent.putExtra("PREF_CELL_POSITION", position);
			intent.putExtra("PREF_IMAGE_NAME", fileName);
			
			intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE", NOTIFY_SERVICE_MESSAGE_IMAGE);
			intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED", NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED);
			
			sendBroadcast(intent);
	    }
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		
		// Returns false for every key and does not call super, so no default key handling runs in
		// this activity.
		return false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem menuItem = menu.findItem(R.id.menu_list_back);
		// The back entry from menu_list is always hidden on this screen.
		menuItem.setVisible(false);
		
		return true;
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		
		this.getMenuInflater().inflate(R.menu.menu_list, menu);
		
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the search entry is handled, and it opens search; any other item returns false so
		// the event goes on to other handlers.
		boolean ret = true;
		
		switch ( item.getItemId() )
		{
			case R.id.menu_list_search:
			{
				onSearchRequested();
				break;
			}
			
			default:
				ret = false;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Reads messageList directly, so any change to that list must be followed by
	 * notifyDataSetChanged; item ids are just positions.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) {
			
			mContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int position) {

			return messageList.get(position);
			
		}

		@Override
		public long getItemId(int position) {

			return position;
			
		}
		
		
		/**
		 * Pairs a newly inflated row view with the holder for its child views.
		 */
		class TmpParam {
			View convertView;
			DownloadCell lc;
		}
		
		
		/**
		 * Inflates the downloadcell layout, fills a DownloadCell with its child views and wires
		 * both buttons. The click handlers read the row position from the button's tag, which
		 * getView sets each time it binds the row.
		 */
		private TmpParam getCellByType(int cellType)
		{
			TmpParam tp = new TmpParam();
			
			tp.convertView = mInflater.inflate(R.layout.downloadcell, null);
			tp.lc = new DownloadCell();
			
			tp.lc.icon = (ImageView) tp.convertView.findViewById(R.id.listicon);
			tp.lc.text = (TextView)  tp.convertView.findViewById(R.id.listtext);
			tp.lc.deleteicon = (Button)  tp.convertView.findViewById(R.id.deleteicon);
			tp.lc.statusicon = (Button)  tp.convertView.findViewById(R.id.statusicon);
			tp.lc.des = (TextView) tp.convertView.findViewById(R.id.listdetail);
			tp.lc.progress = (ProgressBar) tp.convertView.findViewById(R.id.progress_horizontal);
			
			tp.lc.statusicon.setOnClickListener(new OnClickListener(){
				
				@Override
				public void onClick(View v) {
					changeStatus(v);
				}
				
			});
			
			tp.lc.deleteicon.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					deleteItem(v);
				}
				
			});	
			
			return tp;
		}
		
		protected void deleteItem(View v) {
			
			// The tag is the row position set in getView; without one, nothing happens.
			Integer position = (Integer) v.getTag();
			
			if ( position != null ) {
			
				int pos = position.intValue();
				
				if ( serviceBinder != null )
				{		
					LibraryClientItem item = (LibraryClientItem) getItem(pos);
					
					// The service is told about the row first, then the local list is updated to
					// match, then the video file is deleted if a regular file exists at the
					// library path plus the item's videoPath.
					serviceBinder.deleteItem(pos,item.deleteSql());
					messageList.remove(pos);
					
					String path = String.format("%s%s",ParamSetting.LibraryVideoPath(),item.videoPath());
					
					File f = new File(path);
					if ( f.exists() && f.isFile() )
					{
						f.delete();
					}
					
					listAdapter.notifyDataSetChanged();
					
					if ( messageList.size() == 0 ) {
						imgView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.INVISIBLE);
					} else {
						imgView.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
					} 
				}
			}
			
		}

		protected void changeStatus(View v) {
		
			
			Integer position = (Integer) v.getTag();
			
			if ( position != null ) {
				
				int pos = position.intValue();
				
				if ( serviceBinder != null )
				{
					// The redraw lets getView pick the pause or start icon according to the
					// service's new current item.
					serviceBinder.changeStatus(pos);
					listAdapter.notifyDataSetChanged();
				}
			}
			
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LibraryClientItem item = (LibraryClientItem) getItem(position);
			DownloadCell lc;
			
			// A recycled row carries its holder in its tag, so child views are looked up only when
			// a row is first inflated.
			if (convertView == null) {
				
				TmpParam tp =  getCellByType(item.type);			
				lc = tp.lc;
				convertView = tp.convertView;
				
				convertView.setTag( lc );
			
			} else {
			
				lc = (DownloadCell)convertView.getTag();
			}
			
			
			lc.text.setText(item.caption);
			
			if ( serviceBinder != null ) {
				
				// The current item's row gets the pause icon and a visible bar, and its views are
				// remembered so the receiver can update them.
				if ( serviceBinder.getCurItem() == position ) {
					lc.statusicon.setBackgroundResource(R.drawable.edit_pause);
					lc.des.setVisibility(View.VISIBLE);
					lc.progress.setVisibility(View.VISIBLE);
					
					progressBar = lc.progress;
					textView = lc.des;
					
					
				} else {

					lc.statusicon.setBackgroundResource(R.drawable.edit_start);
					
					lc.progress.setVisibility(View.INVISIBLE);
					lc.des.setVisibility(View.VISIBLE);	
					lc.des.setText("pause");
					
					// Reset so a recycled row does not keep showing the progress of the row it
					// used to display.
					lc.progress.setProgress(0);
				}
			}
			
			convertView.setMinimumHeight(lc.height());
			
			convertView.setBackgroundColor(Color.WHITE);
			// Both buttons get the position tag that changeStatus and deleteItem read.
			lc.statusicon.setTag(position);
			lc.deleteicon.setTag(position);
			lc.deleteicon.setBackgroundResource(R.drawable.edit_delete);
			String imgFilePath = item.imgPath();
			
			// A thumbnail found on disk is shown straight away. Otherwise a placeholder is shown
			// and, unless the list is scrolling, the image is requested; the refresh after the
			// service replies then binds this row again.
			if ( imgFilePath != null && imgFilePath.length() > 0 ) {
				Drawable drawable = ParamSetting.loadImage(imgFilePath);
				if ( drawable != null ) {
					lc.setIcon(drawable);
				} else {
					lc.setIcon(R.drawable.preview);
					
					if ( !mBusy ) {
						
						addToQueue(position,imgFilePath,item);
					}
				}
			}
			
			return convertView;
		}
	}

}
