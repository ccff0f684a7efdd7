package unnamed;

/**
 * 定义可排序的项
 */
public interface SortableItem {
    /**
     * 排序值，用于确定新旧关系的比较
     * @return 排序值数值
     */
    long getSortValue();

    /**
     * Paging and sorting use only getSortValue, never this.
     */
    long getTime();
}
