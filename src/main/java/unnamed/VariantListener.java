package unnamed;

/**
 * Callbacks that ABTestGroup uses to show and label the assigned variant.
 */
public interface VariantListener {
        // Variant A的时候调用
        public void showVariantA();

        // Variant B的时候调用
        public void showVariantB();

        // 获得variant a的展示内容
        public String getTextA();

        // 获得variant b的展示内容
        public String getTextB();
}
