/*
 * Adds nothing to CommunityReadpos; the separate type only tells up-paging cursors apart.
 */
package com.quavivio.app.all.bean;

/** Where the replies of a topic stop when paging up: the next page starts after this pointer and id. */
public class CommunityUpReadpos extends CommunityReadpos {
    private static final long serialVersionUID = 1L;
}
