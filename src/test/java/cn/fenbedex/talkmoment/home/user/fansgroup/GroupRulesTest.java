/*
 * Robolectric tests that drive the fans-group screens into refusals, using helpers statically
 * imported from GroupJobsTest and GroupAdminJobsTest. Each test logs in, creates a group with a
 * unique name and then acts on its page or admin tools. It then checks the prompt text the app
 * shows and, where it can, the group as fetched back from the server. The shared askForSecretCode
 * walks the owner's privacy steps in order and hands back the code dialog those steps open.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import static cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import zmcn.fenbedex.zm.R;

/** The rules and refusals that the fans-group jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {

    /** Owner side: 隐私设置 in the admin tools, 私密, 完成, then the code dialog. */
    private static unnamed.InputDialog askForSecretCode(FansGroupView3 page) {
        GroupAdminJobsTest.openAdminTools(page);
        tapText("隐私设置");
        tapText("私密");
        tapText("完成");
        // The dialog can appear only after 完成 is handled, so this waits up to 15 seconds before
        // the dialog is returned.
        assertTrue(TestSupport.waitUntil(() -> shown(unnamed.InputDialog.class) != null, 15000));
        return shown(unnamed.InputDialog.class);
    }

    @Test
    public void anEmptySecretCodeIsNotSaved() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("nocode"));
        unnamed.InputDialog input = askForSecretCode(page);
        // The action button is tapped with the code field left untouched, so the dialog has an
        // empty code to refuse.
        tap(input.getActionButton());
        assertTrue(waitForText("暗号不能为空"));
        // The server still reports PUBLIC, which shows the refused code did not switch the group
        // to private.
        assertEquals("PUBLIC", fetchGroup(page.groupModel.groupId).optString("visibility"));
    }

    @Test
    public void joiningASecretGroupWithAnEmptyCodeIsRefused() {
        startLoggedIn();
        String name = unique("locked");
        FansGroupView3 page = createGroup(name);
        String gid = page.groupModel.groupId;
        unnamed.InputDialog input = askForSecretCode(page);
        find(input, EditText.class, v -> true).setText("Q7CODE");
        tap(input.getActionButton());
        // 设置成功 confirms the group is now secret before the account changes.
        assertTrue(waitForText("设置成功"));
        logIn();
        // The group is opened by id as the account now logged in, which leads to the join dialog
        // rather than the group page.
        FansGroupManager.getInstance().openGroupByIdDefault(activity, gid);
        assertTrue(TestSupport.waitUntil(() -> shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class) != null, 15000));
        View dialog = shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class);
        // 立即加入 is tapped without typing any code, so the empty-code refusal is expected and the
        // group stays unjoined.
        tap(clickable(dialog, "立即加入"));
        assertTrue(waitForText("暗号不能为空"));
        assertFalse(fetchGroup(gid).optBoolean("joined"));
    }

    @Test
    public void editFormAsksForACipherBeforeANonPublicChoiceCanBeSaved() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("cipher"));
        GroupEditView edit = new GroupEditView(activity, page.groupModel);
        TalkUiManager.getInstance().showView(edit);
        // The submit button is found by its 修改 label and starts enabled while the group is public.
        android.widget.Button submit = find(edit, android.widget.Button.class, b -> "修改".contentEquals(b.getText()));
        assertTrue(submit.isEnabled());
        tap(find(edit, RadioButton.class, b -> b.getId() == R.id.rb_private));
        // Picking 私密 with no cipher typed disables the submit button.
        assertFalse(submit.isEnabled());
    }

    @Test
    public void removingMembersNeedsAPick() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("nopick"));
        GroupAdminJobsTest.openAdminTools(page);
        tapText("移除成员");
        // 移除 is tapped with no member selected.
        tapText("移除");
        assertTrue(waitForText("请先选择要删除的成员"));
    }

    @Test
    public void settingTheLocationWithLocationOffOffersTheSettings() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("where"));
        android.location.LocationManager locations = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // The shadowed location service reports GPS off before the location page opens, so that
        // page prompts to turn location on.
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        GroupAdminJobsTest.openAdminTools(page);
        tapText("圈子所在位置");
        assertTrue(waitForText("开启定位服务，获取精准定位"));
    }

    /** 保存 on the location page does nothing until a place is chosen: the page stays and no location is saved. */
    @Test
    public void savingALocationNeedsAChosenPlace() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("noplace"));
        GroupAdminJobsTest.openAdminTools(page);
        tapText("圈子所在位置");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView, 15000));
        touch(find(top(), android.widget.TextView.class, t -> "保存".contentEquals(t.getText())));
        // One second of idling lets any reaction to 保存 run before the page and the group are
        // checked.
        idle(1000);
        assertTrue(top() instanceof cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView);
        // A location object without an id means no place was stored.
        assertFalse(fetchGroup(page.groupModel.groupId).optJSONObject("location").has("id"));
    }

    @Test
    public void boostingAGroupWithoutTagsSaysSo() {
        startLoggedIn();
        String name = unique("notag");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        FansGroupView3 page = openGroup(gid, name);
        // The group is public, so joining with an empty code is accepted and makes this account a
        // member.
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        FansGroupEntryView entry = find(page, FansGroupEntryView.class, v -> true);
        // The heart is the first ImageView in the group entry that has a click listener.
        ImageView heart = find(entry, ImageView.class, View::hasOnClickListeners);
        assertNotNull(heart);
        tap(heart);
        assertTrue(waitForText("该圈子暂时没有标签"));
    }
}
