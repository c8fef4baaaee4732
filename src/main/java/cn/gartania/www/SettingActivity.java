/*
 * Settings screen that binds to BusinessService to read and write its edge-network flag through a
 * checkbox. It shows available and total megabytes of /sdcard, an about image that the about
 * button opens and the back key or back menu item closes, and an ad view pinned to the bottom. The
 * ad view is told onShown and onUnshown on start and stop and again on resume and pause. A service
 * receiver is registered and unregistered, but it ignores every broadcast.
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
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.gartania.www.service.BusinessService;
import cn.garvaBex.www.R;

import com.casee.adsdk.CaseeAdView;

public class SettingActivity extends Activity {
	final String TAG = "SettingActivity";
	/**
	 * Null until onServiceConnected and again after disconnect.
	 */
	private BusinessService serviceBinder = null;
	private TextView sizeTV = null;
	private CheckBox setting_net = null;
	private ImageView setting_img = null;
	private Button settingBtn = null;
	private CaseeAdView cad = null;

	private final BroadcastReceiver serviceMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
		}
	};

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			serviceBinder = ((BusinessService.BusinessServiceBinder)service).getService();
			if (serviceBinder != null) {
				// The checkbox reflects the service's flag only once the connection arrives;
				// before that it shows the layout's default.
				setting_net.setChecked(serviceBinder.getEdgeEnable());
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected");
			serviceBinder = null;
		}
	};
	
	@Override
	public void onStop() {
		// Paired with onShown in onStart; the same pairing repeats on pause and resume.
		if (cad != null) {
	    	cad.onUnshown();
	    }
		super.onStop();
	}
	
	@Override
	public void onStart() {
		if (cad != null) {
	    	cad.onShown();
	    }
		super.onStart();
	}
	  
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		if (cad != null) {
	    	cad.onUnshown();
	    }
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		if (cad != null) {
	    	cad.onShown();
	    }
		super.onResume();
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.setting);
		registerReceiver(serviceMessageReceiver, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE), BusinessService.NOTIFY_PERMISSION, null);
		startService(new Intent(this, BusinessService.class));
		getApplicationContext().bindService(new Intent(this,
				BusinessService.class), connection, Context.BIND_AUTO_CREATE);
		setting_img = (ImageView) findViewById(R.id.setting_about_img);
		setting_img.setVisibility(View.INVISIBLE);
		settingBtn = (Button) findViewById(R.id.setting_about);
		settingBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg1) {
				setting_img.bringToFront();
				setting_img.setVisibility(View.VISIBLE);
			}
		});
		setting_net = (CheckBox)findViewById(R.id.setting_net);
		setting_net.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean checked = setting_net.isChecked();
				// Without a connection the tap changes only the checkbox, yet the toast is still
				// shown.
				if (serviceBinder != null) {
					serviceBinder.setEdgeEnable(checked);
				}
				Toast.makeText(SettingActivity.this, R.string.setting_change, Toast.LENGTH_LONG).show();
			}
		});
		StatFs sf = new StatFs("/sdcard");
		// Block size converted to KB with integer division.
		int blockSize = sf.getBlockSize() / 1024;
		// Available MB = blocks × KB per block ÷ 1024; e.g. 4096-byte blocks give 4 KB, and
		// 1,000,000 free blocks give 4,000,000 ÷ 1024 = 3906 MB.
		int avaliableMb = sf.getAvailableBlocks() * blockSize / 1024;
		int sumMb = sf.getBlockCount() * blockSize / 1024;
		sizeTV = (TextView) findViewById(R.id.setting_size_detail);
		sizeTV.setText(String.format("%dMb/%dMb", avaliableMb, sumMb));
		
    	cad=new CaseeAdView(this,null,0,"YOUR_CASEE_APP_ID",false,30000,Color.BLACK,Color.WHITE,13.5f);
    	RelativeLayout settingFrame = (RelativeLayout) findViewById(R.id.settingFrame);
    	// Full width and 48 tall, aligned to the bottom of settingFrame.
    	RelativeLayout.LayoutParams adparam=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 48);
    	adparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	settingFrame.addView(cad, adparam);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// As in OtherActivity, cleanup runs whether or not the service connected.
		unregisterReceiver(serviceMessageReceiver);
		getApplicationContext().unbindService(connection);
		stopService(new Intent(this, BusinessService.class));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back only closes the about image when it is showing; every other key returns false
			// without calling super.onKeyDown.
			if (setting_img.isShown()) {
				setting_img.setVisibility(View.INVISIBLE);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_list_back);
		// The back menu item is offered only while the about image is visible.
		if (!setting_img.isShown()) {
			item.setVisible(false);
		} else {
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
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_list_search:
			// Returning true marks the item as handled once the system search request is made.
			onSearchRequested();
			result = true;
			break;
		case R.id.menu_list_back:
			if(setting_img.isShown()){
				setting_img.setVisibility(View.INVISIBLE);
			}
			result = true;
			break;
		default:
			break;
		}
		return result;
	}
}
