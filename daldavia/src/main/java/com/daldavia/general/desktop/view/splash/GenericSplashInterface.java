/*
 * Declares splash updates: the current activity as text or by label, a progress value, and
 * progress on or off.
 */
package com.daldavia.general.desktop.view.splash;

public interface GenericSplashInterface {
    void setCurrentActivity(String activeActivity);
    void setCurrentActivityFromLabel(String activeActivityLabel);
    void setProgress(int activeProgress);
    void activateProgress(boolean activateProgress);
}
