/*
 * Holds the sign-in endpoints behind a lazily created singleton, with each request keyed by
 * AppSettings.getUid(). loadSignInStatus turns the days array of the status response into
 * SignInDay objects and hands the list to the caller. signIn reports the bean change to
 * TalkUiManager and to the caller, then passes the parsed response to
 * FansGroupManager.handleScore. Both run asynchronously through ApiClient.get and report nothing
 * when the request fails or ClickGuard.parseObject returns null.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;

public class SignInManager {

    static SignInManager instance;

    private static String statusUrl = "https://api.example/points_center/user/daily/signin/status?uid="; // 签到状态url
    private static String checkSignInUrl = "https://api.example/points_center/user/check/daily/signin?uid=";  // 查询今天是否签到
    private static String signInUrl = "https://api.example/points_center/user/daily/signin?uid=";   // 签到url

    /**
     * The unsynchronized null test skips locking once the instance exists. The second test inside
     * the lock stops two threads from each building one.
     */
    public static SignInManager getInstance() {
        if (instance == null) {
            synchronized (SignInManager.class) {
                if (instance == null) {
                    instance = new SignInManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加载签到状态
     */
    public void loadSignInStatus(final ResultCallback callback){
        // The callback fires only when the request succeeds and the body parses to an object with
        // a days array. On failure it is never called.
        ApiClient.get(statusUrl + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String s) {
                if(e!=null || s==null){
                    return;
                }
                ArrayList<SignInDay> signInDays = new ArrayList<>();
                JSONObject o = ClickGuard.parseObject(s);
                if(o==null){
                    return;
                }
                JSONArray days = o.optJSONArray("days");
                if(days==null){
                    return;
                }
                try {
                    // A day is marked signed only when its state equals 1; any other value, or a
                    // missing one that optInt reads as 0, counts as not signed. If an entry is not
                    // an object the loop stops, and the callback still receives the days parsed
                    // before it.
                    for(int i=0;i<days.length();i++){
                        JSONObject day = days.getJSONObject(i);
                        int score = day.optInt("reward_energy_score");
                        int state = day.optInt("state");
                        boolean isSignIn = false;
                        if(state==1){
                            isSignIn = true;
                        }
                        SignInDay d = new SignInDay();
                        d.setSignedToday(isSignIn);
                        d.setEnergyScore(score);
                        signInDays.add(d);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                callback.onResult(signInDays);
            }
        });

    }

    /**
     * 签到操作
     */
    public void signIn(final ResultCallback<Integer> callback){
        ApiClient.get(signInUrl + AppSettings.getUid(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String s) {
                if(e!=null || s==null){

                    return;
                }
                JSONObject o = ClickGuard.parseObject(s);
                if(o==null){
                    return;
                }

                if(o!=null){
                    // The caller's callback fires only when the response has a beans object. For
                    // example, {beans:{total_bean_delta:5,total_bean:120}} notifies TalkUiManager
                    // with 5 and 120 and then passes 5 to the callback.
                    JSONObject beans = o.optJSONObject("beans");
                    if(beans!=null){
                        TalkUiManager.getInstance().notifySizeChanged(beans.optInt("total_bean_delta"), beans.optInt("total_bean"));
                        callback.onResult(beans.optInt("total_bean_delta"));
                    }
                }
                // Runs for every parsed response, with or without beans.
                FansGroupManager.getInstance().handleScore(o);
            }
        });
    }
}
