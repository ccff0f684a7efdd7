/*
 * Empty interface; ListBridge keeps one of these per GroupCardData in its handlers map.
 */
package cn.fenbedex.talkmoment.group;

public interface ActionHandler {
}
