/*
 * Stand-in for libimclient, the native engine of the GM IM SDK (net.garroria.im), which is not
 * served. Each native that the app reaches is forwarded to a static method of the Java class
 * net.garroria.im.standin.IMEngine (stubs/java), which plays the engine and its server in memory
 * and calls back through GMClientCallbackJni and the listeners. The engine method takes the
 * object (or class) the native was called on, then the native's own arguments.
 * Natives that nothing reaches are left out: the JVM binds a native only when it is first
 * called, so only such a call would fail (with UnsatisfiedLinkError).
 * Built by the pom with gcc into target/native/libimclient.so.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "net/garroria/im/standin/IMEngine");
}

/* The engine method, or NULL with the Java exception pending when it is missing. */
static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls == NULL ? NULL : (*env)->GetStaticMethodID(env, cls, name, sig);
}

#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"

/* A native of class CLS (package part of the JNI name) returning RET, forwarded to the engine
 * method M of signature SIG ("(" OBJ ...); KIND names the JNI call for RET. */
#define FORWARD(RET, KIND, CLS, NAME, M, SIG, PARAMS, ...) \
    JNIEXPORT RET JNICALL Java_net_garroria_im_chat_##CLS##_##NAME(JNIEnv *env, jobject self PARAMS) { \
        jclass c = engine(env); \
        jmethodID m = method(env, c, M, SIG); \
        return m == NULL ? (RET) 0 : (*env)->CallStatic##KIND##Method(env, c, m, self, ##__VA_ARGS__); \
    }

#define FORWARD_VOID(CLS, NAME, M, SIG, PARAMS, ...) \
    JNIEXPORT void JNICALL Java_net_garroria_im_chat_##CLS##_##NAME(JNIEnv *env, jobject self PARAMS) { \
        jclass c = engine(env); \
        jmethodID m = method(env, c, M, SIG); \
        if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, self, ##__VA_ARGS__); \
    }

#define COMMA ,

/* A setter of GMAChatConfig: the engine keeps the value under the native's name. */
#define SETTING(NAME, JTYPE, JSIG) \
    FORWARD_VOID(adapter_GMAChatConfig, NAME, "configure", "(" OBJ STR JSIG ")V", \
            COMMA JTYPE value, (*env)->NewStringUTF(env, #NAME), value)

/* The parts of the SDK tell the engine they are built; the client starts its network thread. */
FORWARD_VOID(adapter_GMAChatConfig, nativeInit, "init", "(" OBJ ")V", )
FORWARD_VOID(adapter_GMAClient, nativeInit, "init", "(" OBJ ")V", )
FORWARD_VOID(adapter_GMAChatManager, nativeInit, "init", "(" OBJ ")V", )
FORWARD_VOID(adapter_GMAChatRoomManager, nativeInit, "init", "(" OBJ ")V", )
FORWARD_VOID(adapter_GMAContactManager, nativeInit, "init", "(" OBJ ")V", )

SETTING(nativeSetDocPath, jstring, STR)
SETTING(nativeSetPackageName, jstring, STR)
SETTING(nativeSetModel, jstring, STR)
SETTING(nativeSetSysName, jstring, STR)
SETTING(nativeSetSysVersion, jstring, STR)
SETTING(nativeSetBid, jint, "I")
SETTING(nativeSetClientVersion, jstring, STR)
SETTING(nativeSetSDKVersion, jstring, STR)
SETTING(nativesetEnableConsoleLog, jboolean, "Z")
SETTING(nativeSetLogLevel, jint, "I")
SETTING(nativeSetUseEncypt, jboolean, "Z")
SETTING(nativesetAutoLogin, jboolean, "Z")
SETTING(nativeSetDeleteMessagesWhenExitGroup, jboolean, "Z")
SETTING(nativeSetDeleteMessagesWhenExitChatroom, jboolean, "Z")
SETTING(nativeSetChatroomOwnerLeaveAllowed, jboolean, "Z")
SETTING(nativeSetAutoAcceptGroupInvitation, jboolean, "Z")
SETTING(nativeSetAutoAcceptFriendInvitation, jboolean, "Z")
SETTING(nativeSetEnableDeliveryAck, jboolean, "Z")
SETTING(nativeSetSortMessageByServerTime, jboolean, "Z")
SETTING(nativeSetEnableTestEnv, jboolean, "Z")
SETTING(nativeSetRequireReadAck, jboolean, "Z")

/* Log in and out. */
FORWARD(jint, Int, adapter_GMAClient, nativeLogin, "login", "(" OBJ "J" STR ")I",
        COMMA jlong uid COMMA jstring ticket, uid, ticket)
FORWARD(jint, Int, adapter_GMAClient, nativeLogout, "logout", "(" OBJ "Z)I", COMMA jboolean force, force)
FORWARD(jboolean, Boolean, adapter_GMAClient, nativeIsAnoymous, "isAnoymous", "(" OBJ ")Z", )

/* Listeners. */
FORWARD_VOID(adapter_GMAChatManager, nativeAddListener, "addChatListener", "(" OBJ OBJ ")V",
        COMMA jobject listener, listener)
FORWARD_VOID(adapter_GMAChatRoomManager, nativeSetListener, "setChatRoomListener", "(" OBJ OBJ ")V",
        COMMA jobject listener, listener)
FORWARD_VOID(adapter_GMAContactManager, nativeSetCallback, "setContactListener", "(" OBJ OBJ ")V",
        COMMA jobject listener, listener)

/* Chat rooms. */
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetChatroomsFromServerWithPage, "getChatrooms",
        "(" OBJ "II)" OBJ, COMMA jint page COMMA jint size, page, size)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeJoinChatRoom, "joinChatRoom",
        "(" OBJ "JDD" STR STR ")" OBJ,
        COMMA jlong room COMMA jdouble lat COMMA jdouble lng COMMA jstring nickname COMMA jstring avatar,
        room, lat, lng, nickname, avatar)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeLeaveChatRoom, "leaveChatRoom", "(" OBJ "J)" OBJ,
        COMMA jlong room, room)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetChatroomInfoFromDB, "getChatroomInfoFromDB",
        "(" OBJ "J)" OBJ, COMMA jlong room, room)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetChatroomSpecificationFromServerWithId,
        "getChatroomSpecification", "(" OBJ "J)" OBJ, COMMA jlong room, room)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetPushServiceEnableFromServer, "getPushServiceEnable",
        "(" OBJ "J)" OBJ, COMMA jlong room, room)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeUpdatePushService, "updatePushService",
        "(" OBJ "JZ)" OBJ, COMMA jlong room COMMA jboolean enable, room, enable)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetChatroomMemberListFromServerWithId,
        "getChatroomMembers", "(" OBJ "JII)" OBJ, COMMA jlong room COMMA jint page COMMA jint size, room, page, size)
FORWARD(jobject, Object, adapter_GMAChatRoomManager, nativeGetChatroomMemberListFromDB, "getChatroomMembersFromDB",
        "(" OBJ "J)" OBJ, COMMA jlong room, room)
FORWARD(jboolean, Boolean, adapter_GMAChatRoomManager, nativeIsInChatroom, "isInChatroom", "(" OBJ "JJ)Z",
        COMMA jlong room COMMA jlong user, room, user)

/* Conversations and messages. */
FORWARD(jlong, Long, GMMessage, createMsgId, "createMsgId", "(" OBJ ")J", )
FORWARD(jint, Int, adapter_GMAChatManager, nativeSendMessage, "sendMessage", "(" OBJ OBJ ")I",
        COMMA jobject message, message)
FORWARD(jobject, Object, adapter_GMAChatManager, nativeGetAllConversations, "getAllConversations",
        "(" OBJ ")" OBJ, )
FORWARD(jobject, Object, adapter_GMAChatManager, nativeGetConversation, "getConversation",
        "(" OBJ STR "IZ)" OBJ, COMMA jstring id COMMA jint type COMMA jboolean create, id, type, create)
FORWARD(jint, Int, adapter_GMAChatManager, nativeDeleteConversation, "deleteConversation", "(" OBJ STR "Z)I",
        COMMA jstring id COMMA jboolean deleteMessages, id, deleteMessages)
FORWARD(jobject, Object, adapter_GMAConversation, nativeLoadMessagesStartFromId, "loadMessages",
        "(" OBJ "JII)" OBJ, COMMA jlong start COMMA jint direction COMMA jint count, start, direction, count)
FORWARD(jint, Int, adapter_GMAConversation, nativeMarkAllMessagesAsRead, "markAllMessagesAsRead", "(" OBJ ")I", )
FORWARD(jint, Int, adapter_GMAChatManager, nativeResendMessage, "resendMessage", "(" OBJ OBJ ")I",
        COMMA jobject message, message)
FORWARD(jint, Int, adapter_GMAConversation, nativeDeleteMessageWithId, "deleteMessage", "(" OBJ "J)I",
        COMMA jlong id, id)
FORWARD(jobject, Object, adapter_GMAConversation, nativeLoadMessageWithId, "loadMessage", "(" OBJ "J)" OBJ,
        COMMA jlong id, id)
