/*
 * Receives the new option count whenever the vote's options change.
 */
package cn.fenbedex.talkmoment.activity.vote;

interface OnVoteNumChangedListener {
    void onVoteNumChanged(int cnt);
}
