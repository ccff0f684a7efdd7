/*
 * Stores one talk room per row in a SQLite table through the LeSqliteEntityNew base, and attaches
 * a TalkListController that holds the room's live message list and listeners. bindTable registers
 * the table and clears sIsDbReady, and onTableReady sets it again. queryAllTalkRoom re-posts
 * itself every 200 ms on a background worker until that happens. The listener, provider, read-time
 * and notify methods do nothing until initHelper has created mModelHelper, since each returns
 * early while it is null. changeModel writes the row back only once the model has a database id,
 * then notifies the controller.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.DbIgnore;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.Indexed;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.SinceVersion;
import cn.fenbedex.corelib.core.sqlite.TableListener;
import cn.fenbedex.corelib.core.sqlite.Unique;

import java.util.List;

import org.json.JSONArray;

import unnamed.BackgroundWorker;
import unnamed.BaseTalkList;
import unnamed.QueryRequest;
import unnamed.TalkListController;
import unnamed.TalkListListener;
import unnamed.UserManager;

/**
 * Row of the talk list table; one row per room, since mRoomId is unique. getColumn looks fields up
 * by their ColumnIndex number.
 */
public class WaTalkModel extends LeSqliteEntityNew {

	private static class TableInfo {
		public static String TABLE_NAME = "talk_talk_list";
	}

	/**
	 * Clears sIsDbReady before handing the binding to the caller, so queries started after a
	 * rebind wait for onTableReady again.
	 */
	public static TableBinding bindTable() {
		sIsDbReady = false;
		return new TableBinding(WaTalkModel.class, TableInfo.TABLE_NAME, new TableListener() {
			@Override
			public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding table) {

			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			}

			@Override
			public void onTableReady(SQLiteDatabase db) {
				// Lets any queryAllTalkRoom calls that are polling on this flag go through on
				// their next attempt.
				sIsDbReady = true;
			}
		});
	}

	/**
	 * Resolves to mRoomId, the field annotated with index 1; queryTalkRoom filters on it.
	 */
	private static ColumnInfo getIdColumn() {
		return getColumn(WaTalkModel.class, 1);
	}

	/**
	 * Resolves to mLastUpdateTime, the field annotated with index 3.
	 */
	private static ColumnInfo getUpdateColumn() {
		return getColumn(WaTalkModel.class, 3);
	}

	/**
	 * Unique, so at most one row exists per room id; lookups by room match on this column.
	 */
	@Unique
	@Indexed
	@ColumnIndex(index = 1)
	public String mRoomId;

	public long mCreateTime;

	@Indexed
	@ColumnIndex(index = 2)
	public long mLastReadTime;

	@ColumnIndex(index = 3)
	public long mLastUpdateTime;

	/**
	 * DbIgnore fields like this one are kept only on the in-memory object and are not part of the
	 * stored row.
	 */
	@DbIgnore
	public Object mExtraModel;

	public long mLegoId;

	public String mName;

	public String mAvatar = "http://images.cdn.example/app/avatar/avatardefault_avatar.png";

	public String mDesc;

	public int mType;

	public String mHost;

	public String mMembers;

	public String mExtraData;

	@SinceVersion(version = 2)
	public String mBackground;

	@SinceVersion(version = 2)
	public boolean mJoined;

	@DbIgnore
	public int mUid;

	@DbIgnore
	public int mSize;

	public int mUnReadNum;

	public String mLastMessage;

	public boolean mIsTop = false;

	@SinceVersion(version = 3)
	public String mRemarkName = "";

	@DbIgnore
	public TalkListController mModelHelper;

	/**
	 * Static and DbIgnore, so all instances share one flag; only bindTable and its onTableReady
	 * callback write it.
	 */
	@DbIgnore
	public static boolean sIsDbReady;

	public long getDbId() {
		return mDbId;
	}

	/**
	 * Delivers every stored row to callback. While the table is not ready, it schedules itself
	 * again on a background worker after 200 ms and returns. It keeps doing this every 200 ms, so
	 * callback fires only after onTableReady has run.
	 */
	public static void queryAllTalkRoom(final ResultCallback<List> callback) {
		if (sIsDbReady == false) {
			new BackgroundWorker("labmodel").postDelayed(new BaseTask() {
				@Override
				public void execute() {
					queryAllTalkRoom(callback);
				}
			}, 200L);
			return;
		}

		QueryRequest.Builder builder = new QueryRequest.Builder(WaTalkModel.class);
		QueryRequest request = builder.setCallback(new DbQuery.Callback() {
			@Override
			public void onQueryResult(List list) {
				callback.onResult(list);
			}
		}).build();
		request.query();
	}


	/**
	 * Looks up the room by mRoomId with limit 1 and passes the first row, or null when nothing
	 * matches. Unlike queryAllTalkRoom, it does not wait for sIsDbReady.
	 */
	public static void queryTalkRoom(final String chatRoomId, final ResultCallback<WaTalkModel> callback) {
		QueryRequest.Builder builder = new QueryRequest.Builder(WaTalkModel.class);
		QueryRequest request = builder.setCallback(new DbQuery.Callback() {
			@Override
			public void onQueryResult(List list) {
				if (list == null || list.isEmpty()) {
					callback.onResult(null);
					return;
				}
				callback.onResult((WaTalkModel) list.get(0));
			}
		}).setWhereClause(equalSelection(getIdColumn(), chatRoomId)).
				setLimit(1).
				build();

		request.query();
	}

	/**
	 * Inserts model and copies the stored copy's mDbId back onto it. This instance keeps its
	 * DbIgnore fields and controller while gaining a database id. A null model or a null insert
	 * result leaves it unchanged.
	 */
	public static void insertFetchAndKeepTransient(WaTalkModel model) {
		if (model == null) {
			return;
		}

		WaTalkModel insModel = (WaTalkModel) insertFetch(model);
		if (insModel == null) {
			return;
		}
		model.mDbId = insModel.mDbId;
	}

	// 获取其它用户id
	public int getOtherUserId() {
		// Parses mMembers as a JSON array of uids and returns the first one that differs from the
		// logged-in user, e.g. [12,34] with own id 12 gives 34. A missing or malformed list, or
		// one holding only the own id, yields 0.
		try {
			JSONArray jsonArray = new JSONArray(mMembers);
			for (int i = 0; i < jsonArray.length(); i++) {
				int uid = jsonArray.optInt(i);
				if (uid != UserManager.getInstance().getUserId()) {
					return uid;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public void setTalkModelChangedListener(OnChangedListener listener) {
		if (mModelHelper == null) {
			return;
		}

		mModelHelper.setChangeListener(listener);
	}

	public void removeTalkModelChangedListener() {
		if (mModelHelper == null) {
			return;
		}
		mModelHelper.clearChangeListener();
	}

	public void setTalkMessageModelChangedListener(TalkListListener listener) {
		if (mModelHelper != null) {
			mModelHelper.setListener(listener);
		}
	}

	public void removeTalkMessageChangedListener() {
		if (mModelHelper != null) {
			mModelHelper.removeListener();
		}
	}

	/**
	 * On a new socket connection the room's message list is reset; before initHelper there is no
	 * list and nothing happens.
	 */
	public void onSocketConnect() {
		if (getProvider() != null) {
			getProvider().reset();
		}
	}

	public void initHelper() {
		mModelHelper = new TalkListController(this);
	}

	public void changeModel() {
		// -1 marks a model that has no stored row yet, so only persisted models are written back;
		// listeners are notified in both cases.
		if (mDbId != -1L) {
			update(this);
		}

		if (mModelHelper == null) {
			return;
		}
		mModelHelper.notifyChanged();
	}

	public BaseTalkList getProvider() {
		if (mModelHelper == null) {
			return null;
		}

		return mModelHelper.getList();
	}

	public void updateReadTime() {
		if (mModelHelper == null) {
			return;
		}
		mModelHelper.markRead();
	}

	public void clearListener() {
		if (mModelHelper != null) {
			mModelHelper.release();
		}
	}

}
