// Stand-in for Minecraft's Scoreboard: objectives, each holding a score per holder name.
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Scoreboard {
    private final Map<String, Map<String, Integer>> objectives = new LinkedHashMap<>();

    /** Adds an objective; false when one by that name exists. */
    public boolean addObjective(String name) {
        // Minecraft throws on a duplicate name instead of returning false.
        return objectives.putIfAbsent(name, new LinkedHashMap<>()) == null;
    }

    /** An objective's scores by holder, or null when there is no such objective. */
    public Map<String, Integer> getObjective(String name) {
        return objectives.get(name);
    }

    public int getObjectiveCount() {
        return objectives.size();
    }

    public Set<String> getTrackedPlayers() {
        Set<String> holders = new TreeSet<>();
        objectives.values().forEach(scores -> holders.addAll(scores.keySet()));
        return holders;
    }
}
