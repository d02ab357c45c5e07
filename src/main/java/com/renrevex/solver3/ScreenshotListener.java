package com.renrevex.solver3;

/**
 * Listens to screenshot events.
 */
public interface ScreenshotListener {

    /**
     * On screenshot taken.
     * 
     * @param screenshotPath
     *            the absolute path of the screenshot file
     */
    void onScreenshotTaken(String screenshotPath);

}
