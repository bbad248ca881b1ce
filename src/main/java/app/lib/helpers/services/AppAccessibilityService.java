/*
 * Accessibility service whose callbacks are empty: it receives events but acts on none.
 */
package app.lib.helpers.services;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, which AccessibilitySwitchPreference looks for in the settings.
 */
public class AppAccessibilityService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /**
     * The service keeps no ongoing work, so there is nothing to stop on an interrupt.
     */
    @Override
    public void onInterrupt() {
    }
}
