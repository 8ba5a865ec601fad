/*
 * Keeps the ads fetched for each AdMoment, picks one that passes its display conditions, launches
 * AdActivity for it and records each display as an impression. loadMoments fetches moments,
 * replaces adsByMoment and moduleConfigs, and starts resource downloads. Each cached or downloaded
 * resource passes its ads to prepareAd, which tells the ads listener once per load whether the
 * default moment has an ad. displayAd finds an ad under the adsByMoment lock and starts
 * AdActivity, whose callbacks return through the notifyAd methods to the listener stored per
 * module id. Impressions go into the impression database and are flushed by the sender, which
 * reports back through onImpressionsSent and onImpressionsFailed. The context must be set and
 * start must run before the database and sender exist.
 */
package com.batch.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.batch.android.AdActivity;
import com.batch.android.AdDisplayListener;
import com.batch.android.AdMoment;
import com.batch.android.Batch;
import com.batch.android.BatchAdsListener;
import com.batch.android.FailReason;
import com.batch.android.IdentifierProvider;
import com.batch.android.NetworkTasks;
import com.batch.android.core.Config;
import com.batch.android.core.Logger;
import com.batch.android.core.PlayServices;
import com.batch.android.core.TrackingIdKey;
import com.batch.android.core.UrlBuilder;
import com.batch.android.impression.Impression;
import com.batch.android.impression.ImpressionSender;
import com.batch.android.runtime.CoreState;
import com.batch.android.runtime.StateChangeListener;
import com.batch.android.runtime.StateTransformer;
import com.batch.android.condition.ConditionMatcher;
import com.batch.android.condition.ModuleConfig;
import com.batch.android.condition.ModuleType;
import com.batch.android.layout.Ad;
import com.batch.android.layout.AdResource;
import com.batch.android.layout.AdResourceCache;
import com.batch.android.layout.ImpressionDatabase;
import com.batch.android.layout.ImpressionTracker;
import com.batch.android.webservice.moment.MomentResponse;
import com.batch.android.webservice.moment.MomentWebserviceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ads module
 *
 */
public final class AdsModule extends BaseModule implements ImpressionSender.ImpressionSenderListener
{
    /**
     * Ads listener
     */
    private BatchAdsListener adsListener;
    /**
     * Ads available for each moment
     */
    private Map<AdMoment, List<Ad>> adsByMoment;
    /**
     * Resources for the ads that are still being downloaded
     */
    private List<AdResource> pendingResources;
    /**
     * Display condition associated to a module
     */
    private Map<ModuleType, ModuleConfig> moduleConfigs;
    /**
     * Database to store impressions
     */
    private ImpressionDatabase impressionDatabase;
    /**
     * Send impressions, and handle needed callbacks to delete the succeeded one
     */
    private ImpressionSender impressionSender;
    /**
     * Impression quantity to flush per request
     */
    private int impressionBatchQuantity;
    /**
     * Moments for which the ads listener has already been notified
     */
    private List<AdMoment> noAdMoments;
    /**
     * Are we displaying Activity right now ?
     */
    private AtomicBoolean displaying;
    /**
     * Auto load?
     */
    private boolean autoLoad                    = true;
    /**
     * Whether a manual load of the moments may be started
     */
    private AtomicBoolean loadPending           = new AtomicBoolean(true);
    /**
     * @param adsListener the adsListener to set
     */
    public void setAdsListener(final BatchAdsListener adsListener)
    {
        // The listener is assigned inside a state transformer that returns the previous state
        // unchanged, so the assignment happens when the context applies the transformer and the
        // core state stays as it was.
        context.addStateTransformer(new StateTransformer() {
            @Override
            public CoreState transform(CoreState previous)
            {
                AdsModule.this.adsListener = adsListener;
                return previous;
            }
        });
    }

    /**
     * Instance returned by getInstance()
     */
    private static AdsModule instance = new AdsModule();

    //----------------------------------------------------------------

    //region Ad Management
    /**
     * Checks whether an ad is available for the given moment
     * @param moment the moment to check
     */
    public boolean hasAdForMoment(final AdMoment moment)
    {
        // The AtomicBoolean lets the anonymous Runnable hand back the answer. It is read right
        // after runOnState returns, so it stays false unless runOnState ran the task before
        // returning.
        final AtomicBoolean result = new AtomicBoolean(false);
        context.runOnState(CoreState.READY, new Runnable() {
            @Override
            public void run()
            {
                // Sync with adsByMoment, ConcurentModificationException
                synchronized(adsByMoment) {
                    result.set(findAdForMoment(moment) != null);
                }
            }
        });

        return result.get();
    }

    public void setAutoLoad(boolean state)
    {
        // Only read where loading is decided: start, notifyAdDisplayed on a READY change, and
        // loadAds, which loads only while auto load is off.
        autoLoad = state;
    }

    public void loadAds()
    {
        // runOnState returns false when it did not run the task, and that case is only logged.
        if (!context.runOnState(CoreState.READY, new Runnable() {
            @Override
            public void run()
            {
                // Manual loading works only with auto load off. compareAndSet flips loadPending to
                // false, so only one caller starts a fetch. loadMoments sets it back to true on
                // success or failure: two quick loadAds calls make one request, and a third call
                // after the response makes another.
                if(!autoLoad && loadPending.compareAndSet(true, false)) {
                    loadMoments();
                }
            }
        })) {
            Logger.warn(false, "Batch.Ads.load called when Batch is not started, you must call Batch.onStart before any other action.");
        }

    }
    
    /**
     * Display an AdActivity with an Ad for the given {@link AdMoment}
     * @param activity  The activity from which you call this method. Can't be null.
     * @param moment The moment for which an Ad is required. Can't be null.
     * @param listener The {@link AdDisplayListener} for this Ad displaying task (optional)
     */
    public boolean displayAd(final Activity activity, final AdMoment moment, final AdDisplayListener listener)
    {
        // Only one display runs at a time. The first caller flips displaying from false to true,
        // and a concurrent caller fails here. Every refusal tells the listener, when given,
        // onNoAdDisplayed on the UI thread. The finally block resets the flag when this method
        // returns, not when the ad closes.
        if (!displaying.compareAndSet(false, true))
        {
            Logger.warn(false, "Batch.Ads.display called while another ad is being displayed.");
            context.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        listener.onNoAdDisplayed();
                    }
                }
            });

            return false;
        }

        try
        {
            // Each early return below still passes through the finally block, so displaying is
            // reset.
            if (activity == null)
            {
                Logger.warn(false, "Batch.Ads.display called with a null activity.");
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onNoAdDisplayed();
                        }
                    }
                });

                return false;
            }

            if (moment == null)
            {
                Logger.warn(false, "Batch.Ads.display called with a null AdMoment.");
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onNoAdDisplayed();
                        }
                    }
                });

                return false;
            }

            // The manifest is checked through the package manager on every call, since
            // startActivity below needs a resolvable AdActivity.
            if (!isAdActivityDeclared(context.getContext()))
            {
                Logger.warn(false, "Batch.Ads.display called without implementing the AdActivity. "
                        + "You must implement Batch AdActivity to display ads.");
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                        {
                            listener.onNoAdDisplayed();
                        }
                    }
                });

                return false;
            }

            // shown carries the outcome out of the Runnable. The method returns true only when
            // runOnState ran the task and an ad activity was started.
            final AtomicBoolean shown = new AtomicBoolean(false);
            final boolean executed = context.runOnState(CoreState.READY, new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        Ad adForMoment;
                        // Sync with adsByMoment, ConcurentModificationException
                        synchronized (adsByMoment) {
                            // The lookup holds the adsByMoment lock because loadMoments, clear and
                            // the resource callbacks also read or replace the map under this lock.
                            adForMoment = findAdForMoment(moment);
                        }
                        if (adForMoment == null)
                        {
                            shown.set(false);

                            // Notify no ad to the listener
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (listener != null)
                                    {
                                        listener.onNoAdDisplayed();
                                    }
                                }
                            });
                        }
                        else
                        {
                            Intent adIntent = new Intent(activity, AdActivity.class);
                            // The ad object and the moment's text travel as extras under ba_ad and
                            // ba_moment, which AdActivity needs to read back.
                            adIntent.putExtra("ba_ad", adForMoment);
                            adIntent.putExtra("ba_moment", moment.toString());

                            // Launch the activity
                            activity.startActivity(adIntent);
                            // Passing 0 and 0 turns off the window transition animation for this
                            // launch.
                            activity.overridePendingTransition(0, 0);
                            shown.set(true);

                            if (listener != null)
                            {
                                // Listeners are keyed by module id. Later notifyAd callbacks for
                                // any ad with that module id reach this listener, and a second
                                // display with the same id replaces it.
                                displayListeners.put(adForMoment.getModuleId(), listener);
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                        // Any exception from the lookup or from startActivity ends here, and the
                        // listener is told no ad was displayed.
                        Logger.error("Error while starting AdActivity for moment " + moment, exception);
                        // Notify no ad to the listener
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (listener != null)
                                {
                                    listener.onNoAdDisplayed();
                                }
                            }
                        });

                        shown.set(false);
                    }
                }
            });

            // When runOnState did not run the task, the listener is notified through the
            // activity's own runOnUiThread.
            if (!executed)
            {
                Logger.warn(false, "Batch.Ads.display called when Batch is not started, you must call Batch.onStart before any other action");
                // Notify no ad to the listener
                if(activity != null) { // Check anyway
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (listener != null)
                            {
                                listener.onNoAdDisplayed();
                            }
                        }
                    });
                }
            }

            return executed && shown.get();
        } finally {
            displaying.set(false);
        }
    }


    /**
     * Checks if AdActivity is declared in the manifest
     * @param cxt Application context
     * @return true if AdActivity is declared
     */
    private boolean isAdActivityDeclared(Context cxt)
    {
        // Builds an explicit intent for AdActivity in this app's package. queryIntentActivities
        // returns a non-empty list only when that activity resolves.
        Intent adIntent = new Intent().setClassName(cxt, AdActivity.class.getName());
        return cxt.getPackageManager().queryIntentActivities(adIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    //----------------------------------------------------------------

    //region Ad Ads Callbacks

    /**
     * Notifies the module that the given ad has been successfully displayed
     */
    public void notifyAdDisplayed(final Ad ad, final AdMoment moment)
    {
        // The work is attached as a state change listener. Impression tracking and ad removal run
        // for any state other than OFF. A reload starts only when the new state is READY and auto
        // load is on.
        context.addStateChangeListener(new StateChangeListener() {
            @Override
            public void onStateChanged(CoreState newState)
            {
                if (newState != CoreState.OFF)
                {
                    // Update the trigger counts
                    ConditionMatcher.getInstance().recordDisplay(impressionDatabase, ad);

                    // Track Ad displayed
                    if (impressionDatabase != null)
                    {
                        // The impression is named impression- plus the module id, so module id m1
                        // gives impression-m1. It carries the ad, module, campaign and moment ids.
                        // flush then asks the sender to send the stored rows.
                        Impression impression =
                                new Impression(
                                        context.getContext(),
                                        new Date().getTime(),
                                        "impression-" + ad.getModuleId(),
                                        buildImpressionParams(ad, moment));
                        impressionDatabase.insert(impression);
                        impressionSender.flush();
                    }

                    // Remove the ad
                    synchronized (adsByMoment) {
                        // The displayed ad is removed from every moment list that holds the same
                        // ad id, not only the list of the moment it was shown for, so it can't be
                        // picked again until a load brings it back. The iterator's remove is used
                        // because removing through the list during a for-each would throw
                        // ConcurrentModificationException.
                        for(List<Ad> ads : adsByMoment.values()) {
                            Iterator<Ad> currentAds = ads.iterator();
                            while(currentAds.hasNext()) {
                                Ad currentAd = currentAds.next();
                                if(ad.getId().equals(currentAd.getId())) {
                                    currentAds.remove();
                                }
                            }
                        }
                    }
                }

                if(newState == CoreState.READY && autoLoad) {
                    loadMoments();
                }
            }
        });

        // The onAdDisplayed callback is posted through runOnUiThread and does not wait for the
        // state listener above.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The listener is only read here. It stays mapped until notifyAdClosed or
                // notifyNoAdDisplayed removes it, so later click and close callbacks can still
                // reach it.
                AdDisplayListener listener = displayListeners.get(ad.getModuleId());
                if (listener != null)
                {
                    listener.onAdDisplayed();
                }
            }
        });
    }

    /**
     * Notifies the module that the given ad has been clicked
     * @param ad Ad
     * @param moment AdMoment
     */
    public void notifyAdClicked(final Ad ad, final AdMoment moment)
    {
        // Forwards the click to the listener on the UI thread. The moment argument is not used.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AdDisplayListener listener = displayListeners.get(ad.getModuleId());
                if (listener != null)
                {
                    listener.onAdClicked();
                }
            }
        });
    }

    /**
     * Notifies the module that the given ad has been cancelled during the displaying steps
     */
    public void notifyAdCancelled(final Ad ad, final AdMoment moment)
    {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AdDisplayListener listener = displayListeners.get(ad.getModuleId());
                if (listener != null)
                {
                    listener.onAdCancelled();
                }
            }
        });
    }

    /**
     * Notifies the module that the given ad is being closed
     */
    public void notifyAdClosed(final Ad ad, final AdMoment moment)
    {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The entry is dropped only after onAdClosed. Later callbacks for the same module
                // id find no listener until displayAd registers one again.
                AdDisplayListener listener = displayListeners.get(ad.getModuleId());
                if (listener != null)
                {
                    listener.onAdClosed();
                    displayListeners.remove(ad.getModuleId());
                }
            }
        });
    }

    /**
     * Notifies the module that no ad could be displayed, then reloads the moments
     * @param ad Can be null
     * @param moment AdMoment
     */
    public void notifyNoAdDisplayed(final Ad ad, final AdMoment moment)
    {
        // A null ad has no module id to look up, so only the reload below happens.
        if(ad!=null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    AdDisplayListener listener = displayListeners.get(ad.getModuleId());
                    if (listener != null)
                    {
                        listener.onNoAdDisplayed();
                        displayListeners.remove(ad.getModuleId());
                    }
                }
            });
        }

        // The reload is requested whatever the auto load setting is, so a display that ended with
        // no ad refreshes the moments.
        context.runOnState(CoreState.READY, new Runnable() {
            @Override
            public void run() {
                loadMoments();
            }
        });
    }

    //endregion

    //----------------------------------------------------------------

    /**
     * The map of AdDisplayListeners
     */
    private Map<String, AdDisplayListener> displayListeners;

    //----------------------------------------------------------------

    //region Helpers

    /**
     * Builds and returns the ad's click URL
     */
    public Uri buildClickUrl(Ad ad, AdMoment moment)
    {
        // Starts from the landing URL. It appends the advertising id and the android id when the
        // identifier provider returns them, then the moment as mo. With neither id available, only
        // mo is added.
        Uri clickUrl = null;
        try
        {
            UrlBuilder urlBuilder = new UrlBuilder(ad.getLandingUrl(), null, null);

            String advertisingId = IdentifierProvider.getInstance(context.getContext()).getAdvertisingId();
            if (advertisingId != null)
            {
                urlBuilder.add(TrackingIdKey.ADVERTISING_ID.key, advertisingId);
            }

            String androidId = IdentifierProvider.getInstance(context.getContext()).getAndroidId();
            if (androidId != null)
            {
                urlBuilder.add(TrackingIdKey.ANDROID_ID.key, androidId);
            }

            urlBuilder.add("mo", moment.toString());

            clickUrl = Uri.parse(urlBuilder.build().toString());
        }
        catch (Exception exception)
        {
            // Any failure falls back to the bare landing URL, so the caller still gets a link, but
            // without tracking parameters.
            Logger.error("Error while building click url", exception);
            clickUrl = Uri.parse(ad.getLandingUrl());
        }

        return clickUrl;
    }
    //endregion

    // ----------------------------------------------------------
    
    //region Resource download callbacks
    
    public void onResourceDownloaded(final AdResource resource)
    {
        Logger.debug("Ressource downloaded : " + resource.getUrl());
        context.runOnState(CoreState.READY, new Runnable() {
            @Override
            public void run()
            {
                // Sync with adsByMoment, ConcurentModificationException
                synchronized (adsByMoment) {
                    // Notify the ad that its resource has been downloaded
                    pendingResources.remove(resource);
                    // One resource can be shared by ads of several moments, so every list is
                    // searched. prepareAd runs while this lock is held and takes the same lock
                    // again, which Java allows because intrinsic locks are reentrant.
                    for (Ad ad : findAdsForResource(adsByMoment.values(), resource)) {
                        prepareAd(ad);
                    }
                }
            }
        });
    }

    /**
     * A failed download does not pass its ads to prepareAd. The listener is told the default
     * moment failed to load only once no download is pending and DEFAULT has not already been
     * reported for this load.
     */
    public void onResourceDownloadFailed(final AdResource resource)
    {
        Logger.debug("Ressource download fail : " + resource.getUrl());
        context.runOnState(CoreState.READY, new Runnable() {
            @Override
            public void run()
            {
                // Sync with adsByMoment, ConcurentModificationException
                synchronized (adsByMoment) {
                    // Remove the resource
                    pendingResources.remove(resource);

                    // No more resources pending
                    if(pendingResources.isEmpty()) {
                        // Already notified?
                        if(!noAdMoments.contains(AdMoment.DEFAULT)) {
                            // DEFAULT goes into noAdMoments before the listener is notified, so
                            // prepareAd and this path skip it afterwards. Suppose two resources
                            // are pending, the first downloads and prepareAd reports DEFAULT, then
                            // the second fails: the list empties but DEFAULT is present, so
                            // nothing is sent. This path notifies through runInBackground, while
                            // the other onFailToLoadAdForMoment calls use runOnUiThread.
                            noAdMoments.add(AdMoment.DEFAULT);
                            context.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    if (adsListener != null) {
                                        adsListener.onFailToLoadAdForMoment(AdMoment.DEFAULT);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds all the ads using the given resource.
     * Should be called when synchronized on adsByMoment
     *
     * @param ads the ad lists to search
     * @param resource the resource to match
     */
    private List<Ad> findAdsForResource(Collection<List<Ad>> ads, AdResource resource)
    {
        // Matching uses equals on the resource. An ad object held in two moment lists is returned
        // twice, once per list.
        List<Ad> output = new ArrayList<Ad>();

        for (List<Ad> ads2 : ads)
        {
            for (Ad ad : ads2)
            {
                if (ad.getResource().equals(resource))
                {
                    output.add(ad);
                }
            }
        }

        return output;
    }

    /**
     * Tries to find an available Ad matching the display conditions for the given moment.
     * Returns null if nothing found or if the module conditions are not matched.
     * Should be called when synchronized on adsByMoment
     *
     * @param moment The actual moment.
     */
    private Ad findAdForMoment(AdMoment moment)
    {
        // The module-wide ADS conditions are checked first, and failing them returns null for
        // every moment. With no ADS settings, no module condition applies.
        ModuleConfig conditionSettings = moduleConfigs.get(ModuleType.ADS);
        if(conditionSettings != null) {
            final ConditionMatcher conditionMatcher = ConditionMatcher.getInstance();
            if(!conditionMatcher.matches(impressionDatabase, ModuleType.ADS, conditionSettings)) {
                Logger.debug("Module type is not matching the conditions");
                return null;
            }
        }

        List<Ad> ads = adsByMoment.get(moment);

        if(ads != null) {
            // Ads are tried in list order. The first one that passes its own conditions for this
            // moment and reports isAvailable wins: if the first ad fails its conditions and the
            // second passes, the second is returned.
            for (Ad ad : ads) {
                final ConditionMatcher conditionMatcher = ConditionMatcher.getInstance();
                if (conditionMatcher.matches(impressionDatabase, ad, moment) && ad.isAvailable()) {
                    return ad;
                }
            }
        } else {
            // A moment with no list returns here. An empty list, or one with no match, falls
            // through to the log below and also returns null.
            Logger.debug("No ads are available for this moment : " + moment);
            return null;
        }

        Logger.debug("No ads matching conditions available for this moment : " + moment);
        return null;
    }

    /**
     * Builds and returns the parameters for the ad impression event
     */
    private Map<String, String> buildImpressionParams(Ad ad, AdMoment moment)
    {
        // campaignId goes through String.valueOf. momentId uses the moment's toString, the same
        // text sent in the ba_moment extra and the mo click parameter.
        Map<String, String> params = new HashMap<String, String>();

        params.put("viewableId", ad.getId());
        params.put("moduleId", ad.getModuleId());
        params.put("campaignId", String.valueOf(ad.getCampaignId()));
        params.put("momentId", moment.toString());

        return params;
    }
    //endregion

    // ----------------------------------------------------------

    //region Webservice

    /**
     * Do the moment request
     */
    private void loadMoments()
    {
        // Callers other than loadAds start a fetch without checking loadPending.
        NetworkTasks.fetchMoments(context, new MomentWebserviceListener() {
            @Override
            public void onSuccess(MomentResponse response)
            {
                // loadPending is reopened and noAdMoments emptied as soon as the response arrives,
                // so a new manual load may start and the listener may be notified again for this
                // load.
                loadPending.set(true);
                noAdMoments.clear();

                // Resume when READY
                context.runOnState(CoreState.READY, new Runnable() {
                    @Override
                    public void run()
                    {
                        // Add all the retrieved moments to the adsByMoment map
                        // Sync with adsByMoment, ConcurentModificationException
                        synchronized (adsByMoment) {
                            // Both maps are replaced wholesale. Ads missing from the response are
                            // dropped, including ones whose resource is still downloading.
                            adsByMoment.clear();
                            adsByMoment.putAll(response.adsByMoment);
                            moduleConfigs.clear();
                            moduleConfigs.putAll(response.moduleConfigs);
                        }

                        // Cache settings are saved outside the lock, before AdResourceCache is
                        // queried for each resource.
                        AdResourceCache.save(context.getContext(), response.cacheSettings);

                        // Sync with adsByMoment, ConcurentModificationException
                        synchronized (adsByMoment) {
                            // Start the needed downloads
                            for (AdResource resource : response.resources) {
                                // Check if the resource was already downloaded
                                if (AdResourceCache.isCached(context.getContext(), resource)) {
                                    // A cached resource prepares its ads straight away, which can
                                    // report DEFAULT as available before the other downloads
                                    // finish.
                                    for (Ad ad : findAdsForResource(adsByMoment.values(), resource)) {
                                        prepareAd(ad);
                                    }
                                } else {
                                    // Pending resources are tracked so onResourceDownloadFailed
                                    // can tell when the last outstanding download has ended.
                                    // onResourceDownloaded removes them too.
                                    pendingResources.add(resource);
                                    NetworkTasks.downloadResource(context, resource);
                                }
                            }

                            // Do we have any ad for default moment?
                            if(adsByMoment.get(AdMoment.DEFAULT) == null || adsByMoment.get(AdMoment.DEFAULT).isEmpty()) {
                                // A missing or empty default list is reported as a failure at
                                // once. Marking DEFAULT keeps prepareAd and the download-failure
                                // path from reporting it again.
                                noAdMoments.add(AdMoment.DEFAULT);
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adsListener != null) {
                                            adsListener.onFailToLoadAdForMoment(AdMoment.DEFAULT);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(FailReason reason)
            {
                Logger.error("Error on MomentWebservice, reason : " + reason);

                // The failure path also reopens manual loading and resets notifications. It then
                // reports on the ads kept from the last successful load, because adsByMoment is
                // left untouched here.
                loadPending.set(true);
                noAdMoments.clear();

                // Get a ad available default moment
                final AtomicBoolean adAvailable = new AtomicBoolean(false);
                synchronized (adsByMoment) {
                    Ad adForMoment = findAdForMoment(AdMoment.DEFAULT);
                    if(adForMoment != null) {
                        adAvailable.set(true);
                    }
                }

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Written on the UI thread here, while other paths write noAdMoments from
                        // other threads: it is a synchronized list.
                        noAdMoments.add(AdMoment.DEFAULT);

                        if (adsListener != null) {
                            // If an earlier load left a default ad that still passes, the listener
                            // gets onAdAvailableForMoment even though this fetch failed.
                            if(adAvailable.get()) {
                                adsListener.onAdAvailableForMoment(AdMoment.DEFAULT);
                            } else {
                                adsListener.onFailToLoadAdForMoment(AdMoment.DEFAULT);
                            }
                        }
                    }
                });
            }
        });
    }
    //endregion

    // ----------------------------------------------------------

    //region Ad Preparation
    /**
     * Marks the given ad as loaded, then notifies the listener if an ad is available for the default moment.
     *
     * @param ad The ad to prepare. Should be non-null
     */
    private void prepareAd(Ad ad)
    {
        // Both callers already hold the adsByMoment lock, so the synchronized block below
        // re-enters it.
        if (ad == null)
        {
            throw new NullPointerException("ad==null");
        }

        // Resource is now ready
        ad.setLoaded(true);

        // Check AdMoment.DEFAULT first
        if(!noAdMoments.contains(AdMoment.DEFAULT)) {
            // Get a ad available default moment
            final AtomicBoolean adAvailable = new AtomicBoolean(false);
            // Sync with adsByMoment, ConcurentModificationException
            synchronized (adsByMoment) {
                // The whole default moment is checked, not just this ad. Preparing an ad for
                // another moment can therefore report DEFAULT when a default ad already passes.
                Ad adForMoment = findAdForMoment(AdMoment.DEFAULT);
                if(adForMoment != null) {
                    adAvailable.set(true);
                }
            }
            if(adAvailable.get()) {
                // DEFAULT is marked only when an ad was found, so later prepared ads keep checking
                // until one is found. Say three default ads are prepared in turn and the first one
                // passes: one onAdAvailableForMoment is sent, and the other two calls stop at the
                // noAdMoments check.
                noAdMoments.add(AdMoment.DEFAULT);
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adsListener != null) {
                            adsListener.onAdAvailableForMoment(AdMoment.DEFAULT);
                        }
                    }
                });
            }
        }
    }
    //endregion

    // ----------------------------------------------------------

    //region BaseModule

    @Override
    public void start()
    {
        // Don't start the module if there is no Activity declared
        if (!isAdActivityDeclared(context.getContext()))
        {
            Logger.debug("Batch.Ad not activated");
            return;
        }
        
        // Each failed check returns before the database and sender are created, so they stay unset
        // in those cases. getState repeats the same three checks to report 1 or 0.
        if (!PlayServices.isUpToDate(context.getContext()))
        {
            Logger.warn(false, "Batch.Ads : Batch Ads require Google Play Services up-to-date, more info: https://sdk-docs.example/");
            return;
        }
        
        if (!Batch.shouldUseAdvertisingID())
        {
            Logger.warn(false, "Batch.Ads : Batch Ads requires AdvertisingId, you should allow usage in the Config. More info: https://sdk-docs.example/");
            return;
        }

        try
        {
            Config config = Config.getInstance(context.getContext());
            // The batch size is read from config as a string. A missing or non-numeric value
            // throws and is caught below, which leaves the quantity at 0 and the database
            // unopened.
            impressionBatchQuantity = Integer.parseInt(config.getString("impressiontracker.batch.quantity"));
            impressionDatabase = new ImpressionDatabase(context.getContext());
            impressionDatabase.open();
            // The sender is created once and reused across starts, while a new database is opened
            // on each start.
            if (impressionSender == null)
            {
                impressionSender = new ImpressionTracker(context, this);
            }
            // Flushes impressions left in the database from earlier runs.
            impressionSender.flush();
        }
        catch (Exception e)
        {
            Logger.error("Error while starting impression tracking module", e);
        }

        // Moments still load when tracking setup failed, because the catch above only logs.
        if(autoLoad) {
            loadMoments();
        }
    }

    @Override
    public void stop()
    {
        // stop only drops the listener. Loaded ads and the database remain until clear or close.
        adsListener = null;
    }

    @Override
    public void clear()
    {
        // Sync with adsByMoment, ConcurentModificationException
        synchronized (adsByMoment) {
            // The fetched data is emptied, but noAdMoments, displayListeners and the displaying
            // flag are kept, so callbacks for an ad on screen still find their listener.
            adsByMoment.clear();
            moduleConfigs.clear();
            pendingResources.clear();
            // Do not clear noAds or displaying ones
        }
    }

    @Override
    public void close()
    {
        closeImpressionDatabase();
    }

    /**
     * Closes and nullifies the impression database
     */
    private void closeImpressionDatabase()
    {
        try
        {
            if (impressionDatabase != null)
            {
                impressionDatabase.close();
            }
        }
        catch (Exception e)
        {
            Logger.error("Error while closing  ads DB", e);
        }

        // The field is cleared even when close throws, so the closed database is not used again.
        impressionDatabase = null;
    }

    //endregion

    //----------------------------------------------------------------

    //region Impression sender

    @Override
    public void onImpressionsSent(final List<Impression> impressions)
    {
        Logger.debug("AdImpression : onSendSuccess");
        context.addStateChangeListener(new StateChangeListener() {
            @Override
            public void onStateChanged(CoreState newState)
            {
                // When the state is OFF nothing is removed, and the sent impressions stay in the
                // database.
                if (newState == CoreState.OFF) { return; }

                List<String> ids = new ArrayList<String>();
                for (Impression impression : impressions)
                {
                    ids.add(impression.getId());
                }

                // Rows are deleted by the ids of the sent impressions.
                impressionDatabase.removeImpressions(ids.toArray(new String[ids.size()]));

                // If this batch went maximum, there's chances that more impressions are waiting to be flushed
                if (impressions.size() == impressionBatchQuantity)
                {
                    // With a quantity of 20, a sent batch of 20 triggers another flush. A batch of
                    // 19 means fewer rows were stored, so no flush follows.
                    impressionSender.flush();
                }
            }
        });

    }

    @Override
    public void onImpressionsFailed(final List<Impression> impressions)
    {
        Logger.debug("AdImpression : onSendFailure");
        context.addStateChangeListener(new StateChangeListener() {
            @Override
            public void onStateChanged(CoreState newState)
            {
                if (newState == CoreState.OFF) { return; }

                List<String> fails = new ArrayList<String>();
                List<String> retryables = new ArrayList<String>();
                for (Impression impression : impressions)
                {
                    // Impressions that can't be retried go through markFailed and the others
                    // through deleteFailed. Each database call is skipped when its list is empty.
                    if (!impression.isRetryable())
                    {
                        fails.add(impression.getId());
                    }
                    else
                    {
                        retryables.add(impression.getId());
                    }
                }

                if (!fails.isEmpty())
                {
                    impressionDatabase.markFailed(fails.toArray(new String[fails.size()]));
                }

                if (!retryables.isEmpty())
                {
                    impressionDatabase.deleteFailed(retryables.toArray(new String[retryables.size()]));
                }
            }
        });
    }

    @Override
    public List<Impression> getPendingImpressions()
    {
        // getImpressions is given impressionBatchQuantity as its limit, the same number
        // onImpressionsSent compares the sent batch against.
        final List<Impression> impressions = new ArrayList<Impression>();

        // The list is filled on the caller's thread, so it is complete when it is returned.
        impressions.addAll(impressionDatabase.getImpressions(impressionBatchQuantity));

        return impressions;
    }

    @Override
    public String getName()
    {
        return "ads";
    }

    @Override
    public int getState()
    {
        Context context = this.context.getContext();
        // Reports 1 only when a context exists and the same three checks used in start all pass,
        // otherwise 0. It does not tell whether start has run.
        return (context != null && isAdActivityDeclared(context) && PlayServices.isUpToDate(context) &&  Batch.shouldUseAdvertisingID()) ? 1 : 0;
    }

    //endregion

    //----------------------------------------------------------------

    //region Singleton constructor and getInstance()
    /**
     * Singleton instance getter
     */
    public static AdsModule getInstance()
    {
        return instance;
    }

    /**
     * Construct the module
     */
    public AdsModule()
    {
        // All collections exist from construction, so the adsByMoment lock and the lookups work
        // before start. Only noAdMoments is a synchronized list, because it is also written
        // outside the adsByMoment lock, for example on the UI thread in the fetch-failure path.
        adsByMoment = new HashMap<AdMoment, List<Ad>>();
        moduleConfigs = new HashMap<ModuleType, ModuleConfig>();
        pendingResources = new ArrayList<AdResource>();
        displayListeners = new HashMap<String, AdDisplayListener>();
        noAdMoments = Collections.synchronizedList(new ArrayList<AdMoment>());
        displaying = new AtomicBoolean(false);
    }

    //endregion
}
