/*
 * Tracks playback through idle, loading and playing states, each an anonymous PlaybackState whose
 * handlers switch currentState. Most transitions first ask the policy through isAllowed, passing a
 * fixed code per transition. The default policy allows everything, while a null policy refuses.
 * The public methods dispatch to whichever state is current, and start defers to a 100 ms delayed
 * task unless already playing.
 */
package cn.fenbedex.talkmoment.framework.media;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;

/**
 * 播放状态机, 状态迁移是否允许由 PlaybackPolicy 决定
 */
public class PlaybackStateMachine {
    private PlaybackPolicy policy = new PlaybackPolicy() {
        @Override
        public void onReset() {
        }

        @Override
        public boolean canEnter(int state) {
            return true;
        }
    };

    public void setPolicy(PlaybackPolicy policy) {
        this.policy = policy;
    }

    /**
     * A null policy, as left by MediaManager's release, makes every guarded transition a no-op.
     */
    private boolean isAllowed(int type) {
        if (this.policy == null) return false;
        return this.policy.canEnter(type);
    }

    private PlaybackState currentState;
    /**
     * From playing, start and stop both return to loading and release goes to idle, each only if
     * allowed.
     */
    private PlaybackState playingState = new PlaybackState() {
        @Override
        public void onStart() {
            if (!PlaybackStateMachine.this.isAllowed(3)) {
                return;
            }
            setState(loadingState);
        }

        @Override
        public void onStop() {
            if (!PlaybackStateMachine.this.isAllowed(5)) {
                return;
            }
            setState(loadingState);
        }

        @Override
        public void onRelease() {
            if (!PlaybackStateMachine.this.isAllowed(4)) {
                return;
            }
            setState(idleState);
        }
    };
    private PlaybackState loadingState = new PlaybackState() {

        @Override
        public void onPlay() {
            if (!PlaybackStateMachine.this.isAllowed(1)) return;
            setState(playingState);
        }

        @Override
        public void onPause() {
            // Pause behaves exactly like play here, moving loading to playing under the same
            // policy check.
            onPlay();
        }

        @Override
        public void onRelease() {
            if (!PlaybackStateMachine.this.isAllowed(4)) {
                return;
            }
            setState(idleState);
        }
    };

    private PlaybackState idleState = new PlaybackState() {

        @Override
        public void onPlay() {
            // Only consults the policy; idle stays idle whatever it answers.
            PlaybackStateMachine.this.isAllowed(0);
        }

        @Override
        public void onStart() {
            // Start in idle is routed to release, which likewise leaves the state unchanged.
            onRelease();
        }

        @Override
        public void onPause() {
            if (!PlaybackStateMachine.this.isAllowed(1)) {
                return;
            }
            setState(playingState);
        }

        @Override
        public void onRelease() {
            PlaybackStateMachine.this.isAllowed(4);
        }

        @Override
        public void onStop() {
            // Stop moves idle to loading without consulting the policy, so it works even with a
            // null policy.
            setState(loadingState);
        }
    };

    private PlaybackState placeholderState = new PlaybackState();

    private void setState(PlaybackState playbackState) {
        this.currentState = playbackState;
    }

    public PlaybackStateMachine() {
        setState(idleState);
    }

    /**
     * When playing, start runs at once. From any other state, onPlay runs 100 ms later on whatever
     * state is current then, not the one seen now.
     */
    public void start() {
        if (currentState == playingState) {
            currentState.onStart();
        } else {
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override
                public void execute() {
                    PlaybackStateMachine.this.currentState.onPlay();
                }
            }, 100L);
        }
    }

    public void pause() {
        currentState.onPause();
    }

    public void play() {
        currentState.onPlay();
    }

    public void stop() {
        currentState.onStop();
    }

    /**
     * Only notifies the policy; the current state is left as it is.
     */
    public void reset() {
        if (policy != null) policy.onReset();
    }
}
