/*
 * Holds a file as a message body with type code 6: display name, local and remote paths, secret
 * key, length, a download state stored as an int, and optionally the whole file in memory as
 * bytes. Bytes come from the File constructor, setData(File) or fillData, all through
 * fileToByteArray, which returns null on oversized files or a failed open. The Parcel constructor
 * and writeToParcel share one field order, and the body type is not written, since every
 * constructor sets it to 6 through this().
 */
package net.garroria.im.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import net.garroria.im.util.GMLog;

/**
 * 文件消息体类（本地图片和视频或者语音）
 */
public class GMFileMessageBody extends GMMessageBody {
    private static final String TAG = GMFileMessageBody.class.getSimpleName();

    protected String displayName;//显示文件名
    protected String localPath;//本地文件
    protected String remotePath; //服务器文件名
    protected String secretKey;//访问文件的密钥
    /**
     * Set from file.length() cast to int in the File constructor, and reset to 0 by fillData when
     * the local file is gone.
     */
    protected int fileLength; //文件大小
    /**
     * Raw int form; getDownloadStatus maps it to the enum.
     */
    protected int downloadStatus; //下载状态
    /**
     * The whole file in memory; null when no file was read or reading failed at open.
     */
    protected byte[] data;

    public GMFileMessageBody() {
        bodyType = 6;
    }

    public GMFileMessageBody(File file) {
        this();
        // The file is read in full at construction, before any other field is set.
        data = fileToByteArray(file);
        this.displayName = file.getName();
        localPath = file.getAbsolutePath();
        // The cast keeps only the low 32 bits of the length.
        this.fileLength = (int) file.length();
    }

    public GMFileMessageBody(String path){
        this();
        // Only the path is stored; nothing is read until fillData runs.
        localPath = path;
    }

    public GMFileMessageBody(Parcel in) {
        this();
        // Must read fields in the same order writeToParcel writes them.
        displayName = in.readString();
        localPath = in.readString();
        remotePath = in.readString();
        secretKey = in.readString();
        fileLength = in.readInt();
        downloadStatus = in.readInt();
        data = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.localPath);
        dest.writeString(this.remotePath);
        dest.writeString(this.secretKey);
        dest.writeInt(this.fileLength);
        dest.writeInt(this.downloadStatus);
        dest.writeByteArray(this.data);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    public int getIntDonwloadStatus() {
        return downloadStatus;
    }

    public void setIntDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public GMConstant.MsgDownloadStatus getDownloadStatus() {
        // Any value other than DOWNLOADING, SUCCESSED or FAILED reads as PENDING.
        return downloadStatus == GMConstant.MsgDownloadStatus.DOWNLOADING.getValue() ?
                GMConstant.MsgDownloadStatus.DOWNLOADING : (downloadStatus == GMConstant.MsgDownloadStatus.SUCCESSED.getValue() ? GMConstant.MsgDownloadStatus.SUCCESSED :
                (downloadStatus == GMConstant.MsgDownloadStatus.FAILED.getValue() ? GMConstant.MsgDownloadStatus.FAILED : GMConstant.MsgDownloadStatus.PENDING));
    }

    public void setDownloadStatus(GMConstant.MsgDownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus.getValue();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setData(File file) {
        this.data = fileToByteArray(file);
    }

    public void fillData(){
        // Rereads the bytes from localPath; if the file no longer exists, data keeps its old value
        // and fileLength becomes 0.
        File file = new File(localPath);
        if (file.exists()) {
            this.data = fileToByteArray(file);
        } else {
            this.fileLength = 0;
        }
    }

    /**
     * 返回文件的byte数组
     */
    private byte[] fileToByteArray(File file) {
        byte[] ret = null;
        long len = file.length();
        // 文件超过int范围时无法放入数组
        if (len > Integer.MAX_VALUE) {
            GMLog.e(TAG, "file too big");
            return null;
        }
        // 以指定的文件创建 FileInputStream对象
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ret = new byte[(int) len];
            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full or
            // read returns -1; a file that shrank leaves trailing zero bytes.
            while (offset < ret.length
                    && (numRead = is.read(ret, offset, ret.length - offset)) >= 0) {
                offset += numRead;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so a failed read still releases it.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        // Prints every byte of data, so the output grows with the file size.
        return "GMFileMessageBody{" +
                "displayName='" + displayName + '\'' +
                ", localPath='" + localPath + '\'' +
                ", remotePath='" + remotePath + '\'' +
                ", secretKey='" + secretKey + '\'' +
                ", fileLength=" + fileLength +
                ", downloadStatus=" + downloadStatus +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public static final Parcelable.Creator<GMFileMessageBody> CREATOR = new Parcelable.Creator<GMFileMessageBody>() {
        @Override
        public GMFileMessageBody createFromParcel(Parcel source) {
            return new GMFileMessageBody(source);
        }

        @Override
        public GMFileMessageBody[] newArray(int size) {
            return new GMFileMessageBody[size];
        }
    };
}
