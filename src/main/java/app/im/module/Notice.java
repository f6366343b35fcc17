/*
 * Carries one notification as a set of string fields, moves it across Android Parcels, and orders
 * notifications by time. writeToParcel and CREATOR write and read the same eleven strings in one
 * fixed sequence, so the two must change together. compareTo turns both time strings into Dates
 * with DateUtils.str2Date and puts earlier notices first; when either time is null the two count
 * as equal. Getters and setters store values as given, with no checks.
 */
package app.im.module;

import app.utils.DateUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 通知model
 */
public class Notice implements Parcelable, Comparable<Notice> {
	private String id; // notice id
	private String type; // notice type
	private String title;   //notice title
	private String content; // notice content
	private String status; // notice status
	private String with; // notice sender
	private String time; // notice send time
	private String dispStatus; // notice display status
	private String readStatus; // notice read status
	private String avatarUrl;   //notice avatar url
    private String src;     //notice source
	
    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * src is not part of this text, so logs do not show where a notice came from.
     */
    @Override
	public String toString() {
		return "Notice [id=" + id + ", type=" + type + ", title=" + title + ", content=" + content + ", status=" + status
				+ ", with=" + with + ", time=" + time + ", dispStatus=" + dispStatus + ", readStatus=" + readStatus
				+ ", avatar=" + avatarUrl + "]";
	}

	public String getDispStatus() {
		return dispStatus;
	}

	public void setDispStatus(String dispStatus) {
		this.dispStatus = dispStatus;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWith() {
		return with;
	}

	public void setWith(String with) {
		this.with = with;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Write order must match the read order in createFromParcel exactly: id, type, content,
		// status, with, time, dispStatus, readStatus, src, avatarUrl, title. Any field added must be
		// placed at the same position on both sides, or later fields land in the wrong setters.
		parcel.writeString(id);
		parcel.writeString(type);
		parcel.writeString(content);
		parcel.writeString(status);
		parcel.writeString(with);
		parcel.writeString(time);
		parcel.writeString(dispStatus);
		parcel.writeString(readStatus);
        parcel.writeString(src);
        parcel.writeString(avatarUrl);
        parcel.writeString(title);
	}

	/**
	 * Values are read back through the setters in write order; a mismatch would put, for example,
	 * the content string into status.
	 */
	public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
		@Override
		public Notice createFromParcel(Parcel in) {
			Notice notice = new Notice();
			notice.setId(in.readString());
			notice.setType(in.readString());
			notice.setContent(in.readString());
			notice.setStatus(in.readString());
			notice.setWith(in.readString());
            notice.setTime(in.readString());
            notice.setDispStatus(in.readString());
            notice.setReadStatus(in.readString());
            notice.setSrc(in.readString());
			notice.setAvatarUrl(in.readString());
			notice.setTitle(in.readString());

            return notice;
		}

		@Override
		public Notice[] newArray(int paramInt) {
			return new Notice[paramInt];
		}

	};

    @Override
    public int compareTo(Notice notice) {
        int ret = 0;

        // A null time on either side returns 0, so such notices keep their relative order in a
        // stable sort.
        if (null == notice.getTime() || null == getTime()) {
            return ret;
        }
        Date thisTime = DateUtils.str2Date(getTime());
        Date thatTime = DateUtils.str2Date(notice.getTime());
        // For times one minute apart, the earlier notice gets -1 and sorts first in ascending
        // order; equal times return 0.
        if (thisTime.before(thatTime)) {
            ret = -1;
        } else if (thatTime.before(thisTime)) {
            ret = 1;
        }
        return ret;
    }
}
