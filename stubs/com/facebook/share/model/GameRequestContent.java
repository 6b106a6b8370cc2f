// Stand-in for the Facebook SDK's GameRequestContent: what the game request dialog sends.
package com.facebook.share.model;

public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    private final String title;
    private final String message;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        title = builder.title;
        message = builder.message;
        filters = builder.filters;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only title, message and filters are kept, while the SDK's builder also takes recipients,
     * data and an action type.
     */
    public static final class Builder {
        private String title;
        private String message;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
