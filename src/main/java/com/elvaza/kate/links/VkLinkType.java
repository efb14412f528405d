package com.elvaza.kate.links;

/**
 * The kinds of the network's links that VkLinkParser recognises and Helper.openVK_COMlink opens.
 */
public enum VkLinkType {
    PROFILE, GROUP, DOMAIN, MAIL, VKCC, PHOTO, ALBUM, ALBUMS, TOPIC, TOPIC_COMMENT, WALL, WALL_POST, WALL_COMMENT, PAGE,
    EXTERNAL_LINK, DIALOG, VIDEO, VIDEO_ALBUM, MARKET, MARKET_ITEM, MARKET_ALBUM, ARTICLE, AUDIO_PLAYLIST, POLL, CHAT_INVITE,
    STORY
}
