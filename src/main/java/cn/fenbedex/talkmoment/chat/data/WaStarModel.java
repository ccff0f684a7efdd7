/*
 * Stores star marks on chat messages in the "chat_star" table through the LeSqliteEntityNew
 * helpers. Time, message id and star flag are persisted under column indices 1 to 3, and the
 * get…Column helpers look them up by those same numbers, so the annotations and the helpers must
 * change together. updateOrInsertStar queries first so that the message id acts as the key, and
 * queryStar fetches a page of starred rows filtered against a time value. Both run asynchronously
 * and report through callbacks. mType and mData are not marked Persisted.
 */
package cn.fenbedex.talkmoment.chat.data;

import android.database.sqlite.SQLiteDatabase;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.sqlite.ColumnIndex;
import cn.fenbedex.corelib.core.sqlite.LeSqliteEntityNew;
import cn.fenbedex.corelib.core.sqlite.Persisted;
import cn.fenbedex.corelib.core.sqlite.TableBinding;
import cn.fenbedex.corelib.core.sqlite.ColumnInfo;
import cn.fenbedex.corelib.core.sqlite.DbQuery;
import cn.fenbedex.corelib.core.sqlite.TableListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WaStarModel extends LeSqliteEntityNew {
     @Persisted
     @ColumnIndex(index = 1)
     public long mTime;
     @Persisted
     @ColumnIndex(index = 2)
     public long mMessageId;
     @Persisted
     @ColumnIndex(index = 3)
     public boolean mIsStar;

     public String mType;
     public String mData = "";

     /**
      * The create and upgrade hooks are empty, so the binding adds no custom schema steps.
      */
     public static TableBinding bindTable() {
          return new TableBinding(WaStarModel.class, "chat_star", new TableListener() {
               @Override
               public void onCreate(SQLiteDatabase db) {

               }

               @Override
               public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

               }

               @Override
               public void onTableUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, TableBinding table) {

               }
          });
     }

     protected static ColumnInfo getStarColumn() {
          return getColumn(WaStarModel.class, 3);
     }

     protected static ColumnInfo getTimeColumn() {
          return getColumn(WaStarModel.class, 1);
     }

     protected static ColumnInfo getMessageColumn() {
          return getColumn(WaStarModel.class, 2);
     }

     public static void updateOrInsertStar(final WaStarModel star) {
          // Asks for at most one row with the same message id, ordered by the time column.
          queryAsync(WaStarModel.class,
                  equalSelection(getMessageColumn(), star.mMessageId),
                  getTimeColumn(),
                  false, 1, new DbQuery.Callback() {
                       @Override
                       public void onQueryResult(List list) {
                            if (list == null || list.isEmpty()) {
                                 WaStarModel.insert(star);
                            } else {
                                 WaStarModel result = (WaStarModel) list.get(0);
                                 // Copying the found row's mDbId onto star makes update overwrite
                                 // that row instead of adding a second one for the same message.
                                 star.mDbId = result.mDbId;
                                 update(star);
                            }
                       }
                  });
     }

     public static void queryStar(long time, final ResultCallback<List> callback) {
          // Combines a star = true filter with a lessSelection on the time column, and the query
          // below returns at most 20 rows.
          String s0 = equalSelection(getStarColumn(), true);
          String s1 = lessSelection(getTimeColumn(), time);
          queryAsync(WaStarModel.class,
                  s0 + " AND " + s1,
                  getTimeColumn(), false, 20, new DbQuery.Callback() {
                       @Override
                       public void onQueryResult(List list) {
                            if (callback != null) {
                                 // A null or empty result becomes a new empty list, so the
                                 // callback never receives null; with a null callback the query
                                 // still runs and its result is dropped.
                                 if (list == null || list.isEmpty()) {
                                      callback.onResult(new ArrayList());
                                 } else {
                                      // Sorts the list in place by ascending mTime, whatever order
                                      // the database returned, so the callback gets the oldest row
                                      // first; Collections.sort keeps equal times in their
                                      // original order.
                                      Collections.sort(list, new Comparator<WaStarModel>() {
                                           @Override
                                           public int compare(WaStarModel a, WaStarModel b) {
                                                return compareByTime(a, b);
                                           }

                                           public int compareByTime(WaStarModel star1, WaStarModel star2) {
                                                // Comparing longs directly avoids the overflow that
                                                // subtracting two times and casting to int could
                                                // cause.
                                                return star1.mTime < star2.mTime ? -1 : (star1.mTime == star2.mTime ? 0 : 1);
                                           }
                                      });
                                      callback.onResult(list);
                                 }
                            }
                       }
                  });
     }

}
