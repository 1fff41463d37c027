/*
 * Stand-in for the live-chat SDK's com.zopim.android.sdk.prechat.PreChatForm: which fields the
 * visitor fills in before a chat, and how.
 */
package com.zopim.android.sdk.prechat;

public class PreChatForm {

    public enum Field {
        NOT_REQUIRED,
        REQUIRED_EDITABLE
    }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;
    private final Field department;
    private final Field message;

    /**
     * Nothing reads these settings: the stub's chat screen shows no pre-chat form. The SDK's chat
     * screen asks the visitor for the fields the form marks as required before a chat starts.
     */
    private PreChatForm(Builder builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
        this.department = builder.department;
        this.message = builder.message;
    }

    public static class Builder {

        private Field name = Field.NOT_REQUIRED;
        private Field email = Field.NOT_REQUIRED;
        private Field phoneNumber = Field.NOT_REQUIRED;
        private Field department = Field.NOT_REQUIRED;
        private Field message = Field.NOT_REQUIRED;

        public Builder name(Field field) {
            this.name = field;
            return this;
        }

        public Builder email(Field field) {
            this.email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            this.phoneNumber = field;
            return this;
        }

        public Builder department(Field field) {
            this.department = field;
            return this;
        }

        public Builder message(Field field) {
            this.message = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}
