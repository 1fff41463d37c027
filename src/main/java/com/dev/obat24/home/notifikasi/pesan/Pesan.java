/*
 * Describes a message thread entry: its sender, order code, preview text, read flag and list of
 * Message items. Gson field names map it to the server JSON, and Parcelable support lets threads
 * and messages travel in intents. Message carries one message's text, date and sender type. The
 * detail screen passes lists of them through the intent and builds new ones locally for sent
 * replies.
 */
package com.dev.obat24.home.notifikasi.pesan;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Pesan implements Parcelable {
    /**
     * Not given a JSON name and not written to the parcel. It is set only by the eight-argument
     * constructor or setIsActive, so a Pesan read from a parcel starts with false.
     */
    private boolean isActive = false;

    @SerializedName(value = "is_read")
    private boolean isRead;

    @SerializedName(value = "sender_id")
    private int senderId;
    private String sender;

    @SerializedName(value = "order_code")
    private String orderCode = "";

    private long position;

    @SerializedName(value = "text_preview")
    private String textPreview;

    private List<Message> message;

    public Pesan(int senderId, String sender, String orderCode, long position, String textPreview, List<Pesan.Message> message, boolean isRead) {
        this.senderId = senderId;
        this.sender = sender;
        this.orderCode = orderCode;
        this.position = position;
        this.textPreview = textPreview;
        this.message = message;
        this.isRead = isRead;
    }

    public Pesan(int senderId, String sender, String orderCode, long position, String textPreview, List<Pesan.Message> message, boolean isRead, boolean isActive) {
        this.senderId = senderId;
        this.sender = sender;
        this.orderCode = orderCode;
        this.position = position;
        this.textPreview = textPreview;
        this.message = message;
        this.isRead = isRead;
        this.isActive = isActive;
    }

    public int getSenderId() {
        return senderId;
    }

    public String getSender() {
        return sender;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public long getPosition() {
        return position;
    }

    public String getTextPreview() {
        return textPreview;
    }

    public List<Pesan.Message> getMessageList() {
        return message;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly, since values are read back by
     * position. isRead goes last as a single byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(senderId);
        dest.writeString(sender);
        dest.writeString(orderCode);
        dest.writeLong(position);
        dest.writeString(textPreview);
        dest.writeList(message);
        dest.writeByte((byte) (isRead ? 1 : 0));
    }

    protected Pesan(Parcel in) {
        senderId = in.readInt();
        sender = in.readString();
        orderCode = in.readString();
        position = in.readLong();
        textPreview = in.readString();
        // readList fills an existing list, so the list is created first. Message's class loader
        // lets the items be rebuilt as Message objects.
        message = new ArrayList<Message>();
        in.readList(message, Message.class.getClassLoader());
        isRead = in.readByte() != 0;
    }

    public static final Creator<Pesan> CREATOR = new Creator<Pesan>() {
        @Override
        public Pesan createFromParcel(Parcel in) {
            return new Pesan(in);
        }

        @Override
        public Pesan[] newArray(int size) {
            return new Pesan[size];
        }
    };

    /**
     * One message in a thread. Type "User" marks it as the user's own, and the detail adapter
     * aligns those to the end.
     */
    public static class Message implements Parcelable {

        private String text;
        private Date date;
        private String type;

        public String getText() {
            return text;
        }

        public Date getDate() {
            return date;
        }

        public String getType() {
            return type;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            // A null date is written as -1 and read back as null, since a long cannot hold null.
            dest.writeLong(date != null ? date.getTime() : -1L);
            dest.writeString(type);
        }

        /**
         * Builds a message sent from this device, stamped with the current time and typed User so
         * it is shown on the user side.
         */
        public Message(String text) {
            this.text = text;
            date = new Date();
            type = "User";
        }

        protected Message(Parcel in) {
            text = in.readString();
            long tmpDate = in.readLong();
            date = tmpDate == -1 ? null : new Date(tmpDate);
            type = in.readString();
        }

        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

    }
}
