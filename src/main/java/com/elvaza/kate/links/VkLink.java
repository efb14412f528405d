package com.elvaza.kate.links;

/**
 * A parsed link: its type and the parts captured from it, kept as strings. Only the parts its
 * type has are set.
 */
public class VkLink {
    public VkLinkType type;
    public String id, owner_id, photo, album_id, topic_id, domain, link, access_key, comment_id;

    public VkLink(VkLinkType type) {
        this.type = type;
    }
}
