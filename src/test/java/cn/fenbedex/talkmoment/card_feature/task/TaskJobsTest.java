package cn.fenbedex.talkmoment.card_feature.task;

import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.WAIT;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.field;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.findTextContaining;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.login;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.pass;
import static cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.framework.share.ShareJobsTest;
import cn.fenbedex.talkmoment.home.user.UserProfileView;
import cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest;
import cn.fenbedex.talkmoment.home.user.ugc.CreateJobsTest;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.AccountJobsTest;
import unnamed.ActionCallbacks;
import unnamed.ConfirmDialog;
import unnamed.LotteryView;
import unnamed.PhoneRechargeView;
import unnamed.PrizeExchangeView;
import unnamed.ShardBagView;
import unnamed.UserManager;

/** The task center, the prize wheel, the shard bag and phone credit, opened as the drawer's buttons open them. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
    WaMainActivity activity;

    @Before
    public void start() {
        activity = ProgramStart.launch();
        CreateJobsTest.freshClock();
    }

    View screen() {
        return activity.getWindow().getDecorView();
    }

    /** The drawer's 任务中心 signs the user in for the day and lists the newcomer, advanced and daily tasks;
     *  the user sets a nickname from its row (去设置), comes back and claims the row's beans (领聊豆). */
    @Test
    public void taskCenterListsTasksAndPaysANewcomerTask() throws Exception {
        AccountJobsTest.logInWithSmsCode(activity, AccountJobsTest.newPhone());
        PostJobsTest.tap(field(field(find(screen(), unnamed.FansGroupView.class), "mainLayout"), "expandButton"));   // opens the drawer
        assertTrue(waitFor(screen(), () -> AccountJobsTest.text("任务中心") != null));
        PostJobsTest.tap((View) AccountJobsTest.text("任务中心").getParent());
        assertTrue("sign-in banner", waitFor(screen(), () -> findTextContaining(TestSupport.top(), "已签到1天") != null));
        PostJobsTest.tap(findText(TestSupport.top(), "确认"));   // the banner's 确认 takes it off the screen
        assertTrue("banner gone, task centre on top with its tasks", waitFor(screen(), () -> findTextContaining(screen(), "已签到1天") == null
                && TestSupport.onTop(TaskCenterView.class)
                && row("设置昵称", "去设置") != null && row("第一个原创帖子", "去发布") != null && row("优质帖子", "去发布") != null));
        assertTrue("signed in today", ShareJobsTest.serverGet("/points_center/user/daily/signin/status").optBoolean("signed"));

        PostJobsTest.tap(findText(row("设置昵称", "去设置"), "去设置"));
        assertTrue("profile on top", waitFor(screen(), () -> TestSupport.onTop(UserProfileView.class)));
        ViewGroup nicknameRow = (ViewGroup) findText(TestSupport.top(), "昵称").getParent();
        PostJobsTest.tap(nicknameRow.getChildAt(1));   // the row's value opens the nickname editor
        assertTrue("editor on top", waitFor(screen(), () -> findText(TestSupport.top(), "编辑昵称") != null));
        View editor = (View) findText(TestSupport.top(), "编辑昵称").getParent().getParent();
        String name = "昵" + System.nanoTime() % 100000;
        find(editor, EditText.class).setText(name);
        PostJobsTest.tap(findText(editor, "保存"));
        assertTrue("named", waitFor(screen(), () -> name.equals(UserManager.getInstance().getDisplayName())));
        assertTrue("profile on top again", waitFor(screen(), () -> TestSupport.onTop(UserProfileView.class)));
        activity.onBackPressed();   // back from the profile to the task centre
        assertTrue("reward offered", waitFor(screen(), () -> row("设置昵称", "领聊豆") != null));
        PostJobsTest.tap(findText(row("设置昵称", "领聊豆"), "领聊豆"));
        assertTrue("beans claimed", waitFor(screen(), () -> row("设置昵称", null) == null && findText(TestSupport.top(), "23") != null));   // 5 signing in, 18 the task
        assertTrue(ShareJobsTest.serverGet("/group/task/newcommer/status/get").toString().contains("{\"name\":\"nickname_task\",\"beans\":18,\"status\":2}"));
    }

    /** The task centre's shown row titled so, with this button (any when null). */
    View row(String title, String button) {
        View t = findText(TestSupport.top(), title);
        while (t != null && !(t instanceof TaskActionItemView)) t = (View) t.getParent();
        return t == null || button == null || findText(t, button) != null ? t : null;
    }

    /** The prize wheel as the drawer's 抽奖中心 opens it, once its state has loaded. */
    LotteryView openLottery() {
        LotteryView lottery = new LotteryView(activity, 0);
        TalkUiManager.getInstance().showViewWithListener(lottery, new ActionCallbacks.ActionCallback());
        pass(screen(), 1000);
        return lottery;
    }

    /** Taps the wheel's centre (slot 0) and confirms the dialog on top that reads so. */
    void tapWheel(LotteryView lottery, String ask) {
        // Robolectric's ViewAnimator shadow divides by the child count in showNext; on a device the
        // winners ticker of a new server's empty list just stays still. One blank row keeps it so here.
        android.widget.ViewFlipper flipper = field(lottery, "winnerFlipper");
        if (flipper.getChildCount() == 0) flipper.addView(new View(flipper.getContext()));
        Object wheel = field(lottery, "prizeWheel");
        ((unnamed.WheelView.PrizeClickListener) field(wheel, "prizeClickListener")).onPrizeClick(0, "");
        pass(screen(), 400);
        View text = findText(TestSupport.top(), ask);
        assertNotNull(ask + " on top", text);
        View dialog = text;
        while (!(dialog instanceof ConfirmDialog)) dialog = (View) dialog.getParent();
        ((ConfirmDialog) dialog).getActionButton().performClick();
    }

    /** Taps the wheel's centre (slot 0) and confirms the free first draw: the prize the server drew shows on top. */
    void draw(LotteryView lottery) throws Exception {
        tapWheel(lottery, "新用户可以免费抽奖一次，还不快试试");
        // The reply is awaited without letting the wheel's 5 s winner ticker run (it is empty on a new server).
        long end = System.currentTimeMillis() + WAIT;
        while ((int) field(lottery, "prizeCount") != 1 && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        assertEquals("drawn", 1, (int) field(lottery, "prizeCount"));
        assertTrue("the prize on top", waitFor(screen(), () -> TestSupport.onTop(ConfirmDialog.class)
                && findTextContaining(TestSupport.top(), "恭喜你抽中") != null));
        assertDrawnAsRecorded();
    }

    /** The dialog on top names the prize that the server recorded for this user's last draw (its winners list, newest first). */
    static void assertDrawnAsRecorded() throws Exception {
        org.json.JSONArray won = (org.json.JSONArray) ShareJobsTest.serverResult("/points_center/user/prize/list/notifycation");
        int i = 0;
        while (won.getJSONObject(i).getJSONObject("user").getInt("uid") != UserManager.getInstance().getUserId()) i++;
        String prize = won.getJSONObject(i).getString("prize_info");
        assertNotNull(prize + " shown", findText(TestSupport.top(), prize));
    }

    /** A new user's first spin is free; the server's draw gives one prize, which the user holds. The day's next spin costs what the
     *  reopened wheel shows, (draws of the day + 1) * 50 = 100 beans: the server refuses it (豆子不足) while the user's
     *  beans, spent elsewhere meanwhile, fall short, and takes 100 once they suffice. */
    @Test
    public void spinPrizeWheel() throws Exception {
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());
        LotteryView lottery = openLottery();
        assertEquals(0, (int) field(lottery, "prizeCount"));
        draw(lottery);
        for (String earn : new String[] {"/points_center/user/be/experiencer", "/group/task/newcommer/task/reward/post?name=be_experiencer_task",
                "/group/task/newcommer/taste/group/task/post?group=1", "/group/task/newcommer/task/reward/post?name=join_taste_group_task",
                "/points_center/user/bean/level/unlock?level=1"}) ShareJobsTest.serverGet(earn);   // 110 beans
        int beans = beans();
        assertTrue(beans >= 110);
        findText(TestSupport.top(), "立即领取").performClick();   // the prize held, the wheel left and opened again (it loads the beans and held prizes then)
        assertTrue("exchange on top", waitFor(screen(), () -> TestSupport.onTop(PrizeExchangeView.class)
                && TestSupport.inPlace(find(TestSupport.top(), PrizeExchangeView.class))));
        activity.onBackPressed();
        assertTrue("wheel on top", waitFor(screen(), () -> TestSupport.onTop(LotteryView.class)));
        activity.onBackPressed();
        lottery = openLottery();
        assertTrue("price shown", waitFor(screen(), () -> findText(TestSupport.top(), "本次抽奖将消耗100") != null));
        ShareJobsTest.serverGet("/group/danmu/menu/item/unlock?type=background&style=2");   // 20 beans spent elsewhere
        tapWheel(lottery, "确定要花费100聊豆抽奖吗?");
        assertTrue("refused", waitFor(screen(), () -> findText(TestSupport.toast(), "豆子不足") != null));
        assertEquals(beans - 20, beans());
        ShareJobsTest.serverGet("/group/task/newcommer/task/reward/post?name=draw_prize_task");   // 18 beans
        tapWheel(lottery, "确定要花费100聊豆抽奖吗?");
        assertTrue("drawn", waitFor(screen(), () -> findTextContaining(TestSupport.top(), "恭喜你抽中") != null));
        assertDrawnAsRecorded();
        assertEquals(beans - 20 + 18 - 100, beans());
        assertEquals(2, ShareJobsTest.serverGet("/points_center/user/prize/get/draw/info").optInt("daily_count"));
    }

    static int beans() {
        return ShareJobsTest.serverGet("/points_center/user/beans/status/get").optInt("total_bean");
    }

    /**
     * The shard bag as the wheel's 碎片背包 opens it, on top: a new user (logged in through the login
     * prompt) draws, takes the shard (立即领取 shows its exchange page), goes back and opens the bag.
     */
    ShardBagView openShardBag() throws Exception {
        unnamed.AccountJobsTest.logInWithSmsCode(activity, unnamed.AccountJobsTest.newPhone());
        LotteryView lottery = openLottery();
        draw(lottery);
        findText(TestSupport.top(), "立即领取").performClick();
        assertTrue("exchange on top", waitFor(screen(), () -> TestSupport.onTop(PrizeExchangeView.class)
                && TestSupport.inPlace(find(TestSupport.top(), PrizeExchangeView.class))));
        activity.onBackPressed();
        assertTrue("wheel on top", waitFor(screen(), () -> TestSupport.onTop(LotteryView.class)));
        ((View) field(lottery, "shatterButton")).performClick();
        assertTrue("bag on top", waitFor(screen(), () -> TestSupport.onTop(ShardBagView.class)));
        return find(TestSupport.top(), ShardBagView.class);
    }

    /** The shard bag (碎片背包) lists the shard the draw gave. */
    @Test
    public void shardBag() throws Exception {
        ShardBagView bag = openShardBag();
        assertTrue("shard listed", TestSupport.waitUntil(() -> field(bag, "chips") != null && ((List<?>) field(bag, "chips")).size() == 1, WAIT));
    }

    /** A shard's exchange page (its cell in the bag) offers no exchange while the set is incomplete (one of at least two shards). */
    @Test
    public void exchangeShards() throws Exception {
        ShardBagView bag = openShardBag();
        assertTrue("shard listed", TestSupport.waitUntil(() -> field(bag, "chips") != null && ((List<?>) field(bag, "chips")).size() == 1, WAIT));
        cn.fenbedex.talkmoment.topic.rank.PrizeItem chip = (cn.fenbedex.talkmoment.topic.rank.PrizeItem) ((List<?>) field(bag, "chips")).get(0);
        assertTrue("cell shows the shard", waitFor(screen(), () -> chipIcon(bag, chip) != null));
        chipIcon(bag, chip).performClick();
        assertTrue("exchange on top", waitFor(screen(), () -> TestSupport.onTop(PrizeExchangeView.class)));
        PrizeExchangeView exchange = find(TestSupport.top(), PrizeExchangeView.class);
        assertTrue("owned/required shown", TestSupport.waitUntil(() -> findTextContaining(exchange, chip.name + "(1/") != null, WAIT));
        assertFalse("no exchange button while the set is incomplete", ((View) field(exchange, "exchangeButton")).isShown());
    }

    /** The shown icon of the bag's cell that holds this shard (what the user taps), or null. */
    static View chipIcon(View root, Object chip) {
        if ("ChipCell".equals(root.getClass().getSimpleName()) && field(root, "chip") == chip) {
            View icon = field(root, "iconView");
            return icon.isShown() ? icon : null;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View icon = chipIcon(((android.view.ViewGroup) root).getChildAt(i), chip);
                if (icon != null) return icon;
            }
        }
        return null;
    }

    /** 话费充值 shows the credit won (none yet) and refuses a recharge above it. */
    @Test
    public void phoneRecharge() throws Exception {
        login();
        LotteryView lottery = openLottery();
        ((View) field(lottery, "rechargeButton")).performClick();
        assertTrue("recharge on top", waitFor(screen(), () -> TestSupport.onTop(PhoneRechargeView.class)));
        PhoneRechargeView recharge = find(TestSupport.top(), PhoneRechargeView.class);
        assertTrue("balance shown", TestSupport.waitUntil(() -> findText(recharge, "可用话费：0.0元") != null, WAIT));
        find(recharge, EditText.class).setText("13800138000");
        findText(recharge, "10元").performClick();
        PostJobsTest.tap(findText(recharge, "立即充值"));
        pass(screen(), 100);
        assertNotNull(findText(screen(), "可用话费不足"));
    }
}
