/*
 * Checks FeatureRouter's static registry: names compare regardless of case, a later feature with a
 * name already present is ignored, and ClearFeatures empties the registry. The test runs on plain
 * JUnit with no Android runtime.
 */
package com.beldanix.onsight.supportclasses;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeatureRouterTest {

    @Test
    public void lookupIgnoresCaseAndTheFirstAddedWins() {
        // The registry is cleared first because it is static and shared across tests.
        FeatureRouter.ClearFeatures();
        Feature first = new Feature("Zoom", "first", false);
        FeatureRouter.AddFeature(first);
        FeatureRouter.AddFeature(new Feature("zoom", "second", true));
        FeatureRouter.AddFeature(new Feature("Torch", "", true));

        assertSame(first, FeatureRouter.GetFeature("ZOOM"));
        assertTrue(FeatureRouter.HasFeature("zoom"));
        // The second "zoom" was available, but the first, added as unavailable, is the one that
        // was kept.
        assertFalse(FeatureRouter.IsAvailable("zoom"));
        assertTrue(FeatureRouter.IsAvailable("torch"));
        assertNull(FeatureRouter.GetFeature("pan"));

        FeatureRouter.ClearFeatures();
        assertFalse(FeatureRouter.HasFeature("torch"));
    }
}
