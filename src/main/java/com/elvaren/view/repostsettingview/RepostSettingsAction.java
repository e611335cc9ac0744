/*
 * Holds one repost setting button: its label, an optional icon, whether it acts as a toggle, its
 * selected state, and the callback run when it is clicked.
 */
package com.elvaren.view.repostsettingview;

public class RepostSettingsAction {

    private String name;
    private boolean selected;
    private boolean isToggle;

    private RepostSettingsCallback callback;
    /**
     * Integer rather than int, so that null can mean no icon; the adapter hides the icon view in
     * that case.
     */
    private Integer iconId;

    public RepostSettingsAction(){

    }

    /**
     * Each setter returns this so that an action can be built in one chained expression.
     */
    public RepostSettingsAction setIsToggle(boolean isToggle){
        this.isToggle = isToggle;
        return this;
    }

    public boolean getIsToggle(){
        return isToggle;
    }

    /**
     * Only used for display when isToggle is true; the adapter draws non-toggle buttons as
     * unselected whatever this holds.
     */
    public RepostSettingsAction setSelected(boolean selected){
        this.selected = selected;
        return this;
    }

    public boolean getSelected(){
        return selected;
    }

    public RepostSettingsAction setName(String name){
        this.name = name;
        return this;
    }

    public String getName(){
        return name;
    }

    public RepostSettingsAction setIcon(int resource){
        this.iconId = resource;
        return this;
    }

    public Integer getIconId(){
        return iconId;
    }

    public RepostSettingsAction setCallback(RepostSettingsCallback callback){
        this.callback = callback;
        return this;
    }

    public RepostSettingsCallback getCallback(){
        return callback;
    }

}
