/*
 * Base type for the four ways of telling the user an update exists; createStrategy builds the
 * matching subclass from a StrategyEnum with default texts that embed the app label. When the
 * label cannot be read, the placeholder "Application" is used, and updateApplicationName later
 * swaps the real label into the texts once one is available. Type checks use instanceof, and
 * toString maps each subclass back to its enum name.
 */
package com.torveria.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class Strategy {

    /**
     * Placeholder name; updateApplicationName treats an appName equal to this as not yet resolved.
     */
    static final String tempAppName = "Application";
    String appName;

    Strategy() {
    }

    abstract String getHash();

    abstract void setHash(final String hash);

    abstract void notifyUser(final Intent intent, final Context context, final int icon, final String hash);

    abstract void unNotifyUser(final Context context);

    abstract boolean remind();

    boolean isStatusBarStrategy() {
        return this instanceof StatusBarStrategy;
    }

    boolean isFriendlyPopUpStrategy() {
        return this instanceof FriendlyPopUpStrategy;
    }

    boolean isAnnoyingPopUpStrategy() {
        return this instanceof AnnoyingPopUpStrategy;
    }

    boolean isCustom() {
        return this instanceof CustomStrategy;
    }

    /**
     * The switch has a case for each of the four StrategyEnum constants, so every call returns a
     * subclass whose appName is set.
     */
    static Strategy createStrategy(final StrategyEnum strategyEnum, final Context context) {
        String appName = getAppName(context);
        Strategy strategy = null;
        switch (strategyEnum) {
            case STATUS_BAR:
                StatusBarStrategy statusBarStrategy = new StatusBarStrategy();
                statusBarStrategy.setStatusBarTitle("New version of " + appName);
                statusBarStrategy.setStatusBarDescription("Click to Update");
                strategy = statusBarStrategy;
                break;
            case FRIENDLY_POPUP:
                FriendlyPopUpStrategy friendlyPopUpStrategy = new FriendlyPopUpStrategy();
                friendlyPopUpStrategy.setPopUpMessage("New version of " + appName + ". Do you want to update it?");
                friendlyPopUpStrategy.setNotNowButton("Not now");
                friendlyPopUpStrategy.setUpdateButton("Update");
                // 10800 seconds is three hours.
                friendlyPopUpStrategy.setReminderTimeInSeconds(10800);
                strategy = friendlyPopUpStrategy;
                break;
            case ANNOYING_POPUP:
                AnnoyingPopUpStrategy annoyingPopUpStrategy = new AnnoyingPopUpStrategy();
                annoyingPopUpStrategy.setPopUpMessage("For security reasons " + appName + " needs to be updated!");
                annoyingPopUpStrategy.setUpdateButton("Update");
                strategy = annoyingPopUpStrategy;
                break;
            case CUSTOM:
                strategy = new CustomStrategy();
                break;
        }
        strategy.appName = appName;

        return strategy;
    }

    /**
     * Acts only while the stored name is still the placeholder and the new lookup returns
     * something else; e.g. with label "Mail" the title "New version of Application" becomes "New
     * version of Mail". String.replace substitutes every occurrence of the placeholder in the
     * text, and the description and custom strategies are left unchanged.
     */
    void updateApplicationName(Context context) {
        String newNameCandidate = getAppName(context);
        if (Strategy.tempAppName.equals(appName) && !Strategy.tempAppName.equals(newNameCandidate)) {
            appName = newNameCandidate;

            if (isStatusBarStrategy()) {
                StatusBarStrategy sbs = (StatusBarStrategy) this;
                sbs.setStatusBarTitle(sbs.getStatusBarTitle().replace(Strategy.tempAppName, newNameCandidate));
            } else if (isFriendlyPopUpStrategy()) {
                FriendlyPopUpStrategy fps = (FriendlyPopUpStrategy) this;
                fps.setPopUpMessage(fps.getPopUpMessage().replace(Strategy.tempAppName, newNameCandidate));
            } else if (isAnnoyingPopUpStrategy()) {
                AnnoyingPopUpStrategy aps = (AnnoyingPopUpStrategy) this;
                aps.setPopUpMessage(aps.getPopUpMessage().replace(Strategy.tempAppName, newNameCandidate));
            }
        }
    }

    /**
     * Any Throwable while reading the package label yields the placeholder instead of propagating.
     */
    private static String getAppName(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();

        } catch (Throwable t) {
            // Fall back to the placeholder name below.
        }
        return Strategy.tempAppName;
    }

    @Override
    public String toString() {
        if (isStatusBarStrategy()) {
            return StrategyEnum.STATUS_BAR.name();
        } else if (isFriendlyPopUpStrategy()) {
            return StrategyEnum.FRIENDLY_POPUP.name();
        } else if (isAnnoyingPopUpStrategy()) {
            return StrategyEnum.ANNOYING_POPUP.name();
        } else if (isCustom()) {
            return StrategyEnum.CUSTOM.name();
        }
        // Reached only by a subclass other than the four checked above.
        return "NO_STRATEGY";
    }
}
