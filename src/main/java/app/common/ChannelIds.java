/*
 * Public static strings for building applink URLs and naming notification channels; none are
 * final, so any code can reassign them at runtime.
 */
package app.common;

/**
 * Applink URL parts and notification channel ids.
 */
public abstract class ChannelIds {

    public static String scheme = "https://";
    public static String host = "www.app-links.example";
    /**
     * Built once when the class initializes, so later assignments to scheme or host do not change
     * this value.
     */
    public static String applinkUrl = scheme + host + "/applink/?";
    public static String channelIdDefault = "notify_channel_id_default";
    public static String channelIdPrio1 = "notify_channel_id_prio1";
    public static String channelIdPrio2 = "notify_channel_id_prio2";
    public static String channelIdPrio3 = "notify_channel_id_prio3";
    public static String channelIdSilent = "notify_channel_id_silent";
}
