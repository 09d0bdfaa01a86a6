/*
 * Keeps a process-wide registry of live activities keyed by their hashCode and records whether
 * each is active or stopped. BaseActivity calls register on create, markResumed on resume,
 * markStopped on stop and remove on destroy, so the registry follows the lifecycle of every
 * activity derived from it. All methods are static and synchronized on the class, so the shared
 * SparseArray is only touched under one lock.
 */
package com.quavivio.app.framework.app;

import android.app.Activity;
import android.util.SparseArray;

import com.quavivio.app.all.DeviceManager;
import com.quavivio.app.all.activity.TabActionActivity;

public final class ActivityStateManager {
	
	private static final SparseArray<ActivityState> states = new SparseArray<ActivityState>();
	
	synchronized public static void markStopped(Activity activity){
		ActivityState s = states.get(activity.hashCode());
		if(s != null)
			s.status = ActivityState.State.STOP;
	}
	
	synchronized public static void remove(Activity activity){
		states.remove(activity.hashCode());
	}
	
	/**
	 * An entry already present only has its status reset to ACTIVE; otherwise a new entry is
	 * created with the activity and its hash.
	 */
	synchronized public static void register(Activity activity){
		ActivityState s = states.get(activity.hashCode());
		if(s == null){
			s = new ActivityState();
			s.activity = activity;
			s.hashCode = activity.hashCode();
			s.status = ActivityState.State.ACTIVE;
			states.put(activity.hashCode(), s);
		}else{
			s.status = ActivityState.State.ACTIVE;
		}
	}
	
	synchronized public static ActivityState.State getState(Activity activity){
		return getStateByHash(activity.hashCode());
	}
	
	/**
	 * An unknown or removed hash reports REMOVE rather than null, so callers can compare states
	 * without null checks.
	 */
	synchronized public static ActivityState.State getStateByHash(int hash){
		ActivityState s = states.get(hash);
		if(s != null){
			return s.status;
		}else{
			return ActivityState.State.REMOVE;
		}
	}
	
	synchronized public static void markResumed(Activity activity){
		ActivityState s = states.get(activity.hashCode());
		if(s != null){
			s.status = ActivityState.State.ACTIVE;
		}
	}
	
	/**
	 * Calls finish on every tracked activity, resets DeviceManager, then empties the registry.
	 * Later onDestroy callbacks that call remove therefore find no entry.
	 */
	synchronized public static void finishAll(){
		final int count = states.size();
		for(int i=0; i<count; ++i){
			ActivityState s = states.valueAt(i);
			s.activity.finish();
		}
		DeviceManager.getInstance().reset();
		states.clear();
	}
	
	/**
	 * Returns true as soon as any tracked activity is a TabActionActivity, and false for an empty
	 * registry.
	 */
	synchronized public static boolean hasTabActivity() {
		if (states == null) {
			return false;
		}
		
		final int count = states.size();
		if (count > 0) {
			for(int i=0; i<count; ++i){
				ActivityState s = states.valueAt(i);
				if (s.activity instanceof TabActionActivity) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static class ActivityState{
		
		public enum State{
			ACTIVE, STOP, DESTROY, REMOVE,
		}

		@Override
		public String toString() {
			return "ActivityState{" +
					"mHashCode=" + hashCode +
					", mStatus=" + status +
					", mActivity=" + activity +
					'}';
		}

		public int hashCode;
		public State status;
		public Activity activity;

	}
	
}
