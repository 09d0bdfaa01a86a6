/*
 * Holds one extended attribute as an id, a type and a value whose Java class depends on the JSON
 * it came from. parseObjectValue fills the item from a JsonObject by trying value shapes in order.
 * An object becomes a MyLocationInfo, an array becomes a list of integers or strings, a quoted
 * string becomes a String, and anything else is read as an int. Each attempt swallows its own
 * exceptions, so bad input leaves the value unchanged instead of throwing.
 */
package com.quavivio.app.all.bean;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;

public class CommitExtendItem implements Serializable {
	private static final long serialVersionUID = 1L;
    /*{"attr":"{\"extend\":[{\"type\":1,\"value\":1,\"id\":4},{\"type\":4,\"value\":{},\"id\":5},{\"type\":4,\"value\":1,\"id\":10},{\"type\":4,\"value\":{\"lng\":111.1234,\"lat\":64.1234,\"name\":\"广州海珠\"},\"id\":13},{\"type\":4,\"value\":[1,2,3,4,5],\"id\":15},{\"type\":4,\"value\":[\"西城区\"],\"id\":16}]}"}*/
	private int id;
	
	private int type;
	
	/**
	 * Holds a MyLocationInfo, an ArrayList<Integer>, an ArrayList<String>, a String, an Integer or
	 * null, depending on what parseObjectValue found; callers must check the class before casting.
	 */
	private Object value;
	  
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	/**
	 * 解析json对象值
	 * @param json
	 */
	public void parseObjectValue(JsonObject json){
		// A null json does nothing, and a missing id or type key keeps the current value.
		if(json!=null){
			if(json.has("id")){//标识number类型
				this.setId(json.get("id").getAsInt());
			}
			if(json.has("type")){//标识number类型
				this.setType(json.get("type").getAsInt());
			}
			if(json.has("value")){

				try {
                    String valueStr = json.get("value").toString();
                    // The shape is judged from the serialized text. An object that lacks lng, lat
                    // or name throws, the catch swallows the error, and no later branch matches,
                    // so the value stays unset.
                    if(valueStr!=null&&valueStr.startsWith("{")&&valueStr.endsWith("}")){
                        JsonObject jo = json.get("value").getAsJsonObject();

                        MyLocationInfo info1 =new MyLocationInfo();
                        info1.setLng(jo.get("lng").getAsDouble());
                        info1.setLat(jo.get("lat").getAsDouble());
                        info1.setName(jo.get("name").getAsString());

                        this.setValue(info1);
                        return;
                    }
				} catch (Exception e){}

				try {
                    String valueStr = json.get("value").toString();
                    if(valueStr!=null&&valueStr.startsWith("[")&&valueStr.endsWith("]")){
                        JsonArray ja = json.get("value").getAsJsonArray();
                        ArrayList<String> strList = new ArrayList<String>();
                        ArrayList<Integer> intList = new ArrayList<Integer>();
                        // Each element is tried as an int and as a string separately, so a numeric
                        // element lands in both lists: [1,"a"] gives intList [1] and strList
                        // ["1","a"], and only [1] is kept.
                        for(int i=0;i<ja.size();i++){
                            try {
                                intList.add(Integer.valueOf(ja.get(i).getAsInt()));
                            } catch (Exception e){}
                            try {
                                strList.add(ja.get(i).getAsString());
                            } catch (Exception e){}
                        }
                        // 优先使用数字列表
                        if(intList.size()>0){
                            this.setValue(intList);
                            return;
                        }
                        // Reached only when no element was numeric; an empty array still returns
                        // here and leaves the value untouched.
                        if(strList.size()>0){
                            this.setValue(strList);
                        }
                        return;
                    }
				} catch (Exception e){}

                try {
					String valueStr = json.get("value").toString();
					// A quoted number such as "5" stays the String "5", because this branch runs
					// before the int fallback.
					if(valueStr!=null&&valueStr.startsWith("\"")&&valueStr.endsWith("\"")){
						this.setValue(json.get("value").getAsString());
						return;
					}

				} catch (Exception e) {

				}
				// Fallback for bare numbers, so 7 is stored as Integer 7; a true, false or null
				// value throws here and leaves the value unchanged.
				try {
					this.setValue(json.get("value").getAsInt());
				} catch (Exception e1) {
				}

			}
		}
	}
}
