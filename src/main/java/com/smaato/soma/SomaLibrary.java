/*
 * Public entry point of the ad library: a lazily created single instance, backed by
 * SomaLibraryImpl, that serves banners for ad spaces and handles their actions. Callers must first
 * use one of the configuring getInstance overloads, because the no-argument overload only returns
 * the existing instance. configure stores the publisher id and callback and picks the live or
 * non-live server from the publisher id. Subclasses implement the abstract banner, synchronization
 * and lifecycle methods.
 */
package com.smaato.soma;

import javax.microedition.lcdui.Display;

import unnamed.SomaLibraryImpl;

public abstract class SomaLibrary {
    private static SomaLibrary instance;
    public SomaActionCallback actionCallback;
    public long publisherId;
    public int numberOfCachedBanners;

    /**
     * Same as the full overload with developerMode set to true.
     */
    public static SomaLibrary getInstance(long publisherId,
                                          long uniqueId, long[] adSpaceIds,
                                          Display display,
                                          SomaActionCallback actionCallback) throws RegistrationException {
        return getInstance(publisherId, uniqueId, adSpaceIds, display, actionCallback, true);
    }

    public static SomaLibrary getInstance(long publisherId,
                                          long uniqueId, long[] adSpaceIds,
                                          Display display,
                                          SomaActionCallback actionCallback,
                                          boolean developerMode) throws RegistrationException {
        // Arguments are only checked and used on the first call; later calls return the existing
        // instance and ignore them.
        if (instance == null) {
            if (actionCallback == null) {
                throw new IllegalArgumentException("callback must not be null");
            }
            if (display == null) {
                throw new IllegalArgumentException("display must not be null");
            }
            // Any failure while creating or configuring the implementation is reported as a
            // RegistrationException carrying the original exception's text.
            try {
                instance = new SomaLibraryImpl();
                instance.configure(publisherId, uniqueId, adSpaceIds, display, actionCallback, developerMode);
            } catch (Exception e) {
                throw new RegistrationException(e.toString());
            }
        }
        return instance;
    }

    /**
     * This overload declares no throws clause, so RegistrationException must be unchecked here; it
     * fails until a configuring overload has created the instance.
     */
    public static SomaLibrary getInstance() {
        if (instance == null) {
            throw new RegistrationException("Use other getInstance() method first for configuring SOMA first.");
        }
        return instance;
    }

    /**
     * Configure the library before using it; the live server is used when a publisher id is set.
     */
    public void configure(long publisherId,
                          long uniqueId, long[] adSpaceIds,
                          Display display,
                          SomaActionCallback actionCallback,
                          boolean developerMode) {
        this.publisherId = publisherId;
        this.actionCallback = actionCallback;
        // A publisher id of 0 selects the non-live server; any other value selects the live one.
        setServerLiveMode(publisherId != 0);
    }

    public abstract void setServerLiveMode(boolean live);

    public abstract void startManualSynchronization(long adSpaceId) throws SynchronizationException;

    public abstract BannerItem getBanner(long adSpaceId) throws SynchronizationException;

    public abstract BannerCustomItem getBannerAsCustomItem(long adSpaceId) throws SynchronizationException;

    public void releaseBanner(BannerItem banner) {
    }

    public abstract void releaseResources();

    /**
     * In SomaLibraryImpl a value of 0 means the default of 3 banners.
     */
    public void setNumberOfCachedBanners(int numberOfCachedBanners) {
        this.numberOfCachedBanners = numberOfCachedBanners;
    }

    public abstract void exit();

    public abstract boolean handleBannerAction(BannerItem banner);
}
