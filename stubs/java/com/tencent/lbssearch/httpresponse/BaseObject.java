// Stand-in for the Tencent search SDK (not served here): the body of an answer.
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
    public int status;
    public String message;
}
