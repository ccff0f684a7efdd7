package cn.fenbedex.talkmoment.home.user.fansgroup;

/**
 * A post's state inside its group, read from "group_status": when it was pinned (topped_at) and
 * marked as essence (selected_at), its audit state and when it was published. A time of 0 means
 * not set.
 */
public class GroupStatus {
    private long toppedAt;
    private long selectedAt;
    private long publish;
    private boolean unaudit;
    private long publishedAt;

    public long getToppedAt() {
        return toppedAt;
    }

    public void setToppedAt(long toppedAt) {
        this.toppedAt = toppedAt;
    }

    public long getSelectedAt() {
        return selectedAt;
    }

    public void setSelectedAt(long selectedAt) {
        this.selectedAt = selectedAt;
    }

    public void setPublish(long publish) {
        this.publish = publish;
    }

    public void setUnaudit(boolean unaudit) {
        this.unaudit = unaudit;
    }

    public long getPublishedAt() {
        return publishedAt;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * True while the post still waits for an auditor to pick or diss it.
     */
    public boolean isFlagged() {
        return unaudit;
    }

    /**
     * The audit state the server keeps in "publish": 0 auditing, 1 published, 2 dissed, 3
     * published without audit.
     */
    public int getAuditStatus() {
        return (int) publish;
    }
}
