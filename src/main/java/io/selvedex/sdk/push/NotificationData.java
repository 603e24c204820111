package io.selvedex.sdk.push;

import io.selvedex.sdk.configuration.AbxFacade;

/**
 * Joins the facade, whose getters hold the push settings (icons, priority, visibility, colour), and
 * the store of the scheduled local pushes. The notification builders read the settings through
 * properties, and the schedulers use pushDao.
 */
public class NotificationData {

    /**
     * PushScheduler.cancel calls pushDao directly, so it must be set before a cancel.
     */
    public AbxFacade properties;
    public PushStorage pushDao;

    public NotificationData(AbxFacade properties, PushStorage pushDao) {
        this.properties = properties;
        this.pushDao = pushDao;
    }
}
