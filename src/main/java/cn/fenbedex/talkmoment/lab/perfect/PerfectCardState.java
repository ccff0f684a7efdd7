/*
 * Plain holder for one package-private int index, with no methods.
 */
package cn.fenbedex.talkmoment.lab.perfect;

public class PerfectCardState {
    int index;
}
