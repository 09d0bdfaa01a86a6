/*
 * Holds one conversation's id, type, unread count, empty flag, JSON ext string and latest message
 * as plain fields. Message operations (update, append, load, delete, mark as read, paging and
 * search) forward to native methods. The type is stored as an int, and getConversationType maps it
 * to a GMConstant.ConversationType. The native calls shown here do not write back to these Java
 * fields, so unreadMsgCount and msg change only through their setters.
 */
package net.garroria.im.chat.adapter;

import java.util.List;

import net.garroria.im.chat.GMConstant;
import net.garroria.im.chat.GMMessage;

/**
 * 消息会话的抽象，具体格式对应于相应的语言版本
 */
public class GMAConversation
{
	/**
	 * 跟该会话有关的消息链的ID，如群ID，聊天房ID等
	 */
	private String conversationId;
	
	/**
	 * 消息会话的类型
	 */
	private int conversationType;
	
	/**
	 * 该会话中的未读消息数量
	 */
	private int unreadMsgCount;
	
	/**
	 * 该会话是否为一个空的会话，或者说其中所有的消息都没有对应的具体内容，如聊天室等场景下消息内容被设置为封锁状态
	 */
	private boolean isEmpty;

	/**
	 * 保存额外的信息，JSON格式的String
	 */
	private String ext;
	
	/**
	 * 保存该会话最新的一条消息
	 */
	private GMMessage msg;
	
	public GMAConversation()
	{
		
	}
	
	public GMAConversation(GMAConversation conversation)
	{
		
	}
	
	@Override
	public void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Native counterparts of the public message methods below; each public wrapper passes its
	 * arguments straight through.
	 */
	native int nativeUpdateMessageChange(GMMessage message);
	native int nativeUpdateExt( String ext);
	native int nativeAppendMessage(GMMessage message);
	native GMMessage nativeLoadMessageWithId(long messageId);
	native GMMessage nativeLastReceivedMessage();
	native int nativeDeleteMessageWithId(long messageId);
	native int nativeDeleteAllMessages();
	native int nativeMarkMessageAsReadWithId(long messageId);
	native int  nativeMarkAllMessagesAsRead();
	native List<GMMessage> nativeLoadMessagesStartFromId(long startMessageId, int referenceType, int count);
	native List<GMMessage> nativeSearchMessagesWithType(int messageType, long timestamp, int direction, long messageId, int count);
	native List<GMMessage> nativeSearchMessagesFrom(long startTime, long endTime, int count);
	native List<GMMessage> nativeSearchMessagesWithKeyword(String keywords, long timestamp, int direction, long messageId, int count);
    

	public String getConversationId()
	{
		return conversationId;
	}
	
	public void setConversationId(String conversationId)
	{
		this.conversationId = conversationId;
	}
	
	public int getIntConversationType()
	{
		return conversationType;
	}

	public void setIntConversationType(int conversationType)
	{
		this.conversationType = conversationType;
	}
	
	public GMConstant.ConversationType getConversationType()
	{
		// Compares the stored int with each known constant's getValue(). For example, a value
		// equal to GROUP.getValue() returns GROUP.
		if (this.conversationType == GMConstant.ConversationType.CHAT.getValue())
		{
			return GMConstant.ConversationType.CHAT;
		}
		else if (this.conversationType == GMConstant.ConversationType.GROUP.getValue())
		{
			return GMConstant.ConversationType.GROUP;
		}
		else if( this.conversationType == GMConstant.ConversationType.CHATROOM.getValue() )
		{
			return GMConstant.ConversationType.CHATROOM;
		}
		else if( this.conversationType == GMConstant.ConversationType.CLASSICROOM.getValue() )
		{
			return GMConstant.ConversationType.CLASSICROOM;
		}
		else if( this.conversationType == GMConstant.ConversationType.CAROLVOICEROOM.getValue() )
		{
			return GMConstant.ConversationType.CAROLVOICEROOM;
		}

		// Any int matching none of the five constants falls back to CHAT, so
		// getIntConversationType can then disagree with this result.
		return GMConstant.ConversationType.CHAT;
	}
	
	public void setConversationType(GMConstant.ConversationType conversationType)
	{
		// Stores the enum's int value, so a later getConversationType returns the same constant.
		this.conversationType = conversationType.getValue();
	}
	
	public int getUnreadMsgCount()
	{
		return unreadMsgCount;
	}

	
	public void setUnreadMsgCount(int unreadMsgCount)
	{
		this.unreadMsgCount = unreadMsgCount;
	}

	
	public boolean isEmpty()
	{
		return isEmpty;
	}

	
	public void setEmpty(boolean isEmpty)
	{
		this.isEmpty = isEmpty;
	}

	
	public String getExt()
	{
		return ext;
	}

	
	public void setExt(String ext)
	{
		this.ext = ext;
	}

	
	public GMMessage getMsg()
	{
		return msg;
	}

	
	public void setMsg(GMMessage msg)
	{
		this.msg = msg;
	}
	
	/**
	 * 更新指定消息的内容
	 * @param message
	 * @return int 被更新消息的消息ID
	 */
	public int updateMessage(GMMessage message)
	{
		// Per its doc comment, returns the id of the updated message as an int.
		return nativeUpdateMessageChange(message);
	}
	
	/**
	 * 更新会话的附加内容，内容使用JSON的格式
	 * @param ext
	 * @return 0表示成功，其他表示更新失败
	 */
	public int updateExt( String ext  )
	{
		// The ext argument goes to native storage; the ext field on this object is not changed by
		// this call.
		return nativeUpdateExt(ext);
	}
	
    /**
     * 向当前消息会话中添加一条消息
     * @param message
     * @return int 成功则返回1;
     */
    public int appendMessage(GMMessage message)
    {
    	return nativeAppendMessage(message);
    }
    
    /**
     * 读取某一特定的消息
     * @param messageId
     * @return GMMessage 即被查询的消息，如果查询失败则返回null
     */
    public GMMessage loadMessage(long messageId)
    {
    	return nativeLoadMessageWithId(messageId);
    }
    
    /**
     * 读取当前消息会话中最新收到的消息
     * @return GMMessage 如果没有查询到，则返回null
     */
    public GMMessage latestMessageFromOthers()
    {
    	// Queried from native code each time, unlike latestMessage, which reads the cached field.
    	return nativeLastReceivedMessage();
    }
    
    
    /**
     * 读取当前消息会话中的最新的一条消息，可以是发送或者是接受的
     * @return GMMessage 如果没有查询到，则返回null
     */
    public GMMessage latestMessage()
    {
    	// Returns the cached msg field, so the result is whatever was last passed to setMsg, or
    	// null if it was never set.
    	return getMsg();
    }
    
    /**
     * 删除当前会话下的某一条特定的消息
     * @param messageId
     * @return int 成功返回1，失败返回0
     */
    public int removeMessage(long messageId)
    {
    	return nativeDeleteMessageWithId(messageId);
    }
    
    /**
     * 清除当前会话下的所有消息
     * @return int 成功返回1，失败返回0
     */
    public int clearAllMessages()
    {
    	return nativeDeleteAllMessages();
    }
    
    /**
     * 更新本地存储的未读消息个数，同时将该消息标记为已读
     * @param messageId
     * @return int 成功返回1，失败返回0
     */
    public int markMessageAsRead(long messageId)
    {
    	// Only native state changes here; this object's unreadMsgCount field stays as it was until
    	// setUnreadMsgCount is called.
    	return nativeMarkMessageAsReadWithId(messageId);
    }
    
    /**
     * 更新未读消息个数。当前会话下的所有消息都会被标记为已读，同时更新本地存数的未读消息个数。
     * @return int 成功返回1, 失败返回0
     */
    public int markAllMessagesAsRead()
    {
    	// As with markMessageAsRead, the Java unreadMsgCount field is not reset by this call.
    	return nativeMarkAllMessagesAsRead();
    }
    
    /**
     * 加载更多的消息
     * @param startMessageId 加载消息的起点
     * @param direction 方向，同【时间戳】
     * @param count 加载消息的数量
     * @return List<GMMessage> 读取到的消息链，为空则拉取失败
     */
    public List<GMMessage> loadMoreMessages(long startMessageId, int direction, int count)
    {
    	// The direction argument is passed to native code as referenceType.
    	return nativeLoadMessagesStartFromId(startMessageId, direction, count);
    }
    
    /**
     * 查询收发的指定类型的消息
     * @param type 消息类型
     * @param timestamp 用于确定消息查找的起始时间
     * @param direction 方向，【0】表示在起始时间之后的消息；【1】表示在起始时间之前的消息
     * @param messageId 用于确定消息查找的起始消息，在这个消息之前或者之后
     * @param count 消息条数，最大不能超过1000
     * @return List<GMMessage> 该会话下的所有发送和接受的消息
     */
    public List<GMMessage> searchMessagesWithType(int type, long timestamp, int direction, long messageId, int count)
    {
    	// A count above 1000 is limited by the doc comment; this wrapper itself does no checking.
    	return nativeSearchMessagesWithType(type, timestamp, direction, messageId, count);
    }
    
    /**
     * 搜索指定范围内收发的所有消息
     * @param from 搜索消息的起始时间
     * @param to 搜索消息的结束时间
     * @param count 限制搜索消息的条数，不能超过1000，否则会返回空，None就是不限制消息条数
     * @return  List<GMMessage> 该会话下所有收发的消息
     */
    public List<GMMessage> searchMessagesBetween(long from, long to, int count)
    {
    	// from and to become the native startTime and endTime.
    	return nativeSearchMessagesFrom(from, to, count);
    }
    
    /**
     * 搜索该会话下包含关键子的消息
     * @param keyword 关键字之间用空格分隔
     * @param timestamp 用于确定消息查找的起始时间
     * @param direction 方向，【0】表示在起始时间之后的消息；【1】表示在起始时间之前的消息
     * @param messageId 用于确定消息查找的起始消息，在这个消息之前或者之后
     * @param count 消息条数，最大不能超过1000
     * @return  List<GMMessage> 该会话下所有收发的消息
     */
    public List<GMMessage> searchMessagesWithKeyword(String keyword, long timestamp, int direction, long messageId, int count)
    {
    	// The keyword string is passed whole; splitting on spaces, as the doc describes, is left
    	// to native code.
    	return nativeSearchMessagesWithKeyword(keyword, timestamp, direction, messageId, count);
    }
}
