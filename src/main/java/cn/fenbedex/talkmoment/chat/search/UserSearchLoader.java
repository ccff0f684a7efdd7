/*
 * Paged loader for user search: each page request calls SearchApi.searchUsers with the current
 * keyword, 10 users per page and the loader's offset.
 */
package cn.fenbedex.talkmoment.chat.search;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

import java.util.ArrayList;

import unnamed.PageFetcher;
import unnamed.PagedLoader;

public class UserSearchLoader extends PagedLoader<WaUserInfoModel> {
    private String keyword = "";

    public UserSearchLoader() {
        setDataSource(new PageFetcher<WaUserInfoModel>() {
            @Override
            public void fetchPage(long offset, ResultCallback<ArrayList<WaUserInfoModel>> callback) {
                // This page size of 10 matches the end-of-list check in UserSearchView.onData.
                SearchApi.searchUsers(keyword, 10, callback, offset);
            }

            @Override
            public boolean tryFetch(long pageToken, ResultCallback<ArrayList<WaUserInfoModel>> callback) {
                return false;
            }

            @Override
            public boolean isAscending() {
                return false;
            }
        });
    }

    public void setKeyword(String keyword) {
        // Reset runs before the keyword is stored and load after, so the first request uses the
        // new keyword.
        reset();
        this.keyword = keyword;
        load();
    }
}
