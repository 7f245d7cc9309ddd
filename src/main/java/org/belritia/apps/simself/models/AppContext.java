/*
 * Names an ordered, non-empty list of distinct activities and maps between each activity and its
 * position in that list. The private constructor copies the activities into an immutable list and
 * rejects empty or duplicate input. The two factories differ only in the name they pass: one
 * always uses DEFAULT_NAME, the other demands a non-null, non-empty name.
 */
package org.belritia.apps.simself.models;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.belritia.caile.Activity;

public class AppContext {
    public static String DEFAULT_NAME = "__default__";

    private final String name;
    private final ImmutableList<Activity> activities;

    private AppContext(String name, Iterable<Activity> activities) {
        this.name = name;
        this.activities = ImmutableList.copyOf(activities);

        Preconditions.checkArgument(this.activities.size() > 0,
                "AppContext %s has 0 activities.", name);
        // Duplicates are found by comparing sizes: for [a, b, a] the set copy has 2 entries
        // against 3 in the list, so construction fails.
        Preconditions.checkArgument(ImmutableSet.copyOf(activities).size() == this.activities.size(),
                "Duplicate activities in AppContext %s", name);
    }

    public static AppContext createDefault(Activity... activities) {
        return new AppContext(DEFAULT_NAME, ImmutableList.copyOf(activities));
    }

    public static AppContext create(String name, Activity... activities) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(name));
        return new AppContext(name, ImmutableList.copyOf(activities));
    }

    public String getName() {
        return name;
    }

    public List<Activity> getActivities() {
        return activities;
    }

    /**
     * Linear scan using equals, returning the first match; for [a, b, c] and c the loop returns 2,
     * and an activity not in the list throws instead of returning -1.
     */
    public int getIndex(Activity newActivity) {
        int i = 0;
        for (Activity activity : activities) {
            if (activity.equals(newActivity)) {
                return i;
            } else {
                i++;
            }
        }

        throw new RuntimeException("Unknown index for Activity " + newActivity.getName()
                + " in AppContext " + name);
    }

    /**
     * Valid indexes run from 0 to size minus one; others make the list throw
     * IndexOutOfBoundsException.
     */
    public Activity getActivity(int index) {
        return activities.get(index);
    }
}
