/*
 * Plain holder for one talk summary's display fields, with no behavior.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

public class TalkSummary {
	public int mode;
	public int position;
	public String title;
	public String subtitle;
	public String content;
	public int count;
}
