/*
 * Holds a nested Builder that copies the given views into a list, and keeps one as singleView when
 * exactly one is passed or when it is set through withSingleView.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupBuilder {
    boolean enabled;

    static class Builder {
        private List<View> views;
        View singleView;

        public Builder(View... views) {
            // A null array leaves the views list null and singleView unset.
            if (views != null) {
                this.views = new ArrayList<>();
                for (View view : views) {
                    this.views.add(view);
                }

                if (views.length == 1) {
                    singleView = views[0];
                }
            }
        }

        Builder withSingleView(View view) {
            singleView = view;
            return this;
        }



    }
}
