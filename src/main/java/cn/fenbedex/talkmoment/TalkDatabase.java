/*
 * Sets up the app's SQLite database through SqliteManager. init registers a TalkDatabaseConfig,
 * which names the talkmoment.db file at version 18 and lists six model tables, and then
 * initializes the manager with the context.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.sqlite.SqliteDatabaseBase;
import cn.fenbedex.corelib.core.sqlite.SqliteListener;
import cn.fenbedex.corelib.core.sqlite.SqliteManager;
import cn.fenbedex.talkmoment.card_feature.flow.WaTopicFlowModel;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.data.WaStarModel;
import cn.fenbedex.talkmoment.framework.media.WaMediaDataEntity;
import cn.fenbedex.talkmoment.framework.share.WaShareHistoryModel;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

public class TalkDatabase extends AppContextHolder {

    public static void init(Context context) {
        // Registration comes first so the config is already known when SqliteManager.init runs.
        registerConfig();
        SqliteManager.getInstance().init(context);
    }

    private static void registerConfig(){
        SqliteManager.getInstance().register(new TalkDatabaseConfig());
    }

    public static class TalkDatabaseConfig extends SqliteDatabaseBase {
        public TalkDatabaseConfig() {
            super("talkmoment.db", 18);

            setListener(new SqliteListener() {
                @Override
                public void onEvent() {

                }
            });

            // Tables are added in the constructor, so every new config carries all six.
            registerTables();
        }

        private void registerTables() {
            addTable(WaMediaDataEntity.bindTable());
            addTable(WaTopicFlowModel.bindTable());
            addTable(WaTalkModel.bindTable());
            addTable(WaLabChatModel.bindTable());
            addTable(WaStarModel.bindTable());
            addTable(WaShareHistoryModel.bindTable());
        }
    }
}
