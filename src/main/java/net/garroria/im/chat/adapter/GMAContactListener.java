package net.garroria.im.chat.adapter;

/**
 * All callbacks have empty bodies, so a subclass overrides only the contact events it cares about.
 */
public abstract class GMAContactListener implements GMAContactListenerInterface
{
	/**
	 * 对方已直接添加联系人的消息
	 * @param uid 对方的userId
	 */
	@Override
	public void onContactAdded(long uid)
	{
	}


	/**
	 * 对方已删除联系人关系消息
	 * @param uid 对方的userid
	 */
	@Override
	public void onContactDeleted(long uid)
	{
	}

	/**
	 * 对方向自己发来好友请求的通知消息
	 * @param uid 对方的userid
	 * @param reason 对方发来的附加消息
	 */
	@Override
	public void onContactInvited(long uid, String reason)
	{
	}
	
	
	/**
	 * 对方已经同意好友请求的通知消息
	 * @param uid 对方的userid
	 */
	@Override
	public void onContactAgreed(long uid)
	{
	}
	
	/**
	 * 对方已拒绝自己好友请求的通知消息
	 * @param uid 对方的userid
	 */
	@Override
	public void onContactRefused(long uid)
	{
	}

}
