/*
 * Onboarding pages whose count, layout and timing all depend on the mode passed in. FULL shows a
 * welcome page, three tutorial steps and a legal page (5 items); ONLY_TUTORIAL shows just the
 * three steps and ONLY_LEGAL just the legal page. getItemViewType maps each position to a holder
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder either restarts a
 * looping animation or fills in the step content. The legal page waits for its okay button, which
 * sends ACTION_AGREE to the StoryView; every other page is timed.
 */
package com.elvaren.view.storyview.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvaren.R;
import com.elvaren.app.ShareApp;

public class TutorialAdapter extends StoryViewAdapter {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; ACTION_AGREE is the action id the legal page's okay button sends.
     */
    private static final int TYPE_WELCOME = 1;
    private static final int TYPE_STEPS = 2;
    public static final int ACTION_AGREE = 100;
    private static final int TYPE_LEGAL = 3;

    public enum TutorialMode {
        FULL,
        ONLY_TUTORIAL,
        ONLY_LEGAL,
    }

    /**
     * Set by the constructor and read by every count, type and timing method.
     */
    TutorialMode mode = TutorialMode.FULL;

    public TutorialAdapter(TutorialMode mode){
        this.mode = mode;
    }

    @Override
    public int getItemDuration(int position) {
        // The welcome page exists only at position 0 in FULL, so it alone gets 10000 ms; e.g.
        // ONLY_TUTORIAL position 0 is a step and gets 6000 ms.
        if(position == 0 && mode == TutorialMode.FULL){
            return 10000;
        }
        return 6000;
    }

    @Override
    public DurationType getItemDurationType(int position) {
        // Only the legal page waits: position 4 in FULL and the single page in ONLY_LEGAL;
        // ONLY_TUTORIAL pages are all timed.
        if(mode == TutorialMode.FULL && position == 4){
            return DurationType.ON_ACTION;
        } else if(mode == TutorialMode.ONLY_LEGAL){
            return DurationType.ON_ACTION;
        } else {
            return DurationType.ON_TIME;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Context context = parent.getContext();
        switch (viewType){
            case TYPE_WELCOME:
                view = LayoutInflater.from(context).inflate(R.layout.story_welcome, parent, false);
                return new WelcomeViewHolder(view);
            case TYPE_STEPS:
                view = LayoutInflater.from(context).inflate(R.layout.story_step, parent, false);
                return new StepsHolder(view);
            case TYPE_LEGAL:
                // The analytics event is logged each time a legal holder is created, not on each
                // bind, and only when the application object is a ShareApp.
                Context appContext = context.getApplicationContext();
                if(appContext != null){
                    if(appContext instanceof ShareApp){
                        ShareApp app = (ShareApp) appContext;
                        Bundle bundle = new Bundle();
                        ShareApp.logEvent(app, "OnboardingCopyright", bundle);
                    }
                }
                view = LayoutInflater.from(context).inflate(R.layout.story_legal, parent, false);
                return new LegalViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every bind restarts the welcome and legal animations, so a recycled holder starts its
        // pattern over.
        switch (holder.getItemViewType()){
            case TYPE_WELCOME:
                ((WelcomeViewHolder) holder).startAnimation();
                break;
            case TYPE_STEPS:
                ((StepsHolder) holder).initForPosition(position, mode);
                break;
            case TYPE_LEGAL:
                ((LegalViewHolder) holder).startAnimation();
                break;
        }
    }

    @Override
    public int getItemCount() {
        if(mode == TutorialMode.FULL){
            return 5;
        } else if(mode == TutorialMode.ONLY_TUTORIAL){
            return 3;
        } else if(mode == TutorialMode.ONLY_LEGAL){
            return 1;
        } else {
            return 0;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // FULL: 0 welcome, 1 to 3 steps, 4 legal; any other FULL position falls through to the
        // checks below and gets 0.
        if(mode == TutorialMode.FULL){
            if(position == 0){
                return TYPE_WELCOME;
            } else if(position == 1 || position == 2 || position == 3){
                return TYPE_STEPS;
            } else if(position == 4){
                return TYPE_LEGAL;
            }
        }
        if(mode == TutorialMode.ONLY_TUTORIAL){
            return TYPE_STEPS;
        } else if(mode == TutorialMode.ONLY_LEGAL){
            return TYPE_LEGAL;
        }
        return 0;
    }

    public class WelcomeViewHolder extends RecyclerView.ViewHolder{

        public View pattern;
        public Animation animation;

        public WelcomeViewHolder(View parent) {
            super(parent);
            this.pattern = parent.findViewById(R.id.runningPattern);
            this.animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.running_pattern_animation);
            // Restart mode with a linear interpolator makes the loop run at even speed, cycle
            // after cycle.
            this.animation.setRepeatCount(Animation.INFINITE);
            this.animation.setRepeatMode(Animation.RESTART);
            this.animation.setInterpolator(new LinearInterpolator());
        }

        public void startAnimation(){
            this.pattern.startAnimation(this.animation);
        }

    }

    public class StepsHolder extends RecyclerView.ViewHolder{

        public ImageView screenshot;
        public TextView title;
        public TextView text;

        public StepsHolder(View parent) {
            super(parent);
            this.title = (TextView) parent.findViewById(R.id.title);
            this.text = (TextView) parent.findViewById(R.id.text);
            this.screenshot = (ImageView) parent.findViewById(R.id.screenshot);
        }

        public void initForPosition(int step, TutorialMode mode) {
            if(mode == TutorialMode.ONLY_TUTORIAL){
                // Maps position to step number: in FULL the steps already sit at positions 1 to 3,
                // while ONLY_TUTORIAL uses positions 0 to 2, e.g. position 0 becomes step 1. A
                // step outside 1 to 3 leaves the views unchanged.
                step += 1;
            }
            switch (step){
                case 1:
                    this.screenshot.setImageResource(R.drawable.step_1);
                    this.title.setText(R.string.tutorial_step_1_title);
                    this.text.setText(R.string.tutorial_step_1_text);
                    break;
                case 2:
                    this.screenshot.setImageResource(R.drawable.step_2);
                    this.title.setText(R.string.tutorial_step_2_title);
                    this.text.setText(R.string.tutorial_step_2_text);
                    break;
                case 3:
                    this.screenshot.setImageResource(R.drawable.step_3);
                    this.title.setText(R.string.tutorial_step_3_title);
                    this.text.setText(R.string.tutorial_step_3_text);
                    break;

            }
        }
    }

    public class LegalViewHolder extends RecyclerView.ViewHolder{

        public View pattern;
        public Animation animation;
        public View okayButton;

        public LegalViewHolder(View parent) {
            super(parent);
            this.pattern = parent.findViewById(R.id.runningPattern);
            this.animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.running_pattern_animation);
            // Same looping setup as the welcome page.
            this.animation.setRepeatCount(Animation.INFINITE);
            this.animation.setRepeatMode(Animation.RESTART);
            this.animation.setInterpolator(new LinearInterpolator());
            this.okayButton = parent.findViewById(R.id.okay);
            // Pressing okay sends ACTION_AGREE with next true to the attached StoryView, if any.
            this.okayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action(ACTION_AGREE, true);
                }
            });
        }

        public void startAnimation(){
            this.pattern.startAnimation(this.animation);
        }

    }
}
