/*
 * The profile comes under data as one CommunityUser, beside the usual code and msg from RespBase.
 */
package com.quavivio.app.newbusiness.model.response;

import java.io.Serializable;

/** The answer of a user's profile: the community user with the counts of their page. */
public class RespCommunityUser extends RespBase implements Serializable {
    private CommunityUser data;

    public CommunityUser getData() {
        return data;
    }
}
