package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.UiUtils;

/**
 * The "more tools" box of the post editor, shown at the bottom of the screen over the editor. A
 * tapped tool closes the box and is handed to the editor. Only one box is shown at a time.
 */
public class ToolsBoxPanel extends ViewGroup {

    /**
     * TOOLS and NAMES are paired by index and must stay the same length, because the constructor
     * reads NAMES[i] for each TOOLS[i].
     */
    private static final String[] TOOLS = {"face", "link", "file", "import", "voice", "colored_card", "vote_edit", "activity_edit", "todo"};
    private static final String[] NAMES = {"表情", "链接", "文件", "导入", "语音", "彩色卡片", "投票", "活动", "清单"};
    private static final int COLUMNS = 4;

    /**
     * The box on screen. show always calls hide before replacing it, so an earlier box is removed
     * rather than left behind.
     */
    private static ToolsBoxPanel current;

    private int itemHeight = UiUtils.dpToPx(64);

    public static void show(Context context, WaEditUGCView editView) {
        hide();
        current = new ToolsBoxPanel(context, editView);
        current.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        TalkUiManager.getInstance().showViewTop(current);
    }

    public static void hide() {
        if (current != null) {
            if (TalkUiManager.getInstance().container != null) {
                TalkUiManager.getInstance().container.removeSysPopup(current);
            }
            current = null;
        }
    }

    /**
     * The height of the box on screen, 0 while none is shown.
     */
    public static int getMoreToolHeight() {
        // A box that is not attached yet, or has already been removed, reports 0.
        if (current == null || current.getParent() == null) {
            return 0;
        }
        return current.getHeight();
    }

    private ToolsBoxPanel(Context context, final WaEditUGCView editView) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        for (int i = 0; i < TOOLS.length; i++) {
            final String tool = TOOLS[i];
            TextView item = new TextView(context);
            item.setText(NAMES[i]);
            item.setTextSize(13);
            item.setTextColor(0xff424242);
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide runs before the editor is called, so the editor already sees
                    // getMoreToolHeight as 0.
                    hide();
                    if ("todo".equals(tool)) {
                        editView.insertTodoArea();
                        return;
                    }
                    editView.onToolSelected(tool);
                }
            });
            addView(item);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rows round up: 9 tools over 4 columns gives (9 + 3) / 4 = 3 rows, so the box is 3 × 64dp
        // high.
        int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            UiUtils.measureExact(getChildAt(i), width / COLUMNS, itemHeight);
        }
        setMeasuredDimension(width, rows * itemHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int itemWidth = getMeasuredWidth() / COLUMNS;
        for (int i = 0; i < getChildCount(); i++) {
            // Index i goes to column i % 4 and row i / 4. For example, tool 5 sits at column 1 of
            // row 1.
            UiUtils.layoutAt(getChildAt(i), (i % COLUMNS) * itemWidth, (i / COLUMNS) * itemHeight);
        }
    }
}
