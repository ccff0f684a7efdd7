/*
 * Paged data loader typed to FansGroup, adding nothing to PagedDataLoader.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.PagedDataLoader;

public class FansGroupLoader extends PagedDataLoader<FansGroup> {
}
