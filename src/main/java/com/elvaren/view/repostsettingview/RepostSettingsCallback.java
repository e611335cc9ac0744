/*
 * Receives the action whose button was clicked, so one callback can serve several actions.
 */
package com.elvaren.view.repostsettingview;

public interface RepostSettingsCallback {

    void onAction(RepostSettingsAction action);

}
