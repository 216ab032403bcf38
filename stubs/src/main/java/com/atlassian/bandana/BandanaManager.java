// Stand-in for the Bamboo host: Bandana storage; the global context holds the data's settings.
package com.atlassian.bandana;

import bamboohost.BambooData;
import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;

public class BandanaManager {
    private final BambooData data;

    public BandanaManager(BambooData data) {
        this.data = data;
    }

    public Object getValue(PlanAwareBandanaContext context, String key) {
        return data.settings.get(key);
    }

    public void setValue(PlanAwareBandanaContext context, String key, Object value) {
        data.settings.put(key, value);
    }
}
