package cn.fenbedex.talkmoment.home.user.fansgroup;

import static cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import java.util.List;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.UserManager;

/** Jobs I.92-I.99 of the fans groups: roles, privacy, relations and members. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminJobsTest {

    private static boolean has(JSONArray array, int uid) {
        for (int i = 0; i < array.length(); i++) {
            if ((array.optJSONObject(i) != null ? array.optJSONObject(i).optInt("uid") : array.optInt(i)) == uid) return true;
        }
        return false;
    }

    /** The owner's way to the admin tools: the page's detail button, then 超级管理工具 on the group's profile page. */
    static void openAdminTools(FansGroupView3 page) {
        tap(page.getTitleBar().detailButton);
        assertTrue(TestSupport.waitUntil(() -> onTop() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView, 15000));
        tapText("超级管理工具");
        assertTrue(TestSupport.waitUntil(() -> onTop() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView, 15000));
    }

    @Test
    public void privacyWithASecretCodeLetsOnlyTheCodeIn() {
        startLoggedIn();
        String name = unique("secret");
        FansGroupView3 page = createGroup(name);
        String gid = page.groupModel.groupId;
        openAdminTools(page);
        tapText("隐私设置");
        tapText("私密");
        tapText("完成");
        assertTrue(TestSupport.waitUntil(() -> find(activity.getWindow().getDecorView(), unnamed.InputDialog.class, v -> v.isShown()) != null, 15000));
        unnamed.InputDialog input = find(activity.getWindow().getDecorView(), unnamed.InputDialog.class, v -> v.isShown());
        find(input, android.widget.EditText.class, v -> true).setText("K9CODE");
        tap(input.getActionButton());
        assertTrue(waitForText("设置成功"));
        assertEquals("INVISIBLE", fetchGroup(gid).optString("visibility"));

        logIn();
        FansGroupManager.getInstance().openGroupByIdDefault(activity, gid);
        assertTrue(TestSupport.waitUntil(() -> find(activity.getWindow().getDecorView(),
                cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class, v -> true) != null, 15000));
        View dialog = find(activity.getWindow().getDecorView(), cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class, v -> true);
        find(dialog, android.widget.EditText.class, v -> true).setText("K9CODE");
        tap(clickable(dialog, "立即加入"));
        assertTrue(TestSupport.waitUntil(() -> fetchGroup(gid).optBoolean("joined"), 15000));
        idle(600);
        waitForGroupPage(name);
    }

    @Test
    public void aMemberAppliesAsAdminThenResigns() {
        startLoggedIn();
        String name = unique("admin");
        String gid = createGroup(name).groupModel.groupId;
        int member = logIn();
        FansGroupView3 page = openGroup(gid, name);
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        Object taken = GroupJobsTest.<Object>await(cb -> FansGroupManager.takeHolder(gid, cb));
        assertNull(taken);
        assertTrue(has(fetchGroup(gid).optJSONArray("auditors"), member));
        Object untaken = GroupJobsTest.<Object>await(cb -> FansGroupManager.untakeHolder(gid, cb));
        assertNull(untaken);
        assertEquals(false, has(fetchGroup(gid).optJSONArray("auditors"), member));
    }

    @Test
    public void ownerAsksToTakeAnotherGroupAsChildAndTheRelationHolds() {
        startLoggedIn();
        String childName = unique("child");
        String child = createGroup(childName).groupModel.groupId;
        FansGroupView3 page = createGroup(unique("parent"));
        String parent = page.groupModel.groupId;
        openAdminTools(page);
        tapText("圈子关系");
        // The 添加 of the "…的子圈" header searches for a group to take as a child.
        assertTrue(TestSupport.waitUntil(() -> onTop() instanceof WaFansGroupRelationshipView
                && find(onTop(), android.widget.TextView.class, t -> "的子圈".contentEquals(t.getText())) != null, 15000));
        View childHeader = find(onTop(), android.widget.TextView.class, t -> "的子圈".contentEquals(t.getText()));
        tap(clickable((View) childHeader.getParent(), "添加"));
        assertTrue(TestSupport.waitUntil(() -> onTop() instanceof cn.fenbedex.talkmoment.chat.search.SearchPage, 15000));
        find(top(), android.widget.EditText.class, v -> true).setText(childName);
        tapText("收为子圈");
        assertTrue(waitForText("申请已发送"));
        final Object[] accepted = new Object[1];
        FansGroupManager.acceptRelation(child, parent, UserManager.isActivityCurrent().getUserId(), e -> accepted[0] = e == null ? "ok" : e);
        assertTrue(TestSupport.waitUntil(() -> accepted[0] != null, 15000));
        assertEquals("ok", accepted[0]);
        final Object[] related = new Object[1];
        FansGroupManager.fetchRelatedGroups(parent, (children, parents) -> related[0] = children);
        assertTrue(TestSupport.waitUntil(() -> related[0] != null, 15000));
        @SuppressWarnings("unchecked") List<FansGroup> children = (List<FansGroup>) related[0];
        assertEquals(1, children.size());
        assertEquals(child, children.get(0).groupId);
    }

    /** I.94: the admin tools' 内容源 page, and its 添加 page over it; Back shows the 内容源 page again. */
    @Test
    public void contentSourcesAndTheirAddPage() {
        startLoggedIn();
        openAdminTools(createGroup(unique("sources")));
        tapText("内容源");
        assertTrue(TestSupport.waitUntil(() -> onTop() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView, 15000));
        tapText("添加");
        View root = activity.getWindow().getDecorView();
        assertTrue(TestSupport.waitDrawing(root, () -> onTop() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaAddFansGroupSouceView
                && TestSupport.inPlace(onTop()), 15000));
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(root, () -> onTop() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView, 15000));
    }

    @Test
    public void titlesListShowsTheMembersByScore() {
        startLoggedIn();
        String me = nameMe(unique("owner"));
        FansGroupView3 page = createGroup(unique("titles"));
        openAdminTools(page);
        tapText("专属头衔授予");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.MemberListView, 15000));
        assertTrue(TestSupport.waitUntil(() -> findText(top(), me) != null, 15000));
    }

    @Test
    public void ownerRemovesAMember() {
        startLoggedIn();
        String owner = lastPhone;
        String name = unique("remove");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        String member = nameMe(unique("member"));
        FansGroupView3 joined = openGroup(gid, name);
        joinFromPage(joined, "");
        assertTrue(TestSupport.waitUntil(() -> joined.groupModel.verified, 15000));
        logIn(owner);
        restartAsAsked();
        FansGroupView3 page = openGroup(gid, name);
        openAdminTools(page);
        tapText("移除成员");
        boolean seen = TestSupport.waitUntil(() -> findText(top(), member) != null, 15000);
        if (!seen) { StringBuilder sb = new StringBuilder(); dump(activity.getWindow().getDecorView(), "", sb); System.out.println("PICK " + top() + sb); }
        assertTrue(seen);
        tapText(member);
        tapText("移除（1）");
        tapText("确定");
        assertTrue(waitForText("移除成功"));
        assertEquals(1, fetchGroup(gid).optInt("total"));
    }
}
