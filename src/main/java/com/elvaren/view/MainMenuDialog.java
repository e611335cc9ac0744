/*
 * Bottom-sheet menu whose rows are switched on or off by chained with... calls, and whose action
 * rows each report one Selection to the registered SelectCallback and then close the sheet.
 * onViewCreated reads those flags once, hides or reveals rows, and wires each row to one of two
 * things: emitCallback, or a switch between three panels. The panels are the top level (the
 * topLevel group plus topLevelBuy and update), the support panel and the night-mode panel. Each
 * panel switch runs inside a delayed transition so the visibility changes animate. A callback must
 * be set before any tap does anything, and dismiss clears it.
 */
package com.elvaren.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.Group;
import androidx.transition.TransitionManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.elvaren.R;

import java.util.Arrays;

public class MainMenuDialog extends BottomSheetDialogFragment {
    /**
     * Parent of layout_root; panel switches animate every visibility change under it.
     */
    private ViewGroup scene;
    private boolean showRate = false;
    /**
     * When true, the buy row stays visible, the night-mode row keeps its pro label, and tapping
     * night mode emits SUBSCRIBE instead of opening the night-mode panel.
     */
    private boolean showSubscribe = false;
    private boolean showUpdate = false;
    private boolean showManageSubscription = false;
    private boolean showPrivacyOptions = false;
    /**
     * Mode whose row is drawn as selected. Only the three AppCompatDelegate night constants
     * handled in onViewCreated highlight a row; any other value highlights none.
     */
    private int selectedDaynightMode = AppCompatDelegate.MODE_NIGHT_NO;
    private View supportLevel;
    private View topLevelBuy;
    private View privacyOptions;
    private View manageSub;
    private View update;
    private View nightModeLevel;
    /**
     * Group of the top-level rows. Hiding it hides every view whose id it references, including
     * rows appended by addViewToGroupConstraint.
     */
    private Group topLevel;

    private SelectCallback callback;

    /**
     * These builder setters only store flags, and only onViewCreated reads them, so they take
     * effect only if called before the view is created.
     */
    public MainMenuDialog withSubscribe(boolean with) {
        showSubscribe = with;
        return this;
    }

    public MainMenuDialog withManageSubscription(boolean with) {
        showManageSubscription = with;
        return this;
    }

    public MainMenuDialog withPrivacyOptions(boolean with) {
        showPrivacyOptions = with;
        return this;
    }

    public MainMenuDialog withRate(boolean with) {
        showRate = with;
        return this;
    }

    public MainMenuDialog withNightMode(int mode) {
        selectedDaynightMode = mode;
        return this;
    }

    public MainMenuDialog withUpdate(boolean with) {
        showUpdate = with;
        return this;
    }

    public MainMenuDialog setSelectCallback(SelectCallback selectCallback) {
        callback = selectCallback;
        return this;
    }

    /**
     * Forwards a choice and closes the sheet only when a callback is set; with none, taps do
     * nothing and the sheet stays open. Because dismiss nulls the callback, a tap that arrives
     * after dismiss has started emits nothing.
     */
    private void emitCallback(SelectCallback.Selection selection) {
        if (callback != null) {
            callback.onSelect(selection);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_menu_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The transition root is the parent of layout_root, so the animated changes cover
        // layout_root and its siblings.
        scene = (ViewGroup) view.findViewById(R.id.layout_root).getParent();
        topLevel = view.findViewById(R.id.topLevel);
        topLevelBuy = view.findViewById(R.id.topLevelBuy);
        supportLevel = view.findViewById(R.id.supportLevel);
        nightModeLevel = view.findViewById(R.id.nightModeLevel);
        update = view.findViewById(R.id.update);
        manageSub = view.findViewById(R.id.manageSub);
        privacyOptions = view.findViewById(R.id.privacyOptions);
        // Without a subscription offer the night-mode row opens its own panel, so the pro label is
        // replaced by a forward arrow.
        if (!showSubscribe) {
            view.findViewById(R.id.nightModeProLabel).setVisibility(View.GONE);
            view.findViewById(R.id.nightModeNextIcon).setVisibility(View.VISIBLE);
        }
        if (!showSubscribe) {
            topLevelBuy.setVisibility(View.GONE);
        }
        if (!showUpdate) {
            update.setVisibility(View.GONE);
        }
        // The manage-subscription and privacy-options rows join topLevel only when enabled, so
        // they hide and reappear with the rest of the top panel.
        if (showManageSubscription) {
            manageSub.setVisibility(View.VISIBLE);
            manageSub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitCallback(SelectCallback.Selection.MANAGE_SUBSCRIPTION);
                }
            });
            addViewToGroupConstraint(topLevel, manageSub);
        }
        if (showPrivacyOptions) {
            privacyOptions.setVisibility(View.VISIBLE);
            privacyOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitCallback(SelectCallback.Selection.PRIVACY_OPTIONS);
                }
            });
            addViewToGroupConstraint(topLevel, privacyOptions);
        }

        view.findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.SUBSCRIBE);
            }
        });

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.UPDATE);
            }
        });

        view.findViewById(R.id.policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.PRIVACY);
            }
        });

        view.findViewById(R.id.csaePolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.CSAE_POLICY);
            }
        });

        view.findViewById(R.id.reportCsae).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.CSAE_REPORT);
            }
        });

        view.findViewById(R.id.howToRepost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.TUTORIAL);
            }
        });

        view.findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // topLevelBuy and update lie outside the topLevel group, so each is hidden on its
                // own when switching to the support panel.
                TransitionManager.beginDelayedTransition(scene);
                topLevel.setVisibility(View.GONE);
                topLevelBuy.setVisibility(View.GONE);
                if (showUpdate) {
                    update.setVisibility(View.GONE);
                }
                supportLevel.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores only the rows the flags allowed at start, matching the checks made in
                // onViewCreated.
                TransitionManager.beginDelayedTransition(scene);
                supportLevel.setVisibility(View.GONE);
                topLevel.setVisibility(View.VISIBLE);
                if (showSubscribe) {
                    topLevelBuy.setVisibility(View.VISIBLE);
                }
                if (showUpdate) {
                    update.setVisibility(View.VISIBLE);
                }
            }
        });

        view.findViewById(R.id.feature).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.FEATURE);
            }
        });

        view.findViewById(R.id.trouble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emitCallback(SelectCallback.Selection.TROUBLE);
            }
        });

        view.findViewById(R.id.nightMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With showSubscribe true, night mode is gated: the tap goes out as SUBSCRIBE and
                // the panel never opens.
                if (!showSubscribe) {
                    TransitionManager.beginDelayedTransition(scene);
                    topLevel.setVisibility(View.GONE);
                    topLevelBuy.setVisibility(View.GONE);
                    if (showUpdate) {
                        update.setVisibility(View.GONE);
                    }
                    nightModeLevel.setVisibility(View.VISIBLE);
                } else {
                    emitCallback(SelectCallback.Selection.SUBSCRIBE);
                }
            }
        });

        view.findViewById(R.id.backNight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same restore rules as the support panel's back button, applied when leaving the
                // night-mode panel.
                TransitionManager.beginDelayedTransition(scene);
                nightModeLevel.setVisibility(View.GONE);
                topLevel.setVisibility(View.VISIBLE);
                if (showSubscribe) {
                    topLevelBuy.setVisibility(View.VISIBLE);
                }
                if (showUpdate) {
                    update.setVisibility(View.VISIBLE);
                }
            }
        });

        // Highlights the current mode's row with its selected icon and the Accent color. For
        // example, MODE_NIGHT_YES marks onIcon and onText, while an unrecognized mode falls to
        // default and marks nothing.
        switch (selectedDaynightMode) {
            default:
                break;
            case AppCompatDelegate.MODE_NIGHT_NO: {
                AppCompatImageView offIcon = view.findViewById(R.id.offIcon);
                TextView offText = view.findViewById(R.id.offText);
                offIcon.setImageResource(R.drawable.ic_nightmode_off_selected);
                offText.setTextColor(getResources().getColor(R.color.Accent));
                break;
            }
            case AppCompatDelegate.MODE_NIGHT_YES: {
                AppCompatImageView onIcon = view.findViewById(R.id.onIcon);
                TextView onText = view.findViewById(R.id.onText);
                onIcon.setImageResource(R.drawable.ic_nightmode_on_selected);
                onText.setTextColor(getResources().getColor(R.color.Accent));
                break;
            }
            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM: {
                AppCompatImageView systemIcon = view.findViewById(R.id.systemIcon);
                TextView systemText = view.findViewById(R.id.systemText);
                systemIcon.setImageResource(R.drawable.ic_nightmode_system_selected);
                systemText.setTextColor(getResources().getColor(R.color.Accent));
                break;
            }
        }

        // Each night-mode choice is only reported; applying the mode is left to the callback.
        view.findViewById(R.id.off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitCallback(SelectCallback.Selection.NIGHT_MODE_OFF);
            }
        });

        view.findViewById(R.id.on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitCallback(SelectCallback.Selection.NIGHT_MODE_ON);
            }
        });

        view.findViewById(R.id.system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitCallback(SelectCallback.Selection.NIGHT_MODE_SYSTEM);
            }
        });
    }

    /**
     * Appends the view's id to the group's references. An array of 3 ids is copied into one of
     * length 4, the new id fills the last slot, and the group receives the new array, so the
     * group's visibility now covers that view.
     */
    private void addViewToGroupConstraint(Group group, View view) {
        int[] referencedIds = group.getReferencedIds();
        referencedIds = Arrays.copyOf(referencedIds, referencedIds.length + 1);
        referencedIds[referencedIds.length - 1] = view.getId();
        group.setReferencedIds(referencedIds);
    }

    @Override
    public void dismiss() {
        callback = null;
        super.dismiss();
    }

    @Override
    public int getTheme() {
        return R.style.MainMenuDialogStyle;
    }

    /**
     * Receives the menu's results; onSelect runs once per handled tap, just before the sheet is
     * dismissed.
     */
    public interface SelectCallback {
        enum Selection {
            RATE, NIGHT_MODE_ON, NIGHT_MODE_OFF, NIGHT_MODE_SYSTEM,
            TUTORIAL, FEATURE, TROUBLE, PRIVACY, UPDATE, SUBSCRIBE,
            MANAGE_SUBSCRIPTION, PRIVACY_OPTIONS, CSAE_POLICY, CSAE_REPORT}

        public void onSelect(Selection sel);
    }
}
