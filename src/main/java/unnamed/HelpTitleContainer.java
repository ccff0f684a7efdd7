/*
 * Shows a toolbar title with a help button on its right, under the status bar offset of the base
 * container. The inner layout assigns both outer fields when built, takes the help button's width
 * plus the default padding out of the toolbar's width, and places the button against the toolbar's
 * right edge.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaAuditorHelpView;

public class HelpTitleContainer extends ContentContainer2 {

    private ToolbarView toolbar;
    private WaAuditorHelpView helpButton;

    public HelpTitleContainer(@NonNull Context context, String title) {
        // Uses a fixed default label for the help button.
        this(context, title, "说明");
    }

    public HelpTitleContainer(@NonNull Context context, String title, String helpTitle) {
        super(context);
        setContent(new HelpTitleLayout(context, title, helpTitle));
    }

    /**
     * Read when a click arrives, so a listener set after construction still takes effect; with
     * none set the click does nothing.
     */
    private View.OnClickListener helpClickListener;
    public void setHelpClickListener(View.OnClickListener listener) {
        helpClickListener = listener;
    }

    class HelpTitleLayout extends FrameLayout {

        public HelpTitleLayout(@NonNull Context context, String title, String helpTitle) {
            super(context);
            toolbar = new ToolbarView(context, title);
            addView(toolbar);

            helpButton = new WaAuditorHelpView(context);
            helpButton.setText(helpTitle);
            helpButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (helpClickListener != null) {
                        helpClickListener.onClick(v);
                    }
                }
            });
            addView(helpButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);

            // The button is measured unspecified first so its natural width is known before the
            // toolbar's exact width is derived from it; the toolbar sets its own height, so the 0
            // height spec does not shrink it.
            helpButton.measure(0, 0);
            toolbar.measure(MeasureSpec.makeMeasureSpec(size - helpButton.getMeasuredWidth() - UiUtils.getDefaultPadding(), MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(size, toolbar.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(toolbar, 0, 0);

            UiUtils.alignVertically(helpButton, toolbar, toolbar.getRight());
        }
    }
}
