/*
 * Shows the first three ranked groups as a podium, with the runner-up on the left, the champion in
 * the middle and third place on the right. All three are bottom-aligned above a 1 dp grey divider
 * along the bottom edge. setTop3GroupRankModel hands list entries 0 to 2 to the three item views.
 * Each item fills its name, heat label and ranked avatar from its model and opens the group on
 * tap. Each item measures its own height from fixed dp sizes, so the champion, with its larger
 * avatar, stands taller than the other two.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import unnamed.ClickGuard;
import unnamed.CircleCropTransformation;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * 前3名
 * top 3 rank for group
 */

public class WaTop3GroupView extends FrameLayout {

  private ArrayList<RankItemModel> rankModels;

  private Top3GroupItemView championView;
  private Top3GroupItemView runnerUpView;   // 亚军
  private Top3GroupItemView thirdView;      // 季军

  private View divider;

  /**
   * Every item is exactly this wide, so the three together take 330 dp, which onLayout centres.
   */
  private int itemWidth = UiUtils.dpToPx(110);
  private int itemHeight = UiUtils.dpToPx(220);
  private int championAvatarSize = UiUtils.dpToPx(110);
  private int avatarSize = UiUtils.dpToPx(80);
  /**
   * Champion image size, used both to measure the inner avatar and as the circle-crop size, so the
   * loaded bitmap matches the view.
   */
  private int championImageSize = UiUtils.dpToPx(72);
  private int runnerUpImageSize = UiUtils.dpToPx(62);
  private int nameTopMargin = UiUtils.dpToPx(20);
  private int heatTopMargin = UiUtils.dpToPx(18);
  private int heatWidth = UiUtils.dpToPx(80);
  private int gap = UiUtils.dpToPx(22);
  private int padding = UiUtils.dpToPx(48);

  private ItemListener listener;

  public WaTop3GroupView(@NonNull Context context) {
    super(context);

    championView = new Top3GroupItemView(context, RankPosition.CHAMPION);
    addView(championView);
    runnerUpView = new Top3GroupItemView(context, RankPosition.SECOND);
    addView(runnerUpView);
    thirdView = new Top3GroupItemView(context, RankPosition.THIRD);
    addView(thirdView);
    divider = new View(context);
    divider.setBackgroundColor(0xffe5e5e5);
    addView(divider);

    setBackground(null);
  }

  public void setTop3GroupRankModel(ArrayList<RankItemModel> models) {
    rankModels = models;
    bindModels();
  }

  private void bindModels() {
    // Entries past the end of the list are skipped, so an item without an entry keeps whatever
    // model it had before. A null list throws here.
    if (rankModels.size() >= 1) {
      championView.setModel(rankModels.get(0));
    }

    if (rankModels.size() >= 2) {
      runnerUpView.setModel(rankModels.get(1));
    }

    if (rankModels.size() >= 3) {
      thirdView.setModel(rankModels.get(2));
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // A height spec of 0 is UNSPECIFIED. The item ignores it and sums its own children's heights.
    championView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), 0);
    runnerUpView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), 0);
    thirdView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), 0);

    UiUtils.measureExact(divider, width, UiUtils.dpToPx(1));

    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Centres the row of three: on a 360 dp wide view, startX = (360 − 330) / 2 = 15 dp, which
    // places the runner-up at 15, the champion at 125 and third place at 235 dp.
    int startX = (getMeasuredWidth() - itemWidth * 3) / 2;

    UiUtils.layoutAt(runnerUpView, startX, getMeasuredHeight() - runnerUpView.getMeasuredHeight());
    startX += itemWidth;
    UiUtils.layoutAt(championView, startX, getMeasuredHeight() - championView.getMeasuredHeight());
    startX += itemWidth;
    UiUtils.layoutAt(thirdView, startX, getMeasuredHeight() - thirdView.getMeasuredHeight());

    // startX is reused here as the divider's y position, 1 dp above the bottom.
    startX = getMeasuredHeight() - UiUtils.dpToPx(1);
    UiUtils.layoutAt(divider, 0, startX);
  }

  public void setItemListener(ItemListener listener) {
    this.listener = listener;
  }

  /**
   * top3 item view
   */
  class Top3GroupItemView extends WaGroupRankItemView {
    private AvatarView mAvatar;
    private RankPosition mRank;
    public Top3GroupItemView(@NonNull Context context, RankPosition rank) {
      super(context);

      mRank = rank;
      mAvatar = new AvatarView(context, rank);
      this.addView(mAvatar);

      mNameView = new TextView(context);
      mNameView.setTextSize(14);
      mNameView.setTextColor(0xffffffff);
      mNameView.setGravity(Gravity.CENTER);
      mNameView.setSingleLine(true);
      mNameView.setEllipsize(TextUtils.TruncateAt.END);
      this.addView(mNameView);

      mHeatView = new HeatView(context);
      mHeatView.setTextColor(0xffffffff);
      mHeatView.setVisibility(GONE);
      this.addView(mHeatView);
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // Taps before any model arrives do nothing. Placeholder entries, marked by the fixed
          // placeholder name, don't open a group either.
          if (mModel == null) return;
          if (mModel.groupId != null
              && !mModel.name.equals("虚位以待")) {
            FansGroupManager.getInstance().openGroupByIdDefault(context, mModel.groupId);
          }
        }
      });
    }

    @Override
    protected void onModelChanged(RankItemModel model) {
      // A null model leaves the previous name, heat and avatar on screen.
      if (model != null) {
        mNameView.setText(model.name);
        mHeatView.setVisibility(VISIBLE);
        mHeatView.setHeatValue(model.getHeat());
        mAvatar.loadAvatar(model.avatar);
        // placeholder entry: show one of the default group avatars
        if (model.groupId == null && model.name.equals("虚位以待")) {
          // Placeholders hide the heat label again and swap in one of the default avatar images,
          // picked by ClickGuard.randomInt(1, 5). This second Glide request into the same view
          // replaces the first.
          mHeatView.setVisibility(GONE);
          int random = ClickGuard.randomInt(1, 5);
          mAvatar.loadAvatar("https://image.cdn.example/default_group_avatar_" + 
              random + ".png");
        }
        // Passes the style's background and highlight colours on to the inner avatar's border.
        mAvatar.setImageSize(model.style.getBgColor(), model.style.getHighlightColor());
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      if (mRank == RankPosition.CHAMPION) {
        UiUtils.measureExact(mAvatar, championAvatarSize, championAvatarSize);
      } else {
        UiUtils.measureExact(mAvatar, avatarSize, avatarSize);
      }
      UiUtils.measureExact(mNameView, avatarSize, nameTopMargin);
      UiUtils.measureExact(mHeatView, heatWidth, heatTopMargin);

      // Height is the avatar plus the 20 dp name, the 18 dp heat label and a 16 dp bottom margin:
      // about 164 dp for the champion and 134 dp for the others.
      setMeasuredDimension(width, mAvatar.getMeasuredHeight() +
          mNameView.getMeasuredHeight() +
          mHeatView.getMeasuredHeight() + UiUtils.dpToPxRounded(16));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Stacks the children upward from 16 dp above the bottom, each centred within itemWidth. For
      // the champion that puts the heat label at 130 dp, the name at 110 dp and the avatar at 0.
      // This 16 dp must match the margin added in onMeasure.
      top = getMeasuredHeight() - UiUtils.dpToPxRounded(16);

      left = (itemWidth - heatWidth) / 2;
      top -= heatTopMargin;
      UiUtils.layoutAt(mHeatView, left, top);

      left = (itemWidth - avatarSize) / 2;
      top -= nameTopMargin;
      UiUtils.layoutAt(mNameView, left, top);

      left = (itemWidth - mAvatar.getMeasuredWidth()) / 2;
      top -= mAvatar.getMeasuredHeight();
      UiUtils.layoutAt(mAvatar, left, top);
    }

  }

  /**
   * Square avatar box in which a rank-specific badge drawable fills the whole box and a smaller
   * round group avatar sits inside it. The badge is added second, so it is drawn above the avatar.
   */
  class AvatarView extends FrameLayout {

    private cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView avatarView;
    private View badgeView;
    private RankPosition rank;

    public AvatarView(Context context, RankPosition rank) {
      super(context);
      this.rank = rank;
      avatarView = new cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView(context);
      addView(avatarView);

      badgeView = new View(context);

      // Only the three declared positions set a badge; the default branch leaves the badge with no
      // background.
      switch (rank) {
        case CHAMPION: {
          badgeView.setBackgroundResource(R.drawable.group_rank_top1);
          break;
        }
        case SECOND: {
          badgeView.setBackgroundResource(R.drawable.group_rank_top2);
          break;
        }
        case THIRD: {
          badgeView.setBackgroundResource(R.drawable.group_rank_top3);
          break;
        }
        default: {
          break;
        }
      }
      addView(badgeView);
    }

    public void setImageSize(int width, int height) {
      avatarView.setBorderColor(width, height);
    }

    public void loadAvatar(String avatarUrl) {
      // The two branches differ only in crop size. DATA keeps the downloaded source on disk rather
      // than the cropped result.
      if (rank == RankPosition.CHAMPION) {
        CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, championImageSize);
        Glide.with(getContext()).load(avatarUrl).apply(new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(transformation)).into(avatarView);
      } else {
        CircleCropTransformation transformation = new CircleCropTransformation(WaApplication.appContext, runnerUpImageSize);
        Glide.with(getContext()).load(avatarUrl).apply(new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .transform(transformation)).into(avatarView);
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      if (rank == RankPosition.CHAMPION) {
        UiUtils.measureExact(avatarView, championImageSize, championImageSize);
      }
      else {
        UiUtils.measureExact(avatarView, runnerUpImageSize, runnerUpImageSize);
      }
      // The badge takes the full size the item view measured for this box, 110 or 80 dp square.
      UiUtils.measureExact(badgeView, width, height);
      setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

      UiUtils.layoutAt(badgeView, 0, 0);
      if (rank == RankPosition.CHAMPION) {
        // The champion image sits (110 − 72) / 2 = 19 dp from the left and 28 dp down. The others
        // sit (80 − 62) / 2 = 9 dp in from each side, raised by a sixteenth of
        // UiUtils.getDefaultPadding().
        left = (getMeasuredWidth() - championImageSize) / 2;
        top = UiUtils.dpToPx(28);
      } else {
        left = (getMeasuredWidth() - runnerUpImageSize) / 2;
        top = (getMeasuredHeight() - runnerUpImageSize) / 2 -
            UiUtils.getDefaultPadding() / 16;
      }
      UiUtils.layoutAt(avatarView, left, top);
    }
  }

  enum RankPosition {
    CHAMPION,
    SECOND,
    THIRD,
  }
}
