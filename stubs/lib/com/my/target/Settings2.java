// Stand-in for the ad SDK's stat holder Settings2: the stats of a banner by type, and its progress stats.
package com.my.target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Settings2 {
    private final ArrayList<dh> stats = new ArrayList<>();
    private final HashSet<ProgressStat> progressStats = new HashSet<>();

    public void addStat(dh stat) {
        if (stat instanceof ProgressStat) {
            progressStats.add((ProgressStat) stat);
        } else {
            stats.add(stat);
        }
    }

    public ArrayList<dh> getStats(String type) {
        ArrayList<dh> result = new ArrayList<>();
        for (dh stat : stats) {
            if (type.equals(stat.getType())) {
                result.add(stat);
            }
        }
        return result;
    }

    public Set<ProgressStat> getProgressStats() {
        return new HashSet<>(progressStats);
    }
}
