/*
 * Mutable paging progress: a page index starting at 0 and a finished flag.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

public class PagingState {
    public int pageIndex = 0;
    public boolean finished = false;
}
