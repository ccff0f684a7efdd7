// Stand-in for the lzy image picker (a modified, partly obfuscated fork), which no registry serves:
// one picked image. The fork's callers read it under two spellings (a name, b path, c size, d width;
// path, width, height), so the picker fills both.
package com.lzy.imagepicker.bean;

import java.io.Serializable;

public class ImageItem implements Serializable {
    /** Display name. */
    public String a;
    /** Path on the device. */
    public String b;
    /** Size in bytes. */
    public long c;
    /** Width in pixels. */
    public int d;

    public String path;
    public int width;
    public int height;
}
