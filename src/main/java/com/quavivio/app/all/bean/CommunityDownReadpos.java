/*
 * Adds nothing to CommunityReadpos; the separate type only tells down-paging cursors apart.
 */
package com.quavivio.app.all.bean;

/** Where the replies of a topic stop when paging down: the next page starts after this pointer and id. */
public class CommunityDownReadpos extends CommunityReadpos {
    private static final long serialVersionUID = 1L;
}
