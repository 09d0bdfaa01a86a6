/*
 * Carries community events about users or topics between parts of the app as broadcasts limited to
 * this app's package. The static send method packs an operation type, an object kind, an id and at
 * most one optional value into an intent. Each subclass instance registers a receiver when it is
 * constructed, unpacks the same extras and passes them to onOperation. The receiver stays
 * registered with the given context until unregister is called.
 */
package com.quavivio.app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.Serializable;

public abstract class CommunityBroadcastUtils {
    public static final String ACTION_COMMUNITY = "com.quavivio.app.all.community";
    public static final String EXTRA_OP_TYPE        = "intent_op_type";
    public static final String EXTRA_OP_OBJ        = "intent_op_obj";
    public static final String EXTRA_OP_OBJ_ID        = "intent_op_obj_id";
    public static final String EXTRA_OP_VALUE        = "intent_op_value";
    
    public enum OpType{
        MODIFY_USER_MARKER,
        TOPIC_RESEND,
        TOPIC_SEND_FAILED,
        TOPIC_SENDED,
        DELETE_TOPIC,
        TOPIC_SEND_FREQUENCY,
        TOPIC_SEND_IMAGE_ERROR,
        UPDATE_TOPIC_PARISE_NUM,
        UPDATE_TOPIC_COMMENT_NUM,
    }
    public enum OpObj{
        USER,
        TOPIC
    }
    private Context context;
    /**
     * The receiver field initializer runs before this constructor body, so registerReceiver never
     * registers a null receiver.
     */
    public CommunityBroadcastUtils(Context context){
        this.context = context;
        registerReceiver();
    }
    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_COMMUNITY);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps
        // are not delivered; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }
    public abstract void onOperation(OpType type,OpObj obj,String id,Serializable value);
    /**
     * Android throws IllegalArgumentException if this is called again after the receiver is
     * already unregistered.
     */
    public void unregister(){
        context.unregisterReceiver(receiver);
    }
    BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if(intent != null){
                String action = intent.getAction();
                if(ACTION_COMMUNITY.equals(action)){
                    // A missing extra arrives as null, so onOperation may get null for any of its
                    // four arguments; extras of another type make these casts throw
                    // ClassCastException.
                    OpType type = (OpType) intent.getSerializableExtra(EXTRA_OP_TYPE);
                    OpObj  obj  = (OpObj) intent.getSerializableExtra(EXTRA_OP_OBJ);
                    String id   = intent.getStringExtra(EXTRA_OP_OBJ_ID);
                    Serializable value = intent.getSerializableExtra(EXTRA_OP_VALUE);
                    
                    onOperation(type, obj, id, value);
                }
            }
        }
    };
    /**
     * Only the first of the varargs values is sent and any others are dropped; with no value the
     * extra is left out and the receiver gets null.
     */
    public static void send(Context context, OpType type,OpObj obj,String id,Serializable... value){
        Intent intent = new Intent(ACTION_COMMUNITY);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_OP_TYPE, type);
        intent.putExtra(EXTRA_OP_OBJ, obj);
        intent.putExtra(EXTRA_OP_OBJ_ID, id);
        if(value != null && value.length > 0){
            intent.putExtra(EXTRA_OP_VALUE, value[0]);
        }
        context.sendBroadcast(intent);
    }
}
