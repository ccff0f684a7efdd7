// Stand-in for the Weibo SDK (old 4.x share API), which no registry serves: the text of a share.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
