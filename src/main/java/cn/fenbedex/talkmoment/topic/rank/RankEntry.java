/*
 * Plain mutable record of a name, a heat value and two resource ids.
 */
package cn.fenbedex.talkmoment.topic.rank;

public class RankEntry {
  public int sizeRes;
  public String name;
  public int colorRes;
  public int heat;
}
