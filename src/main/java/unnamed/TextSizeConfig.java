package unnamed;

import android.util.TypedValue;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.corelib.core.ValueType;

/**
 * The text size of chat input and menus, kept as a setting in sp and given in px.
 */
public class TextSizeConfig {
    private static final ConfigItem textSize = new ConfigItem(ValueType.INTEGER, "text_size_sp", 16);

    public static float getTextSize() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize.getInt(),
                AppContextHolder.appContext.getResources().getDisplayMetrics());
    }
}
