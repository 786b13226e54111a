package com.quadavan.activity.tutorials;

/**
 * Told when the highlighted area of a tutorial is tapped.
 */
public interface TutorialClickHandler {
    /**
     * Carries no tap position, only that the highlighted area was hit.
     */
    void handleClick();
}
