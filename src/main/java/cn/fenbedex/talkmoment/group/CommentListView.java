/*
 * Builds one stacked row per comment in a recommend card's labels list and wires each row's
 * callbacks to delete, reply and like actions. setData picks the row family from the bridge's
 * isOwner flag and the row type from the comment's message type, and records each row in a map so
 * a click can find and remove it. Deletes update the view, the card's list and FansGroupManager in
 * that order. onMeasure and onLayout place the rows top to bottom at full width. A ListBridge must
 * be set before setData, which reads it at once.
 */
package cn.fenbedex.talkmoment.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.HashMap;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.CommentCallback;
import unnamed.CommentDetailView;
import unnamed.CommentRowView;
import unnamed.ImageAndTextView;
import unnamed.ImageCommentView;
import unnamed.ReplyComment;
import unnamed.ReplyGroupView;
import unnamed.ReplyHeaderView;
import unnamed.ReplyTextCommentView;
import unnamed.TextCommentView;
import unnamed.UiUtils;

public class CommentListView extends ViewGroup {

    /**
     * Supplies the owner flag that picks the row family, the group used for permission checks and
     * the target of dispatched events; setListBridge must run before setData.
     */
    private ListBridge listener;
    /**
     * Maps each comment to its non-owner row so the click callback can find the view to remove;
     * rebuilt on every setData.
     */
    private HashMap<ReplyComment, CommentRowView> commentViews = new HashMap<>();
    /**
     * Same lookup as commentViews, but for rows built in the owner branch.
     */
    private HashMap<ReplyComment, CommentDetailView> richCommentViews = new HashMap<>();
    /**
     * One-based position handed to bind for owner rows only; setData resets it to 1 after its
     * loop.
     */
    private int childIndex = 1;
    private GroupCardData cardData;

    public CommentListView(Context context) {
        super(context);
    }

    public void setData(final RecommendCard card) {
        // Runs before removeAllViews because it walks the current children; after removal there
        // would be nothing left to release.
        reloadImages();
        this.removeAllViews();
        commentViews.clear();
        richCommentViews.clear();

        for (int i = 0; i < card.labels.size(); i++) {
            final ReplyComment comment = card.labels.get(i);
            // Owner rows come from the CommentDetailView family and others from CommentRowView; in
            // both, "image" and "text" message types get their own view, and any other type or a
            // null message gets the group/header view.
            if (listener.isOwner) {
                CommentDetailView commentView;

                if (comment.message != null) {
                    if ("image".equals(comment.message.type)) {
                        commentView = new ImageCommentView(getContext());
                    } else if ("text".equals(comment.message.type)) {
                        commentView = new TextCommentView(getContext());
                    } else {
                        commentView = new ReplyGroupView(getContext());
                    }
                } else {
                    commentView = new ReplyGroupView(getContext());
                }

                // A click deletes the comment: its row is removed, it is dropped from card.labels,
                // and FansGroupManager deletes it by createdTime.
                commentView.setActionListener(new CommentCallback() {
                    @Override
                    public void onCommentClick(ReplyComment mComment) {
                        CommentDetailView view = richCommentViews.get(mComment);
                        removeView(view);
                        // Keeps the card's list in step, so a later setData with the same card
                        // does not rebuild the deleted row.
                        card.labels.remove(mComment);
                        FansGroupManager.deleteArenaComment(mComment.createdTime);
                    }

                    @Override
                    public void onCommentLongClick(ReplyComment mComment) {
                        // Builds a reply draft addressed to the comment's author that carries this
                        // card, its recommend data, and the original createdTime and state, then
                        // dispatches it as event 15 through the bridge.
                        ReplyComment message = new ReplyComment();
                        message.replyTo = mComment.author;
                        message.group = cardData;
                        message.createdTime = mComment.createdTime;
                        message.recommend = cardData.recommendData;
                        message.setState(mComment.getState());
                        listener.dispatchEvent(15, message);
                        ClickGuard.markClicked(CommentListView.this);
                    }

                    @Override
                    public void onCommentSelected(ReplyComment mComment, boolean liked) {
                        requestLike(mComment.createdTime, liked);
                    }

                    @Override
                    public boolean isSupportedType(int type) {
                        // True only when a bridge with a listGroup is set and that group reports
                        // the type as an auditor or host/member type.
                        return listener != null && listener.listGroup != null && (listener.listGroup.hasAuditor(type) || listener.listGroup.isHostOrMember(type));
                    }
                });
                // Owner rows are numbered in order, so three owner comments get 1, 2 and 3.
                commentView.bind(comment, childIndex);
                childIndex += 1;
                richCommentViews.put(comment, commentView);
                addView(commentView);
            } else {
                CommentRowView commentView;

                if (comment.message != null) {
                    if ("image".equals(comment.message.type)) {
                        commentView = new ImageAndTextView(getContext());
                    } else if ("text".equals(comment.message.type)) {
                        commentView = new ReplyTextCommentView(getContext());
                    } else {
                        commentView = new ReplyHeaderView(getContext());
                    }
                } else {
                    commentView = new ReplyHeaderView(getContext());
                }
                commentView.setActionListener(new CommentCallback() {
                    @Override
                    public void onCommentClick(ReplyComment mComment) {
                        CommentRowView view = commentViews.get(mComment);
                        removeView(view);
                        card.labels.remove(mComment);
                        FansGroupManager.deleteArenaComment(mComment.createdTime);
                    }

                    @Override
                    public void onCommentLongClick(ReplyComment mComment) {
                        ReplyComment message = new ReplyComment();
                        message.replyTo = mComment.author;
                        message.group = cardData;
                        message.createdTime = mComment.createdTime;
                        message.recommend = cardData.recommendData;
                        message.setState(mComment.getState());
                        listener.dispatchEvent(15, message);
                        ClickGuard.markClicked(CommentListView.this);
                    }

                    @Override
                    public void onCommentSelected(ReplyComment mComment, boolean liked) {
                        requestLike(mComment.createdTime, liked);
                    }

                    @Override
                    public boolean isSupportedType(int type) {
                        return listener != null && listener.listGroup != null && (listener.listGroup.hasAuditor(type) || listener.listGroup.isHostOrMember(type));
                    }
                });
                commentView.setCommentModel(comment);
                commentViews.put(comment, commentView);
                addView(commentView);
            }
        }
        // Reset so the next setData numbers from 1 again.
        childIndex = 1;

        // The view is made visible once it has rows; this method never hides it when there are
        // none.
        if (getChildCount() > 0) {
            setVisibility(VISIBLE);
        }
    }

    public void setListBridge(ListBridge listener) {
        this.listener = listener;
    }

    public void setBasicCardData(GroupCardData cardData) {
        this.cardData = cardData;
    }

    /**
     * createdTime doubles as the message id; zero means the comment has no id, so no request is
     * sent.
     */
    private void requestLike(long createdTime, final boolean liked) {
        if (createdTime == 0) {
            return;
        }

        // liked picks the like post endpoint and unliked the like del endpoint; uid and msg_id are
        // then appended as query parameters.
        String url = liked ? "https://chatbot.api.appserver.example/arena/room/lego/comment/like/post"
                : "https://chatbot.api.appserver.example/arena/room/lego/comment/like/del";
        url += "?uid=" + AppSettings.getUid();
        url += "&msg_id=" + createdTime;
        ApiClient.get(url, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String data) {
                // The response is not inspected; a like shows at screen centre once the call
                // returns.
                if (liked) {
                    TalkUiManager.getInstance().showLike(null, UiUtils.getScreenWidth() / 2, UiUtils.getScreenHeight() / 2);
                }
            }
        });
    }

    /**
     * Calls releaseImage only on ImageAndTextView children; other row types are left as they are.
     */
    public void reloadImages() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ImageAndTextView) {
                ((ImageAndTextView) view).releaseImage();
            }
        }
    }

    /**
     * Each child is given the full width exactly and an unconstrained height, and the heights are
     * summed; rows of 100, 200 and 50 px make this view 350 px tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec);

        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            contentHeight += view.getMeasuredHeight();
        }

        setMeasuredDimension(contentWidth, contentHeight);
    }

    /**
     * Stacks the children at x 0, each starting where the previous one's measured height ended,
     * matching the sum used in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            UiUtils.layoutAt(view, 0, top);
            top += view.getMeasuredHeight();
        }
    }
}
