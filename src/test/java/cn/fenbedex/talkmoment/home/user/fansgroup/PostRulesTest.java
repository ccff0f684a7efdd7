package cn.fenbedex.talkmoment.home.user.fansgroup;

import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.WAIT;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.comment;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.find;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.findText;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.openDetail;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.screen;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.session;
import static cn.fenbedex.talkmoment.home.user.fansgroup.PostJobsTest.waitForComments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import cn.fenbedex.talkmoment.ProgramStart;
import cn.fenbedex.talkmoment.TestSupport;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.UserManager;

/** The rules and error paths the post and share jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PostRulesTest {

    @Before
    public void start() {
        PostJobsTest.activity = ProgramStart.launch();
    }

    long postOfNewUser(String text) throws Exception {
        PostJobsTest.login();
        return PostJobsTest.publish(text, PostJobsTest.createGroup().groupId);
    }

    /** An empty comment is never sent: only the one with text reaches the post. */
    @Test
    public void emptyCommentIsNotSent() throws Exception {
        long lego = postOfNewUser("empty " + System.nanoTime());
        View detail = openDetail(lego);
        comment(detail, "");
        comment(detail, "with words");
        assertTrue(waitForComments(lego, 1));
    }

    /** A logged-out user who sends a comment gets the login dialog, and nothing is stored. */
    @Test
    public void loggedOutCommentAsksToLogIn() throws Exception {
        long lego = postOfNewUser("logged out " + System.nanoTime());
        View detail = openDetail(lego);
        UserManager.getInstance().logout();
        comment(detail, "who am I");
        assertTrue("login dialog", TestSupport.waitUntil(() -> find(screen(), unnamed.LoginDialog.class) != null, WAIT));
        assertEquals(0, session(lego).labels.size());
    }

    /** Someone else's post cannot be deleted: it is still there afterwards. */
    @Test
    public void othersPostIsNotDeleted() throws Exception {
        long lego = postOfNewUser("not yours " + System.nanoTime());
        PostJobsTest.login();
        AtomicReference<Object> answer = new AtomicReference<>();
        FansGroupManager.getInstance().deleteLego(lego, answer::set);
        assertTrue(TestSupport.waitUntil(() -> answer.get() != null, WAIT));
        assertEquals(Boolean.FALSE, answer.get());
        assertNotNull(session(lego));
    }

    /** Sharing a card known only by its id fetches the post first, then opens the share sheet for it. */
    @Test
    public void shareOfBareCardFetchesThePost() throws Exception {
        long lego = postOfNewUser("bare " + System.nanoTime());
        RecommendCard bare = new RecommendCard();
        bare.cardId = lego;
        FansGroupManager.getInstance().shareCard(bare);
        assertTrue("share sheet", TestSupport.waitUntil(() -> find(screen(), cn.fenbedex.talkmoment.framework.share.ShareDialog.class) != null, WAIT));
    }

    /** Sharing nothing tells the user so. */
    @Test
    public void shareOfNoCardSaysSo() throws Exception {
        PostJobsTest.login();
        ShareManager2.getInstance().shareRecommendCard(null, e -> { });
        assertTrue(TestSupport.waitUntil(() -> findText(TestSupport.toast(), "遇到了一点问题，试试别的吧") != null, WAIT));
    }
}
