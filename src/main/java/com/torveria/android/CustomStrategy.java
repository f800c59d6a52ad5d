/*
 * Shows no UI of its own and lets the host app handle the update through broadcasts instead.
 * notifyUser sends "<package>.pushlink.APPLY" with the APK uri, icon, hash, process id and package
 * name. unNotifyUser sends "<package>.pushlink.GIVEUP" to withdraw it. remind always returns
 * false.
 */
package com.torveria.android;

import android.content.Context;
import android.content.Intent;

public final class CustomStrategy extends Strategy {

    /**
     * %s is replaced by context.getPackageName(); for package a.b this yields
     * "a.b.pushlink.APPLY".
     */
    private final String PUSHLINK_APPLY = "%s.pushlink.APPLY";
    private final String PUSHLINK_GIVEUP = "%s.pushlink.GIVEUP";

    private String hash;

    CustomStrategy() {
    }

    @Override
    void notifyUser(final Intent intent, final Context context, int icon, String hash) {
        Intent updateIntent = new Intent(String.format(PUSHLINK_APPLY, context.getPackageName()));
        // Only the data Uri of the incoming intent is forwarded, not its action or other extras.
        updateIntent.putExtra("uri", intent.getData());
        updateIntent.putExtra("icon", icon);
        // The hash goes out in the broadcast but is not stored in the hash field; only setHash
        // changes that.
        updateIntent.putExtra("hash", hash);
        updateIntent.putExtra("pid", android.os.Process.myPid());
        updateIntent.putExtra("package", context.getPackageName());
        context.sendBroadcast(updateIntent);
    }

    @Override
    void unNotifyUser(Context context) {
        context.sendBroadcast(new Intent(String.format(PUSHLINK_GIVEUP, context.getPackageName())));
    }

    @Override
    boolean remind() {
        return false;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }
}
