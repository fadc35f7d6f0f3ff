/*
 * Lets a projector entry pass when its reported name equals the configured default name, ignoring
 * case, or always when that configured name is empty.
 */
package app.service2;

import com.teltetix.iezvu.config.FeatureFlags;
import app.filter.Predicate;

import com.teltetix.falcon.Falcon;

public class ProjectorNameFilter implements Predicate<Falcon.ProjectorInfo> {

    private boolean matchesName(String name) {
        // empty string means matches all
        return FeatureFlags.getDefaultProjectorName().isEmpty() ||
                name.compareToIgnoreCase(FeatureFlags.getDefaultProjectorName()) == 0;
    }

    @Override
    public boolean test(Falcon.ProjectorInfo item) {
        return matchesName(item.getProjectorName());
    }
}
