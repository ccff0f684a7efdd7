package cn.fenbedex.talkmoment.framework.media;

import unnamed.SlidePanel;

class MediaManager$1 implements SlidePanel.Callback {
    PlaybackListener listener;

    MediaManager$1() {
    }

    @Override
    public void onDragStart() {
    }

    /**
     * Only onShown forwards anything, and only when a listener has been set.
     */
    @Override
    public void onShown() {
        if (this.listener != null) {
            this.listener.onStart();
        }

    }

    @Override
    public void onHidden() {
    }
}
