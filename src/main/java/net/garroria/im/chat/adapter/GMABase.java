/*
 * Base for adapter objects holding a native handle; two objects are equal when their handles match
 * or the native _equals comparison agrees.
 */
package net.garroria.im.chat.adapter;

/**
 * 供adapter类调用的带句柄的基类,实现equals和hashcode的方法,以便在getMessage等方法中判定是不是同一个对象
 */
public class GMABase {
	long nativeHandler = 0;
	
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof GMABase) {
			return nativeHandler == ((GMABase) obj).nativeHandler || _equals(((GMABase) obj));
		}
		
		return false;
	}
	
	native boolean _equals(GMABase other);
	
	/**
	 * Falls back to the identity hash when hashCode() yields 0.
	 */
	public int gmHashCode() {
		int hashCode = hashCode();
		if (hashCode == 0) {
			return super.hashCode();
		}
		
		return hashCode;
	}
	
	native int _hashCode();

}
