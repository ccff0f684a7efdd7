/*
 * Plain holder for a lab chat entry's title, body text and flag.
 */
package cn.fenbedex.talkmoment.lab.chat;

public class LabChatInfo {

    String title;
    String body;
    boolean flagged;
}
