/*
 * Plain holder pairing a TopicItem model with a display title.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.TopicItem;

class FansGroupInfo {

    public TopicItem model;
    public String title;

}
