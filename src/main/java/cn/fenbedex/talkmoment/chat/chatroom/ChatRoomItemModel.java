/*
 * Holds one chat room entry's name, readable only through its getter.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

/**
 * 聊天室 item
 */
public class ChatRoomItemModel {
	private String name;

	public String getName() {
		return name;
	}
}
