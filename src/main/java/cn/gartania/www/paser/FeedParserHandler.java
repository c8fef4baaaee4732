/*
 * SAX callbacks that turn feed XML into BaseClientItem subclasses and pass them, with a token,
 * global flags and version data, to a FeedParserListener. startElement opens a new currentItem,
 * chosen by an item's first attribute or by a result element, and decides whether the following
 * text is kept in cache. endElement copies the cached text into a field picked by the element name
 * and the class of currentItem, and emits the item when its element closes. listID links image,
 * video and next-page items to the most recent channel; it is never reset, so a reused handler
 * continues its numbering.
 */
package cn.gartania.www.paser;

import android.util.Log;

import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.ImageClientItem;
import cn.gartania.www.dataStruct.ListClientItem;
import cn.gartania.www.dataStruct.NextPageClientItem;
import cn.gartania.www.dataStruct.RankItem;
import cn.gartania.www.dataStruct.TranscodeItem;
import cn.gartania.www.dataStruct.VideoClientItem;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class FeedParserHandler extends DefaultHandler{
	/**
	 * Several names are shared across item kinds, such as url, icon and caption; endElement tells
	 * them apart by the class of currentItem.
	 */
	final static String NODE_XML_APP_TYPE = "type";
	final static String NODE_XML_TAG = "item";
	final static String NODE_XML_TAG2 = "result";
	final static String NODE_XML_IMAGE_IMGURL = "imgurl";
	final static String NODE_XML_LIST_ID = "id";
	final static String NODE_XML_LIST_CAPTION = "caption";
	final static String NODE_XML_LIST_DESC = "description";
	final static String NODE_XML_LIST_IMGURL = "icon";
	final static String NODE_XML_LIST_URL = "url";
	final static String NODE_XML_VIDEO_CAPTION = "caption";
	final static String NODE_XML_VIDEO_LINK = "url";
	final static String NODE_XML_VIDEO_IMGURL = "icon";
	final static String NODE_XML_VIDEO_DESC = "description";
	final static String NODE_XML_VIDEO_ID = "id";
	final static String NODE_XML_VIDEO_TYPE = "type";
	final static String NODE_XML_VIDEO_DURATION = "duration";
	final static String NODE_XML_NEXTPAGE_URL = "url";
	final static String NODE_XML_TOKEN = "token";
	final static String NODE_XML_GLOBE_STREAMING = "usestreaming";
	final static String NODE_XML_GLOBE_DOWNLOAD = "usedownload";
	final static String NODE_XML_TRANSCODE_STREAMING = "highresurl";//流媒体
	final static String NODE_XML_TRANSCODE_DOWNLOAD = "downloadurl";//下载
	final static String NODE_XML_TRANSCODE_SZIE = "size";//原始文件大小
	final static String NODE_XML_TRANSCODE_HIGHSZIE = "highressize"; //高清文件大小
	final static String NODE_XML_TRANSCODE_DURATION = "highresduration"; //高清文件时长
	final static String NODE_XML_TRANSCODE_ICON = "icon2"; //icon
	final static String NODE_XML_TRANSCODE_COMPLETE = "complete"; //完成标志
	final static String NODE_XML_TRANSCODE_PERCENT = "percentagedone"; //进度百分比
	final static String NODE_XML_TRANSCODE_ERROR = "error";
	final static String NODE_XML_DETAIL_ID = "vid";
	final static String NODE_XML_DETAIL_TYPE = "srctype";
	final static String NODE_XML_DETAIL_CAPTION = "title";
	final static String NODE_XML_DETAIL_SIZE = "videosize";
	final static String NODE_XML_DETAIL_DESC = "desc";
	final static String NODE_XML_DETAIL_LINK = "videopath";
	final static String NODE_XML_DETAIL_IMGURL = "coverurl";
	final static String NODE_XML_DETAIL_STREAMING = "streamingpath";
	final static String NODE_XML_RANK_APP_NAME = "AppName";
	final static String NODE_XML_RANK_CAPTION = "Caption";
	final static String NODE_XML_RANK_ICON = "Icon";
	final static String NODE_XML_RANK_LINK= "Link";
	/**
	 * Element names whose text is collected. Any other element sets cache to null when it starts,
	 * so characters() drops its text until the next collected element starts.
	 */
	final static Set<String> fetchChars =new HashSet<String>();
	static{
		fetchChars.add(NODE_XML_IMAGE_IMGURL);
		fetchChars.add(NODE_XML_LIST_ID);
		fetchChars.add(NODE_XML_LIST_CAPTION);
		fetchChars.add(NODE_XML_LIST_DESC);
		fetchChars.add(NODE_XML_LIST_IMGURL);
		fetchChars.add(NODE_XML_LIST_URL);
		fetchChars.add(NODE_XML_VIDEO_ID);
		fetchChars.add(NODE_XML_VIDEO_TYPE);
		fetchChars.add(NODE_XML_VIDEO_CAPTION);
		fetchChars.add(NODE_XML_VIDEO_DURATION);
		fetchChars.add(NODE_XML_VIDEO_DESC);
		fetchChars.add(NODE_XML_VIDEO_LINK);
		fetchChars.add(NODE_XML_VIDEO_IMGURL);
		fetchChars.add(NODE_XML_DETAIL_ID);
		fetchChars.add(NODE_XML_DETAIL_TYPE);
		fetchChars.add(NODE_XML_DETAIL_CAPTION);
		fetchChars.add(NODE_XML_DETAIL_SIZE);
		fetchChars.add(NODE_XML_DETAIL_DESC);
		fetchChars.add(NODE_XML_DETAIL_LINK);
		fetchChars.add(NODE_XML_DETAIL_IMGURL);
		fetchChars.add(NODE_XML_DETAIL_STREAMING);
		fetchChars.add(NODE_XML_NEXTPAGE_URL);
		fetchChars.add(NODE_XML_TOKEN);
		fetchChars.add(NODE_XML_TAG);
		fetchChars.add(NODE_XML_GLOBE_STREAMING);
		fetchChars.add(NODE_XML_GLOBE_DOWNLOAD);
		fetchChars.add(NODE_XML_TAG2);
		fetchChars.add(NODE_XML_TRANSCODE_DOWNLOAD);
		fetchChars.add(NODE_XML_TRANSCODE_STREAMING);
		fetchChars.add(NODE_XML_TRANSCODE_SZIE);
		fetchChars.add(NODE_XML_TRANSCODE_HIGHSZIE);
		fetchChars.add(NODE_XML_TRANSCODE_DURATION);
		fetchChars.add(NODE_XML_TRANSCODE_ICON);
		fetchChars.add(NODE_XML_TRANSCODE_COMPLETE);
		fetchChars.add(NODE_XML_TRANSCODE_PERCENT);
		fetchChars.add(NODE_XML_TRANSCODE_ERROR);
	}
	final String TAG = "FeedParserHandler";
	private final FeedParserListener listener;
	/**
	 * Count of channel and subchannel items seen so far. Each list takes the new value as its id,
	 * and later items take it as their parentId.
	 */
	private int listID = 0;
	/**
	 * The item being filled; it is null between items or after an unknown type value.
	 */
	private BaseClientItem currentItem = null;
	/**
	 * Text of the most recently started collected element, or null when that element is not in
	 * fetchChars. It is replaced on every startElement except for a typed item.
	 */
	private StringBuilder cache = new StringBuilder(4096);

	public FeedParserHandler(FeedParserListener listener){
		super();
		this.listener = listener;
	}

	/**
	 * SAX may deliver one text node over several calls, so text is appended rather than assigned.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(cache != null){
			cache.append(ch, start, length);
		}

	}

	public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException {
		// Attributes are read by position. The first must equal a fixed app name, the second is
		// parsed as the version integer and the third is the update text. A non-numeric second
		// value throws NumberFormatException out of the parse.
		if("app".equals(localName)){
			if(atts.getValue(0).trim().equalsIgnoreCase("android_91_casee")){
				listener.onVersion(Integer.valueOf(atts.getValue(1).trim()));
				listener.onUpdateInfo(atts.getValue(2).trim());
			}
		}else if(NODE_XML_TAG2.equals(localName)){
			// ITEM_TRANSCODE marks transcode results; such an item is only emitted when its
			// result element ends.
			currentItem = new TranscodeItem();
			currentItem.type = BaseClientItem.ITEM_TRANSCODE;
		} else if(NODE_XML_TAG.equals(localName)){
			// An item still open when the next item starts is validated and emitted first. A
			// failing check only logs and drops it, and finally clears currentItem either way.
			if(currentItem != null){
				try{
					checkItem(currentItem);
					listener.onItemLoad(currentItem);
				}catch (Exception e) {
					try{
						// The inner try stops any failure raised while logging from escaping the
						// SAX callback.
						Log.d(TAG, e.getLocalizedMessage());
					}catch (Exception e2) {
						e2.printStackTrace();
					}
				}finally{
					currentItem = null;
				}
			}
			// The first attribute's name picks the kind: type selects by its value, and AppName
			// builds a RankItem from the first four attribute values in order.
			String ln = atts.getLocalName(0);
			if(ln.equalsIgnoreCase(NODE_XML_APP_TYPE)){
				String type = atts.getValue(0);
				if(type != null){
					Log.d(TAG, type);
					// Values compare ignoring case. Any other value leaves currentItem null, so
					// that item's child fields are not stored.
					if(type.equalsIgnoreCase("image")){
						currentItem = new ImageClientItem();
						currentItem.type = BaseClientItem.ITEM_IMAGE;
						currentItem.parentId = listID;
					}else if(type.equalsIgnoreCase("channel") || type.equalsIgnoreCase("subchannel")){
						currentItem = new ListClientItem();
						currentItem.type = BaseClientItem.ITEM_LIST;
						currentItem.parentId = 0;
						// Example: channel, video, subchannel, image gives lists with ids 1 and 2,
						// the video parentId 1 and the image parentId 2; lists themselves get
						// parentId 0.
						++listID;
						((ListClientItem)currentItem).id = listID;
					}else if(type.equalsIgnoreCase("video_list") || type.equalsIgnoreCase("video_detail")){
						currentItem = new VideoClientItem();
						currentItem.type = BaseClientItem.ITEM_VIDEO;
						currentItem.parentId = listID;
					}else if(type.equalsIgnoreCase("nextpage")){
						currentItem = new NextPageClientItem();
						currentItem.type = BaseClientItem.ITEM_NEXTPAGE;
						currentItem.parentId = listID;
					}
					//带类型的item不重置字符缓存
					return;
				}
			}else if(ln.equalsIgnoreCase(NODE_XML_RANK_APP_NAME)){
				// Unlike typed items, a rank item falls through, so its item start resets cache
				// and the item's own text later becomes des.
				currentItem = new RankItem();
				((RankItem)currentItem).appName = atts.getValue(0).trim();
				((RankItem)currentItem).caption = atts.getValue(1).trim();
				((RankItem)currentItem).imgUrl = atts.getValue(2).trim();
				((RankItem)currentItem).link = atts.getValue(3).trim();
			}
		}
		if(fetchChars.contains(localName)){
			//如果内部有ele，则抛弃其字符
			cache = new StringBuilder(1024);
		}else{
			// Setting cache to null rather than clearing it makes characters() skip the text and
			// endElement skip field assignment.
			cache = null;
		}
	}

	public void endElement(String uri, String localName, String qName)throws SAXException {
		// A result is emitted when it closes, without checkItem; a result end with no open item is
		// ignored.
		if(NODE_XML_TAG2.equals(localName)){
			if(currentItem == null){
				return;
			}
			listener.onItemLoad(currentItem);
			currentItem = null;
		}else if(NODE_XML_TAG.equals(localName)){
			if(currentItem != null){
				try{
					// A rank item takes its description from the text cached since the most recent
					// startElement, which is the item's own text when it has no children.
					if(currentItem instanceof RankItem)
						((RankItem)currentItem).des = cache.toString().trim();
					checkItem(currentItem);
					listener.onItemLoad(currentItem);
				}catch (Exception e) {
					try{
						Log.d(TAG, e.getLocalizedMessage());
					}catch (Exception e2) {
						e2.printStackTrace();
					}
				}finally{
					currentItem = null;
				}
			}
		}else if(NODE_XML_TOKEN.equals(localName)){
			// The token is passed untrimmed, while all other values are trimmed.
			if(cache != null){
				listener.onTokenLoad(cache.toString());
			}
		}else if(NODE_XML_GLOBE_STREAMING.equals(localName)){
			if(cache != null){
				// Boolean.valueOf yields true only for "true" in any letter case; anything else
				// gives false.
				listener.onStreaming(Boolean.valueOf(cache.toString().trim()));
			}
		}else if(NODE_XML_GLOBE_DOWNLOAD.equals(localName)){
			if(cache != null){
				listener.onDownload(Boolean.valueOf(cache.toString().trim()));
			}
		}
		
		// This block runs on every end, but after an item or result end currentItem is already
		// null, so only child elements of an open item reach it. The class of currentItem decides
		// which fields a name may fill.
		if(currentItem != null && cache != null){
			Log.d(TAG, localName + "   " + cache.toString());
			if(currentItem instanceof ImageClientItem){
				ImageClientItem tmpItem = (ImageClientItem)currentItem; 
				if(NODE_XML_IMAGE_IMGURL.equals(localName)){
					tmpItem.imgUrl = cache.toString().trim();
				}
			}else if(currentItem instanceof ListClientItem){
				ListClientItem tmpItem = (ListClientItem)currentItem; 
				if(NODE_XML_LIST_CAPTION.equals(localName)){
					tmpItem.caption= cache.toString().trim();
				}else if(NODE_XML_LIST_DESC.equals(localName)){
					tmpItem.desc = cache.toString().trim();
				}else if(NODE_XML_LIST_IMGURL.equals(localName)){
					tmpItem.imgUrl = cache.toString().trim();
				}else if(NODE_XML_LIST_URL.equals(localName)){
					tmpItem.linkUrl = cache.toString().trim();
				}
			}else if(currentItem instanceof VideoClientItem){
				VideoClientItem tmpItem = (VideoClientItem)currentItem; 
				// Each field here accepts either of two element names, for example id or vid.
				if(NODE_XML_VIDEO_ID.equals(localName) || NODE_XML_DETAIL_ID.equals(localName)){
					tmpItem.id = cache.toString().trim();
				}else if(NODE_XML_VIDEO_TYPE.equals(localName) || NODE_XML_DETAIL_TYPE.equals(localName)){
					// The type, duration and size elements must hold plain integers. Other text,
					// including empty text, throws NumberFormatException out of endElement.
					tmpItem.videoType = Integer.valueOf(cache.toString().trim());
				}else if(NODE_XML_VIDEO_CAPTION.equals(localName) || NODE_XML_DETAIL_CAPTION.equals(localName)){
					tmpItem.caption= cache.toString().trim();
				}else if(NODE_XML_VIDEO_DURATION.equals(localName)){
					tmpItem.duration= Integer.valueOf(cache.toString().trim());
				}else if(NODE_XML_DETAIL_SIZE.equals(localName)){
					tmpItem.size= Integer.valueOf(cache.toString().trim());
				}else if(NODE_XML_DETAIL_STREAMING.equals(localName)){
					tmpItem.streamUrl = cache.toString().trim();
				}else if(NODE_XML_VIDEO_LINK.equals(localName)){
					tmpItem.link = cache.toString().trim();
				}else if(NODE_XML_DETAIL_LINK.equals(localName)){
					tmpItem.downloadUrl = cache.toString().trim();
				}else if(NODE_XML_VIDEO_DESC.equals(localName) || NODE_XML_DETAIL_DESC.equals(localName)){
					tmpItem.desc = cache.toString().trim();
				}else if(NODE_XML_VIDEO_IMGURL.equals(localName) || NODE_XML_DETAIL_IMGURL.equals(localName)){
					tmpItem.imgUrl = cache.toString().trim();
				}
			}else if(currentItem instanceof NextPageClientItem){
				NextPageClientItem tmpItem = (NextPageClientItem)currentItem; 
				if(NODE_XML_NEXTPAGE_URL.equals(localName)){
					tmpItem.nextPageUrl = cache.toString().trim();
				}
			}else if(currentItem instanceof TranscodeItem){
				TranscodeItem tmpItem = (TranscodeItem)currentItem; 
				if(NODE_XML_TRANSCODE_DOWNLOAD.equals(localName)){
					// The download URL streams too when the result names no highresurl
					if(tmpItem.highresurl == null){
						tmpItem.highresurl = cache.toString().trim();
					}
					tmpItem.downloadurl = cache.toString().trim();
				} else if(NODE_XML_TRANSCODE_STREAMING.equals(localName)){
					// Example: highresurl then downloadurl keeps the highresurl value; downloadurl
					// then highresurl ends with highresurl's own value, because the later element
					// overwrites it.
					tmpItem.highresurl = cache.toString().trim();
				} else if (NODE_XML_TRANSCODE_SZIE.equals(localName)){
                    tmpItem.size = cache.toString().trim();
                } else if (NODE_XML_TRANSCODE_HIGHSZIE.equals(localName)){
                    tmpItem.highressize = cache.toString().trim();
                }else if (NODE_XML_TRANSCODE_DURATION.equals(localName)){
                    tmpItem.highresduration = cache.toString().trim();
                }else if (NODE_XML_TRANSCODE_ICON.equals(localName)){
                    tmpItem.icon2 = cache.toString().trim();
                }else if (NODE_XML_TRANSCODE_COMPLETE.equals(localName)){
                    // parseBoolean gives false for anything but "true" in any case, while
                    // percentagedone must hold an integer.
                    tmpItem.complete = Boolean.parseBoolean(cache.toString().trim());
                }else if (NODE_XML_TRANSCODE_PERCENT.equals(localName)){
                    tmpItem.percent = Integer.parseInt(cache.toString().trim());
                }else if (NODE_XML_TRANSCODE_ERROR.equals(localName)){
                    tmpItem.error = cache.toString().trim();
                }
			}
		}
	}
	
	/**
	 * Throwing SAXException from a handler callback stops the parse, and the exception reaches the
	 * caller of the parser.
	 */
	void stopParse() throws SAXException{
		throw new SAXException("Stop parse!");
	}

	/**
	 * Throws for an image item without imgUrl or a next-page item without nextPageUrl; an empty
	 * string counts as missing. Lists, videos and other kinds pass. It inspects currentItem, which
	 * equals item at both call sites.
	 */
	void checkItem(BaseClientItem  item) throws Exception{
		if(currentItem instanceof ImageClientItem){
			ImageClientItem tmpItem = (ImageClientItem)currentItem; 
			if(tmpItem.imgUrl == null || tmpItem.imgUrl.length() == 0){
				throw new Exception("Missing imgUrl.");
			}
		}else if(currentItem instanceof ListClientItem || currentItem instanceof VideoClientItem){
			//列表和视频不做检查
		}else if(currentItem instanceof NextPageClientItem){
			NextPageClientItem tmpItem = (NextPageClientItem)currentItem; 
			if(tmpItem.nextPageUrl == null || tmpItem.nextPageUrl.length() == 0){
				throw new Exception("Missing nextPageUrl.");
			}
		}
	}
}
