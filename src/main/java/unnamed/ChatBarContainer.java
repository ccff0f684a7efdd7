/*
 * Hosts two chat bars in one slot, a tap-through fake bar and a real input bar, and swaps their
 * visibility. setRecommendModel passes the current card to the fake bar. setInputViewClick sends
 * users who have not joined to the card's group. After setDidJoin(true), it instead reports typing
 * for the card and switches bars through setFakeMode. The container's own height comes from the
 * height field, not from the parent's spec.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendManager;
import cn.fenbedex.talkmoment.chat.ChatCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.bar.ChatInputBar;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

public class ChatBarContainer extends FrameLayout implements ChatCallback<ChatMessage> {

    private View placeholder;
    private FakeChatBar fakeChatBar;
    private ChatInputBar realChatBar;
    private RecommendCard recommendModel;
    private boolean showingReal;

    private int padding;
    private int height;
    private ChatCallback chatBarInterface;

    public ChatInputBar getRealChatBar() {
        return realChatBar;
    }

    private boolean pendingJoin;
    private FakeChatBar.ActionListener fakeActionListener;
    private boolean didJoin;

    public void setChatBarInterface(ChatCallback chatBarInterface) {
        this.chatBarInterface = chatBarInterface;
    }

    protected ChatBarContainer() {
        super(null);
    }

    /**
     * Needs a model already set, since both branches read recommendModel. The joined branch stops
     * dragging, emits a "typing" rolling event and records the card id as a string source before
     * the swap. Those calls happen even when select leaves the bars as they are.
     */
    public void setInputViewClick(boolean select) {

        if (!didJoin) {
            TalkUiManager.getInstance().showResultToast("请先加入该圈子");

            FansGroupManager.getInstance().openGroupByIdDefault(getContext(), this.recommendModel.owner.groupId);

        } else {

            RecommendManager.getInstance().setDragging(false);
            LabChatManager.getInstance().emitRollingEvent("typing", recommendModel.cardId);

            RecommendManager.getInstance().setSource("" + recommendModel.cardId);
            setFakeMode(select);
        }

    }

    public FakeChatBar getFakeChatBar() {
        return fakeChatBar;
    }


    /**
     * A null model hides the container but keeps the previous card in recommendModel. A pending
     * join is replayed once, with select false, only after the new card has reached the fake bar.
     */
    public void setRecommendModel(RecommendCard model) {
        if (model == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        recommendModel = model;
        fakeChatBar.setModel(recommendModel);
        if (pendingJoin) {
            setInputViewClick(false);
            pendingJoin = false;
        }
    }

    /**
     * Nothing happens when showingReal already equals the argument, so focusInput runs only on an
     * actual switch. True shows the fake bar and hides the real one; false does the opposite and
     * focuses the input.
     */
    public void setFakeMode(boolean enableFake) {
        if (showingReal == enableFake) return;

        showingReal = enableFake;
        if (showingReal) {
            fakeChatBar.setVisibility(VISIBLE);
            realChatBar.setVisibility(GONE);
        } else {
            fakeChatBar.setVisibility(GONE);
            realChatBar.setVisibility(VISIBLE);
            realChatBar.focusInput();
        }
    }

    /**
     * Both bars get the parent's specs unchanged, and the placeholder gets exactly the full width
     * by padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);
        fakeChatBar.measure(widthMeasureSpec, heightMeasureSpec);
        realChatBar.measure(widthMeasureSpec, heightMeasureSpec);
        UiUtils.measureExact(placeholder, pw, padding);

        setMeasuredDimension(pw, height);
    }

    @Override
    public void onSelected(ChatMessage chatMessage) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    public void setHint(String hint) {
        realChatBar.setHint(hint);
    }

    public void setFakeAcitionInterface(FakeChatBar.ActionListener listener) {
        fakeActionListener = listener;
    }

    public void setDidJoin(boolean didJoin) {
        this.didJoin = didJoin;
    }
}
