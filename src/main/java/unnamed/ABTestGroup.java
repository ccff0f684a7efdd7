/*
 * Assigns each group key a lasting "a" or "b" variant and drives a VariantListener from it. The
 * constructor loads the variant saved under the key plus "_group_type". If nothing is stored, it
 * draws a variant at random and saves it, so later instances with the same key reuse it. Attaching
 * a listener shows the current variant right away. Toggling switches and saves the variant but
 * does not notify the listener.
 */
package unnamed;

import cn.fenbedex.corelib.core.ValueType;

public class ABTestGroup {
    // 用于本地保存当前Group策略类型，"a" 或者 "b"
    private ConfigItem store;
    private String groupKey = "";
    private String variant;
    public static String VARIANT_A = "a";
    public static String VARIANT_B = "b";

    // 监听事件
    private VariantListener listener;

    public ABTestGroup(String _groupKey) {
        this(_groupKey, null);
    }

    public ABTestGroup(String _groupKey, VariantListener _listener) {
        groupKey = _groupKey;

        // An empty stored string marks "never assigned" and triggers the random draw below.
        store = new ConfigItem(ValueType.STRING, groupKey+"_group_type", "");
        if(store.getString().equals("")) {
            saveVariant(randomVariant());
        } else {
            variant = store.getString();
        }

        if(_listener != null)
            setListener(_listener);
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getVariant() {
        return variant;
    }

    // 使用当前的策略下的文字
    public String currentText() {
        if(listener == null)
            return "";

        if (variant.equals(VARIANT_A))
            return listener.getTextA();
        else
            return listener.getTextB();
    }

    public void setListener(VariantListener _l) {
        listener = _l;
        applyVariant();
    }

    // 按当前策略通知监听者
    public void applyVariant() {
        if(listener == null)
            return;

        if (variant.equals(VARIANT_A)) {
            listener.showVariantA();
        } else if(variant.equals(VARIANT_B)) {
            listener.showVariantB();
        }
    }

    // 切换a,b策略, 并保存，下次恢复用
    // a到b，b到a
    public void toggleVariant() {
        // Any value other than "a" toggles to "a"; callers must call applyVariant afterwards to
        // refresh the listener.
        if (variant.equals(VARIANT_A)) {
            saveVariant(VARIANT_B);
        } else {
            saveVariant(VARIANT_A);
        }
    }

    // 设置当前策略
    private void saveVariant(String newVariant) {
        variant = newVariant;
        store.setValue(variant);
    }

    // 生成随机策略
    public String randomVariant() {
        // randomValue runs from 0 up to but not including 10, and only draws from 0 to 1.0 give
        // "a", so about one new group in ten gets variant a and the rest get b.
        final double rand = randomValue();
        if (rand >= 0 && rand <= 1.0)
            return VARIANT_A;
        else
            return VARIANT_B;
    }

    /********************
     * 返回0-10的随机数
     ********************/
    private double randomValue() {
        return Math.random() * 10;
    }
}
