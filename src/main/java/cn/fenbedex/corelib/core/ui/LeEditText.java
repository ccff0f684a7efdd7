/*
 * An EditText with a dark text color and a length cap measured in width units rather than
 * characters: each full-width character counts as two, every other character as one. init installs
 * a MaxLengthFilter in place of any filters set earlier. The filter measures text with the static
 * helpers getLength and isFullwidthCharacter. It then accepts, trims or rejects each edit, and
 * shows a toast through its LengthListener whenever input is cut.
 */
package cn.fenbedex.corelib.core.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.utils.TextUtils2;

public class LeEditText extends EditText implements INoProGuard {

    public LeEditText(Context context) {
        super(context);
        init();
    }

    public LeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Counted in width units, so up to 1000 full-width characters fit.
     */
    public static final int MAX_LEN  = 2000;
    private void init() {
        setTextColor(0xff191919);

        MaxLengthFilter maxLengthFilter = new MaxLengthFilter(MAX_LEN);
        maxLengthFilter.setListener(new LengthListener() {
            @Override
            public void onLimitExceeded() {
                TextUtils2.showToast(getContext(), "超出最大长度");
            }
        });
        setFilters(new InputFilter[]{maxLengthFilter});
    }

    /**
     * 判断字符串是否为 null 或空串
     */
    public static boolean isNull(String string) {
        if (string == null || "".equals(string)) {
            return true;
        }
        return false;
    }

    /**
     * 返回字符串长度，全角字符按 2 计算
     */
    public static int getLength(String s) {
        if (isNull(s)) {
            return 0;
        } else {
            // Starts from the character count and adds one per full-width character, e.g. "ab中"
            // gives 3 + 1 = 4.
            int len = s.length();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (isFullwidthCharacter(c)) // 遇到全角
                    len++;
            }
            return len;
        }
    }

    /**
     * 返回全角字符个数
     */
    public static int getFwCharNum(String s) {
        if (isNull(s)) {
            return 0;
        } else {
            int fwCharNum = 0;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);

                if (isFullwidthCharacter(c)) {
                    fwCharNum++;
                }
            }
            return fwCharNum;
        }
    }

    /**
     * u0020-u007F 以及 uFF61-uFF9F 的半角字符之外的字符都视为全角字符
     */
    public static boolean isFullwidthCharacter(char character) {
        if (character >= '\u0020' && character <= '\u007f') {// ASCII:32-127
            return false;
        }
        // Control characters below 0x20, such as a newline, also reach this check and count as
        // full-width.
        if (character < '\uff61' || character > '\uff9f') {// 剔除 0xff61~0xff9f 以内的半角字符
            return true;
        }
        return false;
    }

    public class MaxLengthFilter extends InputFilter.LengthFilter {
        private int       maxLength;
        private LengthListener listener;

        public MaxLengthFilter(int max) {
            // filter is overridden below, so limiting relies on maxLength and the width-based
            // count.
            super(max);
            maxLength = max;
        }

        public void setListener(LengthListener listener) {
            this.listener = listener;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            /*
             * 计算被替换部分、原文本以及要输入部分的字数，得到还能输入的字数.
             */
            int delNum = getLength(dest.subSequence(dstart, dend).toString());
            int destNum = getLength(dest.toString());
            int sourceNum = getLength(source.subSequence(start, end).toString());

            // Room left once the replaced span is removed, e.g. maxLength 2000, destNum 1998,
            // delNum 0 gives keep 2.
            int keep = maxLength - (destNum - delNum);

            if (keep <= 0) { // 被截完了
                if (listener != null) {
                    listener.onLimitExceeded();
                }
                // An empty result discards the whole incoming text.
                return "";

            } else if (keep >= sourceNum) { // 文本没有超出最大限制
                // Returning null tells the framework to accept the source unchanged.
                return null;

            } else { // 文本截到了一部分
                // Adds up widths from start and stops at the first character that would push count
                // past keep, e.g. keep 3 and source "a中中" gives counts 1, 3, 5 and stops on the
                // second 中, keeping "a中".
                int st = start;
                int count = 0;
                // keep 是还能输入的字数，st 是截断位置。
                for (; st <= end; st++) {
                    char c = source.charAt(st);
                    // 因为，汉字的宽度 实际上是 2 个英文字符的宽度，所以执行下面的过程。
                    if (isFullwidthCharacter(c)) {
                        count += 2;
                    } else {
                        count += 1;
                    }
                    if (count > keep) {
                        // 当前字符已超出最大范围，不再保留。
                        break;
                    }
                }
                if (listener != null) {
                    listener.onLimitExceeded();
                }
                // st is the index of the first character that did not fit, so the subsequence ends
                // just before it.
                return source.subSequence(start, st);
            }
        }
    }

    /**
     * Called each time the filter rejects or trims input.
     */
    public interface LengthListener {
        void onLimitExceeded();
    }
}
