/*
 * The page sits under data: users for this page, readpos for paging onward. Both levels are
 * Serializable without a declared serialVersionUID, so Java derives one from the class shape and
 * any field change alters it.
 */
package com.quavivio.app.newbusiness.model.response;

import com.quavivio.app.all.bean.CommunityReadpos;

import java.io.Serializable;
import java.util.ArrayList;

/** A page of the users who praised a topic, and where the next page starts. */
public class RespPraiseUsers extends RespBase implements Serializable {
    private PraiseUsers data;

    public PraiseUsers getData() {
        return data;
    }

    public static class PraiseUsers implements Serializable {
        private CommunityReadpos readpos;
        private ArrayList<CommunityUser> users;

        public CommunityReadpos getReadpos() {
            return readpos;
        }

        public ArrayList<CommunityUser> getUsers() {
            return users;
        }
    }
}
