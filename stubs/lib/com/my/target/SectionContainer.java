// Stand-in for the ad SDK's SectionContainer: the sections of one ad response.
package com.my.target;

import java.util.ArrayList;

public class SectionContainer extends BannerContainer {
    private final ArrayList<Section> sections = new ArrayList<>();

    public static SectionContainer newContainer() {
        return new SectionContainer();
    }

    public ArrayList<Section> getSections() {
        return new ArrayList<>(sections);
    }

    public Section getSection(String name) {
        for (Section section : sections) {
            if (section.getName().equals(name)) {
                return section;
            }
        }
        return null;
    }

    public void addSection(Section section) {
        sections.add(section);
    }
}
