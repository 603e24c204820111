package com.igaworks.v2.core;

import io.selvedex.sdk.remotepush.BigPicturePushModel;
import io.selvedex.sdk.remotepush.BigTextPushModel;

/**
 * Public push types that an app hands to the SDK: the content of the local pushes it schedules,
 * the listeners called when a push is opened, and the notification colours.
 */
public class AdBrixRm {

    /**
     * A big text local push, shown second seconds after it is scheduled.
     */
    public static class BigTextPushProperties extends BigTextPushModel {

        /**
         * Seconds from scheduling until the push is shown.
         */
        private int second;

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public void setSummaryText(String summaryText) {
            this.summaryText = summaryText;
        }

        public void setBigContentTitle(String bigContentTitle) {
            this.bigContentTitle = bigContentTitle;
        }

        public void setBigText(String bigText) {
            this.bigText = bigText;
        }

        /**
         * AbxPushReceiver reads this id back from the push's JSON to remove the stored push once
         * its alarm fires.
         */
        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    /**
     * A big picture local push, shown second seconds after it is scheduled. The picture is the
     * drawable resourceId or, when that is 0, the image at bigPictureUrl.
     */
    public static class BigPicturePushProperties extends BigPicturePushModel {

        private int second;

        public int getSecond() {
            return second;
        }

        public void setSecond(int second) {
            this.second = second;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public void setSummaryText(String summaryText) {
            this.summaryText = summaryText;
        }

        public void setBigContentTitle(String bigContentTitle) {
            this.bigContentTitle = bigContentTitle;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }

        /**
         * Leave this at 0 for bigPictureUrl to be used.
         */
        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Read only while resourceId is 0.
         */
        public void setBigPictureUrl(String bigPictureUrl) {
            this.bigPictureUrl = bigPictureUrl;
        }
    }

    /**
     * Gets the JSON of the opened local push's properties.
     */
    public interface onTouchLocalPushListener {
        /**
         * Called once for each opened local push, with the push's properties as a JSON string.
         */
        void onTouchLocalPush(String pushLog);
    }

    /**
     * Gets the deep link of the opened remote push as JSON ("deep_link_url", "deep_link_json").
     */
    public interface onTouchRemotePushListener {
        /**
         * pushLog holds only the deep link fields, not the whole push.
         */
        void onTouchRemotePush(String pushLog);
    }

    public enum PushColor {
        BLACK, BLUE, WHITE, RED, GREEN, YELLOW
    }
}
