/*
 * Serializable record of one blacklist entry, all kept as strings: customer identity and contact
 * fields, identity and driving card numbers, an incident description and date, and the creation
 * time.
 */
package com.quavivio.app.all.bean;

import java.io.Serializable;

public class Blacklist implements Serializable {

    private static final long serialVersionUID = -2761000719949668942L;
    public String customer_id;
    public String customer_name;
    public String customer_phone;
    public String id_card_no;
    public String incident_desp;
    public String incident_date;
    public String create_time;
    public String user_name; // id_card_no，user_name，drive_card_no，customer_name，customer_phone
    public String sex;
    public String drive_card_no;
}
