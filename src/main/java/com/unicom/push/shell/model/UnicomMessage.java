/*
 * Holds one received push message and converts it to and from a flat text form. toString writes
 * "UnicomMessage(key:value; ...)" with the nested UnipushInfo text embedded in it. The String
 * constructor passes that text through BasicInfo into generator, which reads each top-level field
 * with getValue, cuts out the "UnipushInfo(...)" section and hands it to setPushInfo(String). That
 * section is parsed field by field into the lazily created pushInfo. Its ext map, written in
 * Map.toString form, goes through a brace-aware scan and then a key=value splitter.
 */
package com.unicom.push.shell.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UnicomMessage extends BasicInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    // 消息id
    private int messageid;
    private int sdkVersion;
    // 接收时间
    private long received;
    // 应用服务标识id
    private String appkey;
    // 渠道id
    private String channelId;
    // 延迟
    private long delay;
    // 推送消息
    private UnipushInfo pushInfo;

    public UnicomMessage() {
        super();
    }

    public UnicomMessage(String value) {
        super(value);
    }

    @Override
    protected void generator(String value) {
        // Text that is empty or does not start with "UnicomMessage" leaves every field at its
        // default. A key that is absent leaves its field unchanged. A numeric value that does not
        // parse makes valueOf throw NumberFormatException, which propagates out of the
        // constructor. Keys are read in the layout toString writes, e.g. "messageid:5;
        // sdkVersion:3" gives messageid 5 and sdkVersion 3.
        if (!TextUtils.isEmpty(value) && value.startsWith("UnicomMessage")) {
            String returnValue = getValue(value, "messageid");
            if (returnValue != null) {
                setMessageId(Integer.valueOf(returnValue));
            }
            returnValue = getValue(value, "sdkVersion");
            if (returnValue != null) {
                setSdkVersion(Integer.valueOf(returnValue));
            }
            returnValue = getValue(value, "received");
            if (returnValue != null) {
                setReceived(Long.valueOf(returnValue));
            }
            returnValue = getValue(value, "appkey");
            if (returnValue != null) {
                setAppkey(returnValue);
            }
            returnValue = getValue(value, "channelId");
            if (returnValue != null) {
                setChannelId(returnValue);
            }
            returnValue = getValue(value, "delay");
            if (returnValue != null) {
                setDelay(Long.valueOf(returnValue));
            }
            // 截取 UnipushInfo(...) 段
            int start = value.indexOf("UnipushInfo(");
            // The section runs to the first ")" after "UnipushInfo(". The +1 keeps that bracket,
            // because the last field has no ";" after it and BasicInfo.getValue ends it on the
            // ")".
            String unipushinfo = value.substring(start, value.indexOf(")", start) + 1);
            setPushInfo(unipushinfo);
        }
    }

    /**
     * Fills the message's own UnipushInfo, which getPushInfo() creates if absent, rather than a
     * fresh one, so fields missing from the text keep whatever that object already held. Text not
     * starting with "UnipushInfo" returns null, and setPushInfo(String) stores that null.
     */
    private UnipushInfo getPushInfo(String value) {
        UnipushInfo returnValue = null;
        if (!TextUtils.isEmpty(value) && value.startsWith("UnipushInfo")) {
            returnValue = getPushInfo();
            // Numeric and byte fields are parsed directly, so text such as "pushId:abc" throws
            // NumberFormatException. String fields treat the literal text "null" as absent.
            String tmp = getValue(value, "pushId");
            if (tmp != null) {
                returnValue.setPushId(Long.valueOf(tmp));
            }
            tmp = getValue(value, "displayType");
            if (tmp != null) {
                returnValue.setDisplayType(new Byte(tmp));
            }
            tmp = getValue(value, "pushType");
            if (tmp != null) {
                returnValue.setPushType(new Byte(tmp));
            }
            tmp = getValue(value, "title");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setTitle(tmp);
            }
            tmp = getValue(value, "desc");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setDesc(tmp);
            }
            tmp = getValue(value, "packageName");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setPackageName(tmp);
            }
            tmp = getValue(value, "versionCode");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setVersionCode(tmp);
            }
            tmp = getValue(value, "versionName");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setVersionName(tmp);
            }
            tmp = getValue(value, "resSize");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setResSize(tmp);
            }
            tmp = getValue(value, "name");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setName(tmp);
            }
            tmp = getValue(value, "iconUrl");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setIconUrl(tmp);
            }
            tmp = getValue(value, "resType");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setResType(tmp);
            }
            tmp = getValue(value, "linkId");
            if (tmp != null) {
                returnValue.setLinkId(Long.valueOf(tmp));
            }
            tmp = getValue(value, "downloadUrl");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setDownloadUrl(tmp);
            }
            tmp = getValue(value, "pushUrl");
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setPushUrl(tmp);
            }
            tmp = getValue(value, "showType");
            if (tmp != null) {
                returnValue.setShowType(new Byte(tmp));
            }
            tmp = getValue(value, "downloadControl");
            if (tmp != null) {
                returnValue.setDownloadControl(new Byte(tmp));
            }
            // ext holds nested braces and separators, so it needs the brace-aware scan rather than
            // the plain ";" split.
            tmp = getExtValue(value, "ext");
            // convertStrToExtMap drops the first and last characters, so tmp must keep the outer
            // braces that getExtValue returns with it.
            if (tmp != null && !"null".equals(tmp)) {
                returnValue.setExt(convertStrToExtMap(tmp));
            }
        }
        return returnValue;
    }

    public int getMessageId() {
        return messageid;
    }

    public void setMessageId(int messageid) {
        this.messageid = messageid;
    }

    /**
     * Returns -1 only while no pushInfo exists. Once getPushInfo() or toString has created an
     * empty one, this returns 0, its unset pushId.
     */
    public long getPushid() {
        return pushInfo == null ? -1 : pushInfo.getPushId();
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public long getReceived() {
        return received;
    }

    public void setReceived(long received) {
        this.received = received;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Adds on top of the current delay, e.g. a delay of 100 followed by addDelay(50) gives 150.
     */
    public void addDelay(long time) {
        delay = getDelay() + time;
    }

    /**
     * @return the pushInfo
     */
    public UnipushInfo getPushInfo() {
        // Lazily creates an empty UnipushInfo, so this never returns null, but calling it makes
        // pushInfo non-null as a side effect.
        if (pushInfo == null) {
            pushInfo = new UnipushInfo();
        }
        return pushInfo;
    }

    /**
     * @param pushInfo the pushInfo to set
     */
    public void setPushInfo(UnipushInfo pushInfo) {
        this.pushInfo = pushInfo;
    }

    /**
     * @param pushInfoStr the pushInfo string to parse and set
     */
    public void setPushInfo(String pushInfoStr) {
        // Replaces the current pushInfo with the parse result; text that does not start with
        // "UnipushInfo" sets it to null.
        this.pushInfo = getPushInfo(pushInfoStr);
    }

    /**
     * Each label except pushInfo is a key that generator looks up, so renaming one side needs the
     * other renamed too. The nested section is found by its own "UnipushInfo(" prefix instead.
     */
    @Override
    public String toString() {
        // An unset pushInfo is written as an empty UnipushInfo(), so the text always parses back.
        return new StringBuffer("UnicomMessage(").append("messageid:").append(messageid).append("; sdkVersion:")
                .append(sdkVersion).append("; received:").append(received).append("; appkey:").append(appkey)
                .append("; channelId:").append(channelId).append("; delay:").append(delay).append("; pushInfo:")
                .append(getPushInfo().toString()).append(")").toString();
    }

    /**
     * Returns "{...}" after "key:", keeping nesting, or null if there is no "key:". 92, 34, 123
     * and 125 are the ASCII codes for backslash, double quote, "{" and "}".
     */
    private String getExtValue(String value, String key) {
        int offset = value.indexOf(key + ":");
        if (offset < 0) {
            return null;
        }
        String newValue = value.substring(offset);
        byte[] newByteValue = newValue.getBytes();
        // The scan works on the bytes of the text from "ext:" onward, so start (key length + 1) is
        // the index of the opening brace and the loop begins one byte after it.
        int start = key.length() + 1;
        int end = start;
        boolean isStart = false;
        int splitSize = 0;
        int keyLen = start + 1;
        int byteLen = newByteValue.length;
        // A byte after a backslash is skipped. Double quotes toggle isStart so braces inside
        // quoted text are ignored, and splitSize counts open nested braces. The brace that closes
        // depth zero ends the scan, with end set just past it.
        for (int i = keyLen, j = byteLen; i < j; i++) {
            int tem = newByteValue[i];
            if (92 == tem) {
                i++;
            } else if (34 == tem) {
                isStart = !isStart;
            } else if (!isStart && 123 == tem) {
                splitSize++;
            } else if (!isStart && 125 == tem) {
                if (splitSize == 0) {
                    end = i + 1;
                    break;
                }
                splitSize--;
            } else {
                end = i;
            }
        }
        // For "ext:{a=1}", start is 4 and the closing brace sits at 8, so end becomes 9 and the
        // result is the five bytes "{a=1}".
        return new String(newByteValue, start, end - start);
    }

    /**
     * Reads the "{k1=v1, k2=v2}" layout that Map.toString produces, one entry per loop pass. The
     * key is the text before "=" and the value the text after it; then offset moves past the next
     * ", " or becomes -1 when none is left. Any exception, such as a missing "=", prints its trace
     * and stops the loop, keeping the entries read so far.
     */
    private Map<String, String> convertStrToExtMap(String extString) {
        String tmp = extString.trim();
        tmp = tmp.substring(1, tmp.length() - 1);
        int offset = 0;
        Map<String, String> returnValue = new HashMap<String, String>();
        // An empty "{}" leaves tmp empty and yields an empty map, not null.
        if (!TextUtils.isEmpty(tmp)) {
            // For "a=1, b=2", the first pass gives key "a", value "1" up to the ", " at 3, and
            // next offset 5. The second pass gives key "b" and value "2" to the end; no ", "
            // follows 7, so the offset becomes -1.
            while (offset != -1) {
                try {
                    String key = getNextKey(tmp, offset);
                    String value = getNextValue(tmp, offset);
                    returnValue.put(key, value);
                    offset = getNextOffset(tmp, offset);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        return returnValue;
    }

    /**
     * 返回ext的key值
     */
    private String getNextKey(String value, int offset) {
        int diff = value.indexOf("=", offset);
        String returnValue = value.substring(offset, diff);
        return returnValue.trim();
    }

    /**
     * 返回ext的value值
     */
    private String getNextValue(String value, int offset) {
        String returnValue;
        int diff = value.indexOf("=", offset);
        // A value starting with "{" is a nested map and is taken whole, so commas inside it do not
        // split entries. Any other value ends at the next ", " or at the end of the text, and is
        // trimmed.
        if ('{' == value.charAt(diff + 1)) {
            returnValue = getJSONValue(value, diff + 1);
        } else {
            int diff1 = value.indexOf(", ", diff + 1);
            if (diff1 == -1) {
                returnValue = value.substring(diff + 1);
            } else {
                returnValue = value.substring(diff + 1, diff1);
            }
            returnValue = returnValue.trim();
        }
        return returnValue;
    }

    /**
     * 返回ext下次的offset值
     */
    private int getNextOffset(String value, int offset) {
        int returnValue;
        int diff1 = value.indexOf("=", offset);
        // For a nested value, diff1 plus its length is the index of its closing brace, so the
        // search for the next ", " starts after the braces.
        if ('{' == value.charAt(diff1 + 1)) {
            String tmp = getJSONValue(value, diff1 + 1);
            returnValue = diff1 + tmp.length();
        } else {
            returnValue = diff1;
        }
        int diff = value.indexOf(", ", returnValue + 1);
        // The +2 steps over ", " to the first character of the next key.
        return diff == -1 ? -1 : diff + 2;
    }

    /**
     * Uses the same brace- and quote-aware scan as getExtValue, but the text at offset must
     * already be "{" and the result starts at that brace, with end used as a length from 0. For
     * "{x=1}, y=2" the closing brace is at 4, end becomes 5 and it returns "{x=1}".
     */
    private String getJSONValue(String value, int offset) {
        String tmp = value.substring(offset);
        byte[] newByteValue = tmp.getBytes();
        int start = 0;
        int end = 0;
        boolean isStart = false;
        int splitSize = 0;
        int index = 1;
        int byteLen = newByteValue.length;
        for (int i = index, j = byteLen; i < j; i++) {
            int tem = newByteValue[i];
            if (92 == tem) {
                i++;
            } else if (34 == tem) {
                isStart = !isStart;
            } else if (!isStart && 123 == tem) {
                splitSize++;
            } else if (!isStart && 125 == tem) {
                if (splitSize == 0) {
                    end = i + 1;
                    break;
                }
                splitSize--;
            } else {
                end = i;
            }
        }
        return new String(newByteValue, start, end);
    }
}
