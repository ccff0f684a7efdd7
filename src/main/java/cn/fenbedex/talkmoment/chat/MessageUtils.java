/*
 * Turns stored chat message content into typed ChatPayload objects and derives previews, cover
 * images and equality checks from them. parseMessages splits the content on "||" and hands each
 * segment to parseItem. parseItem tries an ordered chain of ChatMessageParser handlers and the
 * first one that accepts the segment builds the payload. parseMessages then merges runs of images
 * and runs of files, keeps one video and can split images out of news cards. toPlainText,
 * extractCoverImage, parseAndMergeNews and isSameContent all build on that parsed list, while
 * attachFrom and setDataFrom write a "from" field into JSON text.
 */
package cn.fenbedex.talkmoment.chat;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.activity.WaActivityModel;
import cn.fenbedex.talkmoment.activity.vote.WaVoteModel;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaUserModel;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.ugc.FileItemList;
import cn.fenbedex.talkmoment.home.user.ugc.UgcFile;
import cn.fenbedex.talkmoment.home.user.ugc.WaTodoListView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;

public class MessageUtils {

    public static int colorIndex;
    /**
     * Palette of 21 packed int colours. Each of the five entries in lightColors also appears in
     * this array.
     */
    public static int[] colorPalette = { -303774, -219479, -73246, -33536, -18317, -6192, -12336127, -6758796, -2296624,
            -13780314, -7546418, -2559250, -10640641, -5845761, -1970433, -8886273, -5331715, -1777410, -8680804,
            -4735031, -1578515 };
    public static int[] accentColors = { -23001, -12860929, -39385, -13771901, -9538817 };
    public static int[] lightColors = { -219479, -18317, -6758796, -5845761, -5331715 };

    /**
     * 解析消息
     *
     * @param forNotification 为true时，新闻中的图片不拆成单独的图片消息
     */
    public static ArrayList<ChatPayload> parseMessages( String content, boolean forNotification ) {

        // Keeps at most one pending image group and one pending file group while walking the
        // segments, and flushes them when a segment of another type arrives or the input ends.
        // Example: "a||img1||img2||b" gives text a, then one multi_image holding both images
        // captioned with a's summary, then text b.
        ArrayList<ChatPayload> items = new ArrayList<ChatPayload>();
        if ( content == null ) {
            return items;
        }
        // The regex escapes the pipes so the split is on the literal "||". Java drops trailing
        // empty pieces, so content made only of delimiters, such as "||", yields zero rows.
        String[] rows = content.split( "\\|\\|" );
        if ( rows.length == 0 ) {
            return items;
        }

        ChatPayload groupImageItem = null; //用于收集一组连续的图片信息
        ChatPayload groupFileItem = null; //用于收集一组连续的文件信息
        String notificationText = null; // 最近一条文本，会设置到随后的图片上
        boolean hasVideo = false;

        for ( int i = 0; i < rows.length; i++ ) {
            String row = rows[i];
            // Skips empty pieces left by adjacent delimiters, such as the middle of "a||||b".
            if ( TextUtils2.isEmpty( row ) ) {
                continue;
            }

            ChatPayload item = parseItem( row );
            // notificationText is never cleared, so one text segment can caption every later image
            // group and untitled video until another text segment replaces it.
            if ( "text".equals( item.type ) ) {
                notificationText = item.summary;
            }

            // Only segments whose parsed type is exactly "image" are grouped. A segment the
            // multi_image handler accepted falls through to the flush below and closes any pending
            // image group.
            if ( "image".equals( item.type ) ) {
                if ( groupImageItem == null ) {
                    if ( notificationText != null ) {
                        ChatImageListModel imageListModel = (ChatImageListModel) item.data;
                        imageListModel.setText( notificationText );
                        // Re-serialises the model so that the payload text carries the caption
                        // that was just set.
                        item.text = item.data.toString();
                    }
                    groupImageItem = item;
                } else {
                    // From the second image on, its images are appended into the first payload and
                    // the group is promoted to multi_image. Example: three single images produce
                    // one multi_image with three entries.
                    ChatImageListModel imageListModel = (ChatImageListModel) groupImageItem.data;
                    imageListModel.append( (ChatImageListModel) item.data );
                    groupImageItem.text = imageListModel.toString();
                    groupImageItem.type = "multi_image";
                }
                // Skipping the flush keeps the group open. A file segment between two images
                // therefore does not split them, because only a segment of another type flushes
                // both groups.
                continue;
            }

            if ( "file".equals( item.type ) ) {
                if ( groupFileItem == null ) {
                    groupFileItem = item;
                } else {
                    FileItemList listModel = (FileItemList) groupFileItem.data;
                    FileItemList otherList = (FileItemList) item.data;
                    // File payloads carry a one-entry FileItemList, so consecutive files collect
                    // into the first payload's list.
                    listModel.files.addAll( otherList.files );
                }
                continue;
            }

            // Images are flushed before files, so a merged image run is placed ahead of a merged
            // file run that was pending at the same time.
            if ( groupImageItem != null ) {
                items.add( groupImageItem );
                groupImageItem = null;
            }
            if ( groupFileItem != null ) {
                items.add( groupFileItem );
                groupFileItem = null;
            }

            if ( "video".equals( item.type ) ) {
                // A second or later video segment is dropped entirely, because the continue runs
                // before items.add.
                if ( hasVideo ) {
                    //视频，只显示一次
                    continue;
                }
                hasVideo = true;

                FireworksWebViewModel videoData = (FireworksWebViewModel) item.data;
                // A titled video gets its title as a separate text payload placed just before it.
                // An untitled video borrows the latest text summary as its title and has its text
                // re-serialised to match.
                if ( !TextUtils2.isEmpty( videoData.mTitle ) ) {
                    ChatPayload newItem = new ChatPayload();
                    newItem.text = videoData.mTitle;
                    newItem.type = "text";
                    newItem.time = item.time - 1; // 视频标题放在视频之前
                    newItem.summary = videoData.mTitle;
                    items.add( newItem );
                } else if ( !StringUtils.isEmpty( notificationText ) ) {
                    videoData.mTitle = notificationText;
                    item.text = videoData.toString();
                }
            }

            ChatPayload imageItem = null;
            if ( !forNotification && "news".equals( item.type ) ) {
                // 把新闻中的图片拆成单独的图片消息
                ChatCardModel data = (ChatCardModel) item.data;
                // The image payload copies the news card's imageInfo and is timed one step after
                // the news. The news payload keeps its own images. A null imageInfo raises the
                // caught NullPointerException, so no image payload is added.
                try {
                    if ( data.imageInfo.getCount() > 0 ) {
                        imageItem = new ChatPayload();
                        imageItem.text = data.imageInfo.toString();
                        imageItem.type = "image";
                        imageItem.time = item.time + 1;// 图片放在新闻之后
                        imageItem.summary = "[图片]";
                    }
                } catch ( NullPointerException e ) {
                    imageItem = null;
                }
            }

            items.add( item );
            if ( imageItem != null ) {
                items.add( imageItem );
            }
        }
        // Flushes groups still pending when the last segment was an image or a file, in the same
        // image-then-file order.
        if ( groupImageItem != null ) {
            items.add( groupImageItem );
        }
        if ( groupFileItem != null ) {
            items.add( groupFileItem );
        }

        return items;
    }

    /**
     * Passes forNotification as false, so every news payload with images is followed by a separate
     * image payload.
     */
    public static ArrayList<ChatPayload> parseMessagesWithoutNews( String content ) {
        return parseMessages( content, false );
    }

    //把图片消息合并到没有图片的新闻消息中
    public static ArrayList<ChatPayload> parseAndMergeNews( String content ) {
        // Parses with forNotification true so news images stay inside their cards, and then merges
        // at most one image payload into at most one image-less news card.
        ArrayList<ChatPayload> items = parseMessages( content, true );

        ChatPayload newsItem = null;
        ChatPayload singleImageItem = null;
        for ( ChatPayload item : items ) {
            if ( "news".equals( item.type ) ) {
                ChatCardModel data = (ChatCardModel) item.data;
                if ( data.imageInfo.getCount() == 0 ) {
                    // Remembers the last news card that has no images. Cards that already have
                    // images are ignored.
                    newsItem = item;
                }
                continue;
            }

            if ( "image".equals( item.type ) || "multi_image".equals( item.type ) ) {
                // Remembers the last image or multi_image payload, whether it comes before or
                // after the news card.
                singleImageItem = item;
            }
        }

        if ( newsItem == null || singleImageItem == null ) {
            return items;
        }

        // 把图片塞进去
        ChatCardModel newsCard = (ChatCardModel) newsItem.data;
        ChatImageListModel imageListModel = (ChatImageListModel) singleImageItem.data;
        // The image list is appended to the card and the card's text is re-serialised. Example:
        // [text, news without images, image] becomes [text, news holding that image].
        newsCard.imageInfo.append( imageListModel );
        newsItem.text = newsCard.toString();

        // 删除原来的图片通知消息
        items.remove( singleImageItem );
        return items;
    }

    /**
     * 将消息转换为纯文本
     */
    public static String toPlainText( String content ) {
        // Joins the non-empty summaries, each followed by one space, so summaries "a" and "b" give
        // "a b ". Returns null only when there are no payloads. Payloads that all lack a summary
        // give "".
        ArrayList<ChatPayload> items = parseMessagesWithoutNews( content );
        if ( items == null || items.isEmpty() ) {
            return null;
        }

        String plainText = "";
        for ( int i = 0; i < items.size(); i++ ) {
            ChatPayload item = items.get( i );
            String text = item.summary;
            if ( StringUtils.isEmpty( text ) ) {
                continue;
            }
            plainText = plainText + text + " ";
        }
        return plainText;
    }

    public static String extractCoverImage( String content ) {
        // Walks the payloads in order and returns the first usable source. That is the first image
        // of an image payload, which includes images split out of news cards, or the cover of a
        // video. It returns null when none is found.
        ArrayList<ChatPayload> items = parseMessagesWithoutNews( content );
        if ( items == null || items.isEmpty() ) {
            return null;
        }

        String cover = null;
        for ( int i = 0; i < items.size(); i++ ) {
            ChatPayload item = items.get( i );
            if ( "image".equals( item.type ) || "multi_image".equals( item.type ) ) {
                if ( item.data instanceof ChatImageListModel ) {
                    ChatImageListModel listModel = (ChatImageListModel) item.data;
                    cover = listModel.getSrc( 0 );
                    if ( !StringUtils.isEmpty( cover ) ) {
                        return cover;
                    }
                }
                continue;
            }
            if ( "video".equals( item.type ) ) {
                // Video payloads store their web view model, so the cover is read from the
                // payload's JSON text instead.
                cover = getCoverImageSrc( item.text );
                if ( !StringUtils.isEmpty( cover ) ) {
                    return cover;
                }
            }
        }
        return null;
    }

    /**
     * Accepts cover_img either as an object or as a plain string. For an object, "src" is tried
     * before "source", and optString gives "" rather than null when both are missing. Content that
     * is not JSON yields null.
     */
    public static String getCoverImageSrc( String content ) {
        String src = null;
        try {
            JSONObject json = new JSONObject( content );
            JSONObject coverJson = json.optJSONObject( "cover_img" );
            if ( coverJson != null ) {
                src = coverJson.optString( "src" );
                if ( StringUtils.isEmpty( src ) ) {
                    src = coverJson.optString( "source" );
                }
            } else {
                src = json.optString( "cover_img", null );
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Wraps one source as an object with a single "src" field. With org.json, a null source
     * removes the key, so the result is "{}".
     */
    public static String toImageJson( String src ) {
        JSONObject json = new JSONObject();
        try {
            json.put( "src", src );
            return json.toString();
        } catch ( JSONException e ) {
            return null;
        }
    }

    /**
     * True only when toPlainText returns null, which means null content or no non-empty segments.
     * A message made only of images still has payloads, so it returns false.
     */
    public static boolean hasNoText( String content ) {
        String text = toPlainText( content );
        return ( text == null );
    }

    //解析一条消息
    public static ChatPayload parseItem( String itemJson ) {

        // Handlers are created on every call because accepts() stores its parsed model in the
        // handler's cachedModel, and fresh instances keep that state from leaking between calls.
        // The first handler to accept wins, so order matters. Text must come after the JSON
        // handlers listed before it, video before webview, and news before every handler that
        // follows it.
        ArrayList<ChatMessageParser> parsers = new ArrayList<>();

        ChatMessageParser textParser = createTextHandler();

        parsers.add( createSystemHandler() );
        parsers.add( createImageTextHandler() );
        parsers.add( createFileHandler() );
        parsers.add( createTextBoardHandler() );
        parsers.add( createNotificationHandler() );
        parsers.add( textParser );

        parsers.add( createVideoHandler() );
        parsers.add( createAudioHandler() );
        parsers.add( createWebViewHandler() );
        parsers.add( createNewsHandler() );
        parsers.add( createImageHandler() );
        parsers.add( createMultiImageHandler() );

        parsers.add( createGiftHandler() );
        parsers.add( createAnswerHandler() );
        parsers.add( createGroupNotificationHandler() );
        parsers.add( createActivityEditHandler() );
        parsers.add( createActivityHandler() );
        parsers.add( createVoteEditHandler() );
        parsers.add( createVoteHandler() );
        parsers.add( createTodoHandler() );

        for ( ChatMessageParser parser : parsers ) {
            if ( parser.accepts( itemJson ) ) {
                return parser.createPayload( itemJson );
            }
        }

        // Reached when nothing accepts, for example a JSON object of unknown type without a title.
        // Such content still becomes a text payload.
        return textParser.createPayload( itemJson );
    }

    /**
     * add the sender to a group list item.
     */
    public static void attachSenderToGroup( ChatMessage message ) {
        // Only the first item receives the sender. Messages without items or without a title are
        // left unchanged.
        if ( message.items == null || message.items.isEmpty() ) {
            return;
        }
        String from = message.title;
        if ( from == null ) {
            return;
        }
        ChatItem item = message.items.get( 0 );
        setDataFrom( item, from );
    }

    public static String attachFrom( String text, String from ) {

        // Plain text is wrapped first. Example: attachFrom("hi", "A") returns an object with text
        // "hi" and from "A". Any failure returns the input unchanged, and an existing "from" is
        // overwritten.
        try {
            JSONObject object;
            if ( ClickGuard.isJson( text ) ) {
                object = new JSONObject( text );
            } else {
                object = new JSONObject();
                object.put( "text", text );
            }
            object.put( "from", from );
            text = object.toString();
        } catch ( Exception e ) {
            // ignore
        }
        return text;
    }

    public static void setDataFrom( ChatItem item, String from ) {
        // Works like attachFrom but reads and writes the item's data in place. On a JSONException
        // the stack trace is printed and the data is left as it was.
        try {
            JSONObject data = new JSONObject();
            if ( TextUtils2.isJson( item.getData() ) ) {
                data = new JSONObject( item.getData() );
            } else {
                data.put( "text", item.getData() );
            }
            data.put( "from", from );
            item.setData( data.toString() );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    //文本消息类型
    private static ChatMessageParser createTextHandler() {
        // Acts as both the fallback handler and a regular member of the chain.
        return new ChatMessageParser( "text" ) {

            // Accepts anything whose first character is not "{". That covers plain text, the empty
            // string, JSON arrays and text with leading spaces before a brace.
            @Override
            boolean accepts( String content ) {
                return content.indexOf( "{" ) != 0;
            }

            // Plain text is wrapped as an object with a single "text" field. Content that is
            // already JSON is kept as it is.
            @Override
            public String normalize( String content ) {
                if ( TextUtils2.isJson( content ) ) {
                    return content;
                }
                JSONObject object = new JSONObject();
                try {
                    object.put( "text", content );
                    return object.toString();
                } catch ( JSONException e ) {
                    return super.normalize( content );
                }
            }

            // Prefers the parsed model's text. Without a model it reads the "text" field of the
            // payload text and falls back to the raw text when that field is missing.
            @Override
            protected String summarize( ChatPayload payload ) {
                ChatCardModel model = (ChatCardModel) payload.data;
                if ( model != null ) {
                    return model.text;
                }
                try {
                    return new JSONObject( payload.text ).getString( "text" );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                    return payload.text;
                }
            }
        };
    }

    //文本看板消息
    private static ChatMessageParser createTextBoardHandler() {
        return new ChatMessageParser( "text_board" ) {

            // Only a parseable JSON object with type "text_board" matches. Any parse error counts
            // as a rejection.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    if ( "text_board".equals( object.opt( "type" ) ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {
                }

                return false;
            }

            // Shows the "text" field, or the raw payload text when that field is missing.
            @Override
            protected String summarize( ChatPayload payload ) {
                try {
                    return new JSONObject( payload.text ).getString( "text" );
                } catch (JSONException e) {
                    e.printStackTrace();
                    return payload.text;
                }
            }
        };
    }

    /**
     * Uses parseWebViewModel, which supplies an empty model when parsing yields null, so the
     * fields can be read without a null check.
     */
    private static ChatMessageParser createVideoHandler() {
        return new ChatMessageParser( "video" ) {
            // Matches an explicit "video" type, or a "web_url" type with a non-empty source.
            // Because this handler precedes webview, such items never reach webview.
            @Override
            boolean accepts( String content ) {
                FireworksWebViewModel model = parseWebViewModel( content );
                if (( !TextUtils2.isEmpty( model.mSource ) && "web_url".equals( model.mType ) ) ||
                        "video".equals( model.mType ) ) {
                    this.cachedModel = model;
                    return true;
                } else {
                    return false;
                }
            }

            // Prefixes the video marker and appends the title only when one is present.
            @Override
            protected String summarize( ChatPayload payload ) {
                FireworksWebViewModel model = (FireworksWebViewModel) payload.data;
                return (StringUtils.isEmpty( model.mTitle ) ? "[视频]" : ("[视频]" + model.mTitle));
            }
        };
    }

    public static ChatMessageParser createSystemHandler() {
        return new ChatMessageParser( "system" ) {

            // Reads the type through ChatCardModel and keeps that model in cachedModel when it
            // matches.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    ChatCardModel model = new ChatCardModel( object );
                    if ( "system".equals( model.type ) ) {
                        this.cachedModel = model;
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }

            // Uses the raw JSONObject as the data model, or null when the content does not parse.
            @Override
            protected Object parseDataModel( String content ) {
                try {
                    return new JSONObject( content );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( "[系统通知]" );
            }
        };
    }


    public static ChatMessageParser createImageTextHandler() {
        return new ChatMessageParser( "image_text" ) {

            // Matches through ChatCardModel's type like the system handler and caches the model on
            // success.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    ChatCardModel model = new ChatCardModel( object );
                    if ( "image_text".equals( model.type ) ) {
                        this.cachedModel = model;
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }

            // Takes "data" as a nested object or, failing that, as a JSON string to parse.
            // Example: a data value holding escaped JSON text is parsed into its inner object. A
            // missing "data" makes optString return "", parsing fails, and null is returned.
            @Override
            protected Object parseDataModel( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    JSONObject dataJson = object.optJSONObject( "data" );
                    if ( dataJson == null ) {
                        dataJson = new JSONObject( object.optString( "data" ) );
                    }
                    return dataJson == null ? object : dataJson;
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( "[图文]" );
            }
        };
    }

    private static ChatMessageParser createAudioHandler() {
        return new ChatMessageParser( "audio" ) {

            // Matches on ChatCardModel type "audio" and caches the model.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    ChatCardModel model = new ChatCardModel( object );
                    if ( "audio".equals( model.type ) ) {
                        this.cachedModel = model;
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                ChatCardModel model = (ChatCardModel) payload.data;
                return ( "[语音]" + model.title );
            }
        };
    }

    private static ChatMessageParser createWebViewHandler() {
        return new ChatMessageParser( "webview" ) {

            // Matches any content whose parsed model has a non-empty web view URL, after video has
            // had its turn.
            @Override
            boolean accepts( String content ) {
                FireworksWebViewModel model = parseWebViewModel( content );
                if ( TextUtils2.isEmpty( model.mWebViewUrl ) ) {
                    return false;
                }
                this.cachedModel = model;
                return true;
            }

            // Uses the title, or the video title when the title is null.
            @Override
            protected String summarize( ChatPayload payload ) {

                FireworksWebViewModel model = (FireworksWebViewModel) payload.data;
                return ( model.mTitle != null ? model.mTitle : model.mVideoTitle );
            }
        };
    }

    private static ChatMessageParser createNewsHandler() {
        return new ChatMessageParser( "news" ) {

            // Needs a non-empty "title" string in a JSON object. Malformed content that starts
            // with "{" gets past the text handler and prints a stack trace here.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject object = new JSONObject( content );
                    if ( object.has( "title" ) &&
                            !TextUtils2.isEmpty( object.getString( "title" ) ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                return false;
            }

            // Casts the data to ChatCardModel, the same type parseMessages and parseAndMergeNews
            // expect for news.
            @Override
            protected String summarize( ChatPayload payload ) {
                return ( ( (ChatCardModel) payload.data ).title );
            }
        };
    }

    private static ChatMessageParser createImageHandler() {
        return new ChatMessageParser( "image" ) {

            // Three tests are tried in turn: an explicit "image" type, exactly one image in the
            // parsed list, or an object whose src, width and height all read as non-empty strings.
            // A numeric width still counts because optString turns it into text.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject obj = new JSONObject( content );
                    if ( obj.optString( "type", "" ).equals( "image" ) ) {
                        return true;
                    }
                    ChatImageListModel imageListModel = new ChatImageListModel( content );
                    if ( imageListModel.getCount() == 1 ) {
                        return true;
                    }
                    // 带有src、width、height的对象，也当作一张图片
                    if ( !TextUtils2.isAnyEmpty( obj.optString( "src" ), obj.optString( "width" ), obj.optString( "height" ) ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }

            // Parses the whole content as an image list, which parseMessages later casts and
            // appends into.
            @Override
            protected Object parseDataModel( String content ) {
                return new ChatImageListModel( content );
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( "[图片]" );
            }

        };
    }

    private static ChatMessageParser createMultiImageHandler() {
        return new ChatMessageParser( "multi_image" ) {

            // Claims lists with two or more images. The image handler runs first, so this only
            // sees content that has no "image" type and does not look like a single image.
            @Override
            boolean accepts( String content ) {
                ChatImageListModel imageListModel = new ChatImageListModel( content );
                if ( imageListModel.getCount() > 1 ) {
                    return true;
                }
                return false;
            }

            @Override
            protected Object parseDataModel( String content ) {
                return new ChatImageListModel( content );
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( "[多图]" );
            }

        };
    }

    private static ChatMessageParser createGiftHandler() {
        return new ChatMessageParser( "gift" ) {

            // Matches a JSON object whose type is "gift" and nothing else.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject obj = new JSONObject( content );
                    if ( obj.optString( "type", "" ).equals( "gift" ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }
        };
    }

    private static ChatMessageParser createAnswerHandler() {
        return new ChatMessageParser( "answer" ) {

            // The "quiz" type is what maps to the "answer" payload type.
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject obj = new JSONObject( content );
                    if ( obj.optString( "type", "" ).equals( "quiz" ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }
        };
    }

    private static ChatMessageParser createNotificationHandler() {
        return new ChatMessageParser( "notification" ) {

            // Matches a JSON object whose type is "notification".
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject obj = new JSONObject( content );
                    if ( obj.optString( "type", "" ).equals( "notification" ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {

                }
                return false;
            }

            // Shows the "text" field of JSON payloads, which is "" when that field is absent, and
            // shows non-JSON text as it is.
            @Override
            protected String summarize( ChatPayload payload ) {
                String text = payload.text;
                if ( ClickGuard.isJson( text ) ) {
                    try {
                        text = new JSONObject( text ).optString( "text" );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                return text;
            }
        };
    }

    private static ChatMessageParser createGroupNotificationHandler() {
        return new ChatMessageParser( "group_notification" ) {

            // The "moment" type is what maps to "group_notification".
            @Override
            boolean accepts( String content ) {
                try {
                    JSONObject obj = new JSONObject( content );
                    if ( obj.optString( "type", "" ).equals( "moment" ) ) {
                        return true;
                    }
                } catch ( JSONException e ) {
                }
                return false;
            }

            // Concatenates "event" and "name" without a separator. Example: event "A" and name "B"
            // give "AB".
            @Override
            protected String summarize( ChatPayload payload ) {
                String text = payload.text;

                if ( ClickGuard.isJson( text ) ) {
                    try {
                        JSONObject json = new JSONObject( payload.text );
                        text = json.optString( "event" ) + json.optString( "name" );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }
                }
                return text;
            }
        };
    }

    private static ChatMessageParser createActivityEditHandler() {
        return new ChatMessageParser( "activity_edit" ) {

            // getBoolean throws when "is_edit" is missing or not a boolean, and the catch turns
            // that into a rejection. Only an explicit true reaches this handler. getString
            // likewise rejects objects without a "type".
            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "activity".equals( json.getString( "type" ) ) && json.getBoolean( "is_edit" ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // Maps the content to WaActivityModel through JsonHelper.
            @Override
            protected Object parseDataModel( String content ) {
                return JsonHelper.fromJson( WaActivityModel.class, content );
            }

            // Adds the content to the prefix only when the data really is a WaActivityModel.
            @Override
            protected String summarize( ChatPayload payload ) {
                return ( payload.data instanceof WaActivityModel ? "[编辑活动] " + ( (WaActivityModel) payload.data ).mContent : "[编辑活动] " );
            }
        };
    }

    private static ChatMessageParser createActivityHandler() {
        return new ChatMessageParser( "activity" ) {

            // optBoolean treats a missing "is_edit" as false. Together with the edit handler
            // above, every activity object with a readable is_edit ends up in exactly one of the
            // two.
            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "activity".equals( json.getString( "type" ) ) && !json.optBoolean( "is_edit" ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // After mapping, each entry of "users" is added as a WaUserModel, with uid defaulting
            // to 0 and avatar and name to "". A missing array is swallowed and leaves the users as
            // mapped.
            @Override
            protected Object parseDataModel( String content ) {
                WaActivityModel obj = JsonHelper.fromJson( WaActivityModel.class, content );
                try {
                    JSONArray userJsons = new JSONObject( content ).getJSONArray( "users" );
                    int userCount = userJsons.length();
                    for ( int i = 0; i < userCount; i++ ) {
                        JSONObject userJson = userJsons.getJSONObject( i );
                        WaUserModel userModel = new WaUserModel();
                        userModel.mUid = userJson.optInt( "uid" );
                        userModel.mAvatar = userJson.optString( "avatar" );
                        userModel.mName = userJson.optString( "name" );
                        obj.mUsers.add( userModel );
                    }
                } catch ( Exception e ) {
                    // ignore
                }
                return obj;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( payload.data instanceof WaActivityModel ? "[活动] " + ( (WaActivityModel) payload.data ).mContent : "[活动] " );
            }
        };
    }

    private static ChatMessageParser createVoteEditHandler() {
        return new ChatMessageParser( "vote_edit" ) {

            // Mirrors the activity edit test for "vote": "is_edit" must be present and true.
            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "vote".equals( json.getString( "type" ) ) && json.getBoolean( "is_edit" ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // Maps the content to WaVoteModel through JsonHelper.
            @Override
            protected Object parseDataModel( String content ) {
                return JsonHelper.fromJson( WaVoteModel.class, content );
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( payload.data instanceof WaVoteModel ? "[编辑投票] " + ( (WaVoteModel) payload.data ).mContent : "[编辑投票] " );
            }
        };
    }

    private static ChatMessageParser createVoteHandler() {
        return new ChatMessageParser( "vote" ) {

            // A missing "is_edit" defaults to false, so this handler takes every vote that is not
            // an explicit edit.
            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "vote".equals( json.getString( "type" ) ) && !json.optBoolean( "is_edit", false ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // Fills mUsers from "users" the same way the activity handler does, and ignores a
            // missing or malformed array.
            @Override
            protected Object parseDataModel( String content ) {
                WaVoteModel obj = JsonHelper.fromJson( WaVoteModel.class, content );
                try {
                    JSONArray userJsons = new JSONObject( content ).getJSONArray( "users" );
                    int userCount = userJsons.length();
                    for ( int i = 0; i < userCount; i++ ) {
                        JSONObject userJson = userJsons.getJSONObject( i );
                        WaUserModel userModel = new WaUserModel();
                        userModel.mUid = userJson.optInt( "uid" );
                        userModel.mAvatar = userJson.optString( "avatar" );
                        userModel.mName = userJson.optString( "name" );
                        obj.mUsers.add( userModel );
                    }
                } catch ( Exception e ) {
                    // ignore
                }
                return obj;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( payload.data instanceof WaVoteModel ? "[投票] " + ( (WaVoteModel) payload.data ).mContent : "[投票] " );
            }
        };
    }

    private static ChatMessageParser createTodoHandler() {
        return new ChatMessageParser( "todo" ) {

            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "todo".equals( json.optString( "type" ) ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // Each element of "list" is mapped on its own and appended to the model's list. A
            // missing array leaves the list as mapped.
            @Override
            protected Object parseDataModel( String content ) {
                WaTodoListView.WaTodoListModel obj = JsonHelper.fromJson( WaTodoListView.WaTodoListModel.class, content );
                try {
                    JSONArray userJsons = new JSONObject( content ).getJSONArray( "list" );
                    int userCount = userJsons.length();
                    for ( int i = 0; i < userCount; i++ ) {
                        WaTodoListView.WaTodoListItemModel item = JsonHelper.fromJsonObject( WaTodoListView.WaTodoListItemModel.class,
                                userJsons.getJSONObject( i ) );
                        obj.getList().add( item );
                    }
                } catch ( Exception e ) {
                    // ignore
                }
                return obj;
            }

            // Joins each item's content followed by a space. Example: "a" and "b" give "a b ".
            // Data of another type gives "".
            @Override
            protected String summarize( ChatPayload payload ) {
                String s = "";
                if ( payload.data instanceof WaTodoListView.WaTodoListModel ) {
                    Iterator<WaTodoListView.WaTodoListItemModel> itr = ( (WaTodoListView.WaTodoListModel) payload.data ).getList().iterator();
                    while ( itr.hasNext() ) {
                        WaTodoListView.WaTodoListItemModel item = itr.next();
                        s += item.getContent() + " ";
                    }
                    return s;
                }
                return s;
            }
        };
    }

    private static ChatMessageParser createFileHandler() {
        return new ChatMessageParser( "file" ) {

            // Matches JSON whose "type" is "file".
            @Override
            boolean accepts( String content ) {
                if ( ClickGuard.isJson( content ) ) {
                    try {
                        JSONObject json = new JSONObject( content );
                        if ( "file".equals( json.optString( "type" ) ) ) {
                            return true;
                        }
                    } catch ( Exception e ) {
                        return false;
                    }
                }
                return false;
            }

            // Wraps the single file in a FileItemList so that parseMessages can append later files
            // into the same list.
            @Override
            protected Object parseDataModel( String content ) {
                UgcFile file = new UgcFile( content );
                FileItemList itemList = new FileItemList();
                itemList.files.add( file );
                return itemList;
            }

            @Override
            protected String summarize( ChatPayload payload ) {
                return ( "[文件]" );
            }
        };
    }

    /**
     * Never returns null, so the handlers can read the model's fields directly.
     */
    private static FireworksWebViewModel parseWebViewModel( String content ) {
        FireworksWebViewModel webViewModel = JsonHelper.fromJson( FireworksWebViewModel.class, content );
        if ( webViewModel == null ) {
            webViewModel = new FireworksWebViewModel();
        }
        return webViewModel;
    }

    /**
     * Expects a JSON array of strings and parses each element with parseItem as one segment, with
     * no "||" splitting. If the array fails to parse, the error is logged and the items built so
     * far are returned.
     */
    public static ArrayList<ChatListModel> buildChatItems( String content ) {
        ChatListModel item = null;
        ArrayList<ChatListModel> items = new ArrayList<ChatListModel>();
        try {

            JSONArray array = new JSONArray( content );
            for ( int i = 0; i < array.length(); i++ ) {
                ChatPayload payload = parseItem( array.getString( i ) );
                ChatItemModel itemModel = new ChatItemModel( payload );
                item = new ChatListModel( itemModel );
                items.add( item );
            }

        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        return items;
    }

    public static boolean isSameContent( String content1, String content2 ) {
        // Both sides are parsed with news merging and compared position by position. Lists of
        // different length differ at once, and a type mismatch at any index means different
        // content. Types not handled below, such as file or gift, match on type alone.
        ArrayList<ChatPayload> payloads1 = parseAndMergeNews( content1 );
        ArrayList<ChatPayload> payloads2 = parseAndMergeNews( content2 );
        if ( payloads1.size() != payloads2.size() ) {
            return false;
        }

        for ( int i = 0; i < payloads1.size(); i++ ) {
            ChatPayload payload1 = payloads1.get( i );
            ChatPayload payload2 = payloads2.get( i );

            ChatItemModel item1 = new ChatItemModel( payload1 );
            ChatItemModel item2 = new ChatItemModel( payload2 );
            String typeName = item1.getType();
            if ( !typeName.equals( item2.getType() ) ) {
                return false;
            }
            // Text is compared by its "text" value and "size", with a missing or empty size
            // treated as "M". Example: plain "hi" and an object with text "hi" and size "M" count
            // as the same.
            if ( typeName.equals( "text" ) ) {
                String text1 = item1.getData();
                String size1 = "M";
                if ( TextUtils2.isJson( text1 ) ) {
                    try {
                        JSONObject textJson = new JSONObject( text1 );
                        text1 = textJson.optString( "text" );
                        size1 = textJson.optString( "size" );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        text1 = "";
                    }
                }
                if ( size1.equals( "" ) ) {
                    size1 = "M";
                }

                String text2 = item2.getData();
                String size2 = "M";
                if ( TextUtils2.isJson( text2 ) ) {
                    try {
                        JSONObject textJson = new JSONObject( text2 );
                        text2 = textJson.optString( "text" );
                        size2 = textJson.optString( "size" );
                    } catch ( JSONException e ) {
                        e.printStackTrace();
                        text2 = "";
                    }
                }
                if ( size2.equals( "" ) ) {
                    size2 = "M";
                }
                if ( !text1.equals( text2 ) ) {
                    return false;
                }
                if ( !size1.equals( size2 ) ) {
                    return false;
                }
            } else if ( typeName.equals( "image" ) || typeName.equals( "multi_image" ) ) {
                // Image payloads match only when both give the same sources in the same order, as
                // read by getSrc with the true flag.
                ChatImageListModel imageListModel1 = new ChatImageListModel( item1.getData() );
                ChatImageListModel imageListModel2 = new ChatImageListModel( item2.getData() );
                ArrayList<String> items1 = new ArrayList<String>();
                for ( int j = 0; j < imageListModel1.getCount(); j++ ) {
                    items1.add( imageListModel1.getSrc( j, true ) );
                }

                ArrayList<String> items2 = new ArrayList<String>();
                for ( int j = 0; j < imageListModel2.getCount(); j++ ) {
                    items2.add( imageListModel2.getSrc( j, true ) );
                }
                if ( items1.size() != items2.size() ) {
                    return false;
                }
                for ( int j = 0; j < items1.size(); j++ ) {
                    if ( !items1.get( j ).equals( items2.get( j ) ) ) {
                        return false;
                    }
                }
            } else if ( typeName.equals( "news" ) ) {
                String data1 = item1.getData();
                String data2 = item2.getData();
                String webUrl1 = "";
                String webUrl2;
                // If the second data fails to parse, its url becomes "" while the first keeps its
                // url. If the first fails, both stay "". The pair then matches only when the
                // remaining url is empty.
                try {
                    webUrl1 = new JSONObject( data1 ).optString( "url" );
                    webUrl2 = new JSONObject( data2 ).optString( "url" );
                } catch ( Exception e ) {
                    webUrl2 = "";
                }
                if ( !webUrl1.equals( webUrl2 ) ) {
                    return false;
                }
                // A news pair with matching urls moves on to the later payloads.
            } else if ( typeName.equals( "video" ) ) {
                // Videos are compared by the URL of their parsed models. A model that fails to
                // parse contributes "".
                String videoData1 = item1.getData();
                String data1 = "";
                FireworksWebViewModel model = JsonHelper.fromJson( FireworksWebViewModel.class, videoData1 );
                if ( model != null ) {
                    data1 = model.getUrl();
                }
                String videoData2 = item2.getData();
                String data2 = "";
                model = JsonHelper.fromJson( FireworksWebViewModel.class, videoData2 );
                if ( model != null ) {
                    data2 = model.getUrl();
                }
                if ( !data1.equals( data2 ) ) {
                    return false;
                }
            } else if ( "activity_edit".equals( typeName ) || "activity".equals( typeName ) ) {
                // Activity and vote pairs compare by raw data string, and later payloads are
                // still compared when they match.
                if ( !item1.getData().equals( item2.getData() ) ) {
                    return false;
                }
            } else if ( "vote_edit".equals( typeName ) || "vote".equals( typeName ) ) {
                if ( !item1.getData().equals( item2.getData() ) ) {
                    return false;
                }
            }
        }

        return true;
    }

}
