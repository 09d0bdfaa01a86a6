// Stand-in for Apache HttpCore's header type (not on Android's class path here), named by the Tencent search SDK's listener.
package org.apache.http;

/**
 * Lacks HttpCore's getElements().
 */
public interface Header {
    String getName();

    String getValue();
}
