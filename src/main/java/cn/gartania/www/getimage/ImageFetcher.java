/*
 * Downloads one URL and streams its body into the file named by
 * ParamSetting.getImagePath(filePath), then reports onFetched with the caller's index or onFaild.
 * fetch clears the cancel flag and runs get synchronously. If cancel() was called meanwhile, fetch
 * reports failure even when the file was saved. The flag does not interrupt the transfer itself.
 */
package cn.gartania.www.getimage;

import cn.gartania.www.service.ParamSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageFetcher {

    private boolean canceled = false;

    /**
     * This is a void method, not a constructor, despite its name; it only forwards to fetch.
     */
    public void ImageFetcher(String feedUrl, String filePath, int index,
                             ImageFetcherListener listener) {
        fetch(feedUrl, filePath, index, listener);
    }

    public void fetch(String urlStr, String filePath, int index,
                      ImageFetcherListener listener) {
        setCanceled(false);
        boolean fetched = get(urlStr, filePath, index, listener);
        if (!this.isCanceled()) {
            if (!fetched) {
                listener.onFaild();
            } else {
                listener.onFetched(urlStr, index);
            }
        } else {
            listener.onFaild();
        }
    }

    boolean get(String urlStr, String filePath, int index,
                ImageFetcherListener listener) {
        try {
            URL url;
            if (urlStr.indexOf("http") == -1) {
                urlStr = "http://" + urlStr;// 加入http
            }
            url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            // A failed read or write reaches the catch below, so get returns false.
            try {
                StreamToFile(is, ParamSetting.getImagePath(filePath));
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 保存流
     *
     * @param is       传过来的流
     * @param filePath 传送过来的文件名
     */
    private void StreamToFile(InputStream is, String filePath) throws IOException {
        // The file is opened with append set to false, which overwrites any existing file at the
        // path; copying runs in 32 KiB chunks until read returns -1.
        int CHUNK_SIZE = 1024 * 32;
        byte[] mFileIOBuffer = new byte[CHUNK_SIZE];
        File file = new File(filePath);
        int nread = 0;
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
                while ((nread = is.read(mFileIOBuffer)) >= 0) {
                    fos.write(mFileIOBuffer, 0, nread);
                }
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. It
            // means the file never opened, so there is nothing to delete.
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            // A truncated image is not kept
            file.delete();
            throw e;
        }
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    public synchronized void cancel() {
        setCanceled(true);
    }

    synchronized void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
