/*
 * Stores every callback from the parser so callers can read the results after parsing finishes.
 */
package cn.gartania.www.paser;

import cn.gartania.www.dataStruct.BaseClientItem;

import java.util.ArrayList;
import java.util.List;

public class FeedParserListenerAdapter implements FeedParserListener {

    /**
     * Items in arrival order. Nothing clears this list, so reusing one adapter accumulates items
     * across parses.
     */
    private List<BaseClientItem> items = new ArrayList<BaseClientItem>();
    /**
     * Both flags stay false unless the feed carries their elements.
     */
    private boolean usestreaming = false;
    private boolean usedownload = false;
    private String token;
    /**
     * This stays -1, and updateInfo stays empty, unless the feed has a matching app element.
     */
    private int serverVersion = -1;
    private String updateInfo = "";

    public BaseClientItem[] getFeedItems() {
        // Copies the list into a new array on every call, so later loads don't change an array
        // already returned.
        return items.toArray(new BaseClientItem[items.size()]);
    }

    @Override
    public void onStreaming(boolean b) {
        usestreaming = b;
    }

    @Override
    public void onDownload(boolean b) {
        usedownload = b;
    }


    @Override
    public void onItemLoad(BaseClientItem item) {
        items.add(item);
    }

    @Override
    public void onTokenLoad(String t) {
        setToken(t);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public boolean getStreaming() {
        return usestreaming;
    }

    public boolean getDownload() {
        return usedownload;
    }

    @Override
    public void onVersion(int version) {
        serverVersion = version;
    }

    @Override
    public void onUpdateInfo(String info) {
        updateInfo = info;
    }

    public int getVersion() {
        return serverVersion;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

}
