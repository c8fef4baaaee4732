/*
 * Shows the library items that the bound BusinessService reports, with a placeholder image
 * whenever the list is empty. A row click plays the item's local video, and delete mode shows a
 * delete button on each row that removes the item through the service and deletes its video file.
 * The list is filled in `onServiceConnected`, in `onResume` and after a finished-download notice,
 * and it is emptied in `onPause`. Missing preview images are requested by broadcast and tracked in
 * `queue` until the service's reply reaches `serviceMessageReceiver`. The delete menu items, the
 * back key and the adapter share the `delete` and `redraw` flags.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class LibraryActivity extends Activity implements AbsListView.OnScrollListener ,AdapterView.OnItemClickListener {
	
	/**
	 * Both codes go into each image request and are matched against the identity extra of service
	 * replies: 42 means the image arrived and 41 means it failed.
	 */
	public final static int NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED = 41;
	public final static int NOTIFY_SERVICE_MESSAGE_IMAGE = 42;
	final String TAG = "LibraryActivity";
	

	/**
	 * Null until the asynchronous bind completes and again after a disconnect, so every use checks
	 * it first.
	 */
	private BusinessService serviceBinder = null;
	private ListView listView = null;
	/**
	 * True while the list is flung or touch-scrolled; `getView` requests no image downloads while
	 * it is set.
	 */
	private boolean mBusy = false;
	/**
	 * Maps a local image file name to its download URL while a request for it is outstanding, so
	 * each file is requested at most once at a time.
	 */
	private Map<String,String> queue = new HashMap<String,String>();
	/**
	 * True between `onResume` and `onPause`; a finished image only refreshes the list while the
	 * screen is showing.
	 */
	private boolean show = false;
	/**
	 * Once a delete-mode toggle sets this, `getView` inflates a fresh cell for every row instead
	 * of reusing `convertView`.
	 */
	private boolean redraw = false;
	protected ProgressBar probar = null;
	protected TextView textView2 = null;
	protected ImageView imgView = null;
	private Menu mMenu;
	/**
	 * Delete mode: decides which of the delete and done menu items is visible and whether new
	 * cells show their delete button.
	 */
	private boolean delete = false;
	/**
	 * Backing list of the adapter, refilled in place by `serviceBinder.getLibraryList(messageList,
	 * 1)`.
	 */
	private List<LibraryClientItem> messageList = new ArrayList<LibraryClientItem>();
	ListAdapter listAdapter = null;
	@Override
	protected void onPause() {
		show = false;
		Log.d(TAG,"onPause");
		// Emptying the list and notifying makes the adapter report zero rows while the activity is
		// paused; `onResume` reloads it.
		messageList.clear();
		listAdapter.notifyDataSetChanged();
		super.onPause();
	}


	@Override
	protected void onResume() {
		show = true;
		Log.d(TAG,"onResume");
		// On the first resume the bind has usually not completed yet, so the initial load happens
		// in `onServiceConnected`.
		if (serviceBinder != null) {
			Log.d(TAG,"onStart load");
			messageList.clear();
			serviceBinder.getLibraryList(messageList,1);
			if (messageList.size() == 0) {
				imgView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			}
			else {
				imgView.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
			listAdapter.notifyDataSetChanged();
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


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so that the menu-item handler and `onKeyDown` can later switch which
		// item is visible.
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_library, menu);
			
			// Only the item that leaves the current mode is shown: delete in normal mode, done in
			// delete mode.
			if (delete) {
				MenuItem item = menu.findItem(R.id.menu_library_delete);
				item.setVisible(false);
			}
			else {
				MenuItem item = menu.findItem(R.id.menu_library_done);
				item.setVisible(false);
			}
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  // Returns true only for the three items handled here; any other item returns false.
		  boolean b = false;
		  switch (item.getItemId()) {
		  case R.id.menu_library_delete:
			  	delete = true;
				item.setVisible(false);
				MenuItem doneItem = mMenu.findItem(R.id.menu_library_done);
				doneItem.setVisible(true);
				redraw = true;
				listAdapter.notifyDataSetChanged();
		    	b = true;
		    	break;
		  case R.id.menu_library_done:
			  	delete = false;
				item.setVisible(false);
				MenuItem deleteItem = mMenu.findItem(R.id.menu_library_delete);
				deleteItem.setVisible(true);
				redraw = true;
				listAdapter.notifyDataSetChanged();
				b = true;
				break;
		  case R.id.menu_list_search:
		    	onSearchRequested();
		    	b = true;
		    	break;
		  default:
			  break;
		  }
		  return b;
	}
    private ServiceConnection connection = new ServiceConnection() { 
    	 
        @Override 
        public void onServiceConnected(ComponentName className, IBinder service) { 
        	Log.d(TAG, "onServiceConnected"); 
            // Once connected, the list is loaded at once and the placeholder image is shown
            // instead of the list if nothing came back.
            serviceBinder = ((BusinessService.BusinessServiceBinder)service).getService();
            if (serviceBinder != null) {
            	serviceBinder.getLibraryList(messageList,1);
            	if (messageList.size() == 0) {
        			imgView.setVisibility(View.VISIBLE);
        			listView.setVisibility(View.INVISIBLE);
        		}
        		else {
        			imgView.setVisibility(View.INVISIBLE);
        			listView.setVisibility(View.VISIBLE);
        		}
            	listAdapter.notifyDataSetChanged();
            }
        } 

     
        @Override 
        public void onServiceDisconnected(ComponentName className) {
        	Log.d(TAG, "onServiceDisconnected");
            serviceBinder = null;
        } 
    };
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The receiver and binding are released whether or not the service connected.
		unregisterReceiver(serviceMessageReceiver);
		getApplicationContext().unbindService(connection); 
		stopService(new Intent(this,BusinessService.class));
	}
	
	
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listactivity);
  		probar = (ProgressBar)findViewById(R.id.progress);
  		probar.setVisibility(View.INVISIBLE);
  		textView2 = (TextView)findViewById(R.id.progressText);
    	textView2.setVisibility(View.INVISIBLE);
    	
    	imgView = (ImageView)findViewById(R.id.ListImageView);
		imgView.setVisibility(View.INVISIBLE);
		imgView.setImageResource(R.drawable.novideo);
        
		listView = (ListView)findViewById(R.id.MyListView);
    	listView.setBackgroundColor(Color.WHITE);
    	listView.setDividerHeight(1);
    	listView.setCacheColorHint(Color.BLACK);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	listView.setDrawingCacheBackgroundColor(Color.BLACK);
    	listView.setDrawingCacheEnabled(true);
    	listView.setDrawSelectorOnTop(false);
    	listAdapter = new ListAdapter(this);
    	listView.setAddStatesFromChildren(false);
    	listView.setItemsCanFocus(true);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	listView.setAdapter(listAdapter);
    	listView.setTextFilterEnabled(true);
    	listView.setOnScrollListener(this);
    	listView.setOnItemClickListener(this);
    	// Passing a broadcast permission means only senders holding `NOTIFY_PERMISSION` reach this
    	// receiver.
    	registerReceiver(serviceMessageReceiver, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null); 
    	// Starting the service as well as binding keeps it running apart from this binding;
    	// `onDestroy` both unbinds and stops it.
    	startService(new Intent(this,BusinessService.class));
    	// Binding uses the application context, and `onDestroy` unbinds through the same context.
    	getApplicationContext().bindService(new Intent(this,BusinessService.class), connection, Context.BIND_AUTO_CREATE);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) { 
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
                mBusy = true; 
                break; 
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
                mBusy = true; 
                break; 
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
                // When scrolling stops, the refresh reruns `getView` for visible rows, so images
                // skipped while busy are requested now.
                mBusy = false; 
                listAdapter.notifyDataSetChanged();
                break; 
        default: 
                break; 
        } 
	}
	
	 /**
	  * Adapter over `messageList`; rows are `LibraryCell` holders stored as the row view's tag,
	  * and the item id is simply the position.
	  */
	 private class ListAdapter extends BaseAdapter{

			private Context mContext;
			private LayoutInflater mInflater;
		 
	        public ListAdapter(Context context) {
	                mContext = context;
	                mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
			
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

	        private class TmpParam {
	        	LibraryCell lc;
	    		View convertView;
	    	}
			/**
			 * Inflates a new row and fills a `LibraryCell` with its views. The delete button's
			 * visibility is set only here, from the current `delete` flag, which is why a mode
			 * toggle needs fresh cells.
			 */
			private TmpParam getCellByType() {
				TmpParam tp = new TmpParam();
		 		tp.convertView = mInflater.inflate(R.layout.librarycell, null);
				tp.lc = new LibraryCell();
				tp.lc.icon = (ImageView)tp.convertView.findViewById(R.id.listicon);
				tp.lc.text = (TextView)tp.convertView.findViewById(R.id.listtext);
				tp.lc.des = (TextView)tp.convertView.findViewById(R.id.desc);
				tp.lc.deleteicon = (Button)tp.convertView.findViewById(R.id.deleteicon);
		 		if (delete == false) {
					tp.lc.deleteicon.setVisibility(View.INVISIBLE); 
				}
				else {
					tp.lc.deleteicon.setVisibility(View.VISIBLE); 
				}
		 		// The button's tag holds the row position, set in `getView`, which `deleteItem`
		 		// reads back.
		 		tp.lc.deleteicon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
							    deleteItem(v);
							}
					});
		    	return tp;
			}
			/**
			 * Deletes the row whose position is tagged on the clicked button. Nothing happens when
			 * the tag is missing or the service is not connected.
			 */
			protected void deleteItem(View v) {
				Integer position = (Integer) v.getTag();
				if (position != null) {
					int pos = position.intValue();
					if (serviceBinder != null) {
						// The item is fetched before removal so that its delete statement and
						// video path are still available afterwards.
						LibraryClientItem item = (LibraryClientItem)getItem(pos);
						serviceBinder.deleteItem(item.deleteSql());
						messageList.remove(pos);
						if (messageList.size() == 0) {
			    			imgView.setVisibility(View.VISIBLE);
			    			listView.setVisibility(View.INVISIBLE);
			    		}
			    		else {
			    			imgView.setVisibility(View.INVISIBLE);
			    			listView.setVisibility(View.VISIBLE);
			    		}
			    		listAdapter.notifyDataSetChanged();
			    		// The full path is the library folder from `ParamSetting` followed by the
			    		// item's relative video path, built the same way as in `onItemClick`.
			    		String videoFilePath = String.format("%s%s",ParamSetting.LibraryVideoPath(),item.videoPath());
						File videoFile = new File(videoFilePath);
	            		if (videoFile.exists() && videoFile.isFile()) {
	            			videoFile.delete();
	            		}
					}
				}
			}
			
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	// The cell comes from a fresh inflation when `redraw` is set or there is no view
	        	// to reuse; otherwise it is the holder tagged on `convertView`.
	        	LibraryClientItem item = (LibraryClientItem)getItem(position);
	        	LibraryCell lc;
	        	// after toggling delete mode, cells are rebuilt so the delete button visibility is refreshed
	        	if (redraw) {
	        		TmpParam tp = getCellByType();
	        		lc = tp.lc;
	        		convertView = tp.convertView;
	        		convertView.setTag(lc);
				}
	        	else if (convertView == null) {
	        		TmpParam tp = getCellByType();
	        		lc = tp.lc;
	        		convertView = tp.convertView;
	        		convertView.setTag(lc);
				} else {
		            lc = (LibraryCell)convertView.getTag();
				}
		       	lc.text.setText(item.caption);
		       	// `duration` is in seconds; for example, 3725 gives 1, 2 and 5, shown as
		       	// "01:02:05", while 125 has zero hours and is shown as "02:05".
		       	int hour = item.duration/60/60;
		       	int min =  (item.duration/60) % 60;
		       	int sec =  item.duration%60;
		       	String t = null;
		       	if (hour > 0) {
		       		t = String.format("%02d:%02d:%02d", hour,min,sec);
		       	}
		       	else {
		       		t = String.format("%02d:%02d",min,sec);
		       	}
		       	lc.des.setText(t);
		       	// The position is refreshed on every bind, because a reused cell's button may
		       	// still carry an older row's position.
		       	lc.deleteicon.setTag(position);
		       	lc.deleteicon.setBackgroundResource(R.drawable.edit_delete);
		       	convertView.setMinimumHeight(lc.height());
				convertView.setBackgroundColor(Color.WHITE);
		       	// With no image path the icon is left as the cell already had it.
		       	String imgFilePath = item.imgPath();
				if (imgFilePath != null && imgFilePath.length() > 0) {
					Drawable image = ParamSetting.loadImage(imgFilePath);
					if (image != null) {
						lc.setIcon(image);
					}
					else {
						// The preview placeholder stands in until the file exists. A refresh after
						// the download reruns this, and `loadImage` then finds the file.
						lc.setIcon(R.drawable.preview);
						if (mBusy == false) {
		            		addToQueue(position,imgFilePath,item);
						}
					}
				}
				return convertView;
	        }


	 }


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The clicked position indexes `messageList` directly through the adapter.
		LibraryClientItem item = (LibraryClientItem)listAdapter.getItem(arg2);
		Intent videoIntent = new Intent(this,videoView.class);
		String videoFilePath = String.format("%s%s",ParamSetting.LibraryVideoPath(),item.videoPath());
		File videoFile = new File(videoFilePath);
		// The video plays only if the file is really there; the player receives its path with
		// `stream` set to false.
		if (videoFile.exists() && videoFile.isFile()) {
			videoIntent.putExtra("path", videoFilePath);
			videoIntent.putExtra("stream", false);
			startActivity(videoIntent);
		}
		else {
			Toast.makeText(this, "file does not exist", Toast.LENGTH_LONG).show();
		}
		
	}
	// asks the service to download a missing preview image, once per file
	private void addToQueue(int position,String fileName,LibraryClientItem item) {
		if (!queue.containsKey(fileName)) {
			// The entry stays in `queue` until the receiver gets a success or failure reply naming
			// this file.
			queue.put(fileName,item.imgUrl);
			Log.d(TAG, fileName);
			Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
			intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_IMAGE);
			intent.putExtra("PREF_GET_IMAGE", item.imgUrl);
			intent.putExtra("PREF_CELL_POSITION", position);
			intent.putExtra("PREF_IMAGE_NAME", fileName);
			// The reply codes ride along in the request, and the receiver compares the service's
			// reply identity with them.
			intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE", NOTIFY_SERVICE_MESSAGE_IMAGE);
			intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED", NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED);
			sendBroadcast(intent);
		}
	}
	  private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
			 @Override
			  public void onReceive(Context context, Intent intent) {
				// A missing identity gives -1, which matches no case and is ignored.
				int type = intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1);
				String fileName = null;
				switch (type) {
				case NOTIFY_SERVICE_MESSAGE_IMAGE:
					fileName = intent.getStringExtra("PREF_IMAGE_NAME");
					// Clearing the entry lets `getView` request the file again later if loading
					// still fails.
					queue.remove(fileName);
					Log.d(TAG, fileName+"finish");
					// Refreshing only when idle and visible avoids rebinding rows mid-scroll or
					// while paused; the next idle scroll or resume redraws anyway.
					if (mBusy == false && show)
						listAdapter.notifyDataSetChanged();
					break;
				case NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED:
					fileName = intent.getStringExtra("PREF_IMAGE_NAME");
					// On failure the list is not refreshed; the next `getView` for that row
					// requests the image again.
					queue.remove(fileName);
					Log.d(TAG, fileName+"finish");
					break;
				// A download notice with download type 1 and status 0 makes the library list reload
				// from the service, once it is connected.
				case BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY:
					int downloadType = intent.getIntExtra("PREF_DOWNLOAD_TYPE", -1);
					switch (downloadType) {
					case 1:
						int status = intent.getIntExtra("PREF_DOWNLOAD_STATUS", -1);
						switch (status) {
						case 0:
							if (serviceBinder == null) break;
							messageList.clear();
							serviceBinder.getLibraryList(messageList,1);
							if (messageList.size() == 0) {
				    			imgView.setVisibility(View.VISIBLE);
				    			listView.setVisibility(View.INVISIBLE);
				    		}
				    		else {
				    			imgView.setVisibility(View.INVISIBLE);
				    			listView.setVisibility(View.VISIBLE);
				    		}
				    		listAdapter.notifyDataSetChanged();
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				}
			  }
		};
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean res = false;
			// Back in delete mode leaves delete mode the same way as the done item and consumes
			// the key; in any other case false is returned.
			if (keyCode == KeyEvent.KEYCODE_BACK && delete == true) {
				delete = false;
				MenuItem doneItem = mMenu.findItem(R.id.menu_library_done);
				doneItem.setVisible(false);
				MenuItem deleteItem = mMenu.findItem(R.id.menu_library_delete);
				deleteItem.setVisible(true);
				redraw = true;
				listAdapter.notifyDataSetChanged();
				res = true;
			}
			else {
				res = false;
			}
			return res;
		}
}
