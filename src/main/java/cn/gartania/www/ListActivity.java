/*
 * Shows a scrolling list of image, list, video, next-page and ad rows fetched by a background
 * service, and talks to that service almost entirely through broadcasts. onCreate builds the
 * views, registers the reply receiver, then starts and binds the service; once the binder arrives,
 * initRequest sends the first request through getData. Each request carries negative reply codes
 * that the service echoes back as the message identity, and the receiver branches on them to pull
 * results from the binder into messageList and refresh ListAdapter. Row thumbnails come from local
 * files, and missing ones are requested through addToQueue and tracked in queue until a reply
 * arrives. historyList records visited URLs for back navigation, and tapping a video row requests
 * its details, then opens a dialog to stream or download it.
 */
package cn.gartania.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartania.www.dataStruct.ADClientItem;
import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.ImageClientItem;
import cn.gartania.www.dataStruct.ListClientItem;
import cn.gartania.www.dataStruct.NextPageClientItem;
import cn.gartania.www.dataStruct.VideoClientItem;
import cn.gartania.www.service.BusinessService;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

import com.casee.adsdk.CaseeAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListActivity extends Activity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
	final String TAG="ListActivity";
	protected BusinessService serviceBinder=null;
	private   ListView     	 listView=null;
	
	/**
	 * True while the list is touch-scrolling or flinging; getView then shows only placeholders
	 * without requesting thumbnails, and image replies skip the refresh.
	 */
	private boolean    		mBusy=false;
	/**
	 * True between onResume and onPause, so arriving images refresh the list only while it is on
	 * screen.
	 */
	private boolean         show=false;
	private CaseeAdView     cad=null; 
	protected String		initUrl=null;
	/**
	 * URLs opened with addToHistory set; the last entry is the page on screen, and onBack pops
	 * from the end.
	 */
	private ArrayList<String>  historyList=new ArrayList<String>();
	//保存正在下载的图片
	private Map<String,String> queue=new HashMap<String,String>();
	/**
	 * Backing data for ListAdapter, filled in place by serviceBinder.getList; index 0 may hold the
	 * ADClientItem inserted by showAD.
	 */
	protected List<BaseClientItem> messageList=new ArrayList<BaseClientItem>();
	ListAdapter listAdapter=null;
	protected ProgressBar probar=null;
	protected TextView textView=null;
	protected ImageView imgView=null;
	/**
	 * These codes are sent inside request intents and come back as NOTIFY_SERVICE_MESSAGE_IDENTITY
	 * in replies. Since the receiver reads a missing identity as -1, such a reply takes the same
	 * branch as a failed detail request.
	 */
	protected int NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED=-1;
	protected int NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED=-2;
	protected int NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL=-3;
	protected int NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED=-4;
	protected int NOTIFY_SERVICE_MESSAGE_RECOMMEND=-5;
	protected int NOTIFY_SERVICE_MESSAGE_RECOMMEND_MORE=-6;
	protected int NOTIFY_SERVICE_MESSAGE_IMAGE=-7;
	protected int NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED=-8;
	
	/**
	 * Overridable hook with an empty body, called after a non-empty list reply and before showAD.
	 */
	protected void showMoreBtn(){
		
	}

	/**
	 * Overridable hook with an empty body, run first in onCreate before the layout is inflated.
	 */
	protected void setupMessage(){
		
	}
	
	Paint   bgColor=new Paint();
	/**
	 * Tells the ad view it is hidden; onStart and onResume send the matching onShown.
	 */
	@Override
	public void onStop(){
		if(cad!=null){
			cad.onUnshown();
		}
		super.onStop();
	}
	
	@Override
	public void onStart(){
		if(cad!=null)
			cad.onShown();
		super.onStart();
	}
	
	
	/**
	 * Clearing show first stops image replies from refreshing a list that is no longer visible.
	 */
	@Override
	protected void onPause() {
		show=false;
		Log.d(TAG,"onPause");
		if(cad!=null){
			cad.onUnshown();
		}
		super.onPause();
	}
	@Override
	protected void onResume(){
		show=true;
		Log.d(TAG,"onResume");
		if(cad!=null)cad.onShown();
		super.onResume();
	}
	
	/**
	 * The first request waits for the binder because initRequest needs the token it supplies;
	 * after a disconnect, serviceBinder is null and the click paths that check it stop sending
	 * requests.
	 */
	private ServiceConnection connection = new ServiceConnection() {			
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG,"onServiceConnected");
			serviceBinder = ((BusinessService.BusinessServiceBinder)service).getService();
			if (serviceBinder!=null){
				initRequest();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG,"onServiceDisconnected");
			serviceBinder=null;
		}		
	};
	/**
	 * initUrl is a format string whose first %s receives the token, so "list?t=%s" with token "ab"
	 * becomes "list?t=ab". It is null here, so it must be set before the service connects or
	 * String.format throws.
	 */
	protected void initRequest() {
		String url=String.format(initUrl, serviceBinder.token());
		getData(url, true);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered and the service started and bound unconditionally in
		// onCreate, so all are released whether or not a binder arrived.
		unregisterReceiver(this.serviceMessageReceiver);
		getApplicationContext().unbindService(connection);
		Intent i = new Intent(this, BusinessService.class);
		stopService(i);
	}
	
	/**
	 * The order matters: the hook runs before inflation, views exist before the receiver can
	 * deliver replies into them, and the service is bound through the application context, which
	 * is why onDestroy unbinds through that same context.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setupMessage();
		setContentView(R.layout.listactivity);
		cad=new CaseeAdView(this, null, 0, "YOUR_CASEE_APP_ID", false, 30000, Color.BLACK, Color.WHITE,13.5f);
		RelativeLayout l=(RelativeLayout)findViewById(R.id.listFrame);
		
		// Width fills the parent; the height of 48 is in raw pixels, because LayoutParams takes
		// pixel sizes.
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,48);
	    l.addView(cad, params);
		// The progress bar, its text and the image stay hidden until getData shows the loading
		// state.
		probar=(ProgressBar)this.findViewById(R.id.progress);
		probar.setVisibility(View.INVISIBLE);
		textView=(TextView)this.findViewById(R.id.progressText);
		textView.setVisibility(View.INVISIBLE);
		imgView=(ImageView)this.findViewById(R.id.ListImageView);
		imgView.setVisibility(View.INVISIBLE);
		
		this.listView = (ListView) this.findViewById(R.id.MyListView);
		this.listView.setBackgroundColor(Color.WHITE);
		this.listView.setDividerHeight(1);
		this.listView.setCacheColorHint(Color.BLACK);
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);		
		this.listView.setDrawingCacheBackgroundColor(Color.BLACK);
		this.listView.setDrawingCacheEnabled(true);
		this.listView.setDrawSelectorOnTop(false);
		
		listAdapter=new ListAdapter(this);
		this.listView.setAdapter(listAdapter);
		this.listView.setTextFilterEnabled(true);
		this.listView.setOnScrollListener(this);
		this.listView.setOnItemClickListener(this);
		// Only senders holding BusinessService.NOTIFY_PERMISSION can reach the receiver, and it
		// only accepts the NOTIFY_SERVICE_MESSAGE action.
		registerReceiver(this.serviceMessageReceiver,new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null);
		// start BusinessService
		startService(new Intent(this, BusinessService.class));
		getApplicationContext().bindService(new Intent(this, BusinessService.class), 
				connection, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
		
	}
	/**
	 * When scrolling stops, the visible rows get the thumbnails that getView skipped during the
	 * scroll. Child i sits at adapter position first+i, so with first=10 and five children,
	 * positions 10 to 14 are checked. Each row loads its file if one is present, and otherwise
	 * requests it.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			// 当不滚动时
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				int first = view.getFirstVisiblePosition();
			    int count = view.getChildCount();
			    for (int i = 0; i < count; i++) {
			    	View t=view.getChildAt(i);
			        if (t == null)
			  			break;
			            
			    	CellHolder lc = (CellHolder)t.getTag();
			        if(lc!=null){
			        	BaseClientItem item=(BaseClientItem)listAdapter.getItem(first + i);
			        	String imgFilePath=item.imgPath();
			        	// Rows with no image path need nothing.
			        	if(imgFilePath==null||imgFilePath.length()<=0){
			        		
			        	}
			        	else{
			        		Drawable image = ParamSetting.loadImage(imgFilePath);
			        		// When the file is not on disk yet, addToQueue requests it; its reply
			        		// later refreshes the list.
			        		if (image!=null)
			        			lc.setIcon(image);
			        		else
			        			this.addToQueue(first + i,imgFilePath,item);	
			        	}
			        }
			     }
				break;
			// 开始滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
				break;
			// 正在滚动
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				break;
		}
	}
	/**
	 * Image rows do nothing. List rows load their linkUrl as a new page in history. Video rows
	 * record their position for the dialog and request details. Next-page rows ask the service
	 * directly, not through getData, so the current list is not cleared and no history entry is
	 * added; the reply still arrives as NOTIFY_SERVICE_MESSAGE_RECOMMEND.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		BaseClientItem item=(BaseClientItem)this.listAdapter.getItem(position);
		if(item instanceof ImageClientItem){
			
		}
		else if (item instanceof ListClientItem){
			if(serviceBinder!=null){
				getData(((ListClientItem) item).linkUrl, true);
			}
		}
		else if (item instanceof VideoClientItem){
			this.selectedItem=position;
			getDetail((VideoClientItem)item);
		}
		else if (item instanceof NextPageClientItem){
			if(serviceBinder!=null){
				Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
				intent.setPackage(getPackageName());
				intent.putExtra("URL",((NextPageClientItem) item).nextPageUrl);
		        intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_RECOMMEND);
		        intent.putExtra("NOTIFY_SERVICE_MESSAGE_RECOMMEND", this.NOTIFY_SERVICE_MESSAGE_RECOMMEND);
		        intent.putExtra("NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED", this.NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED);
		        ListActivity.this.sendBroadcast(intent);
			}
		}	
	}
	
	/**
	 * downloadUrl holds either one URL or several comma-separated segment URLs. A single URL is
	 * queued once, and a false result, which also happens with no binder, shows the library_exist
	 * toast. With several, each segment is queued as its own copy of the item, and their results
	 * are not checked.
	 */
	private void DownloadVideo(VideoClientItem item){
		String url=item.downloadUrl;
		if(!url.contains(",")){
			if(!this.downloadItem(item)){
				Toast toast=Toast.makeText(this, getResources().getString(R.string.library_exist), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
		else{
			int start=0;
			ArrayList<String> arr=new ArrayList<String>();
			// Splits on commas; the last piece is added after the loop, so "a,b,c" gives [a, b, c]
			// and "a," gives [a, ""].
			for(;;){
				int end=url.indexOf(",", start);
				if (-1==end){
					break;
				}
				arr.add(url.substring(start, end));
				start=end+1;
			}
			arr.add(url.substring(start));
			
			for(int i=0;i<arr.size();i++){
				VideoClientItem tmpItem=new VideoClientItem(item);
				// Each segment gets a suffix starting at 1, so caption X and id 7 become X_1 and
				// 7_1 for the first of three, X_3 and 7_3 for the last.
				tmpItem.caption=String.format("%s_%d", item.caption,i+1);
				tmpItem.downloadUrl=arr.get(i);
				tmpItem.streamUrl=tmpItem.downloadUrl;
				tmpItem.id=String.format("%s_%d", item.id,i+1);
				downloadItem(tmpItem);
			}
			
		}
	}
	
	/**
	 * Serves all three video dialogs. The item comes from the service's detail reply, and caption
	 * and duration are copied from the row tapped at selectedItem. offline is never cleared here,
	 * so only videoType decides the branch: with 1000, choice 0 streams, 1 downloads and 2
	 * dismisses; otherwise choice 1 does nothing and any other choice downloads.
	 */
	private DialogInterface.OnClickListener dif=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			boolean online=true;
			boolean offline=true;
			VideoClientItem item=serviceBinder.getDetailItem();
			if(item.videoType!=1000){
				online=false;
			}
			BaseClientItem selItem=(BaseClientItem)ListActivity.this.listAdapter.getItem(selectedItem);
			if(selItem instanceof VideoClientItem){
				VideoClientItem tmp=(VideoClientItem)selItem;
				item.caption=tmp.caption;
				item.duration=tmp.duration;
				if (online&&offline){
					if(which==2){
						dialog.dismiss();
					}
					else if(item instanceof VideoClientItem){
						if(which==0){
							Intent videoIntent=new Intent(ListActivity.this,videoView.class);
							String url=item.streamUrl;
							// An empty streamUrl shows a toast in place of opening the player.
							if(url.length()>0){
								videoIntent.putExtra("path", url);
								videoIntent.putExtra("stream", true);
								ListActivity.this.startActivity(videoIntent);
							}
							else{
								Toast toast=Toast.makeText(ListActivity.this, "file does not exist", Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else if(which==1){
							DownloadVideo(item);
						}
					}
				}
				else{
					if(which==1){
						
					}
					else if(item instanceof VideoClientItem){
						if(online){
							// This path checks the network before streaming; the combined branch
							// above does not.
							if(!serviceBinder.isNetActive()){
								Toast toast=Toast.makeText(ListActivity.this,
										ListActivity.this.getResources().getString(R.string.network_error), 
										Toast.LENGTH_SHORT);
								toast.show();
							}
							else{
								Intent videoIntent=new Intent(ListActivity.this,videoView.class);
								String url=item.streamUrl;
								if(url.length()>0){
									videoIntent.putExtra("path", url);
									videoIntent.putExtra("stream", true);
									ListActivity.this.startActivity(videoIntent);
								}
								else{
									Toast toast=Toast.makeText(ListActivity.this, "file does not exist", Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
						else if (offline){
							DownloadVideo(item);
						}
					}
					
				}
			}
		}
	};
	
	
    /**
     * Dialog ids 0, 1 and 2 use the item arrays video_item_all, video_item_streaming and
     * video_item_download, all handled by dif. Activity creates each managed dialog once per id
     * and reuses it on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
        	AlertDialog.Builder dlg=new AlertDialog.Builder(this);
        	dlg.setTitle(null);
        	dlg.setItems(R.array.video_item_all, dif);
        	dialog=dlg.create();
            break;
        case 1:
        	AlertDialog.Builder dlg1=new AlertDialog.Builder(this);
        	dlg1.setTitle(null);
        	dlg1.setItems(R.array.video_item_streaming, dif);
        	dialog=dlg1.create();
            break;
        case 2:
        	AlertDialog.Builder dlg2=new AlertDialog.Builder(this);
        	dlg2.setTitle(null);
        	dlg2.setItems(R.array.video_item_download, dif);
        	dialog=dlg2.create();
            break;
        default:
            dialog = null;
        }
        
        return dialog;
    }
	/**
	 * Overridable hook with an empty body, called when a list reply has no items.
	 */
	protected void noResult(){
		
	}
	/**
	 * Runs on the main thread, so it updates views directly; it branches on the identity code
	 * echoed from the request.
	 */
	private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	int type=intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY,-1);	        
	    	// Dropping the key lets a later getView or idle scroll request the same image again.
	    	if(type==NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED){
	        	String fileName=intent.getStringExtra("PREF_IMAGE_NAME");	        	
	        	queue.remove(fileName);
	        	Log.d(TAG,fileName+"finish");
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_IMAGE){
	        	String fileName=intent.getStringExtra("PREF_IMAGE_NAME");	        	
	        	queue.remove(fileName);
	        	Log.d(TAG,fileName+"finish");
	        	if(!mBusy&&show)
	        		listAdapter.notifyDataSetChanged();
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_RECOMMEND_MORE){
	        	 serviceBinder.getList(NOTIFY_SERVICE_MESSAGE_RECOMMEND, messageList);
	        	 listAdapter.notifyDataSetChanged();
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_RECOMMEND){        
	        	Log.d(TAG, "serviceMessageReceiver NOTIFY_SERVICE_MESSAGE_RECOMMEND");
	        	probar.setVisibility(View.INVISIBLE);
	        	textView.setVisibility(View.INVISIBLE);
	        	listView.setVisibility(View.VISIBLE);
	        	serviceBinder.getList(NOTIFY_SERVICE_MESSAGE_RECOMMEND, messageList);
	        	if(messageList.size()==0){
	        		noResult();
	        	}
	        	else{
	        		showMoreBtn();
		        	showAD();
		        	listAdapter.notifyDataSetChanged();
	        	}
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED){
	        	Log.d(TAG, "serviceMessageReceiver NOTIFY_SERVICE_MESSAGE_FETCHER_FAILD");
	        	if(!serviceBinder.isNetActive()){
	        		Toast toast=Toast.makeText(ListActivity.this, 
	        				ListActivity.this.getResources().getString(R.string.network_error), Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
	        	else{
	        		probar.setVisibility(View.INVISIBLE);
		        	textView.setVisibility(View.VISIBLE);
		        	textView.setText("net error");
	        	}
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL){
	        	if(myDialog!=null&&myDialog.isShowing())
	        		myDialog.dismiss();
	        	String error=intent.getStringExtra("PREF_TRANSCODE_ERROR");
	        	if(error!=null&&error.length()>0){
	        		Toast toast=Toast.makeText(ListActivity.this, error, Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
	        	else{
	        		boolean online=true;
	    			boolean offline=true;
	    			VideoClientItem item=serviceBinder.getDetailItem();
	    			if(item.videoType!=1000){
	    				online=false;
	    			}
	    			if(online&&offline){
	    				ListActivity.this.showDialog(0);
	    			}
	    			else if(online){
	    				ListActivity.this.showDialog(1);
	    			}
	    			else if (offline){
	    				ListActivity.this.showDialog(2);
	    			}
	        	}
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED){
	        	if(myDialog!=null&&myDialog.isShowing())
	        		myDialog.dismiss();
	        }
	        else if(type==NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED){
	        	if(myDialog!=null&&myDialog.isShowing())
	        		myDialog.dismiss();
	        }
	    }
	};
	/**
	 * Returns the service's queue result, or false when no binder is connected.
	 */
	protected boolean downloadItem(VideoClientItem item){
		if(serviceBinder!=null){
			return this.serviceBinder.addToQueue(item);
		}
		return false;
	}
	/**
	 * Adds an ad row at index 0 unless one is already there, so repeated replies over the same
	 * list do not stack ads.
	 */
	protected void showAD(){
		if(messageList.size()==0){
			return ;
		}
		BaseClientItem base=messageList.get(0);
		if(!(base instanceof ADClientItem)){
			ADClientItem item=new ADClientItem();
			messageList.add(0, item);
		}
	}
	/**
	 * Deduplicates by file path. The image URL is read from the item's own imgUrl field, and
	 * next-page rows are never queued. The reply codes and the file name travel with the request
	 * so the reply can be matched and the entry removed.
	 */
	private void addToQueue(int position,String filePath,BaseClientItem item){
		if(!queue.containsKey(filePath)){
			String url=null;
			if(item instanceof ImageClientItem)
				url=((ImageClientItem) item).imgUrl;
			else if(item instanceof ListClientItem)
				url=((ListClientItem) item).imgUrl;
			else if (item instanceof VideoClientItem){
				url=((VideoClientItem) item).imgUrl;
			}
			else if(item instanceof NextPageClientItem){
				return;
			}
			queue.put(filePath, url);
			Log.d(TAG, filePath);
			Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
			intent.setPackage(getPackageName());
	        intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_IMAGE);
	        intent.putExtra("PREF_GET_IMAGE", url);
	        intent.putExtra("PREF_CELL_POSITION",position);
	        intent.putExtra("PREF_IMAGE_NAME",filePath);
	        intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE",NOTIFY_SERVICE_MESSAGE_IMAGE);
	        intent.putExtra("NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED", NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED);
	        ListActivity.this.sendBroadcast(intent);
		}
	}
	/**
	 * Sets the loading state and hides the list, tells the service to stop current list work, then
	 * drops pending image keys and all rows before sending the new request. Late image replies for
	 * the old page then remove keys that are no longer present. The adapter is not notified here;
	 * the list stays hidden until the reply refreshes it.
	 */
	protected void getData(String url, boolean addToHistory)
	{
		probar.setVisibility(View.VISIBLE);
    	textView.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.INVISIBLE);
		textView.setText(getText(R.string.loading));
		Intent intent1 = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);	        
	    intent1.setPackage(getPackageName());
	    intent1.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_STOPLIST);
	    sendBroadcast(intent1);
	    queue.clear();
	    messageList.clear();
	    listView.setSelection(0);
	    listView.setSelected(false);
	    if(addToHistory)
	    	this.historyList.add(url);
	    Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);
	    intent.setPackage(getPackageName());
	    intent.putExtra("URL", url);
	    intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_RECOMMEND);
	    intent.putExtra("NOTIFY_SERVICE_MESSAGE_RECOMMEND", NOTIFY_SERVICE_MESSAGE_RECOMMEND);
	    intent.putExtra("NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED", NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED);
	    sendBroadcast(intent);
	}
	/**
	 * Needs at least two entries. With history [A, B, C], C is removed and B is reloaded without
	 * being added again, leaving [A, B].
	 */
	protected boolean onBack(){
		if(this.historyList.size()<=1){
			return false;
		}
		this.historyList.remove(this.historyList.size()-1);
		String url=this.historyList.get(this.historyList.size()-1);
		getData(url, false);
		return true;
	}
	/**
	 * Back moves through page history; the method returns whatever onBack returns.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK)
			return onBack();
		return false;
	}
	/**
	 * The wait dialog opened by getDetail and closed by every detail reply.
	 */
	private ProgressDialog myDialog=null;
	/**
	 * Position of the last tapped video row, read by dif when a dialog choice is made.
	 */
	private int selectedItem=0;
	/**
	 * Shows a modal indeterminate wait dialog, then requests details for item.link with the reply
	 * codes for the detail and failure branches.
	 */
	protected void getDetail(VideoClientItem item)
	{
		CharSequence  strDialogTitle = getString(R.string.waitting);
		CharSequence  strDialogBody =getString(R.string.loading);
		myDialog = ProgressDialog.show(this, strDialogTitle, strDialogBody, true);

		Intent intent = new Intent(BusinessService.NOTIFY_CLIENT_MESSAGE);	        
		intent.setPackage(getPackageName());
		intent.putExtra("URL", item.link);
		intent.putExtra(BusinessService.NOTIFY_CLIENT_MESSAGE_IDENTITY, BusinessService.NOTIFY_CLIENT_MESSAGE_VIDEO_DETAIL);
		intent.putExtra("NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL",NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL);
		intent.putExtra("NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED", NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED);
		sendBroadcast(intent);
	}
	/**
	 * The back entry is shown only when history holds a page before the current one.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item=menu.findItem(R.id.menu_list_back);
		if(this.historyList.size()<=1){
			item.setVisible(false);
		}
		else{
			item.setVisible(true);
		}
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		switch (item.getItemId()) {
			case R.id.menu_list_search:
				onSearchRequested();
				break;
			case R.id.menu_list_back:
				onBack();
				break;
			default:
				result=false;
		}	
		return result;
	}
	/**
	 * Opens search with an empty initial query as a local search rather than a global one.
	 */
	@Override
	public boolean onSearchRequested() {
	    startSearch("", false, null, false);
	    return true;
	}
	//通过listView下载图片
	private class ListAdapter extends BaseAdapter
	{
		private Context mContext;
		
		private LayoutInflater mInflater;
		
        public ListAdapter(Context context) {  
            this.mContext = context;
            this.mInflater = (LayoutInflater)context.getSystemService(
        			Context.LAYOUT_INFLATER_SERVICE);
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
		 * Pairs a freshly inflated row view with the holder that keeps its child views.
		 */
		class TmpParam{
			View convertView;
			CellHolder lc;
		}
		// cellType: 0 image, 1 video, 2 list, 3 next page, 8 ad
		private TmpParam getCellByType(int cellType){
			TmpParam tp=new TmpParam();
			switch(cellType){
				case BaseClientItem.ITEM_IMAGE:
					tp.convertView = mInflater.inflate(R.layout.imagecell, null);
					tp.lc = new ImageCell();
					((ImageCell)tp.lc).icon =(ImageView)tp.convertView.findViewById(R.id.listicon);
					break;
				case BaseClientItem.ITEM_VIDEO:
					tp.convertView = mInflater.inflate(R.layout.videocell, null);
					tp.lc = new VideoCell();
					((VideoCell)tp.lc).text =(TextView)tp.convertView.findViewById(R.id.listtext);
					((VideoCell)tp.lc).icon =(ImageView)tp.convertView.findViewById(R.id.listicon);
					((VideoCell)tp.lc).des =(TextView)tp.convertView.findViewById(R.id.desc);
					break;
				case BaseClientItem.ITEM_LIST:
					tp.convertView = mInflater.inflate(R.layout.listcell, null);
					tp.lc = new ListCell();
					((ListCell)tp.lc).text =(TextView)tp.convertView.findViewById(R.id.listtext);
					((ListCell)tp.lc).des=(TextView)tp.convertView.findViewById(R.id.desc);
					((ListCell)tp.lc).icon =(ImageView)tp.convertView.findViewById(R.id.listicon);
					break;
				case BaseClientItem.ITEM_NEXTPAGE:
					tp.convertView = mInflater.inflate(R.layout.morecell, null);
					tp.lc = new MoreCell();
					((MoreCell)tp.lc).text =(TextView)tp.convertView.findViewById(R.id.listtext);
					break;
				case BaseClientItem.ITEM_AD:
					tp.convertView = mInflater.inflate(R.layout.adcell, null);
					// On ad rows the icon lives inside the caseeAdFrameLayout, so it is looked up
					// there.
					FrameLayout l=(FrameLayout)tp.convertView.findViewById(R.id.caseeAdFrameLayout);
					tp.lc = new ADCell();
					((ADCell)tp.lc).icon =(ImageView)l.findViewById(R.id.listicon);
					break;
				default:
					break;
			}
			return tp;
		}
		/**
		 * A recycled view is reused only when its holder class matches item.type; otherwise a new
		 * row is inflated and tagged. A tag matching none of the holder classes counts as an image
		 * cell.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellHolder lc = null;
			BaseClientItem item=(BaseClientItem)getItem(position);
			if (convertView == null) {
				TmpParam tp=getCellByType(item.type);
				lc=tp.lc;
				convertView=tp.convertView;
				convertView.setTag(lc);
			}
			else
			{
				int cellType=BaseClientItem.ITEM_IMAGE;
				Object obj = convertView.getTag();
				if (obj instanceof ImageCell){
					cellType=BaseClientItem.ITEM_IMAGE;
					lc = (ImageCell) obj;
				}
				else if (obj instanceof ADCell){
					cellType=BaseClientItem.ITEM_AD;
					lc = (ADCell) obj;
				}
				else if (obj instanceof ListCell){
					cellType=BaseClientItem.ITEM_LIST;
					lc = (ListCell)obj;
				}
				else if (obj instanceof MoreCell){
					cellType=BaseClientItem.ITEM_NEXTPAGE;
					lc = (MoreCell)obj;
				}
				else if (obj instanceof VideoCell){
					cellType=BaseClientItem.ITEM_VIDEO;
					lc = (VideoCell)obj;
				}
				if (cellType!=item.type){
					TmpParam tp=getCellByType(item.type);
					lc=tp.lc;
					convertView=tp.convertView;
					convertView.setTag(lc);
				}
			}
			// Each holder supplies its own minimum row height.
			convertView.setMinimumHeight(lc.height());
            convertView.setBackgroundColor(Color.WHITE);
            	
            // Every row that lacks its file shows the preview placeholder, since no other branch
            // changes drawableId.
            int drawableId=R.drawable.preview;
            String imgFilePath=null;
			if(item instanceof ImageClientItem)
			{
				drawableId=R.drawable.preview;
				imgFilePath=item.imgPath();
			}
			else if (item instanceof ADClientItem)
			{
				((ADCell)lc).icon.setImageResource(R.drawable.adlogo);
			}
			else if (item instanceof ListClientItem)
			{  		
				((ListCell)lc).text.setText(((ListClientItem)item).caption);
				((ListCell)lc).des.setText(((ListClientItem)item).desc);
				imgFilePath=item.imgPath();
			}
			else if (item instanceof VideoClientItem)
			{
				((VideoCell)lc).text.setText(((VideoClientItem)item).caption);
				imgFilePath=item.imgPath();
				
				// duration is in seconds: 3725 gives 1, 2 and 5, shown as "01:02:05", while 125
				// has no hours and is shown as "02:05".
				int left=((VideoClientItem) item).duration;
				int hour=left/60/60;
				int minutes=(left/60)%60;
				int seconds=left%60;
				String p;
				if(hour>0){
					p=String.format("%02d:%02d:%02d", hour,minutes,seconds);
				}
				else{
					p=String.format("%02d:%02d", minutes,seconds);
				}
				((VideoCell)lc).des.setText(p);
			}
			else if (item instanceof NextPageClientItem){
				((MoreCell)lc).text.setText(mContext.getResources().getText(R.string.list_more));
			}
			
			if(imgFilePath!=null&&imgFilePath.length()>0){
				Drawable image = ParamSetting.loadImage(imgFilePath);
				if (image!=null){
					lc.setIcon(image);
				}
				else{
					lc.setIcon(drawableId);
					// No request is sent during a scroll; the idle branch of onScrollStateChanged
					// catches up on the visible rows.
					if (!mBusy)
						addToQueue(position,imgFilePath,item);					
				}	
			}

            return convertView; 
		}
		
	} 

}
