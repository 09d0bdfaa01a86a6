package net.garroria.im.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.garroria.im.GMChatRoomChangeListener;
import net.garroria.im.GMError;
import net.garroria.im.GMValueCallBack;
import net.garroria.im.chat.adapter.GMAChatRoomManager;

/**
 * 处理与聊天室有关的功能
 */
public class GMChatRoomManager {

	private static final int FETCH_TIMEOUT_SECONDS = 10;

	private GMAChatRoomManager chatroomMgrAdp;
	/**
	 * Synchronized so that add, remove and clear may run on different threads; code that iterates
	 * over it still has to hold the list's lock.
	 */
	final List<GMChatRoomChangeListener> chatRoomListeners = Collections.synchronizedList(new ArrayList<GMChatRoomChangeListener>());
	private GMChatroomMgrListenerImpl chatRoomListenerImpl;
	private GMClient mClient;
	private ExecutorService threadPool= null;
	private List<GMChatRoom> chatRooms = Collections.synchronizedList(new ArrayList<GMChatRoom>());
	Map<Integer, GMValueCallBack> taskCallback = Collections.synchronizedMap(new HashMap<Integer, GMValueCallBack>());
	Map<Integer, Long> taskRoomid = Collections.synchronizedMap(new HashMap<Integer, Long>());

	/**
	 * Registers a listener impl that points back to this manager, so task completions from the
	 * adapter can find callbacks in taskCallback and room ids in taskRoomid.
	 */
	public GMChatRoomManager(GMClient mc, GMAChatRoomManager mgr) {
		chatroomMgrAdp = mgr;
		chatRoomListenerImpl = new GMChatroomMgrListenerImpl(this);
		mgr.setListener(chatRoomListenerImpl);
		mClient = mc;
		// A cached pool creates threads as needed and keeps idle ones only briefly, so bursts of
		// work are not queued behind each other.
		threadPool=Executors.newCachedThreadPool();
	}
	
	/**
	 * 添加聊天室代理回调
	 * @param chatroomChangeListener {@link GMChatRoomChangeListener}聊天室代理回调
	 */
	public void addChatRoomChangeListener(GMChatRoomChangeListener chatroomChangeListener) {
		this.chatRoomListeners.add(chatroomChangeListener);
	}
	
	
	/**
	 * 移除聊天室代理回调
	 * @param chatroomChangeListener {@link GMChatRoomChangeListener}聊天室代理回调
	 */
	public void removeChatRoomChangeListener(
			GMChatRoomChangeListener chatroomChangeListener) {
		this.chatRoomListeners.remove(chatroomChangeListener);
	}

	/**
	 * A zero error code means the request was accepted and the callback is parked under its task
	 * id until the listener side completes it; any other code fails at once and nothing is stored.
	 * A second task with the same id replaces the earlier callback.
	 */
	private void handleResult(GMTaskResult result, GMValueCallBack back) {
		int code = result.getErrCode();
		if (code == 0) {
			// Synchronized, as the two lists above, since the listener side takes and removes
			// entries on the engine's thread.
			taskCallback.put(result.getTaskId(), back);
		} else {
			back.onError(new GMError(code));
		}
	}


	
	
	/**
	 * Records which room a leave task refers to, only when the task was accepted, so the
	 * completion handler can look the room up by task id; on failure nothing is stored.
	 */
	private void saveRoomid(GMTaskResult result, long roomId) {
		int code = result.getErrCode();
		if (code == 0) {
			taskRoomid.put(result.getTaskId(), roomId);
		}
	}

	/**
	 * 分页从服务器获取所有公开的聊天室
	 * @param pageNum 页码
	 * @param pageSize 每页的最大个数
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMPageResult}失败 {@link GMError}
	 */
	public void getChatroomsFromServerWithPage(int pageNum, int pageSize, final GMValueCallBack<GMPageResult<GMChatRoom>> callBack) {	
		GMTaskResult task = chatroomMgrAdp.getChatroomsFromServerWithPage(pageNum, pageSize);
		handleResult(task, callBack);
	}

	/**
	 * 分页从服务器获取当前登录用户加入的所有聊天室
	 * @param pageNum 页码
	 * @param pageSize 每页的最大个数
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMPageResult}失败 {@link GMError}
	 */
	public void getJoinedChatroomsFromServerWithPage(int pageNum,int pageSize,final GMValueCallBack<GMPageResult<GMChatRoom>> callBack){
		GMTaskResult task = chatroomMgrAdp.getJoinedChatroomsFromServerWithPage(pageNum, pageSize);
		handleResult(task, callBack);
	}
	
	/**
	 * 创建一个聊天室
	 * @param chatroomMode 聊天室模式
	 * @param subject 房间名
	 * @param owner 群组拥有者
	 * @param latitude 纬度
	 * @param longitude 经度
	 * @param description 聊天室描述
	 * @param memberList 成员列表
	 * @param greeter 欢迎语
	 * @param maxUsers 最多人数
	 * @param reason 邀请入群原因
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void createChatroomWithSubject(GMConstant.ChatroomMode chatroomMode, String subject, GMChatroomMemberInfo owner, double latitude, double longitude, String description, List<GMChatroomMemberInfo> memberList, String greeter,
			int maxUsers, String reason, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.createChatroomWithSubject(chatroomMode.getValue(), subject, owner, latitude, longitude, description, memberList, greeter, 
				maxUsers, reason);
		handleResult(task, callBack);
	}
	
	/**
	 * 邀请好友加入聊天室
	 * @param chatroomId 群组ID  
	 * @param user 当前用户 
	 * @param chatFriendIds 被邀请的好友id列表 
	 * @param reason 邀请原因
	 * @param callBack {@link GMValueCallBack}回调函数  失败 {@link GMError}
	 */	
	public void inviteFriendJoinChatroom(long chatroomId, GMChatroomMemberInfo user, long [] chatFriendIds, String reason, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.inviteFriendJoinChatroom(chatroomId, user, chatFriendIds, reason);
		handleResult(task, callBack);
	}
	
	/**
	 * 加入聊天室
	 * @param chatroomId 房间id
	 * @param latitude 纬度 
	 * @param longitude 经度 
	 * @param userName 用户名
	 * @param remark 备注
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void joinChatRoom(long chatroomId, double latitude, double longitude, String userName, String remark, final GMValueCallBack<GMChatRoom> callBack){	
		GMTaskResult task = chatroomMgrAdp.joinChatRoom(chatroomId, latitude, longitude, userName, remark);
		handleResult(task, callBack);

	}
	
	/**
	 * 退出聊天室
	 * @param chatroomId 房间id
	 * @param callBack {@link GMValueCallBack}回调函数  失败 {@link GMError}
	 */
	public void leaveChatRoom(long chatroomId, final GMValueCallBack<GMError> callBack) {
		GMTaskResult task = chatroomMgrAdp.leaveChatRoom(chatroomId);
		handleResult(task, callBack);
		// Runs after handleResult; both store under the same task id only on success, so an
		// accepted leave has both a callback and a room id, and a rejected one has neither.
		saveRoomid(task, chatroomId);

	}
	
	/**
	 * 解散群组
	 * @param chatroomId 聊天室id
	 * @param callBack {@link GMValueCallBack}回调函数  失败 {@link GMError}
	 */
	public void destroyChatroom(long chatroomId, final GMValueCallBack<GMError> callBack) {	
		GMTaskResult task = chatroomMgrAdp.destroyChatroom(chatroomId);
		handleResult(task, callBack);

	}
	
	/**
	 * 获取特定聊天室信息(这不是一个异步API!)
	 * @param chatroomId 聊天室id
	 * @return {@link GMChatRoom}
	 */
	public GMChatRoom getChatroomInfoFromDB(long chatroomId) {
		// Runs synchronously on the caller's thread and returns whatever the adapter holds
		// locally, with no server round trip.
		return chatroomMgrAdp.getChatroomInfoFromDB(chatroomId);

	}
	
	/**
	 *  从服务器获取一个聊天室详细情况 
	 *  @param chatroomId 房间id
	 *  @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void getChatroomSpecificationFromServerWithId(long chatroomId, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.getChatroomSpecificationFromServerWithId(chatroomId);
		handleResult(task, callBack);

	}	
	
	
	/**
	 * 从服务器获取成员列表 
	 * @param chatroomId 房间id
	 * @param pageNum 页号 
	 * @param pageSize 每页数量 
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMPageResult}失败 {@link GMError}
	 */
	public void getChatroomMemberListFromServerWithId(long chatroomId, int pageNum, int pageSize, final GMValueCallBack<GMPageResult<GMChatroomMemberInfo>> callBack) {
		GMTaskResult task = chatroomMgrAdp.getChatroomMemberListFromServerWithId(chatroomId, pageNum, pageSize);
		handleResult(task, callBack);

	}
	 
	/**
	 *  获取成员列表
	 * @param chatroomId 房间id 
	 * @return 成员列表
	 */
	public List<GMChatroomMemberInfo> getChatroomMemberListFromDB(long chatroomId){
		return chatroomMgrAdp.getChatroomMemberListFromDB(chatroomId);
	}

	/**
	 * 获取本地保存的聊天室信息，同 {@link #getChatroomInfoFromDB(long)}
	 * @param chatroomId 房间id
	 * @return {@link GMChatRoom}，本地没有时为null
	 */
	public GMChatRoom getRoomById(long chatroomId) {
		return getChatroomInfoFromDB(chatroomId);
	}

	/**
	 * 获取本地保存的成员列表，同 {@link #getChatroomMemberListFromDB(long)}
	 * @param chatroomId 房间id
	 * @return 成员列表
	 */
	public List<GMChatroomMemberInfo> getChatroomMemberListWithId(long chatroomId) {
		return getChatroomMemberListFromDB(chatroomId);
	}

	/**
	 * 获取聊天室。fetchFromServer为true时先从服务器获取详细情况并等待结果（不要在主线程调用），
	 * 获取失败或超时则返回本地保存的信息
	 * @param chatroomId 房间id
	 * @param fetchFromServer 是否从服务器获取
	 * @return {@link GMChatRoom}，都没有时为null
	 */
	public GMChatRoom getChatRoom(String chatroomId, boolean fetchFromServer) {
		long id = Long.parseLong(chatroomId);
		if (fetchFromServer) {
			final GMChatRoom[] fetched = new GMChatRoom[1];
			final CountDownLatch done = new CountDownLatch(1);
			getChatroomSpecificationFromServerWithId(id, new GMValueCallBack<GMChatRoom>() {
				@Override
				public void onSuccess(GMChatRoom value) {
					fetched[0] = value;
					done.countDown();
				}

				@Override
				public void onError(GMError error) {
					done.countDown();
				}
			});
			try {
				done.await(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (fetched[0] != null) {
				return fetched[0];
			}
		}
		return getChatroomInfoFromDB(id);
	}
	
	/**
	 * 房间是否存在某个人
	 * @param chatroomId 房间id 
	 * @param userId 用户id
	 * @return 房间是否存在某个人
	 */
	public boolean isInChatroom(long chatroomId, long userId) {
		return chatroomMgrAdp.isInChatroom(chatroomId, userId);
	}
	
	/**
	 * 修改房间主题
	 * @param chatroomId 房间id
	 * @param subject 主题
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void updateSubject(long chatroomId, String subject, final GMValueCallBack<GMChatRoom> callBack) {	
		GMTaskResult task = chatroomMgrAdp.updateSubject(chatroomId, subject);
		handleResult(task, callBack);

	}
	
	/**
	 * 更新描述
	 * @param chatroomId 房间id
	 * @param description 描述
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void updateDescription(long chatroomId, String description, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.updateDescription(chatroomId, description);
		handleResult(task, callBack);

	}
	 
	/**
	 * 更新推送设置
	 * @param chatroomId 房间id
	 * @param pushEnable true推送 false不推送
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void updatePushService(long chatroomId, boolean pushEnable, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.updatePushService(chatroomId, pushEnable);
		handleResult(task, callBack);

	}

	/**
	 * 踢出群组 
	 * @param chatroomId 群组ID 
	 * @param userId 被踢人
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */	
	public void removeMember(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.removeMember(chatroomId, userId);
		handleResult(task, callBack);

	}
	
	/**
	 * 聊天室更换群主
	 * @param chatroomId 房间id
	 * @param newOwnerId 新群主id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void updateChatroomOwner(long chatroomId, long newOwnerId, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.updateChatroomOwner(chatroomId, newOwnerId);
		handleResult(task, callBack);

	}
	
	/**
	 * 添加群管理 
	 * @param chatroomId 群组id  
	 * @param userId 人员id 
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void addAdmin(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.addAdmin(chatroomId, userId);
		handleResult(task, callBack);

	}
	
	/**
	 * 移除群管理 
	 * @param chatroomId 群组ID  
	 * @param userId 取消群管理人员id 
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void removeAdmin(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.removeAdmin(chatroomId, userId);
		handleResult(task, callBack);
		
	}
	
	/**
	 * 获取聊天室的黑名单
	 * @param chatroomId 房间id
	 * @param pageNum 页号
	 * @param pageSize 每页数量
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMPageResult}失败 {@link GMError}
	 */
	public void getBlacklistFromServerWithId(long chatroomId, int pageNum, int pageSize, 
			final GMValueCallBack<GMPageResult<Long>> callBack) {
		GMTaskResult task = chatroomMgrAdp.getBlacklistFromServerWithId(chatroomId, pageNum, pageSize);
		handleResult(task, callBack);
		
	}

	/**
	 * 获取禁言列表
	 * @param chatroomId 房间id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMPageResult}失败 {@link GMError}
	 */
	public void getMuteListFromServerWithId(long chatroomId, int pageNum, int pageSize, 
			final GMValueCallBack<GMPageResult<Long>> callBack) {
		GMTaskResult task = chatroomMgrAdp.getMuteListFromServerWithId(chatroomId, pageNum, pageSize);
		handleResult(task, callBack);
		
	}
	
	/**
	 * 聊天室上拉黑名单
	 * @param chatroomId 房间id
	 * @param userId 要上黑名单的用户id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void blockMember(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.blockMember(chatroomId, userId);
		handleResult(task, callBack);

	}
	
	/**
	 * 聊天室下黑名单
	 * @param chatroomId 房间id
	 * @param userId 要下黑名单的用户id
	 * @param callBack  {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void unblockMember(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack) {
		GMTaskResult task = chatroomMgrAdp.unblockMember(chatroomId, userId);
		handleResult(task, callBack);

	}
	
	/**
	 * 禁言
	 * @param chatroomId 房间id
	 * @param userId 用户id
	 * @param duration 禁言持续时间
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void muteMember(long chatroomId, long userId, int duration, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.muteMember(chatroomId, userId, duration);
		handleResult(task, callBack);

	}
	
	/**
	 * 解除禁言
	 * @param chatroomId 房间id
	 * @param userId 要解除禁言的用户id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void unmuteMember(long chatroomId, long userId, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.unmuteMember(chatroomId, userId);
		handleResult(task, callBack);

	}
	
	/**
	 * 获取推送配置信息
	 * @param chatroomId 房间id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link Boolean}失败 {@link GMError}
	 */
	public void getPushServiceEnableFromServer(long chatroomId, final GMValueCallBack<Boolean> callBack) {
		GMTaskResult task = chatroomMgrAdp.getPushServiceEnableFromServer(chatroomId);
		handleResult(task, callBack);

	}
	
	/**
	 * 更新在聊天室的昵称、头像
	 * @param chatroomId 房间id
	 * @param nickname 昵称
	 * @param avatar 头像
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void updateChatroomNicknameAndAvatar(long chatroomId, String nickname, String avatar, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.updateChatroomNicknameAndAvatar(chatroomId, nickname, avatar);
		handleResult(task, callBack);

	}
		
	
	/**
	 * 获取群成员信息，本地可直接得到结果时（任务id为0）立即回调
	 * @param chatroomId 房间id
	 * @param userId  用户id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatroomMemberInfo}失败 {@link GMError}
	 */
	public void getChatroomMemberInfo(long chatroomId, long userId, final GMValueCallBack<GMChatroomMemberInfo> callBack){
		GMTaskResult task = chatroomMgrAdp.getChatroomMemberInfo(chatroomId, userId);
		// Task id 0 marks a result the adapter could answer locally, so the callback runs right
		// away on the calling thread and nothing is parked; with a non-zero id the usual
		// accepted-or-failed path applies.
		if (task.getTaskId() == 0) {
			if (task.getErrCode() == 0) {
				callBack.onSuccess(task.getMemberInfo());
			} else {
				// A local answer with a non-zero error code still goes to onError here, before
				// reaching handleResult.
				callBack.onError(new GMError(task.getErrCode()));
			}
		} else {
			handleResult(task, callBack);
		}
	}

	/**
	 * 从服务器获取是否禁止访客查看聊天室的首页
	 * @param chatroomId 房间id
	 * @param userId 用户id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link Boolean}失败 {@link GMError}
	 */
	public void getForbidenViewMainpageFromServer(long chatroomId, long userId, final GMValueCallBack<Boolean> callBack){
		GMTaskResult task = chatroomMgrAdp.getForbidenViewMainpageFromServer(chatroomId, userId);
		handleResult(task, callBack);
	}
	
	/**
	 * 从本地数据库判断是否禁止访客查看聊天室的首页
	 * @param chatroomId 房间id
	 * @param userId  用户id
	 * @return 是否禁止访客查看聊天室的首页
	 */
	public boolean isForbidenViewMainpage(long chatroomId, long userId){
		return chatroomMgrAdp.isForbidenViewMainpage(chatroomId, userId);
	}
	
	/**
	 * 更新是否禁止聊天室访客查看主页
	 * @param forbid 是否禁止访问
	 * @param chatroomId 房间id
	 * @param callBack {@link GMValueCallBack}回调函数  成功 {@link GMChatRoom}失败 {@link GMError}
	 */
	public void setFrobidViewMainpage(boolean forbid, long chatroomId, final GMValueCallBack<GMChatRoom> callBack){
		GMTaskResult task = chatroomMgrAdp.setForbidViewMainpage(forbid,chatroomId);
		handleResult(task, callBack);
	}
	
	/**
	 * 从数据库获取房间是否开启推送
	 * @param chatroomId 房间id
	 * @return  是否开启推送
	 */
	public boolean isPushServiceEnable(long chatroomId){
		return chatroomMgrAdp.isPushServiceEnable(chatroomId);
	
	}
	
	/**
	 * Drops every registered listener on logout, so callers must register again after the next
	 * login; parked callbacks and room ids in the two maps are left in place.
	 */
	void onLogout(){
		this.chatRoomListeners.clear();
	}

}
