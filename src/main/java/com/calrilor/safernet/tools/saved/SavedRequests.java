package com.calrilor.safernet.tools.saved;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests not yet sent, keyed by URL with their parameters; stored as JSON by Space.
 */
public class SavedRequests {
    public Map<String, Object> requests = new HashMap<>();
}
