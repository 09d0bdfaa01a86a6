package net.garroria.im.chat;

import java.util.List;

/**
 * 聊天室对象
 */
public class GMChatRoom {
	
	/**
	 * 默认构造方法
	 */
	public GMChatRoom() {
		
	}
	
	/**
	 * 指定主题构造方法
	 * @param subject 聊天室主题
	 */
	public GMChatRoom(String subject) {
		// Only the subject is set; every other field keeps its Java default (0, false or null).
		this.subject = subject;
	}

	private long chatroomId;
	/**
	 * Coordinates default to 0, so an unset room cannot be told apart from one placed at latitude
	 * 0, longitude 0.
	 */
	private double longitude = 0;
	private double latitude = 0;
	private String subject;
	private String description;
	private long owner;
	/**
	 * The list arrays and member list are stored and returned as the same references, so a caller
	 * that changes a returned array changes this room's state too.
	 */
	private long[] adminList;
	private List<GMChatroomMemberInfo> memberList;
	private long[] blackList;
	private long[] muteList;
	private int permissionType;
	private int maxOccupantsCount;
	private int occupantsCount;
	private boolean pushEnable;
	/**
	 * Stays 0 until set, which a caller can read as the member list never having been fetched.
	 */
	private long lastTimeToGetMemberListFromServer;
	private String ext;
	private int modeType;
	
	/**
	 * 获取房间id
	 * @return 房间id
	 */
	public long getChatroomId() {
		return chatroomId;
	}
	
	/**
	 * 设置房间id
	 * @param chatroomId 房间id
	 */
	public void setChatroomId(long chatroomId) {
		this.chatroomId = chatroomId;
	}
	
	/**
	 * 获取经度
	 * @return 经度
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * 设置经度
	 * @param longitude 经度
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * 获取纬度
	 * @return 纬度
	 */
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * 设置纬度
	 * @param latitude 纬度
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * 获取聊天室主题
	 * @return 聊天室主题
	 */
	public String getSubject() {
		return subject;
	}
	
	/**
	 * 设置聊天室主题
	 * @param subject 聊天室主题
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * 获取描述说明
	 * @return 描述说明
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * 设置描述说明
	 * @param description 描述说明
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * 获取聊天室主
	 * @return 聊天室主
	 */
	public long getOwner() {
		return owner;
	}
	
	/**
	 * 设置聊天室主
	 * @param owner 聊天室主
	 */
	public void setOwner(long owner) {
		this.owner = owner;
	}
	
	/**
	 * 获取管理员列表
	 * @return 管理员列表
	 */
	public long[] getAdminList() {
		return adminList;
	}
	
	/**
	 * 设置管理员列表
	 * @param adminList 管理员列表
	 */
	public void setAdminList(long[] adminList) {
		this.adminList = adminList;
	}
	
	/**
	 * 获取成员列表
	 * @return 成员列表
	 */
	public List<GMChatroomMemberInfo> getMemberList() {
		return memberList;
	}
	
	/**
	 * 设置成员列表
	 * @param memberList 成员列表
	 */
	public void setMemberList(List<GMChatroomMemberInfo> memberList) {
		this.memberList = memberList;
	}
	
	/**
	 * 获取黑名单列表
	 * @return 黑名单列表
	 */
	public long[] getBlackList() {
		return blackList;
	}
	
	/**
	 * 设置黑名单列表
	 * @param blackList 黑名单列表
	 */
	public void setBlackList(long[] blackList) {
		this.blackList = blackList;
	}
	
	/**
	 * 获取禁言列表
	 * @return 禁言列表
	 */
	public long[] getMuteList() {
		return muteList;
	}
	
	/**
	 * 设置禁言列表
	 * @param muteList 禁言列表
	 */
	public void setMuteList(long[] muteList) {
		this.muteList = muteList;
	}
	
	/**
	 * 获取权限值
	 * @return 权限值
	 */
	public int getIntPermissionType() {
		return permissionType;
	}
	
	/**
	 * 设置权限值
	 * @param permissionType 权限值
	 */
	public void setIntPermissionType(int permissionType) {
		this.permissionType = permissionType;
	}
	
	/**
	 * 获取用户权限值
	 * @return 用户权限值
	 */
	public GMConstant.PermissionType getPermissionType() {
		GMConstant.PermissionType type = GMConstant.PermissionType.NONE;
		// Starts as NONE so that any stored value matching none of the four constants also reads
		// back as NONE; the int field is never rejected, only mapped.
		if(this.permissionType == GMConstant.PermissionType.NONE.getValue())
			type =  GMConstant.PermissionType.NONE;
		else if(this.permissionType == GMConstant.PermissionType.MEMBER.getValue())
			type =  GMConstant.PermissionType.MEMBER;
		else if(this.permissionType == GMConstant.PermissionType.ADMIN.getValue())
			type = GMConstant.PermissionType.ADMIN;
		else if(this.permissionType == GMConstant.PermissionType.OWNER.getValue())
			type = GMConstant.PermissionType.OWNER;
		
		return type;
	}
	
	/**
	 * 设置权限值
	 * @param permissionType 权限值
	 */
	public void setPermissionType(GMConstant.PermissionType permissionType) {
		// Stores only the enum's int value, so this and setIntPermissionType write the same field
		// and the last call wins; passing null throws NullPointerException here.
		this.permissionType = permissionType.getValue();
	}
	
	/**
	 * 获取房间最多人数上限
	 * @return 房间最多人数上限
	 */
	public int getMaxOccupantsCount() {
		return maxOccupantsCount;
	}
	
	/**
	 * 设置房间最多人数上限
	 * @param maxOccupantsCount 房间最多人数上限
	 */
	public void setMaxOccupantsCount(int maxOccupantsCount) {
		this.maxOccupantsCount = maxOccupantsCount;
	}
	
	/**
	 * 获取房间当前人数
	 * @return 房间当前人数
	 */
	public int getOccupantsCount() {
		return occupantsCount;
	}
	
	/**
	 * 设置房间当前人数
	 * @param occupantsCount 房间当前人数
	 */
	public void setOccupantsCount(int occupantsCount) {
		this.occupantsCount = occupantsCount;
	}
	
	/**
	 * 是否推送
	 * @return 是否推送
	 */
	public boolean isPushEnable() {
		return pushEnable;
	}
	
	/**
	 * 设置是否推送
	 * @param pushEnable 是否推送
	 */
	public void setPushEnable(boolean pushEnable) {
		this.pushEnable = pushEnable;
	}
	
	/**
	 * 上次从服务器获取成员列表的时间
	 * @return 上次从服务器获取成员列表的时间
	 */
	public long getLastTimeToGetMemberListFromServer() {
		return lastTimeToGetMemberListFromServer;
	}
	
	/**
	 * 设置上次从服务器获取成员列表的时间
	 * @param lastTimeToGetMemberListFromServer 上次从服务器获取成员列表的时间
	 */
	public void setLastTimeToGetMemberListFromServer(long lastTimeToGetMemberListFromServer) {
		this.lastTimeToGetMemberListFromServer = lastTimeToGetMemberListFromServer;
	}
	
	/**
	 * 获取扩展属性
	 * @return 扩展属性
	 */
	public String getExt() {
		return ext;
	}

	/**
	 * 设置扩展属性
	 * @param ext 扩展属性
	 */
	public void setExt(String ext) {
		this.ext = ext;
	}

	/**
	 * 获取模式值
	 * @return 模式值
	 */
	public int getIntModeType() {
		return modeType;
	}

	/**
	 * 设置模式值
	 * @param modeType 模式值
	 */
	public void setIntModeType(int modeType) {
		this.modeType = modeType;
	}
	
	/**
	 * 获取模式
	 * @return 模式
	 */
	public GMConstant.ChatroomMode getModeType() {
		// Any stored mode value other than NORMAL, CLASSIC or CAROLVOICE falls through to NONE,
		// including the default 0 unless one of those three happens to carry it.
		if(this.modeType == GMConstant.ChatroomMode.NORMAL.getValue())
			return GMConstant.ChatroomMode.NORMAL;
		else if(this.modeType == GMConstant.ChatroomMode.CLASSIC.getValue())
			return GMConstant.ChatroomMode.CLASSIC;
		else if(this.modeType == GMConstant.ChatroomMode.CAROLVOICE.getValue())
			return GMConstant.ChatroomMode.CAROLVOICE;
		else 
			return GMConstant.ChatroomMode.NONE;
	}

	/**
	 * 设置模式值
	 * @param chatroomMode 模式
	 */
	public void setModeType(GMConstant.ChatroomMode chatroomMode) {
		// Keeps the int form only; getModeType rebuilds the enum on every call, so a null argument
		// throws NullPointerException instead of clearing the mode.
		this.modeType = chatroomMode.getValue();
	}

	/**
	 * The room's member list as uids; null while the members are not known.
	 */
	public GMChatSnoList getChatSnoList() {
		return memberList == null ? null : new GMChatSnoList(memberList);
	}

}
