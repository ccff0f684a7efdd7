/*
 * Public-field data holder for one banner, read by WaBannerItem for display and navigation.
 */
package cn.fenbedex.talkmoment.banner;

import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

public class BannerModel {
    public String imageUrl;
    public String iconUrl;
    public String title;
    public String targetId;
    public String type;
    public FansGroup fansGroup;
}
