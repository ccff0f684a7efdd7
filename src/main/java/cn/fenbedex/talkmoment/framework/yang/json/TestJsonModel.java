/*
 * Sample model for JsonHelper with boolean, String, float and double fields, each keyed by
 * JsonField. Keys must match exactly, so "DOUBLE" stays uppercase in the JSON, and the initial
 * values remain when a key is missing.
 */
package cn.fenbedex.talkmoment.framework.yang.json;

class TestJsonModel extends WaJSONModel {

    private static final String SHOW_TAG = "show_tag";
    private static final String DOUBLE = "DOUBLE";
    private static final String SHOW_TAIL = "show_tail";
    private static final String OTHER = "other";
    private static final String FLOAT = "float";

    @JsonField(key = SHOW_TAIL)
    private boolean mShowTail = true;

    private static final String TOP_GAP = "top_gap";
    @JsonField(key = TOP_GAP)
    private boolean mHasTopGap = true;

    private static final String TAG = "tag";
    @JsonField(key = TAG)
    public String mTag;

    @JsonField(key = SHOW_TAG)
    private boolean mShowTag = true;

    @JsonField(key = FLOAT)
    public float mFloat = 0.1f;

    @JsonField(key = DOUBLE)
    public double mDouble = 0.11111;
}
