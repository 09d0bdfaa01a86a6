/*
 * Fills chat views and messages with a user's display name and avatar. Each user is resolved first
 * from ChatDataManager's local cache, then from attributes carried on an EMMessage, and finally
 * through an asynchronous ChatDataManager.requestUser callback. The help-desk username is routed
 * to setRobotInfo, which reads agent details from the message's "weichat" JSON instead. A callback
 * can arrive after a list row has been rebound, so setUserInfo and setConversationInfo tag the
 * name view first and compare the tag when the answer arrives. Avatars load through Glide, with
 * default drawables standing in for missing or failed images.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quavivio.app.all.R;
import com.quavivio.app.all.tabinfo.ChatDataManager;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chatui.Constant;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;

import java.util.Map;

import org.json.JSONObject;

public class EaseUserUtils {
	
	/**
	 * Read once in the static block below when the class is first loaded. The provider must
	 * therefore be registered on EaseUI before any method here is first called; a provider set
	 * later is not picked up.
	 */
	static EaseUI.EaseUserProfileProvider userProvider;
	
	static {
		userProvider = EaseUI.getInstance().getUserProfileProvider();
	}
	
	/**
	 * get EaseUser according username
	 */
	public static EaseUser getUserInfo(String username){
		// Returns null both when no provider was captured and when the provider has no entry for
		// the name.
		if(userProvider != null)
			return userProvider.getUser(username);
		
		return null;
	}
	
	/**
	 * set user avatar
	 */
	public static void setRobotUserAvatar(Context context, String username, ImageView imageView){
		EaseUser user = getUserInfo(username);
		// The avatar string takes two forms. A decimal drawable resource id loads directly.
		// Anything Integer.parseInt rejects, such as a URL, falls into the catch and loads as a
		// remote image with the robot default as placeholder. A missing user or avatar shows the
		// robot default at once.
		if(user != null && user.getAvatar() != null){
		    try {
		        int avatarResId = Integer.parseInt(user.getAvatar());
		        Glide.with(context).load(Integer.valueOf(avatarResId)).into(imageView);
		    } catch (Exception e) {
		        //avatar is not a resource id, load it as url with default avatar
				Glide.with(context).load(user.getAvatar())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.ease_default_robot_avatar_conversation)
					.into(imageView);
		    }
		}else{
			Glide.with(context).load(Integer.valueOf(R.drawable.ease_default_robot_avatar_conversation)).into(imageView);
		}
	}
	/**
	 * set user avatar
	 */
	public static void setUserAvatar(Context context, String username, ImageView imageView){
		EaseUser user = getUserInfo(username);
		// Same two-form avatar rule as setRobotUserAvatar, but with the ordinary default avatar.
		if(user != null && user.getAvatar() != null){
		    try {
		        int avatarResId = Integer.parseInt(user.getAvatar());
		        Glide.with(context).load(Integer.valueOf(avatarResId)).into(imageView);
		    } catch (Exception e) {
		        //avatar is not a resource id, load it as url with default avatar
				Glide.with(context).load(user.getAvatar())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.ease_default_avatar)
					.into(imageView);
		    }
		}else{
			Glide.with(context).load(Integer.valueOf(R.drawable.ease_default_avatar)).into(imageView);
		}
	}

	/**
	 * set user's nickname
	 */
	public static void setUserNick(String username,TextView textView){
		if(textView != null){
			EaseUser user = getUserInfo(username);
			// Falls back to the raw username when no user or nickname is known; a null textView
			// makes the whole call a no-op.
			if(user != null && user.getNick() != null){
				textView.setText(user.getNick());
			}else{
				textView.setText(username);
			}
		}
	}
	
	public static void loadUserHead(Context context, ImageView imageView,String head) {
        if (imageView != null) {
            // Requests are resized to a square of the space_7x dimension. The default avatar shows
            // while loading and when the load fails, which is how callers passing a null head get
            // a placeholder.
            int size = context.getResources().getDimensionPixelOffset(R.dimen.space_7x);
            try {
                Glide.with(context).load(head)
                        .override(size,size)
                        .centerCrop()
                        .placeholder(R.drawable.ease_default_avatar)
                        .error(R.drawable.ease_default_avatar)
                        .into(imageView);
            } catch (Exception e) {
            }

        }
    }
	
	public static void setRobotInfo(final Context context, final String robotUserName, final TextView name,final ImageView head,EMMessage... messages) {
	    if (TextUtils.isEmpty(robotUserName)) {
            loadUserHead(context, head, null);
        } else {
            // Defaults are no avatar path and the configured help-desk nickname. These are used
            // whenever no message is passed or its ext cannot be read.
            String path = null;
            String nickName = Constant.CustomerServiceConfig.helpDeskNickname;
            if(messages!=null && messages.length>0){
                try {
                    // Only the first message is inspected, and any failure, such as a missing
                    // "weichat" key or malformed JSON, is swallowed. Because avatar is read before
                    // userNickname, an agent with an avatar but no userNickname keeps that avatar
                    // path and the default nickname.
                    Map<String, Object> msgAttr = messages[0].ext();
                    if (msgAttr.size() > 0) {
                        String json = (String) msgAttr.get("weichat");
                        JSONObject agent = new JSONObject(json).getJSONObject("agent");
                        path = agent.getString("avatar");
                        nickName = agent.getString("userNickname");
                    }
                } catch (Exception e) {
                }
            }
            name.setVisibility(View.VISIBLE);
            // An agent with an empty userNickname falls back to the robot username rather than to
            // the configured nickname.
            if(TextUtils.isEmpty(nickName)){
                setText(name, robotUserName);
            }else{
                setText(name, nickName);
            }

            
            if (head != null) {
                // path may still be null here, in which case the robot default drawable shows.
                int size = context.getResources().getDimensionPixelOffset(R.dimen.space_7x);
                try {
                    Glide.with(context).load(path)
                            .override(size,size)
                            .placeholder(R.drawable.ease_default_robot_avatar)
                            .error(R.drawable.ease_default_robot_avatar)
                            .into(head);
                } catch (Exception e) {
                }
            }
        }
	}
	
	
	public static void setUserInfo(final Context context, final String userId, final TextView name,final ImageView head,EMMessage... messages) {
	    // Tagging the name view with this user id before any lookup lets the asynchronous callback
	    // below detect that the view now belongs to another user.
	    if (name != null) {
	        name.setTag(userId);
	    }
	    // With no user id, only the default avatar is shown and the name view keeps whatever text
	    // it had.
	    if (TextUtils.isEmpty(userId)) {
            loadUserHead(context, head, null);
        } else {
            if(Constant.CustomerServiceConfig.helpDeskUsername.equals(userId)){
                setRobotInfo(context, userId, name,head,messages);
            }else{
            
                //通过获取到的用户id在本地数据库查找对应的人员，如果没找到就异步查找
                String path = null;
                String nickName = null;
                // Message attributes are consulted only when the local cache has no entry, and
                // both are read with an empty-string default.
                if (ChatDataManager.getLocalUser(userId) != null) {
                    path = ChatDataManager.getLocalUser(userId).getImg();
                    nickName = ChatDataManager.getLocalUser(userId).getName();
                } else if(messages!=null && messages.length>0){
                    try {
                        path =messages[0].getStringAttribute("garroria.ext.imageurl", "");
                        nickName = messages[0].getStringAttribute("garroria.ext.nickname", "");
                    } catch (Exception e) {
			                    e.printStackTrace();
                    }

                }
                // Views are filled at once with the best data so far, with the name falling back
                // to the user id. They may be overwritten when the remote lookup answers.
                if(TextUtils.isEmpty(nickName)){
                    setText(name, userId);
                }else{
                    setText(name, nickName);
                }
                loadUserHead(context, head, path);
                // A remote lookup starts whenever either the avatar or the nickname is still
                // empty, even if the other is known.
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(nickName)) {
                    // The callback may arrive after the views have been reused for another row;
                    // it is ignored when the name view's tag no longer holds this user id.
                    ChatDataManager.getInstance().requestUser(userId, null, new ChatDataManager.UserCallback() {
                        @Override
                        public void callbackUser(CommunityUser user) {
                            if (user != null && (name == null || userId.equals(name.getTag()))) {
                                setText(name, user.getName());
                                loadUserHead(context, head, user.getImg());
                            }
                        }
                    });
                }
            }
        }
	}
	public static void setConversationInfo(final Context context, final String userId, final TextView name ,final EMMessage message,final String head) {
        // The message object itself is the tag, and the callback compares it by identity. A row
        // rebound to a different message therefore ignores a late answer.
        name.setTag(message);
        // Empty and help-desk user ids leave the view untouched.
        if (TextUtils.isEmpty(userId)||Constant.CustomerServiceConfig.helpDeskUsername.equals(userId)) {
        } else {
            //通过获取到的用户id在本地数据库查找对应的人员，如果没找到就异步查找
            String nickName ="";

            if (ChatDataManager.getLocalUser(userId) != null) {
                nickName = ChatDataManager.getLocalUser(userId).getName();
            } else {
                //直接获取消息中的聊天人员昵称
                if(message != null){
                    try {
                        nickName = message.getStringAttribute("garroria.ext.nickname","");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            // The text is the optional head, a space, the nickname, a colon and the
            // smiley-rendered message digest. For example, head "h", nickname "n" and digest "d"
            // give "h n:d", and an empty head gives "n:d". SPANNABLE keeps the smiley spans.
            if (!TextUtils.isEmpty(nickName)) {
                if(TextUtils.isEmpty(head)){
                    name.setText(nickName+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                }else{
                    name.setText(head+" "+nickName+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                }
            } else {
                ChatDataManager.getInstance().requestUser(userId, null, new ChatDataManager.UserCallback() {
                    @Override
                    public void callbackUser(CommunityUser user) {
                        // A row reused for another message before the answer keeps its text.
                        if (name.getTag() != message) {
                            return;
                        }
                        // When the lookup yields no user, the user id stands in for the nickname
                        // in the same format.
                        if (user != null) {
                            if(TextUtils.isEmpty(head)){
                                name.setText(user.getName()+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                            }else{
                                name.setText(head+" "+user.getName()+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                            }

                        }else{
                            if(TextUtils.isEmpty(head)){
                                name.setText(userId+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                            }else{
                                name.setText(head+" "+userId+":"+EaseSmileUtils.getSmiledTextOutside(context, EaseCommonUtils.getMessageDigest(message, (context))), TextView.BufferType.SPANNABLE);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Writes the nickname followed by the boot suffix into the name view. It uses the same
     * cache-then-message lookup as setConversationInfo.
     */
    public static void setConversationAdminInfo(final Context context, final String userId, final TextView name ,final EMMessage message,final String boot) {
        if (TextUtils.isEmpty(userId)||Constant.CustomerServiceConfig.helpDeskUsername.equals(userId)) {

        } else {
            //通过获取到的用户id在本地数据库查找对应的人员，如果没找到就异步查找
            String nickName ="";

            if (ChatDataManager.getLocalUser(userId) != null) {
                nickName = ChatDataManager.getLocalUser(userId).getName();
            } else {
                //直接获取消息中的聊天人员昵称
                if(message != null){
                    try {
                        nickName = message.getStringAttribute("garroria.ext.nickname","");
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
            if (!TextUtils.isEmpty(nickName)) {
                setText(name, nickName+boot);
            } else {
                ChatDataManager.getInstance().requestUser(userId, null, new ChatDataManager.UserCallback() {
                    @Override
                    public void callbackUser(CommunityUser user) {
                        // A null user leaves the view unchanged, and an empty boot writes the bare
                        // name.
                        if (user != null) {
                            if(TextUtils.isEmpty(boot)){
                                setText(name, user.getName());
                            }else{
                                setText(name, user.getName()+boot);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Instead of filling a view, the resolved name plus boot is appended to the message as a new
     * text body.
     */
    public static void setEaseMessageAdminInfo(final String userId,final EMMessage message,final String boot) {
        if (TextUtils.isEmpty(userId)) {
        } else {
            //通过获取到的用户id在本地数据库查找对应的人员，如果没找到就异步查找
            String nickName ="";

            if (ChatDataManager.getLocalUser(userId) != null) {
                nickName = ChatDataManager.getLocalUser(userId).getName();
            } else {
                //直接获取消息中的聊天人员昵称
                if(message != null){
                    try {
                        nickName = message.getStringAttribute("garroria.ext.nickname","");
                    }catch (Exception e){
						e.printStackTrace();
					}

                }
            }
            if (!TextUtils.isEmpty(nickName)) {
                message.addBody(new EMTextMessageBody(nickName+boot));
            } else {
                // On this path the body is added only when the callback runs, so code reading the
                // message right after this call may not see it yet. A null user falls back to the
                // user id.
                ChatDataManager.getInstance().requestUser(userId, null, new ChatDataManager.UserCallback() {
                    @Override
                    public void callbackUser(CommunityUser user) {
                        if (user != null) {
                            if(TextUtils.isEmpty(boot)){
                                EMTextMessageBody body = new EMTextMessageBody(user.getName());
                                message.addBody(body);
                            }else{
                                EMTextMessageBody body = new EMTextMessageBody(user.getName()+boot);
                                message.addBody(body);
                            }
                        }else{
                            if(TextUtils.isEmpty(boot)) {
                                EMTextMessageBody body = new EMTextMessageBody(userId);
                                message.addBody(body);
                            }else{
                                EMTextMessageBody body = new EMTextMessageBody(userId+boot);
                                message.addBody(body);
                            }
                        }
                    }

                });
            }
        }
    }
    /**
     * Null-safe setter used wherever the name view is optional.
     */
    private static void setText(TextView name,String text){
	    if(name != null){
	        name.setText(text);
        }
    }
}
