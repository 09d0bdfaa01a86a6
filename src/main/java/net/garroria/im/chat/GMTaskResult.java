/*
 * Carries one task's outcome: an error code, a task id and chatroom member info, each stored and
 * returned through plain accessors.
 */
package net.garroria.im.chat;

public class GMTaskResult {
    private int errCode;
    private int taskId;
    private GMChatroomMemberInfo memberInfo;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public GMChatroomMemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(GMChatroomMemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }
}
