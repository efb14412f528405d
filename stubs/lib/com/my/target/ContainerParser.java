// Stand-in for the ad SDK's ContainerParser: adds the sections a response names to a container.
package com.my.target;

import org.json.JSONObject;

import java.util.Iterator;

public class ContainerParser {

    public static ContainerParser newParser() {
        return new ContainerParser();
    }

    public void parse(JSONObject formatJson, SectionContainer container) {
        JSONObject sections = formatJson.optJSONObject("sections");
        if (sections == null) {
            return;
        }
        Iterator<String> names = sections.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (container.getSection(name) == null) {
                container.addSection(new Section(name));
            }
        }
    }
}
