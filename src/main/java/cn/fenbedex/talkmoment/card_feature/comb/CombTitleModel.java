/*
 * One title entry: its label, alternate label, background type code, selection flag and index.
 */
package cn.fenbedex.talkmoment.card_feature.comb;

public class CombTitleModel {

    public String text;
    public String fallbackText;

    public int bgColor;

    public boolean selected = false;

    public int index = -1;
}
