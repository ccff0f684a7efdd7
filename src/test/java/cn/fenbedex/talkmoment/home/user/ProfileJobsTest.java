package cn.fenbedex.talkmoment.home.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.activity;
import static unnamed.AccountJobsTest.click;
import static unnamed.AccountJobsTest.expect;
import static unnamed.AccountJobsTest.expectOnTop;
import static unnamed.AccountJobsTest.find;
import static unnamed.AccountJobsTest.findShown;
import static unnamed.AccountJobsTest.logInWithSmsCode;
import static unnamed.AccountJobsTest.newPhone;
import static unnamed.AccountJobsTest.shows;
import static unnamed.AccountJobsTest.start;
import static unnamed.AccountJobsTest.text;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.SlideDrawerLayout;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import unnamed.AccountJobsTest;
import unnamed.FansGroupView;
import unnamed.UserManager;

/** Own profile and settings, through Settings and the drawer, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** A new user logged in from the start-up prompt, on the drawer's settings page. */
    static void openSettings() {
        start();
        logInFromPrompt();
        openSettingsFromDrawer();
    }

    /** A new user logged in from the start-up prompt: 注册/登录, phone and SMS code, 注册/登录. Returns the phone. */
    public static String logInFromPrompt() {
        String phone = newPhone();
        logInWithSmsCode(phone);
        TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> false, 3000); // the log-in's toasts go
        return phone;
    }

    /** The drawer opened by its avatar button (top left of the group page). */
    public static void openDrawer() {
        SlideDrawerLayout drawer = (SlideDrawerLayout) find(v -> v instanceof SlideDrawerLayout);
        click((View) ReflectionHelpers.getField(find(v -> v instanceof FansGroupView.FansGroupLayout), "expandButton"));
        expect("the drawer open on top", () -> drawer.isOpen() && TestSupport.onTop(drawer));
    }

    /** The drawer, then its 设置: the shell's settings page. */
    public static void openSettingsFromDrawer() {
        openDrawer();
        click(text("设置"));
        expect("settings page on top", () -> TestSupport.onTop(FansGroupView.SettingsView.class));
    }

    /** The logged-in user as the server has them. */
    public static org.json.JSONObject me() throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("http://chatbot.api.example/user/app/get/user/by/uid?uid=" + AppSettings.getUid()).openConnection();
        connection.setRequestProperty("token", AppSettings.getToken());
        try (java.io.InputStream in = connection.getInputStream()) {
            return new org.json.JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("result");
        }
    }

    /** Settings -> 个人资料 (the profile page). */
    public static void openProfile() {
        openSettings();
        click(text("个人资料"));
        expectOnTop(UserProfileView.class);
    }

    /** The value view of a profile row (what the user taps to edit it). */
    public static View valueOf(String title) {
        ViewGroup row = (ViewGroup) text(title).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).hasOnClickListeners()) return row.getChildAt(i);
        }
        throw new AssertionError("no value in row " + title);
    }

    public static EditText editor() {
        return (EditText) find(v -> v instanceof EditText);
    }

    static String unique(String prefix) {
        return prefix + Long.toString(System.nanoTime() % 100000, 36);
    }

    @Test
    public void seeMySummaryInTheSideMenu() throws Exception {
        start();
        AccountJobsTest.putAwayLoginPrompt();
        openDrawer();
        assertTrue("logged-out menu", shows("点击登录"));
        click(text("点击登录")); // the header opens the login prompt
        logInFromPrompt();
        String name = unique("名");
        post("/profile/user/name/post", new org.json.JSONObject().put("name", name), AppSettings.getToken()); // named elsewhere
        // the menu reads the profile when the app starts (a second after its setup)
        activity.finish();
        start();
        openDrawer();
        expect("my name in the menu", () -> shows(name) && !shows("点击登录"));
    }

    /** The picker's grid answers with the picture chosen in it, and the picker closes. */
    public static void choosePicture(WaPictureSelectActivity picker) throws java.io.IOException {
        java.io.File photo = java.io.File.createTempFile("picture", ".jpg");
        java.nio.file.Files.write(photo.toPath(), "picture".repeat(100).getBytes());
        com.lzy.imagepicker.bean.ImageItem item = new com.lzy.imagepicker.bean.ImageItem();
        item.path = photo.getPath();
        java.util.ArrayList<com.lzy.imagepicker.bean.ImageItem> chosen = new java.util.ArrayList<>(java.util.Arrays.asList(item));
        Shadows.shadowOf(picker).receiveResult(Shadows.shadowOf(picker).getNextStartedActivityForResult().intent, 1004,
                new android.content.Intent().putExtra("extra_result_items", chosen));
        assertTrue("picker closed", picker.isFinishing());
    }

    /** The avatar row opens the picker; the picked picture is uploaded and becomes the avatar on the server and in the app. */
    @Test
    public void changeAvatar() throws Exception {
        openProfile();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(text("点击修改头像"));
        android.content.Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WaPictureSelectActivity.class.getName(), pick.getComponent().getClassName());
        choosePicture(org.robolectric.Robolectric.buildActivity(WaPictureSelectActivity.class, pick).setup().get());
        expect("uploaded avatar", () -> UserManager.getInstance().getAvatar().startsWith("https://image.cdn.example/"));
        String avatar = UserManager.getInstance().getAvatar();
        expect("avatar kept on the server", () -> {
            try {
                return avatar.equals(post("/user/app/get/user/by/uid", new org.json.JSONObject().put("uid", AppSettings.getUid()), AppSettings.getToken()).optString("avatar"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        expectOnTop(UserProfileView.class);
    }

    @Test
    public void editMyNickname() throws Exception {
        openProfile();
        String name = unique("昵");
        click(valueOf("昵称"));
        expectOnTop(EditText.class);
        editor().setText(name);
        click(text("保存"));
        assertTrue("new name shown on top", TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> TestSupport.onTop(text(name)), 15000));
        assertEquals(name, me().getString("name"));
    }

    @Test
    public void editMySignature() {
        openProfile();
        String signature = unique("签名");
        click(valueOf("简介"));
        expectOnTop(InputDialogView.class);
        editor().setText(signature);
        click(text("保存"));
        expect("new signature shown", () -> signature.equals(UserManager.getInstance().getProfile().getDescription()) && shows(signature));
        expectOnTop(UserProfileView.class);
    }

    @Test
    public void setGenderAndSchool() {
        openProfile();
        String gender = UserManager.getInstance().getProfile().getGender();
        click(text("女"));
        expect("gender saved", () -> !gender.equals(UserManager.getInstance().getProfile().getGender()));
        String school = unique("学校");
        click(valueOf("学校"));
        expectOnTop(InputDialogView.class);
        editor().setText(school);
        click(text("保存"));
        expect("school saved and shown", () -> school.equals(UserManager.getInstance().getProfile().getSchool()) && text(school) != null);
        expectOnTop(UserProfileView.class);
    }

    /** The friends switch of the privacy page, once the page has read the setting from the server. */
    static Switch friendsSwitch() {
        expect("privacy page read", () -> {
            View page = find(v -> v instanceof PrivacySettingsView);
            return page != null && (boolean) org.robolectric.util.ReflectionHelpers.getField(page, "allowFriendVisible");
        });
        return (Switch) ((ViewGroup) text("公开我的好友").getParent()).getChildAt(1);
    }

    /** The groups switch (公开我加入的圈子), once the page has read the setting from the server (my group's joined_visibility). */
    static Switch groupsSwitch() {
        expect("privacy page read my group", () -> {
            View page = find(v -> v instanceof PrivacySettingsView);
            return page != null && (boolean) org.robolectric.util.ReflectionHelpers.getField(page, "allowGroupVisible");
        });
        return (Switch) ((ViewGroup) text("公开我加入的圈子").getParent()).getChildAt(1);
    }

    @Test
    public void privacySwitchReachesTheServer() {
        start();
        logInFromPrompt();
        // no tap opens the app's own settings page (MineView's gear), the one with 隐私设置: the drawer's page drops it
        TalkUiManager.getInstance().showView(new SettingsView(activity));
        expectOnTop(SettingsView.class);
        click(text("隐私设置"));
        Switch friends = friendsSwitch();
        boolean was = friends.isChecked();
        friends.performClick();
        Switch groups = groupsSwitch();
        boolean groupsWere = groups.isChecked();
        groups.performClick();
        TestSupport.waitUntil(() -> false, 1000);
        // the page opened again reads the settings back from the server
        activity.onBackPressed();
        expect("settings on top again", () -> !TestSupport.onTop(PrivacySettingsView.class) && text("隐私设置") != null);
        click(text("隐私设置"));
        assertEquals(!was, friendsSwitch().isChecked());
        assertEquals(!groupsWere, groupsSwitch().isChecked());
    }

    @Test
    public void dataSaverAndDanmuSwitches() {
        openSettings();
        assertFalse(AppSettings.isFlux());
        assertTrue(AppSettings.isDanmuOn());
        Switch dataSaver = (Switch) ((ViewGroup) text("省流模式").getParent()).getChildAt(1);
        dataSaver.performClick();
        ((ViewGroup) text("弹幕功能").getParent()).getChildAt(1).performClick();
        assertTrue(AppSettings.isFlux());
        assertFalse(AppSettings.isDanmuOn());
        assertTrue("on, on top", TestSupport.onTop(dataSaver) && dataSaver.isShown() && dataSaver.isChecked());
        dataSaver.performClick();
        assertFalse(AppSettings.isFlux());
        assertTrue("off, on top", TestSupport.onTop(dataSaver) && dataSaver.isShown() && !dataSaver.isChecked());
    }

    /** Each row of 关于 opens its page from the app's assets, titled as the row. */
    @Test
    public void readAboutAndLegalPages() throws Exception {
        start();
        AccountJobsTest.putAwayLoginPrompt();
        openDrawer();
        click(text("关于TalkMoment"));
        String[][] rows = {{"用户协议", "userAgreement.html"}, {"隐私权声明", "privacyRight.html"},
                {"知识产权声明", "intellectualProperty.html"}, {"免责声明", "disclaimer.html"}};
        for (String[] row : rows) {
            expectOnTop(AboutView.class);
            click(text(row[0]));
            expectOnTop(WebView.class);
            WebView web = (WebView) findShown(v -> v instanceof WebView);
            assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().startsWith("file:///android_asset/" + row[1]));
            try (java.io.InputStream page = activity.getAssets().open(row[1])) {
                assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<h1>" + row[0] + "</h1>"));
            }
            activity.onBackPressed();
        }
    }

    /** Taps 生日 (a user's tap, after the 800 ms in which its debounced listener drops another), then in the picker on top its year,
     *  the given year in the list, and 确定. */
    static void pickBirthdayYear(int year) throws InterruptedException {
        cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.tap(valueOf("生日"));
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        expect("the date picker on top", () -> picker != null && picker.isShowing() && picker.getWindow().getDecorView().isShown());
        click(picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_date_picker_year));
        android.widget.ListView years = (android.widget.ListView)
                ((ViewGroup) picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_animator)).getChildAt(1);
        for (int i = 0; i < years.getChildCount(); i++) {
            View row = years.getChildAt(i);
            if (String.valueOf(year).contentEquals(((TextView) row).getText())) years.performItemClick(row, years.getPositionForView(row), 0);
        }
        click(picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok));
    }

    /** 生日 opens the date picker; a past date is saved and shown, a future one refused. */
    @Test
    public void setMyBirthday() throws Exception {
        openProfile();
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.YEAR, -1);
        pickBirthdayYear(day.get(java.util.Calendar.YEAR));
        String shown = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(day.getTime());
        expect("the birthday shown", () -> TestSupport.onTop(UserProfileView.class) && shows(shown));
        long saved = me().getLong("birthday");
        assertEquals(shown, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA).format(saved));
        pickBirthdayYear(day.get(java.util.Calendar.YEAR) + 2);
        expect("refused", () -> shows("生日不能大于当前日期"));
        assertEquals(saved, me().getLong("birthday"));
    }

    @Test
    public void openTheStore() {
        start();
        logInFromPrompt();
        openDrawer();
        View menu = text("菜单");
        View store = ((ViewGroup) menu.getParent()).getChildAt(2);
        click(store);
        expectOnTop(WebView.class);
        WebView web = (WebView) findShown(v -> v instanceof WebView);
        assertEquals("https://app.example/page/store.html", Shadows.shadowOf(web).getLastLoadedUrl());
    }

    /** Test data made on the server as a group's host would: a group with a topic of this name. */
    static void serverTopic(String text) throws Exception {
        String token = AppSettings.getToken();
        org.json.JSONObject group = post("/group/post", new org.json.JSONObject().put("name", unique("圈")), token);
        post("/group/topics/post/add", new org.json.JSONObject().put("group", group.getString("id")).put("text", text), token);
    }

    static org.json.JSONObject post(String path, org.json.JSONObject body, String token) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL("http://chatbot.api.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("token", token);
        connection.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.io.InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            if (new org.json.JSONObject(answer).optJSONObject("result") == null) throw new AssertionError(path + ": " + answer);
            return new org.json.JSONObject(answer).getJSONObject("result");
        }
    }

    @Test
    public void chooseMyInterests() throws Exception {
        openProfile();
        // a new user has no interests yet: the row asks for them
        expect("兴趣 row shows its hint", () -> TestSupport.onTop(text("点击设置兴趣")));
        String topic = unique("兴趣");
        serverTopic(topic);
        click(valueOf("兴趣"));
        expectOnTop(unnamed.InterestTagView.class);
        expect("topics", () -> find(v -> v instanceof TextView && "话题".contentEquals(((TextView) v).getText())) != null);
        click(text("话题"));
        expect("sub-topics", () -> text(topic) != null);
        click(text(topic));
        click(text("完成"));
        expect("taste kept", () -> UserManager.getInstance().getProfile().getTaste().stream().anyMatch(t -> topic.equals(t.title)));
        expectOnTop(UserProfileView.class);
    }

    /** A topic too long for one row gets a row of its own, and the topics after it start below it. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // text as wide as on a device
    public void aLongInterestKeepsItsOwnRow() throws Exception {
        openProfile();
        String topic = unique("长兴趣") + "很长的兴趣".repeat(6);
        String after = unique("兴趣");
        serverTopic(topic);
        serverTopic(after);
        click(valueOf("兴趣"));
        expectOnTop(unnamed.InterestTagView.class);
        expect("topics", () -> text("话题") != null);
        click(text("话题"));
        expect("sub-topics", () -> text(topic) != null && text(after) != null);
        View chip = (View) text(topic).getParent();
        assertTrue("the next topic below the long one", ((View) text(after).getParent()).getTop() >= chip.getBottom());
    }
}
