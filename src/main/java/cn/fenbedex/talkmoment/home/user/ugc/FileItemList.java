package cn.fenbedex.talkmoment.home.user.ugc;

import java.util.ArrayList;

/**
 * A run of shared files shown as one message item.
 */
public class FileItemList {
    public ArrayList<UgcFile> files = new ArrayList<>();
}
