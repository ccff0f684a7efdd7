/*
 * Checks that the tables the app's models declare by annotation come out as declared: their
 * columns, indexes, ignored fields and unique values, an upgrade that adds columns, and the
 * models' own query helpers. Each test clears the SqliteManager singleton by reflection before and
 * after it runs. Most tests then open the app's database with TalkDatabase.init and reach the raw
 * SQLiteDatabase through getTable. The upgrade test instead registers its own SqliteDatabaseBase
 * over a version 1 file it builds by hand. Model queries that answer through a callback are polled
 * with TestSupport.waitUntil for up to ten seconds before the test asserts.
 */
package cn.fenbedex.corelib.core.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.fenbedex.talkmoment.TalkDatabase;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.card_feature.flow.WaTopicFlowModel;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.data.WaChatStateModel;
import cn.fenbedex.talkmoment.framework.media.WaMediaDataEntity;
import cn.fenbedex.talkmoment.framework.share.WaShareHistoryModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The annotation-driven tables, through the app's own models and TalkDatabase as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class SqliteMappingRulesTest {

    private Application app;

    @Before
    @org.junit.After
    public void freshManager() throws Exception {
        // The manager is a process-wide singleton; each test's application gets its own, and the
        // tests after these find none of the databases opened here.
        Field instance = SqliteManager.class.getDeclaredField("instance");
        // setAccessible lets the reflective write reach the field whatever its access modifier;
        // null is the target because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    private static SQLiteDatabase db(Class<?> model) {
        return SqliteManager.getInstance().getTable(model, null).database.getDatabase();
    }

    private static Set<String> rows(SQLiteDatabase db, String sql) {
        Set<String> out = new HashSet<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return out;
    }

    @Test
    public void tablesFollowTheModelsAnnotations() {
        TalkDatabase.init(app);
        SQLiteDatabase db = db(WaMediaDataEntity.class);
        // Set equality fails on a missing column and also on any extra one.
        assertEquals(Set.of("_id", "mUrl", "mImgUrl", "mVideoUrl", "mCreateTime"),
                rows(db, "PRAGMA table_info(media_data)"));
        assertTrue(rows(db, "PRAGMA index_list(media_data)").contains("media_data_mUrl"));
        // topic_flow_cache is read through the media_data handle, so the test expects both tables
        // in one database file.
        assertTrue(rows(db, "PRAGMA table_info(topic_flow_cache)").contains("mDidFlow"));
        Set<String> talk = rows(db(WaTalkModel.class), "PRAGMA table_info(talk_talk_list)");
        assertTrue(talk.contains("mRemarkName"));
        assertFalse("DbIgnore fields are not stored", talk.contains("mUid") || talk.contains("mModelHelper"));
    }

    @Test
    public void theTalkListQueryAnswersOnceTheAppOpensItsDatabase() {
        TalkDatabase.init(app);
        // The result is unused; the call only goes through getTable for the model before the query
        // runs.
        db(WaTalkModel.class);
        AtomicReference<List> got = new AtomicReference<>();
        // The rooms arrive through the callback, and got stays null until it fires.
        WaTalkModel.queryAllTalkRoom(got::set);
        assertTrue(TestSupport.waitUntil(() -> got.get() != null, 10000));
    }

    @Test
    public void anUpgradeAddsSinceVersionColumnsAndKeepsRows() {
        TableBinding binding = WaTalkModel.bindTable();
        // Rebuilds talk_talk_list as version 1 had it, keeping only columns whose sinceVersion is
        // at most 1. For example, a column marked since 3 is left out and must be added by the
        // upgrade.
        StringBuilder version1 = new StringBuilder("CREATE TABLE talk_talk_list (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo column : binding.getColumns()) {
            if (column.getSinceVersion() <= 1) version1.append(", ").append(column.getDefinition());
        }
        // getDatabasePath is where the app keeps its databases, so the base named "upgrade.db"
        // below opens this same file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("upgrade.db"), null);
        old.execSQL(version1.append(")").toString());
        old.execSQL("INSERT INTO talk_talk_list (mRoomId, mName) VALUES ('r1', 'kept')");
        // Stores SQLite's user_version as 1, so opening the file at version 3 finds an older
        // schema.
        old.setVersion(1);
        // Closed before the manager opens the same file.
        old.close();
        SqliteDatabaseBase base = new SqliteDatabaseBase("upgrade.db", 3);
        base.addTable(binding);
        base.addTable(WaShareHistoryModel.bindTable());
        SqliteManager.getInstance().register(base);
        SqliteManager.getInstance().init(app);

        // A null selection reads every row; exactly one row means the old row survived and no row
        // was added.
        List list = LeSqliteEntityNew.query(WaTalkModel.class, null, 0);
        assertEquals(1, list.size());
        WaTalkModel room = (WaTalkModel) list.get(0);
        assertEquals("kept", room.mName);
        room.mRemarkName = "since 3";
        room.mJoined = true;
        // If a field's column was missing from version 1, this update and the read-back only pass
        // once the upgrade has added that column.
        assertEquals(1, LeSqliteEntityNew.update(room));
        WaTalkModel back = (WaTalkModel) LeSqliteEntityNew.query(WaTalkModel.class, null, 0).get(0);
        assertEquals("since 3", back.mRemarkName);
        assertTrue(back.mJoined);
        // WaShareHistoryModel had no table in the version 1 file, so a positive row id shows the
        // table was created.
        assertTrue("a table new in this version is created", LeSqliteEntityNew.insert(new WaShareHistoryModel()) > 0);
    }

    @Test
    public void aUniqueColumnRefusesARepeatedValue() {
        TalkDatabase.init(app);
        WaMediaDataEntity first = new WaMediaDataEntity();
        // The apostrophe checks that a quote inside the value goes through both the insert and the
        // lookup.
        first.mUrl = "https://v.example/it's";
        first.mImgUrl = "first.jpg";
        assertTrue(LeSqliteEntityNew.insert(first) > 0);
        WaMediaDataEntity again = new WaMediaDataEntity();
        again.mUrl = first.mUrl;
        again.mImgUrl = "second.jpg";
        // -1 is the refused insert, and the model's mDbId keeps -1 rather than taking a row id.
        assertEquals(-1, LeSqliteEntityNew.insert(again));
        assertEquals(-1, again.mDbId);
        List found = WaMediaDataEntity.queryByUrl(first.mUrl);
        assertEquals(1, found.size());
        // The stored row is still the first one, so the refused insert replaced nothing.
        assertEquals("first.jpg", ((WaMediaDataEntity) found.get(0)).mImgUrl);
    }

    @Test
    public void lookupsGoByColumnIndexAndInsertIfNotExistKeepsOneRow() {
        TalkDatabase.init(app);
        WaTopicFlowModel model = new WaTopicFlowModel();
        model.mName = "topic 'a'";
        model.mId = 42;
        WaTopicFlowModel.insertIfNotExist(model);
        // mDbId leaves -1 once the asynchronous insert has stored the model.
        assertTrue(TestSupport.waitUntil(() -> model.mDbId != -1, 10000));
        WaTopicFlowModel twin = new WaTopicFlowModel();
        twin.mName = model.mName;
        // twin shares the name but not mId. The checks below expect no second row for it, with its
        // mDbId left at -1.
        WaTopicFlowModel.insertIfNotExist(twin);

        List<WaTopicFlowModel> got = new ArrayList<>();
        WaTopicFlowModel.requestModel(model.mName, got::add);
        assertTrue(TestSupport.waitUntil(() -> !got.isEmpty(), 10000));
        // The mId read back comes from the stored row, which only the first model had.
        assertEquals(42, got.get(0).mId);
        assertEquals(1, LeSqliteEntityNew.query(WaTopicFlowModel.class, null, 0).size());
        assertEquals(-1, twin.mDbId);
    }

    @Test
    public void aQueryThatCannotRunAnswersNull() {
        TalkDatabase.init(app);
        // A selection on a column that does not exist yields null instead of an exception.
        assertNull(DbQuery.query(WaTopicFlowModel.class, "noSuchColumn = 'x'", null, null, false, 0));
        List<Object> got = new ArrayList<>();
        WaMediaDataEntity.queryBySource("https://nowhere.example/none", got::add);
        // The callback is handed null, which still counts as one list entry.
        assertTrue(TestSupport.waitUntil(() -> !got.isEmpty(), 10000));
        assertNull(got.get(0));
    }

    @Test
    public void aRoomsHistoryIsItsNewestFortyAndARepeatedMessageKeepsItsRow() {
        TalkDatabase.init(app);
        // Whole seconds are added to a fixed millisecond base so that each run gets its own room
        // and message ids. For example, nextInt returning 123 gives 1_600_000_123_000.
        long base = 1_600_000_000_000L + new java.util.Random().nextInt(1_000_000) * 1000L;
        String room = "room-" + base;
        for (int i = 0; i < 45; i++) {
            WaLabChatModel chat = new WaLabChatModel();
            // Only the last of the 45 messages goes to another room, which leaves 44 in this room.
            chat.mRoom = i == 44 ? "other-" + base : room;
            chat.mCreateTime = base + i;
            chat.mMessageId = base + i;
            chat.genMessageKey();
            LeSqliteEntityNew.insert(chat);
        }
        AtomicReference<List> history = new AtomicReference<>();
        WaLabChatModel.queryHistory(room, base + 100, history::set);
        assertTrue(TestSupport.waitUntil(() -> history.get() != null, 10000));
        // The 44 messages are cut to the newest forty, newest first: index 0 is base+43 and index
        // 39 is base+4, so base+0 to base+3 are dropped.
        assertEquals(40, history.get().size());
        assertEquals(base + 43, ((WaLabChatModel) history.get().get(0)).mCreateTime);
        assertEquals(base + 4, ((WaLabChatModel) history.get().get(39)).mCreateTime);

        WaLabChatModel repeat = new WaLabChatModel();
        repeat.mRoom = room;
        // The repeat reuses the id of base+3, a message that is stored but older than the forty
        // shown.
        repeat.mMessageId = base + 3;
        repeat.setStateModel(new WaChatStateModel());
        WaLabChatModel.insertFetchAndKeepTransient(repeat);
        assertTrue(TestSupport.waitUntil(() -> repeat.mDbId != -1, 10000));
        // The lookup expects the key that genMessageKey built for base+3 to read as that number.
        List same = LeSqliteEntityNew.query(WaLabChatModel.class, "mMessageKey = '" + (base + 3) + "'", 0);
        assertEquals(1, same.size());
        assertEquals(((WaLabChatModel) same.get(0)).mDbId, repeat.mDbId);
    }
}
