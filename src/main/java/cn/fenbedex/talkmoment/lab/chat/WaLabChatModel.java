/*
 * A SQLite-backed chat message entity for lab chat rooms, stored in the table "lab_chat_history".
 * Column indices 1–4 (time, room, message id, key) are looked up through getColumn by the private
 * column getters and used to build WHERE clauses. Lookups that take a callback hand their results
 * to a ResultCallback, while the max-id helpers read the returned list directly. State is kept in
 * two forms: mState is the persisted JSON string and mStateModel is the parsed object, and
 * setStateModel and setState keep them in step. mMessageKey is unique and is derived from the
 * server id or the creation time, and insertFetchAndKeepTransient uses it to avoid writing a
 * message twice.
 */
package cn.fenbedex.talkmoment.lab.chat;

import unnamed.StringUtils;
import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.Indexed;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.TableListener;
import cn.fenbedex.corelib.core.sqlite.DbIgnore;
import cn.fenbedex.corelib.core.sqlite.Unique;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.data.WaChatStateModel;
import cn.fenbedex.talkmoment.chat.list.StateModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.List;

import unnamed.ClickGuard;
import unnamed.MessageSendTracker;
import unnamed.QueryRequest;
import unnamed.UniqueCommentItem;

public class WaLabChatModel extends LeSqliteEntityNew implements UniqueCommentItem, ChatItem, StateModel {

    private static class TableNames {
        public static String tableName = "lab_chat_history";
    }

    /**
     * The ColumnIndex numbers are the values the column getters below pass to getColumn, so
     * renumbering them changes which column every selection filters or sorts on.
     */
    @Indexed
    @ColumnIndex(index = 1)
    public long mCreateTime = System.currentTimeMillis();

    @Indexed
    @ColumnIndex(index = 2)
    public String mRoom = "";

    @Indexed
    @ColumnIndex(index = 3)
    public long mMessageId;

    @Unique
    @ColumnIndex(index = 4)
    public String mMessageKey;

    /**
     * These persisted fields have no ColumnIndex, so the static queries cannot filter on them.
     */
    public String mTo;
    public String mFrom;
    public String mType;

    public String mData = "";

    public String mSummary;

    /**
     * Starts as an empty JSON object string, and is overwritten from mStateModel before inserts
     * and by setStateModel.
     */
    public String mState = "{}";

    /**
     * Fields marked DbIgnore live only in memory and are not written to the table.
     */
    @DbIgnore
    public Object mDataModel;

    @DbIgnore
    private WaChatStateModel mStateModel;

    @DbIgnore
    public MessageSendTracker mStateUpdater;

    @DbIgnore
    private boolean mIsRefer;

    @DbIgnore
    private Object mExtraData;

    public WaLabChatModel() {
        mStateUpdater = new MessageSendTracker(this);
    }

    /**
     * All three listener callbacks are empty, so creating or upgrading the table gets no extra
     * handling here.
     */
    public static TableBinding bindTable() {
        TableListener bind = new TableListener() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onTableUpgrade(SQLiteDatabase db, int condition, int oldVersion, TableBinding newEntity) {
            }
        };

        return new TableBinding(WaLabChatModel.class, TableNames.tableName, bind);
    }

    /**
     * Selects rows of the room created strictly before time, sorted on the time column and capped
     * at 40, and passes the list on as is, even when it is null.
     */
    public static void queryHistory(String room, long time, final ResultCallback<List> callback) {
        new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(lessSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), room))
                .setOrderBy(getTimeColumn()).setDistinct(false).setLimit(40).setCallback(
                new DbQuery.Callback() {
                    @Override
                    public void onQueryResult(List entities) {
                        if (entities != null && !entities.isEmpty()) {
                            for (Object item : entities) {
                                if (item instanceof WaLabChatModel) {
                                }
                            }
                        }
                        callback.onResult(entities);
                    }
                }
        ).build().query();
    }

    /**
     * Selects every row of the room newer than time, with no limit. If at least 40 come back, the
     * callback gets them. Otherwise they are dropped: for example, with 12 newer rows the callback
     * instead receives queryHistory's result, up to 40 rows created before the current time.
     */
    public static void queryUnreadAndHistory(final String room, long time, final ResultCallback<List> callback) {
        new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(largeSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), room))
                .setOrderBy(getTimeColumn()).setDistinct(false).setCallback(
                new DbQuery.Callback() {
                    @Override
                    public void onQueryResult(List entities) {
                        if (entities != null && entities.size() >= 40) {
                            callback.onResult(entities);
                            return;
                        }

                        // Too few newer messages: fall back to the latest history of the room
                        WaLabChatModel.queryHistory(room, System.currentTimeMillis(), callback);
                    }
                }
        ).build().query();
    }

    /**
     * Yields the first row whose key equals key, or null when nothing matches or the result is
     * null.
     */
    public static void queryMessage(String key, final ResultCallback<WaLabChatModel> callback) {
        new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(equalSelection(getMessageKeyColumn(), key))
                .setCallback(
                        new DbQuery.Callback() {
                            @Override
                            public void onQueryResult(List entities) {
                                if (entities == null || entities.isEmpty()) {
                                    callback.onResult(null);
                                } else {
                                    callback.onResult((WaLabChatModel) entities.get(0));
                                }
                            }
                        }
                ).build().query();
    }

    /**
     * Matches rows whose creation time equals time exactly, not a range, with the same 40-row cap.
     */
    public static void queryHistoryByRoomAndTime(String room, long time, final ResultCallback<List> callback) {
        new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(equalSelection(getTimeColumn(), time) + " AND " + equalSelection(getRoomColumn(), room))
                .setOrderBy(getTimeColumn()).setDistinct(false).setLimit(40).setCallback(
                new DbQuery.Callback() {
                    @Override
                    public void onQueryResult(List entities) {
                        callback.onResult(entities);
                    }
                }
        ).build().query();
    }

    /**
     * Does nothing for null or for a chat whose db id is not -1, meaning it is already stored.
     * mStateModel must be set first, because its toString is taken here. The key is then rebuilt
     * and looked up. If no row has that key, the chat is inserted and the new row's db id is
     * copied back onto the caller's object. If a row already exists, its id is adopted, so no
     * duplicate row is written. If the insert returns null, the chat keeps -1.
     */
    public static void insertFetchAndKeepTransient(final WaLabChatModel chat) {
        if (chat == null || chat.getDbId() != -1) {
            return;
        }
        chat.mState = chat.mStateModel.toString();
        chat.genMessageKey();
        queryMessage(chat.mMessageKey, new ResultCallback<WaLabChatModel>() {
            @Override
            public void onResult(WaLabChatModel entity) {
                if (entity == null) {
                    WaLabChatModel insertChat = (WaLabChatModel) insertFetch(chat);
                    if (insertChat == null) {
                        return;
                    }
                    chat.mDbId = insertChat.mDbId;
                } else {
                    chat.mDbId = entity.mDbId;
                }
            }
        });
    }

    private static ColumnInfo getTimeColumn() {
        return getColumn(WaLabChatModel.class, 1);
    }

    private static ColumnInfo getMessageColumn() {
        return getColumn(WaLabChatModel.class, 3);
    }

    private static ColumnInfo getMessageKeyColumn() {
        return getColumn(WaLabChatModel.class, 4);
    }

    private static ColumnInfo getRoomColumn() {
        return getColumn(WaLabChatModel.class, 2);
    }

    public long getDbId() {
        return mDbId;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getData() {
        return mData;
    }

    @Override
    public Object getDataModel() {
        return mDataModel;
    }

    @Override
    public String getSummary() {
        return mSummary;
    }

    @Override
    public long getTime() {
        return mCreateTime;
    }

    /**
     * Only a WaChatStateModel is taken; any other StateModel is ignored, leaving both forms of
     * state as they were.
     */
    @Override
    public void setStateModel(StateModel stateModel) {
        if (stateModel instanceof WaChatStateModel) {
            mStateModel = (WaChatStateModel) stateModel;
            mState = mStateModel.toString();
        }
    }

    /**
     * Replaces the stored string and parses it again into mStateModel with JsonHelper.
     */
    public void setState(String state) {
        mState = state;

        mStateModel = JsonHelper.fromJson(WaChatStateModel.class, mState);
    }

    @Override
    public long getSortValue() {
        return mCreateTime;
    }

    @Override
    public WaChatStateModel getStateModel() {
        return mStateModel;
    }

    /**
     * Unsaved rows (db id -1) are skipped. The key is rebuilt before writing because mMessageId
     * may have changed since insertion: with create time 5000 the key was "5000_", and once the
     * message id becomes 42 the row is saved with "42". Failures are rethrown unchecked.
     */
    @Override
    public void update() {
        if (mDbId == -1) {
            return;
        }

        genMessageKey();

        try {
            WaLabChatModel.update(this);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    // Messages without a server id are keyed by their creation time
    public String genMessageKey() {
        if (mMessageId != 0) {
            mMessageKey = mMessageId + "";
        } else {
            mMessageKey = mCreateTime + "_";
        }

        return mMessageKey;
    }

    @Override
    public Object getExtraData() {
        return mExtraData;
    }

    public void setExtraData(Object extraData) {
        this.mExtraData = extraData;
    }

    /**
     * Copies only the payload's type, text, data, summary and time. Room, message id and state
     * keep their defaults, and mStateModel stays null until setStateModel or setState is called.
     */
    public WaLabChatModel(ChatPayload payload) {
        mType = payload.type;
        mData = payload.text;
        mDataModel = payload.data;
        mSummary = payload.summary;
        mCreateTime = payload.time;
        mStateUpdater = new MessageSendTracker(this);
    }

    @Override
    public void setData(String data) {
        mData = data;
    }

    @Override
    public void setType(String type) {
        mType = type;
    }

    /**
     * This is the server message id, which is 0 for messages that have none.
     */
    @Override
    public long getUniqueId() {
        return mMessageId;
    }

    public boolean isLiked() {
        return false;
    }

    /**
     * Notifications, and messages whose sender is "userbot_" followed by the current uid, skip the
     * unread check.
     */
    @Override
    public boolean didSkipUnReadCheck() {
        if ("notification".equals(mType)) {
            return true;
        }
        String uidFrom = "userbot_" + AppSettings.getUid();
        return uidFrom.equals(mFrom);
    }

    public long getLikeNum() {
        // mLikeSum is DbIgnore, so after a query this is 0 unless something sets it.
        return mLikeSum;
    }

    @DbIgnore
    public long mLikeSum;

    public String mUploadImage;

    /**
     * A state model, when present, decides the side. Without one, messages sent from the current
     * user's "userbot_" id go on the right.
     */
    @Override
    public boolean isGravityRight() {
        if (mStateModel != null) {
            return mStateModel.isGravityRight();
        }

        String uidFrom = "userbot_" + AppSettings.getUid();
        return uidFrom.equals(mFrom);
    }

    /**
     * mStateUpdater is public and can be set to null, so it is rebuilt lazily here.
     */
    public MessageSendTracker getStateUpdater() {
        if (mStateUpdater == null) {
            mStateUpdater = new MessageSendTracker(this);
        }

        return mStateUpdater;
    }

    @Override
    public long getLegoId() {
        return 0;
    }

    @Override
    public Object getModel() {
        return this;
    }

    public static void deleteRoom(String room) {
        // A null or empty room is ignored, so no delete runs.
        if (StringUtils.isEmpty(room)) {
            return;
        }

        delete(WaLabChatModel.class, equalSelection(getRoomColumn(), room));
    }

    public static long getPrivateMaxMessageId() {
        // Combines message id > 0 with a LIKE match on the room column against "private_". The
        // single row returned in message-id order supplies the result, or 0 when no row matches.
        String complex = WaLabChatModel.largeSelection(WaLabChatModel.getMessageColumn(), (long)0) + " AND " + WaLabChatModel.likeSelection(WaLabChatModel.getRoomColumn(), "private_", true,false);
        List<WaLabChatModel> list = new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(complex)
                .setOrderBy(WaLabChatModel.getMessageColumn()).setDistinct(false).setLimit(1).build().query();

        if (list != null && !list.isEmpty()) {
            return list.get(0).mMessageId;
        } else {
            return 0;
        }
    }

    public static long getExpertMaxMessageId() {
        // The same lookup as getPrivateMaxMessageId, but matching rooms against "expert_".
        String complex = WaLabChatModel.largeSelection(WaLabChatModel.getMessageColumn(), (long)0) + " AND " + WaLabChatModel.likeSelection(WaLabChatModel.getRoomColumn(), "expert_", true,false);
        List<WaLabChatModel> list = new QueryRequest.Builder(WaLabChatModel.class).setWhereClause(complex)
                .setOrderBy(WaLabChatModel.getMessageColumn()).setDistinct(false).setLimit(1).build().query();

        if (list != null && !list.isEmpty()) {
            return list.get(0).mMessageId;
        } else {
            return 0;
        }
    }
}
