/*
 * Wraps a points-center HTTP service and keeps an in-memory list of rank prizes in the one shared
 * instance that getInstance returns. Each request method builds its URL from the service base
 * address plus a user id taken from AppSettings or UserManager. It sends the request through
 * ApiClient, as a GET or as a POST with a JSON body, then parses the response text with ClickGuard
 * and passes the outcome to the caller's callback from inside ApiClient's callback. Most methods
 * report failures to their callback as null, while fetchFee and fetchBeanStatus make no call at
 * all on failure. setRanks or addRank fill the rank list, and getTotalScore and findRankByTopic
 * read it.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.ConfigItem;
import unnamed.UserManager;

public class PointsCenterApi {
    /**
     * Receives the three results of fetchBeanStatus, which calls onLevelStatuses, then
     * onTotalBean, then onTotalScore. That method calls none of them when the request or the parse
     * fails.
     */
    public interface BeanStatusCallback {
        void onTotalBean(int bean);
        void onTotalScore(int score);
        void onLevelStatuses(ArrayList<ChatBeanModel> beans);
    }

    private static final String API_BASE_URL = "https://api.service.example";

    /**
     * Volatile, so the double-checked locking in getInstance does not let another thread see the
     * reference before the constructor's writes are visible.
     */
    static volatile PointsCenterApi instance;

    /**
     * Stays null until setRanks, addRank or getRanks creates or sets it. getRanks replaces null
     * with an empty list, so callers of getRanks never receive null.
     */
    private List<PrizeItem> ranks;

    /**
     * URLs ending in "uid=" get the user id appended directly. The ones without a query string are
     * POST targets that take a JSON body.
     */
    private String feeUrl = API_BASE_URL + "/points_center/user/fee/get?uid=";
    private String drawChanceUrl = API_BASE_URL + "/points_center/user/check/draw/chance?uid=";
    private String phoneDrawFeeUrl = API_BASE_URL + "/points_center/user/draw/phone/fee?uid=";
    private String exchangePhoneFeeUrl = API_BASE_URL + "/points_center/user/exchange/phone/fee";
    private String unlockLevelUrl = API_BASE_URL + "/points_center/user/bean/level/unlock?uid=";
    private String beansStatusUrl = API_BASE_URL + "/points_center/user/beans/status/get?uid=";

    /**
     * String.format fills these in order: the type for %s, then the user id for %d, so %d needs an
     * integral user id or format throws.
     */
    private String prizeListByTypeUrl = API_BASE_URL + "/points_center/user/prize/list/by/type?version=3&type=%s&uid=%d";
    private String prizeGenerateUrl   = API_BASE_URL + "/points_center/user/prize/generate";
    private String prizeByUidUrl      = API_BASE_URL + "/points_center/user/prize/get/by/uid?uid=";
    /**
     * Both by-name templates take the user id first and then the name, which fetchPrizeByName and
     * deletePrizeByName pass through encodeParam.
     */
    private String prizeByNameUrl     = API_BASE_URL + "/points_center/user/prize/get/by/name?uid=%d&name=%s";
    private String prizeDeleteByNameUrl = API_BASE_URL + "/points_center/user/prize/del/by/name?uid=%d&name=%s";
    private String prizeExchangeUrl   = API_BASE_URL + "/points_center/user/prize/exchange";
    private String prizeListUrl       = API_BASE_URL + "/points_center/user/prize/list?uid=";
    private String prizeNotifyUrl     = API_BASE_URL + "/points_center/user/prize/list/notifycation?uid=";
    private String prizeClaimUrl      = API_BASE_URL + "/points_center/user/prize/claim";
    private String prizeAssetUrl      = API_BASE_URL + "/points_center/user/prize/asset/get?uid=";
    private String prizeUpgradeUrl    = API_BASE_URL + "/points_center/user/prize/upgrade/pack";
    /**
     * A string ConfigItem under the key congratulation_prize with an empty default. The setter and
     * getter below only read and write through it.
     */
    private ConfigItem congratulationPrize = new ConfigItem(ValueType.STRING, "congratulation_prize", "");

    /**
     * The outer null check skips the lock once the instance exists. The inner check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static PointsCenterApi getInstance() {
        if (instance == null) {
            synchronized (PointsCenterApi.class) {
                if (instance == null) {
                    instance = new PointsCenterApi();
                }
            }
        }

        return instance;
    }

    /**
     * URL-encodes a query value as UTF-8, so "a b&c" becomes "a+b%26c". Every Java runtime must
     * support UTF-8, so the catch branch that returns the raw value is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Keeps the caller's list object itself, so later addRank calls add to that same list.
     */
    public void setRanks(List<PrizeItem> prizeItems) {
        this.ranks = prizeItems;
    }

    public void setCongratulationPrize(String prize2String) {
        this.congratulationPrize.setValue(prize2String);
    }

    public String getCongratulationPrize() {
        return this.congratulationPrize.getString();
    }

    /**
     * Appends without checking for an existing entry with the same topic, so duplicates are kept
     * and each one counts in getTotalScore.
     */
    public void addRank(PrizeItem prize) {
        if (ranks == null) {
            ranks = new ArrayList<>();
        }

        ranks.add(prize);
    }

    public List<PrizeItem> getRanks() {
        if (ranks == null) {
            ranks = new ArrayList<>();
        }
        return ranks;
    }

    /**
     * Sums score over prizes whose count is above zero. For example, prizes (count 2, score 10)
     * and (count 0, score 5) give 10. An unset or empty list gives 0, and reading it through
     * getRanks creates the empty list as a side effect.
     */
    public int getTotalScore() {
        int totalScore = 0;

        for (PrizeItem rankPrize : getRanks()) {
            if (rankPrize.count > 0) {
                totalScore += rankPrize.score;
            }
        }

        return totalScore;
    }

    /**
     * Returns the first prize whose topic equals the argument, or null when the list is unset,
     * empty or has no match. Unlike getRanks, it does not create the list.
     */
    public PrizeItem findRankByTopic(String topic) {
        if (ranks != null && ranks.size() > 0) {
            for (PrizeItem rankPrize : ranks) {
                if (rankPrize.topic.equals(topic)) {
                    return rankPrize;
                }
            }
        }

        return null;
    }

    /**
     * Reads the fee for the AppSettings uid and passes it to the callback as a double; optDouble
     * yields NaN when the key is missing. On a network error, a null body or JSON that does not
     * parse, the callback is never called.
     */
    public void fetchFee(final ResultCallback callback) {
        final String url = feeUrl + AppSettings.getUid();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    return;
                }

                JSONObject feeJson = ClickGuard.parseObject(result);
                if (feeJson == null) {
                    return;
                }

                double fee = feeJson.optDouble("fee");
                callback.onResult(fee);
            }
        });
    }

    /**
     * Posts a phone-fee exchange whose body carries a signature hashed from the same values it
     * sends.
     */
    public void exchangePhoneFee(String phoneNumb, int feeValue, final ResultCallback callback) {
        final int uid = AppSettings.getUid();
        // The amount is scaled by 1000 before it is sent and signed, so feeValue 5 goes out as
        // charge 5000. A feeValue above 2147483 overflows int.
        final int fee = feeValue * 1000;

        // The signed text is a fixed prefix followed by uid, the scaled fee and the phone as
        // decimal text. For example, uid 42, fee 5000 and phone p give prefix + "425000" + p. Any
        // change to these three body values must be matched here.
        String sign = ClickGuard.hash("SIGN_SALT_PLACEHOLDER" + uid + fee + phoneNumb.toString());

        JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("uid", uid);
            requestJSON.put("charge", fee);
            requestJSON.put("phone", phoneNumb);
            requestJSON.put("sign", sign);
            requestJSON.put("version", DeviceInfo.getVersionCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is sent even if a put above threw, carrying whatever fields were set before
        // the exception.
        ApiClient.post(exchangePhoneFeeUrl, requestJSON.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                // Transport failures and null bodies are reported as null. Otherwise the parsed
                // JSONObject is passed on without a null check.
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);
            }
        });
    }

    /**
     * Fetches bean totals and per-level states for the AppSettings uid and turns each level_status
     * element into a ChatBeanModel.
     */
    public void fetchBeanStatus(final BeanStatusCallback callback) {
        final String url = beansStatusUrl + AppSettings.getUid();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    return;
                }

                JSONObject resultJson =
                        ClickGuard.parseObject(result);
                if (resultJson == null)
                    return;

                int totalBean = resultJson.optInt("total_bean");
                int totalScore = resultJson.optInt("total_score");
                JSONArray statusJson = resultJson.optJSONArray("level_status");

                ArrayList<ChatBeanModel> wBeans = new ArrayList<>();
                // Because the null check sits in the loop condition, a missing level_status yields
                // an empty list instead of an exception, and the callbacks still fire.
                for (int i = 0; statusJson != null && i < statusJson.length(); i++) {
                    ChatBeanModel beanModel = new ChatBeanModel();
                    // Every model gets the same overall total_score as its progress, so each level
                    // can be compared against its own threshold.
                    beanModel.setProgress(totalScore);

                    try {
                        JSONObject levelJson = (JSONObject) statusJson.get(i);
                        int level = levelJson.optInt("level");
                        int min_total_score = levelJson.optInt("min_total_score");
                        int reward_bean = levelJson.optInt("reward_bean");
                        int state = levelJson.optInt("state");
                        // Field mapping: level goes to the id, min_total_score to the experience
                        // threshold, reward_bean to setLevel, and state to the state.
                        beanModel.setId(level);
                        beanModel.setExpThreshold(min_total_score);
                        beanModel.setLevel( reward_bean);
                        beanModel.setState(state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The model is added even when the reads above threw, so the output holds one
                    // model per array element, in array order.
                    wBeans.add(beanModel);
                }
                // The list is delivered before the two totals. A receiver that combines them must
                // wait for onTotalScore.
                callback.onLevelStatuses(wBeans);
                callback.onTotalBean(totalBean);
                callback.onTotalScore(totalScore);
            }
        });
    }

    /**
     * Lists prizes of one type for the UserManager user id. The callback gets null on a transport
     * failure.
     */
    public void fetchPrizeListByType(String type,  final ResultCallback callback) {
        final String url = String.format(prizeListByTypeUrl, type, UserManager.getInstance().getUserId());
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJSON = ClickGuard.parseObject(result);

                callback.onResult(resultJSON);
            }
        });
    }

    /**
     * Posts the caller's JSON body as given; it is not changed or signed here. Failures follow the
     * same null-on-failure rule as exchangePhoneFee.
     */
    public void generatePrize(JSONObject requestJSON, final ResultCallback callback) {
        ApiClient.post(prizeGenerateUrl, requestJSON.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);

            }
        });
    }

    /**
     * Same request and result pattern as generatePrize, sent to the exchange endpoint.
     */
    public void exchangePrize(JSONObject requestJSON, final ResultCallback callback) {
        ApiClient.post(prizeExchangeUrl, requestJSON.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);

            }
        });
    }

    /**
     * Same request and result pattern as generatePrize, sent to the claim endpoint.
     */
    public void claimPrize(JSONObject requestJSON, final ResultCallback callback) {
        ApiClient.post(prizeClaimUrl, requestJSON.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);

            }
        });
    }

    /**
     * Fetches the prizes for the UserManager user id and passes on the response's list array, not
     * the whole object.
     */
    public void fetchPrizesByUid(final ResultCallback callback) {
        final String url = prizeByUidUrl + UserManager.getInstance().getUserId();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                try {
                    if (ex != null || result == null) {
                        callback.onResult(null);
                        return;
                    }

                    JSONObject resultJson = ClickGuard.parseObject(result);
                    if (resultJson == null) {
                        callback.onResult(null);
                        return;
                    }

                    // getJSONArray throws when list is missing or is not an array. The catch below
                    // turns that into a null result, so every failure path reports null.
                    JSONArray prizesArray = resultJson.getJSONArray("list");

                    callback.onResult(prizesArray);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    callback.onResult(null);
                }
            }
        });
    }

    /**
     * Fetches draw info for the AppSettings uid and passes on the parsed object, or null on a
     * transport failure.
     */
    public void fetchDrawInfo(final ResultCallback callback) {
        final String url = "https://api.service.example" + "/points_center/user/prize/get/draw/info?uid=" + AppSettings.getUid();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);
            }
        });
    }

    /**
     * The notification response is parsed as a JSON array rather than an object.
     */
    public void fetchPrizeNotifications(final ResultCallback callback) {
        final String url = prizeNotifyUrl + UserManager.getInstance().getUserId();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONArray resultJson = ClickGuard.parseArray(result);
                callback.onResult(resultJson);

            }
        });
    }

    /**
     * The name is URL-encoded before formatting, so a name containing spaces or & stays a single
     * query value.
     */
    public void fetchPrizeByName(String name, final ResultCallback callback) {
        final String url = String.format(prizeByNameUrl, UserManager.getInstance().getUserId(), encodeParam(name));
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);

            }
        });
    }

    /**
     * Uses GET and hands back the raw response text without parsing. Null means the request
     * failed.
     */
    public void deletePrizeByName(String name, final ResultCallback callback) {
        final String url = String.format(prizeDeleteByNameUrl, UserManager.getInstance().getUserId(), encodeParam(name));
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                callback.onResult(result);

            }
        });
    }

    /**
     * Fetches the prize asset for the UserManager user id. The callback gets the parsed object, or
     * null on a transport failure.
     */
    public void fetchPrizeAsset(final ResultCallback callback) {
        final String url = prizeAssetUrl + UserManager.getInstance().getUserId();
        ApiClient.get(url, new ApiClient.ResultCallback() {

            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);
            }
        });
    }

    /**
     * Posts the caller's body to the upgrade endpoint with the same result handling as
     * generatePrize.
     */
    public void upgradePrizePack(JSONObject requestJSON, final ResultCallback callback) {
        ApiClient.post(prizeUpgradeUrl, requestJSON.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception ex, String result) {
                if (ex != null || result == null) {
                    callback.onResult(null);
                    return;
                }

                JSONObject resultJson = ClickGuard.parseObject(result);
                callback.onResult(resultJson);

            }
        });
    }
}
