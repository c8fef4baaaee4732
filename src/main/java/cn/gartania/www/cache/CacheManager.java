/*
 * A lazily created singleton that stores byte content as files in a tmp folder under a fixed app
 * data path and reads them back as UTF-8 text. The constructor creates the folder if it is absent
 * or empties it if present, so every new instance starts with an empty cache. destroy drops the
 * instance, so the next getInstance clears the folder again.
 */
package cn.gartania.www.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public class CacheManager {
	private String TAG = "CacheManager";

	private String TEXT_ENCODING = "UTF-8";

	private String FILE_PATH = "/data/data/cn.garvaBex.www/cached";

	private static CacheManager cacheManager = null;

	private CacheManager() {
		File file = new File(getTmpCachedFilePath());
		if (!file.exists()) {
			file.mkdirs();
		} else {
			clearCache();
		}
	}

	public static synchronized CacheManager getInstance() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	public void destroy() {
		cacheManager = null;
	}

	private String getTmpCachedFilePath() {
		return FILE_PATH + "/tmp";
	}

	public void clearCache() {
		clearPath(getTmpCachedFilePath());
	}

	/**
	 * Deletes only plain files directly inside path, leaving subdirectories and their contents in
	 * place.
	 */
	private void clearPath(String path) {
		File root = new File(path);

		if (root.exists()) {
			File[] filesOrDirs = root.listFiles();
			if (filesOrDirs != null) {
				for (int i = 0; i < filesOrDirs.length; i++) {
					if (filesOrDirs[i].isFile()) {
						filesOrDirs[i].delete();
					}

				}
			}
		}
	}

	/**
	 * Returns the text after the last '/', or the whole string when there is none; for example,
	 * "a/b/c.mp4" gives "c.mp4".
	 */
	public String getFileName(String target) {
		int start = target.lastIndexOf("/") + 1;
		int end = -1;
		if (end == -1)
			return target.substring(start);
		else
			return target.substring(start, end);
	}

	public boolean saveFile(String name, byte[] content) {
		File file = new File(getTmpCachedFilePath(), name);
		// An old file is deleted first because createNewFile returns false when the file already
		// exists.
		if (file.exists()) {
			file.delete();
		}

		boolean succeed = false;

		try {
			succeed = file.createNewFile();

			if (succeed) {
				FileOutputStream os = new FileOutputStream(file, false);
				try {
					os.write(content, 0, content.length);
				} finally {
					os.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return succeed;
	}

	/**
	 * Reads the whole file by its length and decodes it as UTF-8, and a missing file yields an
	 * empty string.
	 */
	public String getFile(String name) {
		String content = "";
		File file = new File(getTmpCachedFilePath(), name);
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int length = (int) file.length();
				byte[] temp = new byte[length];
				in.read(temp, 0, length);
				content = EncodingUtils.getString(temp, TEXT_ENCODING);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;
	}
}
