/*
 * Uploads community topics and their images to the server on background threads and reports each
 * outcome as an app broadcast. A start intent with STATE_NEW appends one topic from
 * TopicUploadUtil to pendingTopics and runs a SendThread over that list. Any other start runs a
 * SendThread over the stored topic list. Each thread uploads a topic's local images through
 * uploadImage and uploadPicture, then posts the topic through sendTopic. Failures go through
 * markTopicFailed, which records the new state and posts a message that TopicHandler turns into a
 * broadcast. The sendRunning and resendRunning flags are shared between the main thread and the
 * workers, and the service stops itself once both are false.
 */
package com.quavivio.app.all.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.bean.CommunityAddTopic;
import com.quavivio.app.all.bean.CommunityTopicState;
import com.quavivio.app.all.bean.TopicUploadUtil;
import com.quavivio.app.all.log.ErrorLogger;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.newbusiness.model.response.CommunityImageInfo;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.CacheDirUtil;
import com.quavivio.app.util.CommunityBroadcastUtils;
import com.quavivio.app.util.CommunityBroadcastUtils.OpObj;
import com.quavivio.app.util.CommunityBroadcastUtils.OpType;
import com.quavivio.app.util.StringUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class TopicService extends Service{
	private static final String TAG = "TopicService";
	public static String EXTRA_STATE = "intent_state";
	public static String EXTRA_TOPIC_ID = "intent_topicid";
	/**
	 * Values read from EXTRA_STATE. Only STATE_NEW gets its own branch; any other value, including
	 * the 0 used when the extra or the intent is missing, starts the pass over stored topics.
	 */
	public static final int STATE_NEW = 1;
	public static final int STATE_RETRY=2;
	public static final int STATE_DONE=3;
	public static final int STATE_ERROR=4;

	/**
	 * With 2, sendTopic makes up to two attempts (it retries while count - 1 > 0). uploadPicture
	 * makes up to three attempts (it retries while count > 0, counting 2, 1, 0).
	 */
	private static final int RETRY_COUNT = 2;
	/**
	 * These codes are both handler message types and return codes of sendTopic and uploadPicture.
	 * Those methods also return 0 for success and 1 for no network or no answer; -1 marks an
	 * exception.
	 */
	private static final int MSG_TOPIC_SENT = 10000;
	private static final int MSG_RESERVED = 10001;
	private static final int MSG_SEND_FAILED = 10002;
	private static final int MSG_SEND_FREQUENCY = 10003;
	private static final int MSG_IMAGE_ERROR = 10004;

	/**
	 * Makes the addTopic and uploadTopicImage server calls for both worker threads.
	 */
	private GpnsBinder topicApi;
	@Override
	public void onCreate() {
		super.onCreate();
		topicApi = new GpnsBinder(this);
		connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver = new NetworkChangeReceiver();
		// Reads the network flags once before the receiver is registered, so they are valid before
		// the first broadcast arrives.
		updateNetworkState();
		this.registerReceiver(networkReceiver, intentFilter);

		// Built in onCreate on the main thread, so worker messages are handled on the main looper
		// and broadcasts are sent from there.
		handler = new TopicHandler(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// A sticky restart delivers a null intent, which maps to 0 and so resumes the
			// stored-topic pass.
			switch (intent!=null?intent.getIntExtra(EXTRA_STATE,0):0) {
				case STATE_NEW:
					String topicId = intent.getStringExtra(EXTRA_TOPIC_ID);
					// The list is replaced only when no new-topic pass is running; otherwise the
					// topic is appended to the list that the running pass reads.
					if (pendingTopics == null || resendThread == null || !resendRunning) {
						pendingTopics = new ArrayList<CommunityAddTopic>();
					}
					// getTopic may return null; SendThread skips null entries.
					pendingTopics.add(TopicUploadUtil.getInstance().getTopic(topicId));
					if (resendThread == null || !resendRunning) {
						resendRunning = true;
						// 有新的，马上发.
                        resendThread = new SendThread(handler, false);
                        resendThread.start();
					}
					break;
				default:
					if(sendThread==null ||!sendRunning){
						sendRunning = true;
                        sendThread = new SendThread(handler, true);
                        sendThread.start();
					}
					break;
			}
		}catch (Exception e){
		}
		// START_STICKY has the system recreate the service after it is killed, which resumes the
		// stored-topic pass.
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		try {
            // Persists the stored topic list before the worker is cancelled and the service is
            // torn down.
            TopicUploadUtil.getInstance().saveTopics();
			if(sendThread!=null){
				sendThread.cancel();
			}
			if(handler!=null){
				// Clears the handler's reference to this service so queued messages no longer hold
				// it.
				handler.detach();
			}
			if(networkReceiver!=null)this.unregisterReceiver(networkReceiver);
        }catch (Exception e){
        }
		super.onDestroy();
	}
	/**
	 * Each flag is set in onStartCommand before its thread starts, set again in run, and cleared
	 * by resetRunning. The finally block in run reads both flags to decide whether to stop the
	 * service.
	 */
	private boolean sendRunning = false;
	private SendThread sendThread;
	
	private boolean resendRunning = false;
	private SendThread resendThread;
	private ArrayList<CommunityAddTopic> pendingTopics;
	private TopicHandler handler;
	/**
	 * One pass over a topic list. A cached thread works on TopicUploadUtil's stored list; an
	 * uncached one works on pendingTopics.
	 */
	private class SendThread extends Thread{
		private boolean cancelled = false;
		private boolean fromCache = true;
		private ArrayList<CommunityAddTopic> topics;
		private Handler handler;
		public SendThread(Handler handler, boolean cached){
			this.setPriority(NORM_PRIORITY);
			this.handler = handler;
			fromCache = cached;
			if (fromCache) {
				topics = TopicUploadUtil.getInstance().getTopics();
			} else {
				// This is the same list object, not a copy. Topics appended by later STATE_NEW
				// starts are seen because the loop rereads size() on every turn.
				topics = pendingTopics;
			}
		}
		
		/**
		 * The flag is checked between topics and between images. interrupt() only affects blocking
		 * calls that respond to interruption.
		 */
		public void cancel(){
			cancelled = true;
			this.interrupt();
		}
		
		@Override
		public void run() {
			try {
				if (fromCache) {
					sendRunning = true;
				} else {
					resendRunning = true;
				}
				if (!cancelled) {
					// a sent topic is removed from the list, so the index only moves on for topics that stay
					int index = 0;
					topicLoop:
					while (!cancelled && topics.size() > index) {
						CommunityAddTopic topic = topics.get(index);
						if (topic == null) {
							index++;
							continue;
						}
						try {
							// markTopicFailed increments uploadTimes, so the stored-list pass
							// skips any topic that failed before. The new-topic pass sends
							// regardless.
							if(fromCache && topic.getUploadTimes()>0){
								index++;
								continue;
							}
							if (topic.getPics() != null) {
								Iterator<CommunityImageInfo> it = (topic.getPics()).iterator();
								while (it.hasNext() && !cancelled) {
									CommunityImageInfo info = it.next();
									// uploadImage has already marked the topic failed, so the
									// remaining images and the topic post are skipped.
									if (!uploadImage(topic, info, handler, fromCache)) {
										index++;
										continue topicLoop;
									}
								}
							}

							if (!cancelled) {
								int errcode;
								// A zero result means sendTopic removed the topic from the list,
								// so index must not advance.
								if ((errcode = sendTopic(topics, topic, handler, fromCache, RETRY_COUNT)) != 0) {
									markTopicFailed(topic, handler, errcode);
									index++;
								}
							}
						} catch (Exception ex) {
                            markTopicFailed(topic, handler, -1);
							index++;
							CrashReport.postCatchedException(ex);
						}
					}
					resetRunning();
				} else {
					resetRunning();
				}
			} catch (Exception ex) {
				resetRunning();
				CrashReport.postCatchedException(ex);
				String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
				addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
				addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
				ErrorLogger.getInstance().log(addressPreffix, "TopicService WorkThread unKnow error " + StringUtils.exceptionToString(ex), 10200);
			} finally {
				// Every path through run calls resetRunning first, so the service stops only when
				// neither pass remains flagged.
				if (!sendRunning && !resendRunning) {
					stopSelf();
				}
			}
		}

		/**
		 * Clears this pass's flag and passes the SENDING or RESENDING state, with FAILED, to
		 * TopicUploadUtil.updateTopic.
		 */
		private void resetRunning() {
			if (fromCache) {
				sendRunning = false;
				TopicUploadUtil.getInstance().updateTopic(CommunityTopicState.SENDING,
						CommunityTopicState.FAILED);
			} else {
				resendRunning = false;
				TopicUploadUtil.getInstance().updateTopic(CommunityTopicState.RESENDING,
						CommunityTopicState.FAILED);
			}
		}
		
	}
	
	/**
	 * Returns true for a null entry or one already on the network, so only local images are
	 * uploaded. Returns false after marking the topic failed, either with uploadPicture's code or
	 * with -1 when the topic's author is not the logged-in user or an exception is thrown.
	 */
	private boolean uploadImage(CommunityAddTopic topic, CommunityImageInfo info, Handler handler, boolean fromCache){
		if(info!=null && !info.isNet()){
			try{
				if (isCurrentUser(topic.getUser())) {
					int code;
					if ((code = uploadPicture(topic, info, AllOnlineApp
							.getCommunityUser()
							.getTicket(), fromCache,RETRY_COUNT)) != 0) {
						markTopicFailed(topic, handler, code);
						return false;
					}
				} else {
					markTopicFailed(topic, handler, -1);
					return false;
				}
		    }catch (Exception ex){
				markTopicFailed(topic, handler, -1);
				CrashReport.postCatchedException(ex);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * False when either user or the current user's uid is null; otherwise the uids are compared by
	 * equals.
	 */
	private boolean isCurrentUser(CommunityUser user){
		return AllOnlineApp.getCommunityUser()!=null && user!=null && AllOnlineApp.getCommunityUser().getUid()!=null
				&& AllOnlineApp.getCommunityUser().getUid().equals(user.getUid());
	}
	
	private class NetworkChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				updateNetworkState();
			}
		}
	}
	private ConnectivityManager connectivityManager;
	private boolean mobileConnected, wifiConnected;
	private boolean wifiOnly = false;
	private Object lock = new Object();
	/**
	 * If a NetworkInfo is null, the previous flag value is kept. notifyAll wakes any thread
	 * waiting on lock once a usable network is seen.
	 */
	private void updateNetworkState() {
		Log.d(TAG, "check network connection state");
		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (mobileNetwork != null) {
			mobileConnected = mobileNetwork.isConnected();
		}
		
		if (wifiNetwork != null) {
			wifiConnected = wifiNetwork.isConnected();
		}
		
		synchronized (lock) {
			if (wifiOnly) {
				// WIFI-only mode
				if (wifiConnected) {
					Log.d(TAG, "isWifiOnly && isWifiAvailable, notify!");
					lock.notifyAll();
				}
			} else {
				// WIFI or Mobile data network available.
				if (wifiConnected || mobileConnected) {
					Log.d(TAG, "network available, notify!");
					lock.notifyAll();					
				}
			}
		}
	}
	private NetworkChangeReceiver networkReceiver;
	
    /**
     * Returns 0 on success; otherwise MSG_SEND_FAILED, MSG_SEND_FREQUENCY, MSG_IMAGE_ERROR or 1.
     */
    private int sendTopic(ArrayList<CommunityAddTopic> topics, CommunityAddTopic topic, Handler handler, boolean fromCache,
                          int count) {
		int code;
		if (NetworkUtil.getInstance() != null && NetworkUtil.getInstance().isNetworkAvailable()) {
			Result result = null;
			// If the author is not the logged-in user, result stays null. Reading result.errcode
			// then throws and leads to the retry path below.
			if (AllOnlineApp.getCommunityUser() != null && topic.getUser() != null
					&& AllOnlineApp.getCommunityUser().getUid() != null
					&& AllOnlineApp.getCommunityUser().getUid()
							.equals(topic.getUser().getUid())) {
				result = topicApi.addTopic(AllOnlineApp.getCommunityUser()
						.getTicket(), topic.getPid(),
						topic.getSid(), topic.getToid(),topic.getCitycode(),
						topic.getContent(), topic.getPicsStr(),topic.getRedpacket_id());
			}
			if (result != null && result.success) {
				String tid = result.mResult.toString();
				// Maps the local id to the server id. Example: local id 7 and server id "123" give
				// the key "7" and a message object of "7,123".
				AllOnlineApp.topicLocNetIdMap.put(""+topic.getId(), tid);
				topics.remove(topic);
				// The stored-list pass saves the whole list after removal; the new-topic pass
				// deletes the stored copy by id.
				if (fromCache) {
					TopicUploadUtil.getInstance().saveTopics();
				} else {
					TopicUploadUtil.getInstance().removeTopic(topic.getId());
				}
				Message msg = new Message();
				msg.obj = topic.getId() + "," + tid;
				msg.what = MSG_TOPIC_SENT;
				handler.sendMessage(msg);
				
				code = 0;
			} else {
				try {
					int errcode = result.errcode;
					switch (errcode) {
					case 3003: // same ticket, two devices, no retry
					case 3016:
						// Sent to the service's TopicHandler field, not the handler parameter, as
						// an empty message whose what is the server code; TopicHandler routes it
						// to showHint.
						this.handler.sendEmptyMessage(errcode);
						code = MSG_SEND_FAILED;
						break;
					case 3005: // MSG_SEND_FREQUENCY:
						code = MSG_SEND_FREQUENCY;
						break;
                        case 3021:
                            code = MSG_IMAGE_ERROR;
                            break;
					default:
						code = MSG_SEND_FAILED;
					}
				} catch (Exception ex) {
					// Reached when result is null. With count 2 there is one retry with 1; then 1
					// - 1 is 0, so 1 is returned.
					if (count - 1 > 0) {
						int nextCount = count - 1;
						code = sendTopic(topics, topic, handler, fromCache, nextCount);
					} else {
						code = 1;
					}
					return code;
				}
				return code;
			}
		} else {
			// 网络不可用
			code = 1;
		}
		return code;
	}

    /**
     * Callers catch the declared exception and mark the topic failed with -1.
     */
    private int uploadPicture(CommunityAddTopic topic, CommunityImageInfo info, String ticket,
                              boolean fromCache, int count) throws Exception {
		int code;
		if (NetworkUtil.getInstance() != null && NetworkUtil.getInstance().isNetworkAvailable()) {
			Result result = topicApi.uploadTopicImage(ticket,
					info.getSource_image(),StringUtils.getFileName(info.getSource_image()));
			if (result != null && result.success) {
				CommunityImageInfo ioi = (CommunityImageInfo) result.mResult;
				if (ioi != null) {
					String path = ioi.getDomain() + ioi.getImg_path();
					AllOnlineApp.topicLocNetUrlMap.put(info.getSource_image(), path);
					ArrayList<CommunityImageInfo> list = topic.getPics();
					// Updates every entry with the same source path, so duplicate images are
					// uploaded once. Setting net to true makes uploadImage skip them later. Width
					// and height default to 540 when either is not positive.
					for (int i = 0; i < list.size(); i++) {
						if (info.getSource_image()
								.equals(list.get(i).getSource_image())) {
							if (list.get(i).getWidth() <= 0 || list.get(i).getHeight() <= 0) {
								list.get(i).setWidth(540);
								list.get(i).setHeight(540);
							}
							list.get(i).setImg_path(ioi.getImg_path());
							list.get(i).setDomain(ioi.getDomain());
							list.get(i).setNet(true);
						}
					}
					try{
						if (fromCache) {
							TopicUploadUtil.getInstance()
									.saveTopics();
						} else {
							TopicUploadUtil.getInstance()
									.updateTopic(topic);
						}
						// The file is deleted only after the updated paths are saved, and only if
						// it lies under the app cache directory.
						if (info.getSource_image().startsWith(CacheDirUtil.getCacheDir(this, "").getAbsolutePath())) {
							// remove the temporary image from the cache dir
							File file = new File(info.getSource_image());
							file.delete();
						}
					}catch (Exception e){
					}
					return 0;
				}
			} else {
				// A null result throws here, is ignored, and falls through to the retry below, as
				// does a successful result with no image info.
				try {
					int errcode = result.errcode;
					switch (errcode) {
					case 3003: // same ticket, two devices, no
											// retry
					case 3016:
						this.handler.sendEmptyMessage(errcode);
						return MSG_SEND_FAILED;
					case 3005: // MSG_SEND_FREQUENCY:
						return MSG_SEND_FREQUENCY;
					case 3021:
						return MSG_IMAGE_ERROR;
					default:
						return MSG_SEND_FAILED;
					}
				} catch (Exception ex) {
				}
			}

			// no result or no image in it: retry
			if (count > 0) {
				count--;
				code = uploadPicture(topic, info, ticket, fromCache, count);
			} else {
				code = 1;
			}
		} else {
			// 网络不可用
			code = 1;
		}
		return code;
	}

	/**
	 * Maps MSG_SEND_FREQUENCY to FREQUENCY and MSG_IMAGE_ERROR to IMAGE_ERROR; any other code,
	 * such as 1, -1 or MSG_SEND_FAILED, maps to FAILED. The code is also the message what, so
	 * TopicHandler chooses the broadcast type from it.
	 */
	private void markTopicFailed(CommunityAddTopic topic, Handler handler, int errcode) {
		CommunityTopicState state;
		CommunityTopicState newState;
		switch (errcode) {
		case MSG_SEND_FREQUENCY:
			newState = CommunityTopicState.FREQUENCY;
			break;
			case MSG_IMAGE_ERROR:
				newState = CommunityTopicState.IMAGE_ERROR;
			break;
		default:
			state = CommunityTopicState.FAILED;
            newState = state;
			break;
		}
		// update the topic in the list
		topic.setUploadTimes(topic.getUploadTimes()+1);
		topic.setState(newState);
		
		// update the stored topic
		TopicUploadUtil.getInstance().updateTopic(topic.getId(), newState);
		
		Message msg = new Message();
		msg.obj = topic.getId();
		msg.what = errcode;
		handler.sendMessage(msg);
	}
	
	/**
	 * Static, so it does not hold the service implicitly; the explicit reference is dropped by
	 * detach.
	 */
	private static class TopicHandler extends Handler {
		private TopicService service;

		public TopicHandler(TopicService service){
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_RESERVED:
					break;
				// msg.obj here is "localId,serverId". For the failure types below it is the topic
				// id alone.
				case MSG_TOPIC_SENT:
					try {
						CommunityBroadcastUtils.send(AllOnlineApp.mApp,OpType.TOPIC_SENDED,OpObj.TOPIC,msg.obj.toString());
					} catch (Throwable t) {
						String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
						addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
						addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
						ErrorLogger.getInstance().log(addressPreffix, "HANDLER sendBroadCast error "
								+ StringUtils.exceptionToString(t), 10201);
					}
					break;
				case 1: // no network or no answer, from markTopicFailed
				case -1: // an error while sending
				case MSG_SEND_FAILED:
					try {
						CommunityBroadcastUtils.send(AllOnlineApp.mApp,OpType.TOPIC_SEND_FAILED,OpObj.TOPIC,msg.obj.toString());
					} catch (Throwable t) {
						String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
						addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
						addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
						ErrorLogger.getInstance().log(addressPreffix, "HANDLER " + msg.what
								+ " sendBroadCast error " + StringUtils.exceptionToString(t), 10201);
					}
					break;
				case MSG_SEND_FREQUENCY:
					try {
						CommunityBroadcastUtils.send(AllOnlineApp.mApp,OpType.TOPIC_SEND_FREQUENCY,OpObj.TOPIC,msg.obj.toString());
					} catch (Throwable t) {
						String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
						addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
						addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
						ErrorLogger.getInstance().log(addressPreffix, "HANDLER " + msg.what
								+ " sendBroadCast error " + StringUtils.exceptionToString(t), 10201);
					}
					break;
				case MSG_IMAGE_ERROR:
					try{
						String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
						addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
						addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
						ErrorLogger.getInstance().log(addressPreffix, "TopicService Send picture failed ", 10100);

						CommunityBroadcastUtils.send(AllOnlineApp.mApp,OpType.TOPIC_SEND_IMAGE_ERROR,OpObj.TOPIC,msg.obj.toString());
					}catch (Throwable t){
						String addressPreffix = "File: " + Thread.currentThread().getStackTrace()[2].getFileName();
						addressPreffix += ",Method: " + Thread.currentThread().getStackTrace()[2].getMethodName();
						addressPreffix += ",Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber();
						ErrorLogger.getInstance().log(addressPreffix, "HANDLER " + msg.what
								+ " sendBroadCast error " + StringUtils.exceptionToString(t), 10201);
					}
					break;
				// These arrive as empty messages from sendTopic or uploadPicture with the server
				// code as what, so msg.obj is null and is not read.
				case 3016:
					showHint(msg.what,R.string.errhint_longin_two_devices);
					break;
				case 3003:
					showHint(msg.what,R.string.errhint_login_ticket_error);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

		public void detach(){
			service = null;
		}
		
		private void showHint(int errcode, int stringId) {
		}
	}
}
