/*
 * Classifies a URL string into a VkLink that says what it points to, such as a photo, album, wall
 * post, topic, page, market item, dialog or external redirect, or returns null when the URL is not
 * recognised or falls in a section that is skipped. The public parse method first runs a chain of
 * substring and regex exclusions and a few direct results, then calls the private helpers one
 * after another and returns the first non-null result. Because several patterns can match the same
 * URL, the order of those calls decides which type wins. Each helper runs one precompiled pattern
 * with find(), copies captured groups as strings into fields of a new VkLink, and returns null on
 * no match. The static Pattern objects are shared across calls, while each call creates its own
 * Matcher.
 */
package com.elvaza.kate.links;

import com.elvaza.kate.Helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, and being abstract it cannot be instantiated directly, so callers go
 * through parse.
 */
public abstract class VkLinkParser {

	/**
	 * Group 9 captures the owner and photo ids joined by an underscore with an optional leading
	 * minus, so photo-12_34 gives "-12_34"; the groups before it are never read.
	 */
	private static Pattern pattern_photo = Pattern.compile("(mirror)?(mirror)?\\.(example)?(example)?/(\\w)*(\\-)?(\\d)*(\\?z=)?photo(-?\\d*_\\d*)");

	private static String pattern_string_album = "(mirror.example|mirror.example)/album(\\-)?(\\d*)_(\\d*)";
	private static Pattern pattern_album = Pattern.compile(pattern_string_album);

	private static String pattern_string_photos = "(?:mirror.example|mirror.example)/photos(-?\\d*)";
	private static Pattern pattern_photos = Pattern.compile(pattern_string_photos);

	/**
	 * Anchored at both ends, so only a bare id path matches: a trailing slash or query string
	 * makes parseProfileById return null and the URL falls through to later helpers.
	 */
	private static String pattern_string_profile_id = "^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:mirror.example|mirror.example)/id(\\d+)$";
	private static Pattern pattern_profile_id = Pattern.compile(pattern_string_profile_id);

	/**
	 * Group 6 holds the numeric id after club, event or public, and the $ anchor rejects any
	 * trailing text.
	 */
	private static String pattern_string_group_id = "(vk)?(vkontakte)?\\.(com)?(ru)?/(club|event|public)(\\d+)$";
	private static Pattern pattern_group_id = Pattern.compile(pattern_string_group_id);

	private static String pattern_string_topic = "(mirror.example|mirror.example)/topic\\-(\\d*)_(\\d*)(?:\\?post=(\\d*))?";
	private static Pattern pattern_topic = Pattern.compile(pattern_string_topic);

	/**
	 * Captures the first path segment of word characters and dots, stopping at a slash, question
	 * mark or hyphen; since nearly any path on the host matches, parseDomain is tried near the end
	 * of parse.
	 */
	private static String pattern_string_domain = "^(?:https?://)?(?:www\\.)?(?:m\\.)?(?:new\\.)?(?:mirror.example|mirror.example)/([\\w\\.]+)";
	private static Pattern pattern_domain = Pattern.compile(pattern_string_domain);

    private static String pattern_string_me = "^(?:https?://)?vk.me/([\\w\\.]+)";
    private static Pattern pattern_me = Pattern.compile(pattern_string_me);

	/**
	 * The optional middle part lets the wall ids sit inside a w= query parameter of another path;
	 * group 1 is the signed owner id, group 2 the post id and group 3 the optional reply id.
	 */
	private static String pattern_string_wall_post = "(?:mirror.example|mirror.example)/(?:[\\w\\.\\d]+\\?(?:[\\w=&]+)?w=)?wall(\\-?\\d*)_(\\d*)(?:\\?reply=(\\d*))?";
	private static Pattern pattern_wall_post = Pattern.compile(pattern_string_wall_post);

	private static String pattern_string_page1 = "(mirror.example|mirror.example)/(\\w+\\?w=)?page(\\-\\d+)_(\\d+)";
	private static Pattern pattern_page1 = Pattern.compile(pattern_string_page1);

	private static String pattern_string_page2 = "(mirror.example|mirror.example)/pages\\?oid=(\\-\\d+)&p=(.+)";
	private static Pattern pattern_page2 = Pattern.compile(pattern_string_page2);

	/**
	 * Group 2 is greedy, so group 3 starts after the last to= in the URL and runs to its end.
	 */
	private static String pattern_string_away = "mirror\\.example/away(\\.php)?\\?(.*)to=(.+)";
	private static Pattern pattern_away = Pattern.compile(pattern_string_away);

	private static String pattern_string_dialog = "(mirror)?(mirror)?\\.(example)?(example)?/im\\?sel=(-?\\d+)";
	private static Pattern pattern_dialog = Pattern.compile(pattern_string_dialog);

	private static String pattern_string_albums = "mirror\\.example/albums(\\-?\\d+)";
	private static Pattern pattern_albums = Pattern.compile(pattern_string_albums);

	private static String pattern_string_wall = "(?:mirror.example|mirror.example)/wall(\\-?\\d+)";
	private static Pattern pattern_wall = Pattern.compile(pattern_string_wall);

	private static String pattern_string_video = "(?:m\\.)?(?:mirror.example|mirror.example)/video(\\-?\\d*)_(\\d*)";
	private static Pattern pattern_video = Pattern.compile(pattern_string_video);

	private static String pattern_string_market_item = "(?:m\\.)?(?:mirror.example|mirror.example)/(?:[a-z0-9-_=?&]+)?product(\\-?\\d*)_(\\d*)";
	private static Pattern pattern_market_item = Pattern.compile(pattern_string_market_item);

	private static String pattern_string_market_album = "(?:m\\.)?(?:mirror.example|mirror.example)/market-(\\d*)[?]section=album_(\\d*)";
	private static Pattern pattern_market_album = Pattern.compile(pattern_string_market_album);

	private static String pattern_string_market = "(?:m\\.)?(?:mirror.example|mirror.example)/market-(\\d*)";
	private static Pattern pattern_market = Pattern.compile(pattern_string_market);

	/**
	 * Needs at least one character before act= or z=, and group 3 is null when no access_hash
	 * follows.
	 */
	private static String pattern_string_playlist = "(?:mirror\\.example)/.+(?:act=|z=)audio_playlist(\\-?\\d*)_(\\d*)(?:&access_hash=(\\w+))?";
	private static Pattern pattern_playlist = Pattern.compile(pattern_string_playlist);

	private static String pattern_string_poll = "(?:m\\.)?(?:mirror.example|mirror.example)/poll(\\-?\\d*)_(\\d*)";
	private static Pattern pattern_poll = Pattern.compile(pattern_string_poll);

	private static String pattern_string_chat_invite = "(?:https?://)?mirror.example/join/[\\w]+";
	private static Pattern pattern_chat_invite = Pattern.compile(pattern_string_chat_invite);

	private static String pattern_string_story = "(?:m\\.)?mirror.example/story(\\-?\\d*)_(\\d*)";
	private static Pattern pattern_story = Pattern.compile(pattern_string_story);

	private static String pattern_string_video_album = "(?:m\\.)?(?:mirror.example|mirror.example)/videos(\\-?\\d*)[?]section=album_(\\d*)";
	private static Pattern pattern_video_album = Pattern.compile(pattern_string_video_album);

	/**
	 * A null url throws NullPointerException at the first contains call.
	 */
	public static VkLink parse(String url){
		// Rejects early any URL that mentions none of the accepted hosts; a URL passing this check
		// may still be excluded by the tests that follow.
		if (!url.contains("mirror.example") && !url.contains("mirror.example") && !url.contains("mirror.example") && !url.contains("vk.cc"))
			return null;
		if (url.contains("mirror.example/images"))
			return null;
        if (url.contains("mirror.example/search"))
            return null;
        // Feed links are dropped unless they embed a photo, wall post or page through a query
        // parameter that a later helper can read.
        if (url.contains("mirror.example/feed") && !url.contains("?z=photo") && !url.contains("w=wall") && !url.contains("?w=page"))
            return null;
        // Audio links are dropped except playlists, which parseAudioPlaylist handles further down.
        if (url.contains("mirror.example/audio") && !url.contains("audio_playlist"))
            return null;
		if (url.contains("mirror.example/friends"))
			return null;
		if (url.contains("mirror.example/blog/"))
			return null;
		if (url.contains("mirror.example/settings"))
			return null;
		if (url.contains("mirror.example/artist/"))
			return null;
		// Pattern.matches must match the whole string, so these expressions are wrapped in .* on
		// both sides.
		if (Pattern.matches(".*mirror.example/app\\d.*", url))
			return null;
        if (Pattern.matches(".*mirror.example/doc-?\\d.*", url))
            return null;
		if (url.endsWith("mirror.example/support"))
			return null;
        if (url.endsWith("mirror.example/restore") || url.contains("mirror.example/restore?"))
            return null;
		if (url.endsWith("mirror.example/page"))
			return null;
		if (url.contains("mirror.example/board"))
			return null;
		if (url.contains("mirror.example/login"))
			return null;
		if (url.contains("mirror.example/fave"))
			return null;
		if (url.contains("mirror.example/bugs?") || url.endsWith("mirror.example/bugs")
				|| url.contains("mirror.example/bugtracker?") || url.endsWith("mirror.example/bugtracker"))
			return null;
        if (Pattern.matches(".*mirror.example/note\\d.*", url))
            return null;
        if (url.contains("mirror.example/dev/"))
            return null;
        // Page edit links are excluded whatever the host, since this test only looks at the path
        // text.
        if (url.contains("/page") && url.contains("act=edit"))
            return null;
        if (url.endsWith("mirror.example/stickers") || url.contains("mirror.example/stickers?tab="))
            return null;
        if (url.contains("mirror.example/video_ext.php"))
            return null;
		// These use endsWith, so a trailing slash or query string skips them and the URL goes on
		// to the helpers.
		if (url.endsWith("mirror.example/mail"))
			return new VkLink(VkLinkType.MAIL);
		if (url.endsWith("mirror.example/im") || url.endsWith("mirror.example/im"))
			return new VkLink(VkLinkType.MAIL);
        // Short links give a VKCC link with no fields set and are returned before any pattern is
        // tried.
        if (url.contains("vk.cc/"))
            return new VkLink(VkLinkType.VKCC);

		// From here the first helper returning non-null wins. Wall posts are tried before
		// parseWall, and market items and albums before parseMarket, because the later patterns
		// also match the earlier URLs; pattern_wall, for example, would read wall-1_2 as a wall
		// with owner_id "-1".
		VkLink result;
		result = parsePage(url);
		if (result!=null)
			return result;
		result = parsePhoto(url);
		if (result!=null)
			return result;
		result = parseAlbum(url);
		if (result!=null)
			return result;
		result = parseProfileById(url);
		if (result!=null)
			return result;
		result = parseGroupById(url);
		if (result!=null)
			return result;
		result = parseTopic(url);
		if (result!=null)
			return result;
		result = parseWallPost(url);
		if (result!=null)
			return result;
		result = parseAway(url);
		if (result!=null)
			return result;
        result = parseAudioPlaylist(url);
        if (result!=null)
            return result;
		// parseDialog is tried only when the URL holds /im?sel.
		if (url.contains("/im?sel")) {
			result = parseDialog(url);
			if (result != null)
				return result;
		}

		result = parseAlbums(url);
		if (result!=null)
			return result;
		result = parseWall(url);
		if (result!=null)
			return result;
		result = parseVideo(url);
		if (result!=null)
			return result;
		result = parsePhotos(url);
		if (result!=null)
			return result;
		result = parseMarketItem(url);
		if (result!=null)
			return result;
		// Must run before parseMarket, whose pattern matches the same market-N prefix and would
		// drop the album id.
		result = parseMarketAlbum(url);
		if (result!=null)
			return result;
		result = parseMarket(url);
		if (result!=null)
			return result;
		result = parseArticle(url);
		if (result!=null)
			return result;
		result = parsePoll(url);
		if (result!=null)
			return result;
		result = parseChatInvite(url);
		if (result!=null)
			return result;
		result = parseStory(url);
		if (result!=null)
			return result;
		result = parseVideoAlbum(url);
		if (result!=null)
			return result;

		// parseDomain and parseVkMe act as fallbacks: each accepts any leading path segment and
		// stores it as the domain.
		result = parseDomain(url);
		if (result!=null)
			return result;

        result = parseVkMe(url);
        if (result!=null)
            return result;

		return null;
	}

	private static VkLink parsePhoto(String url) {
        Matcher matcher = pattern_photo.matcher(url);
        if (!matcher.find())
        	return null;
        // Only the joined id string is kept in photo; owner and photo ids are not split here.
        String temp = matcher.group(9);

        VkLink result = new VkLink(VkLinkType.PHOTO);
        result.photo = temp;
		return result;
	}

	private static VkLink parseAlbum(String url) {
        Matcher matcher = pattern_album.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.ALBUM);

		// Group 2 is the optional hyphen and group 3 the digits without it, so the sign is
		// prepended by hand: album-5_7 gives owner_id "-5" and album_id "7".
		String temp = matcher.group(2);
		result.owner_id = matcher.group(3);
		if (temp!=null)
			result.owner_id="-"+result.owner_id;

		// short zero ids stand for special system albums
		result.album_id = matcher.group(4);
		// Example: album-5_00 ends with album_id "-7"; every other value, including longer runs of
		// zeros, is kept as captured.
		if (result.album_id.equals("0"))
			result.album_id = Long.toString(-6);
        if (result.album_id.equals("00"))
            result.album_id = Long.toString(-7);
        if (result.album_id.equals("000"))
            result.album_id = Long.toString(-15);
		return result;
	}

	private static VkLink parsePhotos(String url) {
        Matcher matcher = pattern_photos.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.ALBUM);
		// Group 1 keeps its optional minus, so photos-3 gives owner_id "-3", and album_id is fixed
		// at -1000.
		result.owner_id = matcher.group(1);
		result.album_id = Long.toString(-1000);
		return result;
	}

	private static VkLink parseProfileById(String url) {
        Matcher matcher = pattern_profile_id.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.PROFILE);
		result.id = matcher.group(1);
		return result;
	}

	private static VkLink parseGroupById(String url) {
        Matcher matcher = pattern_group_id.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.GROUP);
		result.id = matcher.group(6);
		return result;
	}

	private static VkLink parseTopic(String url) {
        Matcher matcher = pattern_topic.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.TOPIC);
		// The hyphen lies outside group 2, so owner_id holds digits only: topic-12_34?post=56
		// gives owner_id "12", topic_id "34", and the post parameter switches the type to
		// TOPIC_COMMENT with comment_id "56".
		result.owner_id = matcher.group(2);
		result.topic_id = matcher.group(3);
		if (matcher.group(4) != null) {
			result.type = VkLinkType.TOPIC_COMMENT;
			result.comment_id = matcher.group(4);
		}
		return result;
	}

	private static VkLink parseDomain(String url) {
        Matcher matcher = pattern_domain.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.DOMAIN);
		result.domain = matcher.group(1);

		return result;
	}

    private static VkLink parseVkMe(String url) {
        Matcher matcher = pattern_me.matcher(url);
        if (!matcher.find())
            return null;
        VkLink result = new VkLink(VkLinkType.DOMAIN);
        // Same capture as parseDomain, but for the host in pattern_me, which accepts no www, m. or
        // new. prefix.
        result.domain = matcher.group(1);

        return result;
    }

	private static VkLink parseWallPost(String url) {
        Matcher matcher = pattern_wall_post.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.WALL_POST);
		result.owner_id = matcher.group(1);
		result.id = matcher.group(2);

		// A reply parameter changes the type after construction: wall-1_2?reply=3 gives owner_id
		// "-1", id "2", type WALL_COMMENT and comment_id "3".
		if (matcher.group(3) != null) {
			result.type = VkLinkType.WALL_COMMENT;
			result.comment_id = matcher.group(3);
		}
		return result;
	}

	private static VkLink parsePage(String url) {
        Matcher matcher1 = pattern_page1.matcher(url);
        if (matcher1.find()) {
    		VkLink result = new VkLink(VkLinkType.PAGE);
    		// Group 3 includes the required minus, so page-5_7 gives owner_id "-5" and id "7".
    		result.owner_id = matcher1.group(3);
    		result.id = matcher1.group(4);
    		return result;
        }

        Matcher matcher2 = pattern_page2.matcher(url);
        if (matcher2.find()) {
    		VkLink result = new VkLink(VkLinkType.PAGE);
    		result.owner_id = matcher2.group(2);
    		// The p value is decoded with the one-argument decode, which uses the platform default
    		// charset and turns + into a space, then underscores become spaces and the title is
    		// stored in domain. Example: pages?oid=-5&p=Main_Rules gives owner_id "-5" and domain
    		// "Main Rules". Group 3 runs to the end, so any later parameters end up in the title.
    		result.domain = URLDecoder.decode(matcher2.group(3)).replace("_", " ");
    		return result;
        }

		return null;
	}

	private static VkLink parseAway(String url) {
        Matcher matcher = pattern_away.matcher(url);

        if (!matcher.find()) {
            return null;
        }

        VkLink result = new VkLink(VkLinkType.EXTERNAL_LINK);
        try{
            // The target is decoded as windows-1251; if that charset is unsupported the error is
            // reported and the one-argument decode is used instead.
            result.link = URLDecoder.decode(matcher.group(3), "windows-1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Helper.reportError(e);
            result.link = URLDecoder.decode(matcher.group(3));
        }
        return result;
	}

	private static VkLink parseDialog(String url) {
        Matcher matcher = pattern_dialog.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.DIALOG);

		// Group 5 keeps the sign of sel, so im?sel=-7 gives id "-7".
		result.id = matcher.group(5);
        return result;
	}

	private static VkLink parseAlbums(String url) {
        Matcher matcher = pattern_albums.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.ALBUMS);

		// The signed owner number is stored in id here, not in owner_id.
		result.id = matcher.group(1);
        return result;
	}

	private static VkLink parseWall(String url) {
        Matcher matcher = pattern_wall.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.WALL);
		result.owner_id = matcher.group(1);
        return result;
	}

	private static VkLink parseVideo(String url) {
        Matcher matcher = pattern_video.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.VIDEO);
		result.owner_id = matcher.group(1);
		result.id = matcher.group(2);
        return result;
	}

	private static VkLink parseMarketItem(String url) {
        Matcher matcher = pattern_market_item.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.MARKET_ITEM);
		// The optional prefix before product lets the ids follow other path or query text;
		// owner_id keeps its sign.
		result.owner_id = matcher.group(1);
		result.id = matcher.group(2);
        return result;
	}

	private static VkLink parseMarketAlbum(String url) {
        Matcher matcher = pattern_market_album.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.MARKET_ALBUM);
		// The hyphen after market is literal, so owner_id holds digits only:
		// market-5?section=album_2 gives owner_id "5" and album_id "2".
		result.owner_id = matcher.group(1);
		result.album_id = matcher.group(2);
        return result;
	}

	private static VkLink parseMarket(String url) {
        Matcher matcher = pattern_market.matcher(url);
        if (!matcher.find())
        	return null;
		VkLink result = new VkLink(VkLinkType.MARKET);
		result.owner_id = matcher.group(1);
        return result;
	}

	private static VkLink parseArticle(String url) {
		// Any URL containing this /@ path counts as an article; no fields are filled, so the
		// caller gets only the type.
		if (!url.contains("mirror.example/@"))
			return null;

		VkLink result = new VkLink(VkLinkType.ARTICLE);
        return result;
	}

    private static VkLink parseAudioPlaylist(String url) {
        Matcher matcher = pattern_playlist.matcher(url);
        if (!matcher.find())
            return null;
        VkLink result = new VkLink(VkLinkType.AUDIO_PLAYLIST);
        result.owner_id = matcher.group(1);
        result.id = matcher.group(2);
        // access_key stays null when the URL carries no access_hash.
        result.access_key = matcher.group(3);
        return result;
    }

	private static VkLink parsePoll(String url) {
		Matcher matcher = pattern_poll.matcher(url);
		if (!matcher.find())
			return null;
		VkLink result = new VkLink(VkLinkType.POLL);
		result.owner_id = matcher.group(1);
		result.id = matcher.group(2);
		return result;
	}

	private static VkLink parseChatInvite(String url) {
		Matcher matcher = pattern_chat_invite.matcher(url);
		if (!matcher.find())
			return null;
		// The invite code is matched but not captured, so the link carries only its type.
		VkLink result = new VkLink(VkLinkType.CHAT_INVITE);
		return result;
	}

	private static VkLink parseStory(String url) {
		Matcher matcher = pattern_story.matcher(url);
		if (!matcher.find())
			return null;

		VkLink result = new VkLink(VkLinkType.STORY);
		result.owner_id = matcher.group(1);
		result.id = matcher.group(2);
		return result;
	}

	private static VkLink parseVideoAlbum(String url) {
		Matcher matcher = pattern_video_album.matcher(url);
		if (!matcher.find())
			return null;

		VkLink result = new VkLink(VkLinkType.VIDEO_ALBUM);
		result.owner_id = matcher.group(1);
		// The album number goes into id here, unlike parseMarketAlbum, which uses album_id.
		result.id = matcher.group(2);
		return result;
	}
}
