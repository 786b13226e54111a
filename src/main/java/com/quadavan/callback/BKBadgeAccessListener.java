package com.quadavan.callback;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the stored badges grouped by state; each badge is a map with at least "id".
 */
public interface BKBadgeAccessListener {
    /**
     * Keys are badge states; each list holds that state's badge maps.
     */
    void onBadgesAvailable(HashMap<String, List<HashMap<String, Object>>> badges);
}
