package cn.gartania.www.service;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.URLEncoder;

/**
 * Client settings shared by the screens and the service: the values sent with the token request
 * (each URL-encoded, since they go into a query string) and the folders on external storage.
 */
public class ParamSetting {
	/** "versionName-versionCode", set by Main at start. */
	public static String appVer = "";

	/** Ends the broadcast action names, so that only this app hears them. */
	public static String getAppName() {
		return "cn.garvaBex.www";
	}

	public static String getHardwareType() {
		// URL-encoded, so the space between maker and model becomes '+' in the query string.
		return URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL);
	}

	public static String getHardwareVersion() {
		return URLEncoder.encode(Build.HARDWARE);
	}

	public static String getOSVersion() {
		return URLEncoder.encode(Build.VERSION.RELEASE);
	}

	/** The screen size, as "widthxheight". */
	public static String ClientInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return String.format("%dx%d", dm.widthPixels, dm.heightPixels);
	}

	public static String ClientSoftwareVersion() {
		return URLEncoder.encode(appVer);
	}

	/** What follows the last slash of a URL: "http://a/b/c.jpg" gives "c.jpg". */
	public static String getFileLastName(String url) {
		// lastIndexOf gives -1 when there is no slash, so the whole string comes back; a URL
		// ending in a slash gives "".
		return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
	}

	private static String folder(String name) {
		// Every folder ends in a slash so that names can be appended directly, as in getImagePath.
		return Environment.getExternalStorageDirectory().getPath() + "/mobileTV/" + name + "/";
	}

	public static String ImagePath() {
		return folder("image");
	}

	public static String LibraryImagePath() {
		return folder("library/image");
	}

	public static String LibraryVideoPath() {
		return folder("library/video");
	}

	public static String getImagePath(String name) {
		return ImagePath() + name;
	}

	/** The image file of that name under ImagePath, or null when there is none. */
	public static Drawable loadImage(String name) {
		String path = getImagePath(name);
		// Checked first, so a missing file gives null without any attempt to decode it.
		return new File(path).isFile() ? Drawable.createFromPath(path) : null;
	}
}
