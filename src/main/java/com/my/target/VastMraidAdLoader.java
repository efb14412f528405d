/*
 * Parses an ad server response for a banner and adds the resulting ads to a section container,
 * creating the container when none is given. A VAST response goes through VastParser: its audio
 * ads take the requesting banner's settings and go into the section named by the banner's type,
 * and if there are none, an additional banner becomes a main banner there. Any other response is
 * read as JSON. There, the configured format's object is parsed into the container, and each
 * section's list yields audio ads placed at the banner's position and additionalData banners
 * matched to the banners they wrap.
 */
package com.my.target;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VastMraidAdLoader extends ResponseParser {

    @Override
    public BannerContainer parse(String data,
            Banner banner,
            BannerContainer bannerContainer,
            AdConfig adConfig,
            Context context) {
        // Only a SectionContainer or null can be passed, because of the cast.
        return selectAdProcessor(data, banner, (SectionContainer) bannerContainer, adConfig, context);
    }

    public static ResponseParser create() {
        return new VastMraidAdLoader();
    }

    public SectionContainer selectAdProcessor(
            String data,
            Banner banner,
            SectionContainer bannerContainer,
            AdConfig adConfig,
            Context context) {
        if (isVast(data)) {
            return processVastAd(data, banner, bannerContainer, adConfig, context);
        } else {
            return processJsonAd(data, banner, bannerContainer, adConfig, context);
        }
    }

    private SectionContainer processVastAd(String vastData,
            Banner banner,
            SectionContainer bannerContainer,
            AdConfig adConfig,
            Context context) {
        VastParser vastLoader = VastParser.newParser(adConfig, banner, context);
        vastLoader.parse(vastData);

        String type = banner.getType();
        // A banner with no type is treated as a preroll.
        if (type == null) {
            type = "preroll";
        }

        SectionContainer newBannerContainer;
        // The given container is filled in place and returned; a new one is made only when none
        // was given.
        if (bannerContainer == null) {
            newBannerContainer = SectionContainer.newContainer();
        } else {
            newBannerContainer = bannerContainer;
        }

        Section section = newBannerContainer.getSection(type);
        // With no section of that type, the parsed VAST content is dropped and the container is
        // returned without changes.
        if (section == null) {
            return newBannerContainer;
        }
        // Audio ads take priority: the additional banner is used only when the VAST response
        // produced none.
        if (!vastLoader.getAudioBanners().isEmpty()) {
            applyBannerSettings(vastLoader, section, banner);
        } else {
            Banner optBanner = vastLoader.getAdditionalBanner();
            if (optBanner != null) {
                optBanner.setSectionName(section.getName());

                int position = banner.getPosition();

                // A non-negative position from the requesting banner is kept; otherwise the
                // section's current banner count is used as the position.
                if (position >= 0) {
                    optBanner.setPosition(position);
                } else {
                    optBanner.setPosition(section.getBannersCount());
                }

                section.addMainBanner(optBanner);
            }
        }
        return newBannerContainer;
    }

    private void applyBannerSettings(VastParser vastLoader, Section section, Banner optBanner) {
        // The VAST stats are added to the section once, before any of its ads are placed.
        section.addStats(vastLoader.getStats());


        // slotId starts at the requesting banner's position and rises by one per ad, so with
        // position 2 and three ads they are inserted at slots 2, 3 and 4 in response order.
        int slotId = optBanner.getPosition();
        ArrayList<Ad> audioBanners = vastLoader.getAudioBanners();
        for (Ad audioBanner : audioBanners) {

            // Only settings the requesting banner defines override the audio ad's own: null flags,
            // a non-positive close delay and negative points leave the parsed values in place.
            Boolean allowClose = optBanner.getAllowClose();
            if(allowClose != null) {
                audioBanner.setAllowClose(allowClose);
            }

            float allowCloseDelay = optBanner.getAllowCloseDelay();
            if(allowCloseDelay > 0f) {
                audioBanner.setAllowCloseDelay(allowCloseDelay);
            }

            Boolean allowPause = optBanner.getAllowPause();
            if(allowPause != null) {
                audioBanner.setAllowPause(allowPause);
            }

            Boolean allowSeek = optBanner.getAllowSeek();
            if(allowSeek != null) {
                audioBanner.setAllowSeek(allowSeek);
            }

            Boolean allowSkip = optBanner.getAllowSkip();
            if(allowSkip != null) {
                audioBanner.setAllowSkip(allowSkip);
            }

            Boolean allowTrackChange = optBanner.getAllowTrackChange();
            if(allowTrackChange != null) {
                audioBanner.setAllowTrackChange(allowTrackChange);
            }

            Boolean directLink = optBanner.getDirectLink();
            if(directLink != null) {
                audioBanner.setDirectLink(directLink);
            }

            Boolean openInBrowser = optBanner.getOpenInBrowser();
            if(openInBrowser != null) {
                audioBanner.setOpenInBrowser(openInBrowser);
            }
            // Unlike the conditional settings around it, the close action text is set to "Close"
            // on every audio ad.
            audioBanner.setCloseActionText("Close");

            float point = optBanner.getPoint();
            if(point >= 0) {
                audioBanner.setPoint(point);
            }

            float pointP = optBanner.getPointP();
            if(pointP >= 0) {
                audioBanner.setPointP(pointP);
            }

            if(slotId >= 0) {
                section.insertBanner(audioBanner, slotId);
                slotId++;
            } else {
                section.addBanner(audioBanner);
            }
        }
    }

    private SectionContainer processJsonAd(String jsonData, Banner banner, SectionContainer bannerContainer, AdConfig adConfig, Context context) {
        SectionContainer newBannerContainer;
        JSONObject jsonObject = parseJson(jsonData, context);
        if (jsonObject == null) {
            // When the response is not JSON or lacks the configured format, the given container is
            // returned untouched, even if it is null.
            return bannerContainer;
        }

        JSONObject formatJson = jsonObject.optJSONObject(adConfig.getFormat());
        if (formatJson == null) {
            return bannerContainer;
        }

        if (bannerContainer == null) {
            newBannerContainer = SectionContainer.newContainer();
        } else {
            newBannerContainer = bannerContainer;
        }

        ContainerParser.newParser().parse(formatJson, newBannerContainer);

        // A single additionalData parser is shared by every section handled in this call.
        AdditionalDataParser vastParser = AdditionalDataParser.newParser(banner, adConfig, context);

        JSONObject sectionsJson = formatJson.optJSONObject("sections");

        if (sectionsJson != null) {
            // A typed banner fills only its matching section; an untyped one lets every section in
            // the container read its own list from sectionsJson.
            String type = banner.getType();
            if (type != null) {
                Section sectionsType = newBannerContainer.getSection(type);
                if (sectionsType != null) {
                    SectionBannerParser sectionParser = SectionBannerParser.newParser(
                            sectionsType, banner, adConfig, context);
                    processSections(sectionsJson, vastParser, sectionsType, sectionParser, banner);
                }
            } else {
                ArrayList<Section> sections = newBannerContainer.getSections();
                for (Section section : sections) {
                    SectionBannerParser sectionParser = SectionBannerParser.newParser(
                            section, banner, adConfig, context);
                    processSections(sectionsJson, vastParser, section, sectionParser, banner);
                }
            }
        }
        return newBannerContainer;
    }

    private void processSections(JSONObject sectionsJson,
            AdditionalDataParser vastParser,
            Section section,
            SectionBannerParser sectionParser,
            Banner wrapperBanner) {
        // Each section reads the JSON array keyed by its own name; when that array is missing, the
        // section is left as it is.
        JSONArray bannersJson = sectionsJson.optJSONArray(section.getName());
        if (bannersJson == null) {
            return;
        }

        int slotId = wrapperBanner.getPosition();

        ArrayList<Banner> wrapperBanners = new ArrayList<Banner>();
        ArrayList<Banner> mainBanners = new ArrayList<Banner>();

        for (int i = 0; i < bannersJson.length(); i++) {
            JSONObject bannerJson = bannersJson.optJSONObject(i);
            if (bannerJson == null) {
                continue;
            }
            // Entries typed additionalData go to processAdditionalBanner; every other entry is
            // parsed as an audio ad, and one that fails to parse is skipped.
            if ("additionalData".equals(bannerJson.optString("type"))) {
                processAdditionalBanner(wrapperBanner, vastParser, bannerJson,
                        section, mainBanners, wrapperBanners);
            } else {
                Ad audioBanner = Ad.newAudioBanner();
                if (sectionParser.parse(bannerJson, audioBanner)) {
                    // A point set on the wrapper overrides both the point and the percentage of
                    // each audio ad parsed here.
                    if (wrapperBanner.hasPoint()) {
                        audioBanner.setPoint(wrapperBanner.getPoint());
                        audioBanner.setPointP(wrapperBanner.getPointP());
                    }
                    // As in the VAST path, ads fill consecutive slots from the wrapper's position,
                    // or are added through addBanner when that position is negative.
                    if (slotId >= 0) {
                        section.insertBanner(audioBanner, slotId);
                        slotId++;
                    } else {
                        section.addBanner(audioBanner);
                    }
                }
            }
        }

        // Merging waits until the whole array is read, so a wrapper entry may come before or after
        // the banner it wraps.
        mergeWrappedBanners(mainBanners, wrapperBanners);
    }

    private void processAdditionalBanner(Banner wrapperBanner,
            AdditionalDataParser vastParser, JSONObject bannerJson,
            Section section,
            ArrayList<Banner> mainBanners,
            ArrayList<Banner> wrapperBanners) {
        Banner parsedBanner = vastParser.parse(bannerJson);
        if (parsedBanner == null) {
            return;
        }

        parsedBanner.setSectionName(section.getName());

        // An id other than -1 marks a banner that wraps another; it is kept aside for merging and
        // never added to the section itself.
        if (parsedBanner.getWrappedBannerId() != -1) {
            wrapperBanners.add(parsedBanner);
        } else {
            mainBanners.add(parsedBanner);
            // A banner with its own point or position keeps them; otherwise it is nested in the
            // wrapper and takes the wrapper's position, or the section's banner count when that
            // position is negative.
            if (parsedBanner.hasPoint() || parsedBanner.hasPosition()) {
                // скипаем с установленной позицией
            } else {
                wrapperBanner.addNestedBanner(parsedBanner);

                int slotId = wrapperBanner.getPosition();

                if (slotId >= 0) {
                    parsedBanner.setPosition(slotId);
                } else {
                    parsedBanner.setPosition(section.getBannersCount());
                }
            }
            section.addMainBanner(parsedBanner);
        }
    }

    private void mergeWrappedBanners(
            ArrayList<Banner> mainBanners,
            ArrayList<Banner> wrapperBanners) {
        for (Banner wrapperBanner : wrapperBanners) {
            for (Banner mainBanner : mainBanners) {
                // Each wrapper merges into the first main banner whose id matches; a wrapper with
                // no match is not used.
                if (wrapperBanner.getWrappedBannerId() == mainBanner.getId()) {
                    mainBanner.mergeWrapper(wrapperBanner);
                    break;
                }
            }
        }
    }


}
