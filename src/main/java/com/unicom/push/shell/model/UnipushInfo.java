/*
 * Carries the content of one push: numeric ids and type codes, display and app texts, links, and
 * an ext map of extra string pairs. Fields are public and also reachable through getters and
 * through setters that return this. Each isSetX treats 0 or null as not set. That test decides
 * what the copy constructor copies and what toString writes, so a field holding 0 or null never
 * appears in the text. toString produces the "UnipushInfo(key:value; ...)" form that UnicomMessage
 * parses back, with ext written through Map.toString.
 */
package com.unicom.push.shell.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UnipushInfo implements Serializable {

	private static final long serialVersionUID = -630265658843176201L;
	public long pushId;
	public byte displayType;
	public byte pushType;
	public String title;
	public String desc;
	public String packageName;
	public String versionCode;
	public String versionName;
	public String resSize;
	public String name;
	public String iconUrl;
	public String resType;
	public long linkId;
	public String downloadUrl;
	public String pushUrl;
	public byte showType;
	public byte downloadControl;
	/**
	 * May be null. putToExt creates it on first use, while setExt and getExt hand the same map
	 * object in and out.
	 */
	public Map<String, String> ext;

	public UnipushInfo() {
	}

	/**
	 * Performs a deep copy on <i>other</i>.
	 */
	public UnipushInfo(UnipushInfo other) {
		// Primitive fields are copied directly, zero values included.
		pushId = other.pushId;
		displayType = other.displayType;
		pushType = other.pushType;
		// Strings are immutable, so sharing the references is enough; an unset field stays null,
		// as in a new object.
		if (other.isSetTitle()) {
			title = other.title;
		}
		if (other.isSetDesc()) {
			desc = other.desc;
		}
		if (other.isSetPackageName()) {
			packageName = other.packageName;
		}
		if (other.isSetVersionCode()) {
			versionCode = other.versionCode;
		}
		if (other.isSetVersionName()) {
			versionName = other.versionName;
		}
		if (other.isSetResSize()) {
			resSize = other.resSize;
		}
		if (other.isSetName()) {
			name = other.name;
		}
		if (other.isSetIconUrl()) {
			iconUrl = other.iconUrl;
		}
		if (other.isSetResType()) {
			resType = other.resType;
		}
		linkId = other.linkId;
		if (other.isSetDownloadUrl()) {
			downloadUrl = other.downloadUrl;
		}
		if (other.isSetPushUrl()) {
			pushUrl = other.pushUrl;
		}
		showType = other.showType;
		downloadControl = other.downloadControl;
		if (other.isSetExt()) {
			// Only ext gets a new HashMap, so later puts on either object do not reach the other;
			// the keys and values inside are the same String objects.
			Map<String, String> extCopy = new HashMap<String, String>();
			for (String key : other.ext.keySet()) {
				extCopy.put(key, other.ext.get(key));
			}
			this.ext = extCopy;
		}
	}

	public UnipushInfo deepCopy() {
		return new UnipushInfo(this);
	}

	/**
	 * Returns every field to its default, the same state as a new object, so every isSetX is false
	 * and toString gives "UnipushInfo()".
	 */
	public void clear() {
		pushId = 0;
		displayType = 0;
		pushType = 0;
		title = null;
		desc = null;
		packageName = null;
		versionCode = null;
		versionName = null;
		resSize = null;
		name = null;
		iconUrl = null;
		resType = null;
		linkId = 0;
		downloadUrl = null;
		pushUrl = null;
		showType = 0;
		downloadControl = 0;
		ext = null;
	}

	public long getPushId() {
		return this.pushId;
	}

	/**
	 * Setters return this, so chained calls such as new UnipushInfo().setPushId(1).setTitle("t")
	 * build one object.
	 */
	public UnipushInfo setPushId(long pushId) {
		this.pushId = pushId;
		return this;
	}

	public boolean isSetPushId() {
		// A real id of 0 cannot be told apart from an unset one, so toString leaves it out. The
		// byte checks and linkId follow the same zero-means-unset rule.
		return this.pushId != 0;
	}

	public byte getDisplayType() {
		return this.displayType;
	}

	public UnipushInfo setDisplayType(byte displayType) {
		this.displayType = displayType;
		return this;
	}

	public boolean isSetDisplayType() {
		return this.displayType != 0;
	}

	public byte getPushType() {
		return this.pushType;
	}

	public UnipushInfo setPushType(byte pushType) {
		this.pushType = pushType;
		return this;
	}

	public boolean isSetPushType() {
		return this.pushType != 0;
	}

	public String getTitle() {
		return this.title;
	}

	public UnipushInfo setTitle(String title) {
		this.title = title;
		return this;
	}

	public boolean isSetTitle() {
		// String fields count as set whenever they are non-null, even when empty.
		return this.title != null;
	}

	public String getDesc() {
		return this.desc;
	}

	public UnipushInfo setDesc(String desc) {
		this.desc = desc;
		return this;
	}

	public boolean isSetDesc() {
		return this.desc != null;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public UnipushInfo setPackageName(String packageName) {
		this.packageName = packageName;
		return this;
	}

	public boolean isSetPackageName() {
		return this.packageName != null;
	}

	public String getVersionCode() {
		return this.versionCode;
	}

	public UnipushInfo setVersionCode(String versionCode) {
		this.versionCode = versionCode;
		return this;
	}

	public boolean isSetVersionCode() {
		return this.versionCode != null;
	}

	public String getVersionName() {
		return this.versionName;
	}

	public UnipushInfo setVersionName(String versionName) {
		this.versionName = versionName;
		return this;
	}

	public boolean isSetVersionName() {
		return this.versionName != null;
	}

	public String getResSize() {
		return this.resSize;
	}

	public UnipushInfo setResSize(String resSize) {
		this.resSize = resSize;
		return this;
	}

	public boolean isSetResSize() {
		return this.resSize != null;
	}

	public String getName() {
		return this.name;
	}

	public UnipushInfo setName(String name) {
		this.name = name;
		return this;
	}

	public boolean isSetName() {
		return this.name != null;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public UnipushInfo setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
		return this;
	}

	public boolean isSetIconUrl() {
		return this.iconUrl != null;
	}

	public String getResType() {
		return this.resType;
	}

	public UnipushInfo setResType(String resType) {
		this.resType = resType;
		return this;
	}

	public boolean isSetResType() {
		return this.resType != null;
	}

	public long getLinkId() {
		return this.linkId;
	}

	public UnipushInfo setLinkId(long linkId) {
		this.linkId = linkId;
		return this;
	}

	public boolean isSetLinkId() {
		return this.linkId != 0;
	}

	public String getDownloadUrl() {
		return this.downloadUrl;
	}

	public UnipushInfo setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
		return this;
	}

	public boolean isSetDownloadUrl() {
		return this.downloadUrl != null;
	}

	public String getPushUrl() {
		return this.pushUrl;
	}

	public UnipushInfo setPushUrl(String pushUrl) {
		this.pushUrl = pushUrl;
		return this;
	}

	public boolean isSetPushUrl() {
		return this.pushUrl != null;
	}

	public void setPushUrlIsSet(boolean value) {
		// Only false has an effect, clearing pushUrl. True leaves it unchanged, since set here
		// means non-null.
		if (!value) {
			this.pushUrl = null;
		}
	}

	public byte getShowType() {
		return this.showType;
	}

	public UnipushInfo setShowType(byte showType) {
		this.showType = showType;
		return this;
	}

	public boolean isSetShowType() {
		return this.showType != 0;
	}

	public byte getDownloadControl() {
		return this.downloadControl;
	}

	public UnipushInfo setDownloadControl(byte downloadControl) {
		this.downloadControl = downloadControl;
		return this;
	}

	public boolean isSetDownloadControl() {
		return this.downloadControl != 0;
	}

	public int getExtSize() {
		// Gives 0 for both a null map and an empty one.
		return (this.ext == null) ? 0 : this.ext.size();
	}

	public void putToExt(String key, String val) {
		// Creates the map on the first put, so ext goes from null to a HashMap here.
		if (this.ext == null) {
			this.ext = new HashMap<String, String>();
		}
		this.ext.put(key, val);
	}

	public Map<String, String> getExt() {
		return this.ext;
	}

	public UnipushInfo setExt(Map<String, String> ext) {
		// Stores the given map itself, so later changes made through the caller's reference show
		// up here; passing null makes ext unset.
		this.ext = ext;
		return this;
	}

	public boolean isSetExt() {
		return this.ext != null;
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		// Any other type is unequal; a UnipushInfo goes to the typed overload below.
		if (that instanceof UnipushInfo)
			return this.equals((UnipushInfo) that);
		return false;
	}

	/**
	 * Compares every field: numbers by value, objects by equals, with two unset (null) fields
	 * equal.
	 */
	public boolean equals(UnipushInfo that) {
		if (that == null)
			return false;
		// ext is compared with Map.equals, so two maps with the same entries match regardless of
		// insertion order.
		return this.pushId == that.pushId && this.displayType == that.displayType
				&& this.pushType == that.pushType && equalsField(this.title, that.title)
				&& equalsField(this.desc, that.desc) && equalsField(this.packageName, that.packageName)
				&& equalsField(this.versionCode, that.versionCode)
				&& equalsField(this.versionName, that.versionName)
				&& equalsField(this.resSize, that.resSize) && equalsField(this.name, that.name)
				&& equalsField(this.iconUrl, that.iconUrl) && equalsField(this.resType, that.resType)
				&& this.linkId == that.linkId && equalsField(this.downloadUrl, that.downloadUrl)
				&& equalsField(this.pushUrl, that.pushUrl) && this.showType == that.showType
				&& this.downloadControl == that.downloadControl && equalsField(this.ext, that.ext);
	}

	private static boolean equalsField(Object a, Object b) {
		// Lets two nulls compare equal without calling equals on null.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		// Writes only the fields whose isSetX holds, in declaration order, with the first flag
		// placing "; " before every entry but the first. For pushId 7 and title "Hi" the result is
		// "UnipushInfo(pushId:7; title:Hi)", and with nothing set it is "UnipushInfo()".
		StringBuilder sb = new StringBuilder("UnipushInfo(");
		boolean first = true;

		if (isSetPushId()) {
			sb.append("pushId:");
			sb.append(this.pushId);
			first = false;
		}
		if (isSetDisplayType()) {
			if (!first)
				sb.append("; ");
			sb.append("displayType:");
			sb.append(this.displayType);
			first = false;
		}
		if (isSetPushType()) {
			if (!first)
				sb.append("; ");
			sb.append("pushType:");
			sb.append(this.pushType);
			first = false;
		}
		if (isSetTitle()) {
			if (!first)
				sb.append("; ");
			sb.append("title:");
			if (this.title == null) {
				sb.append("null");
			} else {
				sb.append(this.title);
			}
			first = false;
		}
		if (isSetDesc()) {
			if (!first)
				sb.append("; ");
			sb.append("desc:");
			if (this.desc == null) {
				sb.append("null");
			} else {
				sb.append(this.desc);
			}
			first = false;
		}
		if (isSetPackageName()) {
			if (!first)
				sb.append("; ");
			sb.append("packageName:");
			if (this.packageName == null) {
				sb.append("null");
			} else {
				sb.append(this.packageName);
			}
			first = false;
		}
		if (isSetVersionCode()) {
			if (!first)
				sb.append("; ");
			sb.append("versionCode:");
			if (this.versionCode == null) {
				sb.append("null");
			} else {
				sb.append(this.versionCode);
			}
			first = false;
		}
		if (isSetVersionName()) {
			if (!first)
				sb.append("; ");
			sb.append("versionName:");
			if (this.versionName == null) {
				sb.append("null");
			} else {
				sb.append(this.versionName);
			}
			first = false;
		}
		if (isSetResSize()) {
			if (!first)
				sb.append("; ");
			sb.append("resSize:");
			if (this.resSize == null) {
				sb.append("null");
			} else {
				sb.append(this.resSize);
			}
			first = false;
		}
		if (isSetName()) {
			if (!first)
				sb.append("; ");
			sb.append("name:");
			if (this.name == null) {
				sb.append("null");
			} else {
				sb.append(this.name);
			}
			first = false;
		}
		if (isSetIconUrl()) {
			if (!first)
				sb.append("; ");
			sb.append("iconUrl:");
			if (this.iconUrl == null) {
				sb.append("null");
			} else {
				sb.append(this.iconUrl);
			}
			first = false;
		}
		if (isSetResType()) {
			if (!first)
				sb.append("; ");
			sb.append("resType:");
			if (this.resType == null) {
				sb.append("null");
			} else {
				sb.append(this.resType);
			}
			first = false;
		}
		if (isSetLinkId()) {
			if (!first)
				sb.append("; ");
			sb.append("linkId:");
			sb.append(this.linkId);
			first = false;
		}
		if (isSetDownloadUrl()) {
			if (!first)
				sb.append("; ");
			sb.append("downloadUrl:");
			if (this.downloadUrl == null) {
				sb.append("null");
			} else {
				sb.append(this.downloadUrl);
			}
			first = false;
		}
		if (isSetPushUrl()) {
			if (!first)
				sb.append("; ");
			sb.append("pushUrl:");
			if (this.pushUrl == null) {
				sb.append("null");
			} else {
				sb.append(this.pushUrl);
			}
			first = false;
		}
		if (isSetShowType()) {
			if (!first)
				sb.append("; ");
			sb.append("showType:");
			sb.append(this.showType);
			first = false;
		}
		if (isSetDownloadControl()) {
			if (!first)
				sb.append("; ");
			sb.append("downloadControl:");
			sb.append(this.downloadControl);
			first = false;
		}
		if (isSetExt()) {
			if (!first)
				sb.append("; ");
			sb.append("ext:");
			if (this.ext == null) {
				sb.append("null");
			} else {
				// Map.toString writes "{k=v, k2=v2}", the layout UnicomMessage reads back through
				// getExtValue and convertStrToExtMap.
				sb.append(this.ext);
			}
		}
		// The closing bracket lets UnicomMessage end the last field's value on it, since no ";"
		// follows that field.
		sb.append(")");
		return sb.toString();
	}

}
