/*
 * Maps a fixed set of twelve category names to display colors for chat list items. A shared
 * instance is created lazily by getInstance. isKnownCategory tells whether a name is in the set,
 * and getCategoryColors returns a three-entry color list for a name, which getAccentColor reads
 * from. Every known name has its own color branch, and any other name gets a grey fallback.
 */
package cn.fenbedex.talkmoment.chat.list;

import java.util.ArrayList;
import java.util.Observable;

public class CategoryManager extends Observable {
    private static CategoryManager instance;

    /**
     * Creates the instance on the first call. The second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static CategoryManager getInstance(){
        if (instance == null){
            synchronized (CategoryManager.class){
                if (instance == null){
                    instance = new CategoryManager();
                }
            }
        }
        return instance;
    }

    /**
     * Rebuilds the list on every call and matches by exact string equality, so a null argument is
     * not found and yields false.
     */
    public boolean isKnownCategory(String cat){
        ArrayList<String> categories = new ArrayList<>();
        categories.add("游戏");
        categories.add("二次元");
        categories.add("欢乐");
        categories.add("休闲");
        categories.add("才艺");
        categories.add("娱乐圈");
        categories.add("互联网");
        categories.add("生活");
        categories.add("萌宠");
        categories.add("体育");
        categories.add("三次元");
        categories.add("文化");

        if (categories.contains(cat)){
            return true;
        }
        return false;
    }

    /**
     * Returns the third, opaque entry of the color list; for a name outside the set, such as
     * "abc", that is 0xff808080.
     */
    public int getAccentColor(String channel){
        ArrayList<Integer> colors = getCategoryColors(channel);
        return colors.get(2);
    }

    /**
     * Each list holds three ARGB ints: a translucent tint with 0x99 alpha first, then two opaque
     * entries. A null channel throws NullPointerException on the first equals call.
     */
    public ArrayList<Integer> getCategoryColors(String channel){
        ArrayList<Integer> colors = new ArrayList<>();
        if (channel.equals("三次元")){
            colors.add(0x993f51b5);
            colors.add(0xff3f51b5);
            colors.add(0xff3f51b5);
        } else if (channel.equals("文化")){
            colors.add(0x99673ab7);
            colors.add(0xff673ab7);
            colors.add(0xff673ab7);
        } else if (channel.equals("游戏")){
            colors.add(0x999c27b0);
            colors.add(0xff9c27b0);
            colors.add(0xff9c27b0);
        } else if (channel.equals("欢乐")){
            colors.add(0x99e51c23);
            colors.add(0xffe51c23);
            colors.add(0xffe51c23);
        } else if (channel.equals("互联网")) {
            colors.add(0x9903a9f4);
            colors.add(0xff03a9f4);
            colors.add(0xff03a9f4);
        } else if (channel.equals("娱乐圈")){
            colors.add(0x99ff9800);
            colors.add(0xffff9800);
            colors.add(0xffff9800);
        } else if (channel.equals("休闲")){
            colors.add(0x99ff5722);
            colors.add(0xffff5722);
            colors.add(0xffff5722);
        } else if (channel.equals("二次元")){
            colors.add(0x99e91e63);
            colors.add(0xffe91e63);
            colors.add(0xffe91e63);
        } else if (channel.equals("体育")){
            colors.add(0x99259b24);
            colors.add(0xff259b24);
            colors.add(0xff259b24);
        } else if (channel.equals("才艺")){
            colors.add(0x99ff6d00);
            colors.add(0xffff6d00);
            colors.add(0xffff6d00);
        } else if (channel.equals("生活")){
            colors.add(0x9900b3d4);
            colors.add(0xff00b3d4);
            colors.add(0xff00b3d4);
        } else if (channel.equals("萌宠")){
            colors.add(0x99009688);
            colors.add(0xff009688);
            colors.add(0xff009688);
        } else {
            colors.add(0x99a6a6a6);
            colors.add(0xff808080);
            colors.add(0xff808080);
        }
        return colors;
    }
}
