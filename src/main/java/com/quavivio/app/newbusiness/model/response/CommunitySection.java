/*
 * Describes a community section: id, name, description, image, city code, member users, and topic,
 * active and classic-topic counts. It is a Serializable bean whose field names match JSON keys.
 * The three constructors fill different subsets of fields, and any field they skip keeps the Java
 * default of null or 0. The getters return stored values as they are, with no defaulting, so
 * users, desc or img may be null.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;
import java.util.ArrayList;

public class CommunitySection implements Serializable {

    private static final long serialVersionUID = 152249133L;
    
    private String id;
    private String name;
    private String desc;
    private int topic_count;
    private String img;
    private String citycode;
    private ArrayList<CommunityUser> users;
    private int active_count;
    private int classic_topic_count;
    
    /**
     * No-arg constructor; every field stays null or 0.
     */
    public CommunitySection() {
        super();
    }
    
    /**
     * For when only the identity and city are known: all counts stay 0, and desc, img and users
     * stay null.
     */
    public CommunitySection(String id, String name,String citycode) {
        this.id = id;
        this.name = name;
        this.citycode=citycode;
    }
    
    /**
     * Fills topic_count, but citycode, img and users stay null and the other counts stay 0.
     */
    public CommunitySection(String id, String name, String desc, int topic_count) {
        super();
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.topic_count = topic_count;
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getTopic_count() {
        return topic_count;
    }

    public void setTopic_count(int topic_count) {
        this.topic_count = topic_count;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setUsers(ArrayList<CommunityUser> users) {
        this.users = users;
    }

    /**
     * Returns the stored list itself, possibly null, so a caller that changes it changes this
     * section.
     */
    public ArrayList<CommunityUser> getUsers() {
        return users;
    }
    
    public void setClassic_topic_count(int classic_topic_count) {
        this.classic_topic_count = classic_topic_count;
    }

    public int getClassic_topic_count() {
        return classic_topic_count;
    }

    public void setActive_count(int active_count) {
        this.active_count = active_count;
    }

    public int getActive_count() {
        return active_count;
    }

    /**
     * Includes every instance field, with nested users rendered through their own toString.
     */
    @Override
    public String toString() {
        return "Section [id=" + id + ", name=" + name + ", desc=" + desc
                + ", topic_count=" + topic_count + ", img=" + img
                + ", citycode=" + citycode + ", users=" + users
                + ", active_count=" + active_count + ", classic_topic_count="
                + classic_topic_count + "]";
    }

}
