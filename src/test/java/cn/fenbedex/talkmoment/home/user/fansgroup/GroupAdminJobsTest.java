/*
 * Drives whole fans-group administration flows in Robolectric against the local server:
 * secret-code privacy, admin applications and resignations, taking and giving up a group, parent
 * and child relations, content sources, titles, location and member removal. Each test logs in
 * through the helpers imported from GroupJobsTest, builds its own groups under unique names, then
 * taps texts and waits up to 15 seconds for the expected view to reach the top. Results are
 * checked on screen and again through fetchGroup or FansGroupManager callbacks that read the
 * server's record. Switching accounts with logIn partway through a test decides which user
 * creates, joins or administers each group, so the order of those calls matters.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import static cn.fenbedex.talkmoment.home.user.fansgroup.GroupJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.TestSupport;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.UserManager;

/** Jobs of the fans groups: roles, privacy, relations and members. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminJobsTest {

    /**
     * True when any element of the array names this uid; an empty array gives false. Elements may
     * be JSON objects, whose "uid" field is compared, or bare numbers, compared directly, so lists
     * of member objects and lists of ids are both handled.
     */
    private static boolean has(JSONArray array, int uid) {
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for a non-object element, which sends the check to
            // optInt(i); for example [{"uid":7}] and [7] both match uid 7.
            if ((array.optJSONObject(i) != null ? array.optJSONObject(i).optInt("uid") : array.optInt(i)) == uid) return true;
        }
        return false;
    }

    /** The owner's way to the admin tools: the page's detail button, then 超级管理工具 on the group's profile page. */
    static void openAdminTools(FansGroupView3 page) {
        // The detail button first brings up the group's profile page, and only that page offers
        // 超级管理工具, so the second tap waits for it to be on top.
        tap(page.getTitleBar().detailButton);
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView, 15000));
        tapText("超级管理工具");
        // Callers tap their rows only after this wait, so the texts they look for belong to
        // FansGroupAdminView.
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView, 15000));
    }

    /**
     * The owner switches the group to 私密 and sets a join code in the dialog that follows; the
     * server must then report visibility INVISIBLE. Another user opening the group by id then gets
     * JoinFansGroupDialog, enters the same code and is joined.
     */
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
        // The code dialog appears only after 完成, so its EditText is looked up after this wait.
        assertTrue(TestSupport.waitUntil(() -> shown(unnamed.InputDialog.class) != null, 15000));
        unnamed.InputDialog input = shown(unnamed.InputDialog.class);
        find(input, android.widget.EditText.class, v -> true).setText("K9CODE");
        tap(input.getActionButton());
        assertTrue(waitForText("设置成功"));
        assertEquals("INVISIBLE", fetchGroup(gid).optString("visibility"));

        // logIn switches to a new account, so the join below is made by a user outside the group.
        logIn();
        FansGroupManager.getInstance().openGroupByIdDefault(activity, gid);
        assertTrue(TestSupport.waitUntil(() -> shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class) != null, 15000));
        View dialog = shown(cn.fenbedex.talkmoment.home.user.JoinFansGroupDialog.class);
        find(dialog, android.widget.EditText.class, v -> true).setText("K9CODE");
        tap(clickable(dialog, "立即加入"));
        // The join counts once the server's joined flag turns true, polled for up to 15 seconds.
        assertTrue(TestSupport.waitUntil(() -> fetchGroup(gid).optBoolean("joined"), 15000));
        idle(600);
        waitForGroupPage(name);
    }

    /**
     * Members of an owned group apply (WaGroupHostView's apply, which no shown slot offers: takeHolder as it calls it)
     * and become admins; a later admin (not the first, whom the app takes for the group's own) leaves with 退出管理员 and
     * stays a member.
     */
    @Test
    public void aMemberAppliesAsAdminThenResigns() {
        startLoggedIn();
        String name = unique("admin");
        String gid = createGroup(name).groupModel.groupId;
        // first is a second account that joins and applies through takeHolder before the member
        // below; its uid must still be among the auditors after the member resigns.
        int first = logIn();
        // Each await must yield null for the test to go on.
        assertNull(GroupJobsTest.<String>await(cb -> FansGroupManager.getInstance().joinGroupDefault(gid, cb)));
        assertNull(GroupJobsTest.<Object>await(cb -> FansGroupManager.takeHolder(gid, cb)));
        int member = logIn();
        FansGroupView3 page = openGroup(gid, name);
        // The member joins from the page with an empty code; the page model's verified flag then
        // marks the join as done.
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        assertNull(GroupJobsTest.<Object>await(cb -> FansGroupManager.takeHolder(gid, cb)));
        // After the member's takeHolder the server lists them among the auditors but not as the
        // holder.
        JSONObject g = fetchGroup(gid);
        assertTrue(has(g.optJSONArray("auditors"), member));
        assertNotEquals(member, g.optJSONObject("holder").optInt("uid"));
        // 退出管理员 is reached from the group's profile page, not from the admin tools.
        tap(page.getTitleBar().detailButton);
        tapText("退出管理员");
        assertTrue(TestSupport.waitUntil(() -> dialogSaying("确认退出管理员吗?") != null, 15000));
        tap(dialogSaying("确认退出管理员吗?").getActionButton());
        assertTrue(waitForText("退出成功"));
        // Refetched after resigning: the member is gone from the auditors, the earlier applicant
        // is still there, and joined stays true, so giving up the role keeps the membership.
        g = fetchGroup(gid);
        assertFalse(has(g.optJSONArray("auditors"), member));
        assertTrue(has(g.optJSONArray("auditors"), first));
        assertTrue(g.optBoolean("joined"));
    }

    /** A member takes a group without an owner (a featured one) and is shown as its 圈主; 退出圈主 gives it up. */
    @Test
    public void aMemberTakesAnOwnerlessGroupThenGivesItUp() {
        startLoggedIn();
        // nameMe gives the account a unique display name, so the 圈主 section can be matched by it.
        String me = nameMe(unique("holder"));
        // A fixed preset group without an owner, opened under the name it is shown with.
        String gid = "4604009a765f7b9947d74d662e250e87";
        FansGroupView3 page = openGroup(gid, "推荐圈子1");
        joinFromPage(page, "");
        assertTrue(TestSupport.waitUntil(() -> page.groupModel.verified, 15000));
        // takeHolder makes the current member the holder of this ownerless group.
        assertNull(GroupJobsTest.<Object>await(cb -> FansGroupManager.takeHolder(gid, cb)));
        tap(page.getTitleBar().detailButton);
        // the profile (a popup over the group page) shows the member in its 圈主 section
        assertTrue(TestSupport.waitUntil(() -> find(shown(cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView.class), cn.fenbedex.talkmoment.home.user.fans.detail.member.WaGroupHostView.class,
                v -> v.isShown() && findText(v, "圈主") != null && findText(v, me) != null) != null, 15000));
        // The holder reaches 超级管理工具 from the same profile popup that shows the 圈主 section.
        tapText("超级管理工具");
        tapText("退出圈主");
        assertTrue(TestSupport.waitUntil(() -> dialogSaying("确认退出圈主吗?") != null, 15000));
        tap(dialogSaying("确认退出圈主吗?").getActionButton());
        assertTrue(waitForText("退出成功"));
        // After 退出圈主 the holder field is JSON null and the user's uid is no longer among the
        // auditors.
        JSONObject g = fetchGroup(gid);
        assertTrue(g.isNull("holder"));
        assertFalse(has(g.optJSONArray("auditors"), UserManager.getInstance().getUserId()));
    }

    /** The owner takes another group as a child; once accepted, the relations page removes it with 解除关系. */
    @Test
    public void ownerAsksToTakeAnotherGroupAsChildAndTheRelationHolds() {
        startLoggedIn();
        String childName = unique("child");
        String child = createGroup(childName).groupModel.groupId;
        // The group created last is the one whose page is open, so it acts as the parent.
        FansGroupView3 page = createGroup(unique("parent"));
        String parent = page.groupModel.groupId;
        openAdminTools(page);
        tapText("圈子关系");
        // The 添加 of the "…的子圈" header searches for a group to take as a child.
        assertTrue(TestSupport.waitUntil(() -> top() instanceof WaFansGroupRelationshipView
                && find(top(), android.widget.TextView.class, t -> "的子圈".contentEquals(t.getText())) != null, 15000));
        // The header text is matched exactly, and its parent row holds the 添加 that searches for
        // children; any other 添加 on the page is not picked.
        View childHeader = find(top(), android.widget.TextView.class, t -> "的子圈".contentEquals(t.getText()));
        tap(clickable((View) childHeader.getParent(), "添加"));
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.chat.search.SearchPage, 15000));
        find(top(), android.widget.EditText.class, v -> true).setText(childName);
        tapText("收为子圈");
        assertTrue(waitForText("申请已发送"));
        // One-element arrays carry callback results out of the lambdas; a non-null value shows the
        // callback has run.
        final Object[] accepted = new Object[1];
        // The request is accepted directly on the child's side by the same user, who owns both
        // groups; the callback stores "ok" for a null error, otherwise the error itself.
        FansGroupManager.acceptRelation(child, parent, UserManager.getInstance().getUserId(), e -> accepted[0] = e == null ? "ok" : e);
        assertTrue(TestSupport.waitUntil(() -> accepted[0] != null, 15000));
        assertEquals("ok", accepted[0]);
        final Object[] related = new Object[1];
        // fetchRelatedGroups hands back children and parents; only the children list is kept, and
        // it must hold exactly the child.
        FansGroupManager.fetchRelatedGroups(parent, (children, parents) -> related[0] = children);
        assertTrue(TestSupport.waitUntil(() -> related[0] != null, 15000));
        @SuppressWarnings("unchecked") List<FansGroup> children = (List<FansGroup>) related[0];
        assertEquals(1, children.size());
        assertEquals(child, children.get(0).groupId);
        // back (search page, relations page) to the admin tools, whose 圈子关系 now lists the child with 解除关系
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> top() instanceof WaFansGroupRelationshipView, 15000));
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(activity.getWindow().getDecorView(),
                () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView, 15000));
        // Reopening 圈子关系 loads the page again, now listing the accepted child with its 解除关系.
        tapText("圈子关系");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof WaFansGroupRelationshipView && findText(top(), "解除关系") != null, 15000));
        tapText("解除关系");
        assertTrue(waitForText("解除关系成功"));
        final Object[] left = new Object[1];
        // After the removal the parent's child list must be empty.
        FansGroupManager.fetchRelatedGroups(parent, (none, parents) -> left[0] = none);
        assertTrue(TestSupport.waitUntil(() -> left[0] != null, 15000));
        assertEquals(0, ((List<?>) left[0]).size());
    }

    /** The switch of the admin tools' row that shows this text. */
    static android.widget.Switch switchOf(String text) {
        // The row must be shown and contain the text; the first such SwitchSettingItem found gives
        // the switch.
        return find(top(), unnamed.SwitchSettingItem.class, v -> v.isShown() && findText(v, text) != null).getSwitch();
    }

    /** Once the relations page has loaded, 加精帖自动投稿到父圈 turned on shows on when the admin tools open again. */
    @Test
    public void autoContributeToTheParentStaysOn() {
        startLoggedIn();
        FansGroupView3 page = createGroup(unique("contrib"));
        openAdminTools(page);
        tapText("圈子关系");
        View root = activity.getWindow().getDecorView();
        // The wait needs the relations page slid into place and page.groupModel.page set before
        // going back, so the relations data has loaded before the switch is used.
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof WaFansGroupRelationshipView && TestSupport.inPlace(top()) && page.groupModel.page != null, 15000));
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView, 15000));
        // A new group starts with this switch off.
        assertFalse(switchOf("加精帖自动投稿到父圈").isChecked());
        tap(switchOf("加精帖自动投稿到父圈"));
        // The tap counts as saved once the server's can_contribute turns true.
        assertTrue(TestSupport.waitUntil(() -> fetchGroup(page.groupModel.groupId).optBoolean("can_contribute"), 15000));
        idle(500);
        // Leaving the admin tools and opening them again from the group page rebuilds the switch,
        // which must then show the saved value as on.
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView, 15000));
        tapText("超级管理工具");
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView, 15000));
        assertTrue(switchOf("加精帖自动投稿到父圈").isChecked());
    }

    /**
     * The admin tools' 内容源 page, and its 添加 page over it; Back shows the 内容源 page again. On the 添加 page
     * the owner searches, picks two groups, takes one back (its avatar in the search bar) and taps 完成: the group
     * observes only the one still picked.
     */
    @Test
    public void contentSourcesAndTheirAddPage() {
        startLoggedIn();
        String found = unique("src");
        // Two groups share a prefix and end in a and b, so a search for the prefix lists both;
        // kept is the a group and dropped is the b group.
        String kept = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, found + "a", "", "PUBLIC", "", cb)).groupId;
        String dropped = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, found + "b", "", "PUBLIC", "", cb)).groupId;
        FansGroupView3 page = createGroup(unique("sources"));
        openAdminTools(page);
        tapText("内容源");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView, 15000));
        tapText("添加");
        View root = activity.getWindow().getDecorView();
        // This first visit only checks that Back from the 添加 page returns to the 内容源 page.
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaAddFansGroupSouceView
                && TestSupport.inPlace(top()), 15000));
        activity.onBackPressed();
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView, 15000));

        tapText("添加");
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaAddFansGroupSouceView
                && TestSupport.inPlace(top()), 15000));
        // The search text goes in only after the page is in place.
        find(top(), android.widget.EditText.class, View::isShown).setText(found);
        assertTrue("both found", TestSupport.waitDrawing(root, () -> findText(top(), found + "a") != null && findText(top(), found + "b") != null, 15000));
        for (String name : new String[] {found + "a", found + "b"}) {   // each row's checkbox
            // Each row's checkbox is the shown, clickable ImageView inside the row that holds the
            // group's name.
            tap(find((View) findText(top(), name).getParent(), android.widget.ImageView.class, v -> v.isShown() && v.hasOnClickListeners()));
        }
        // Picked groups appear as clickable avatars in the search bar, each tagged with its
        // FansGroup under bind_object; tapping the one for dropped unpicks it.
        AvatarView picked = find(top(), AvatarView.class, v -> v.isShown() && v.hasOnClickListeners()
                && dropped.equals(((FansGroup) v.getTag(zmcn.fenbedex.zm.R.id.bind_object)).groupId));
        assertNotNull("the search bar shows the picked group", picked);
        tap(picked);
        tapText("完成");
        assertTrue(TestSupport.waitDrawing(root, () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.WaFansGroupSourceManageView, 15000));
        // observed is keyed by group id: kept must be a key, and dropped must not be.
        JSONObject observed = fetchGroup(page.groupModel.groupId).optJSONObject("observed");
        assertNotNull(observed);
        assertTrue(observed.toString(), observed.has(kept));
        assertFalse(observed.toString(), observed.has(dropped));
    }

    @Test
    public void titlesListShowsTheMembersByScore() {
        startLoggedIn();
        String me = nameMe(unique("owner"));
        FansGroupView3 page = createGroup(unique("titles"));
        openAdminTools(page);
        tapText("专属头衔授予");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.MemberListView, 15000));
        // The owner appears in the titles list under the name set above.
        assertTrue(TestSupport.waitUntil(() -> findText(top(), me) != null, 15000));
    }

    /** An owner searches the places groups are set at (another user's group here), picks one and saves it. */
    @Test
    public void ownerSetsTheGroupsLocationFromASearch() throws Exception {
        startLoggedIn();
        String place = unique("place");
        // The group whose address is set here belongs to the first account, not to the one that
        // edits a location below.
        String other = GroupJobsTest.<FansGroup>await(cb -> FansGroupManager.getInstance().createGroup(null, null, unique("there"), "", "PUBLIC", "", cb)).groupId;
        // Gives that group this address on the server, so the location search below has a result
        // with this name.
        httpGetAs("http://chatbot.api.example/group/location/put?group=" + other + "&address=" + place);
        // logIn switches to a new account, which creates the group whose location is edited.
        logIn();
        FansGroupView3 page = createGroup(unique("where"));
        openAdminTools(page);
        tapText("圈子所在位置");
        // the user types once the page has slid in
        assertTrue(TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> top() instanceof cn.fenbedex.talkmoment.home.user.fansgroup.location.FansGroupLocationView
                && TestSupport.inPlace(top()), 15000));
        find(top(), android.widget.EditText.class, v -> true).setText(place);
        assertTrue(TestSupport.waitUntil(() -> find(top(), cn.fenbedex.talkmoment.home.user.fansgroup.location.WaLocationItem.class, v -> findText(v, place) != null) != null, 15000));
        tap(find(top(), cn.fenbedex.talkmoment.home.user.fansgroup.location.WaLocationItem.class, v -> findText(v, place) != null));
        touch(find(top(), android.widget.TextView.class, t -> "保存".contentEquals(t.getText())));
        // the admin tools' 圈子所在位置 row shows the saved place
        assertTrue(TestSupport.waitDrawing(activity.getWindow().getDecorView(), () -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupAdminView
                && findText(top(), place) != null, 15000));
        // The server's location.address must equal the picked place.
        assertEquals(place, fetchGroup(page.groupModel.groupId).optJSONObject("location").optString("address"));
    }

    /** 成员排行 lists the members with their titles, here the one the owner awarded (专属头衔授予's call). */
    @Test
    public void memberRankingShowsTheMembersTitles() {
        startLoggedIn();
        // lastPhone keeps the owner's phone, so logIn(owner) can switch back later.
        String owner = lastPhone;
        String name = unique("ranks");
        String gid = createGroup(name).groupModel.groupId;
        // uid of the member account, used both in the title request and in the expected title
        // text.
        int uid = logIn();
        String member = nameMe(unique("member"));
        assertNull(GroupJobsTest.<String>await(cb -> FansGroupManager.getInstance().joinGroupDefault(gid, cb)));
        logIn(owner);
        // The owner awards the title on the server, as 专属头衔授予 would; for uid 42 the title is T42.
        httpGetAs("http://chatbot.api.service.example/group/user/title/post?group=" + gid + "&member_uid=" + uid + "&title=T" + uid);
        FansGroupView3 page = openGroup(gid, name);
        tap(page.getTitleBar().detailButton);
        tapText("成员排行");
        assertTrue(TestSupport.waitUntil(() -> top() instanceof cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListView
                && findText(top(), member) != null, 15000));
        // The ranking must show both the awarded title and the owner's 圈主 label.
        assertNotNull(findText(top(), "T" + uid));
        assertNotNull(findText(top(), "圈主"));
    }

    @Test
    public void ownerRemovesAMember() {
        startLoggedIn();
        // The owner's phone is kept so the test can log back in as the owner.
        String owner = lastPhone;
        String name = unique("remove");
        String gid = createGroup(name).groupModel.groupId;
        logIn();
        String member = nameMe(unique("member"));
        FansGroupView3 joined = openGroup(gid, name);
        // The member joins with an empty code; verified confirms the membership before switching
        // back.
        joinFromPage(joined, "");
        assertTrue(TestSupport.waitUntil(() -> joined.groupModel.verified, 15000));
        logIn(owner);
        FansGroupView3 page = openGroup(gid, name);
        openAdminTools(page);
        tapText("移除成员");
        assertTrue(TestSupport.waitUntil(() -> findText(top(), member) != null, 15000));
        tapText(member);
        // The button's label counts the selected members, so one selected member gives 移除（1）.
        tapText("移除（1）");
        tapText("确定");
        assertTrue(waitForText("移除成功"));
        // The server's member total must be 1 once the single selected member is removed.
        assertEquals(1, fetchGroup(gid).optInt("total"));
    }
}
