/*
 * Keeps the process-wide set of A/B test groups, pulls each group's assigned variant from the
 * server and pushes the local assignments back. The constructor registers two groups in
 * profileTasks and, depending on a stored flag, schedules fetchRemoteConfig. That fetch's callback
 * routes each returned key through updateTask to flip matching groups. uploadConfig serializes the
 * same profileTasks map, so whatever variant a group holds at that moment is what gets sent. Both
 * getters hand out the live maps rather than copies, so callers can change manager state directly.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.TalkUiManager;

/**
 * A/B测试配置管理器
 * 功能：负责A/B测试分组配置的获取与上传
 */
public class AbConfigManager {

    // 单例实例
    private static volatile AbConfigManager instance;

    // 未被使用的标志
    private boolean initialized = true;

    // 配置项（使用ConfigItem封装）
    private ConfigItem firstPostProfileFlag = new ConfigItem(ValueType.BOOLEAN, "is_first_post_profile2", true);
    private ConfigItem needUpdateProfileFlag = new ConfigItem(ValueType.BOOLEAN, "is_need_update_profile2", false);

    // 用于保存A/B测试分组的Map
    private Map<String, ABTestGroup> responseMap = new HashMap<>();

    // 用于保存A/B测试任务的Map
    private Map<String, ABTestGroup> profileTasks = new HashMap<>();

    // 空任务
    private ABTestGroup emptyTask = new ABTestGroup("empty_task_name");

    // 服务器测试任务
    private ABTestGroup serverTestTask;

    /**
     * 私有构造函数（单例模式）
     */
    private AbConfigManager() {
        // Each group is stored under the same string it was constructed with, and updateTask
        // matches server keys against these map keys.
        profileTasks.put("empty_task_name", emptyTask);

        // 初始化服务器测试任务
        serverTestTask = new ABTestGroup("server_test");
        profileTasks.put("server_test", serverTestTask);

        // 检查是否需要更新远程配置
        if (needUpdateProfileFlag.getBoolean()) {
            fetchRemoteConfig();
        } else {
            needUpdateProfileFlag.setValue(true);
        }
    }

    /**
     * 清空响应Map
     */
    public void clearResponses() {
        responseMap.clear();
    }

    /**
     * 获取响应Map
     */
    public Map<String, ABTestGroup> getResponses() {
        return responseMap;
    }

    /**
     * 获取A/B测试任务Map
     */
    public Map<String, ABTestGroup> getProfileTasks() {
        return profileTasks;
    }

    /**
     * 获取单例实例（双重检查锁定）
     */
    public static AbConfigManager getInstance() {
        if (instance == null) {
            synchronized (AbConfigManager.class) {
                if (instance == null) {
                    // Because the instance field is volatile, the second null check inside the
                    // lock sees a fully built manager, so only one is constructed.
                    instance = new AbConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取服务器测试任务的当前变体
     */
    public String getServerTestValue() {
        return serverTestTask.getVariant();
    }

    /**
     * 从服务器获取远程配置
     */
    public void fetchRemoteConfig() {
        // The request is deferred by 5000 units of TalkUiManager's delay instead of being sent
        // during construction, and the uid is read when the task runs, not when it is scheduled.
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                ApiClient.get("https://api.service.example/user/ab/config/get?uid=" + UserManager.getInstance().getUserId(), new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception exception, String result) {
                        // A network failure or an empty body leaves every group as it was, with no
                        // retry.
                        if (exception != null || result == null) {
                            return;
                        }

                        try {
                            JSONObject rootObject = new JSONObject(result);
                            // Expects {"result":{"profile":{key:variant,...}}}; a missing level
                            // throws and is swallowed below, and keys processed before a failure
                            // stay applied.
                            JSONObject jsonObject = rootObject.getJSONObject("result").getJSONObject("profile");

                            Iterator<String> it = jsonObject.keys();
                            while (it.hasNext()) {
                                String key = it.next();
                                String value = jsonObject.getString(key);
                                updateTask(key, value);
                            }
                        } catch (Exception e) {
                            // 忽略解析异常
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * 上传当前配置到服务器
     */
    public void uploadConfig() {
        try {
            JSONObject object = new JSONObject();
            object.put("uid", UserManager.getInstance().getUserId());

            JSONObject profile = new JSONObject();
            for (String key : profileTasks.keySet()) {
                ABTestGroup group = profileTasks.get(key);
                // The JSON key is the group's own getGroupKey(), not the map key, so if two groups
                // share a group key only the later-iterated variant is kept.
                profile.put(group.getGroupKey(), group.getVariant());
            }

            object.put("profile", profile);
            object.put("version_code", DeviceInfo.getVersionCode());
            object.put("version", DeviceInfo.getVersionName());
            Logger2.log("zxm", object.toString());

            // Sent once with a null callback, so the upload result is not observed here.
            ApiClient.postNoRetry("https://api.service.example/user/ab/config/put", object.toString(), null);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 更新任务配置
     * @param key 任务key
     * @param variant 变体值
     */
    private void updateTask(String key, String variant) {
        Set<String> keys = profileTasks.keySet();
        for (String name : keys) {
            ABTestGroup group = profileTasks.get(name);
            // A group changes only when its map key equals the server key and its variant differs,
            // and then toggleVariant is called exactly once; unknown keys are ignored. For
            // example, server_test holding "A" with a server value of "B" gets one toggle.
            if (name.equals(key) && !variant.equals(group.getVariant())) {
                group.toggleVariant();
            }
        }
    }
}
