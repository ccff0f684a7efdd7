/*
 * Groups the no-argument action callback that the flow state view fires on a click.
 */
package cn.fenbedex.talkmoment.card_feature.flow;

public interface TopicFlowCallbacks {

    public interface ActionCallback {
        void onAction();
    }

}
