/*
 * Shows a bitmap full screen in an EditView and lets the user move between zoom, crop, draw, text
 * and sticker modes, each with its own tool panels. setState is the central switch. It hands the
 * new mode to EditView, slides that mode's panels in and the others out, and ends with
 * toggleSaveButton, so the save button shows only in ZOOM when at least one layer exists. Colour
 * swatches on three pager pages all go through setColor, which sends the chosen colour to both
 * EditView and the text field. Saving only notifies an OnImageEditedListener, which can read the
 * result through getEditedBitmap or getEditedBitmapMask. Closing is always animated, because
 * dismiss is overridden to shrink the editor first.
 */
package com.elvaren.view;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvaren.R;
import com.elvaren.activity.MainActivity;
import com.elvaren.adapter.SimplePagerAdapter;
import com.elvaren.app.ShareApp;
import com.elvaren.view.editimageview.EditEditText;
import com.elvaren.view.editimageview.EditView;
import com.elvaren.view.editimageview.Emoji;
import com.elvaren.view.editimageview.EmojiAdapter;
import com.elvaren.view.editimageview.EmojiReader;
import com.elvaren.view.editimageview.PenType;
import com.elvaren.view.editimageview.TextImageLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mutable state shared across the callbacks: the text layer being re-edited (edited), the selected
 * swatch, the lazily loaded emoji map, and the pixel offsets that hide each panel. Every view
 * field is looked up once in initControls and then reused by setState and the toggle methods.
 */
public class EditImageDialog extends Dialog {
    private View layout;
    private EditView editView;
    private MainActivity main;
    /**
     * The only receiver of a save request. While it is null, both the save button and the Save
     * choice in the back-press prompt do nothing.
     */
    private OnImageEditedListener onImageEditedListener;
    /**
     * Length in milliseconds of every panel, button and undo animation. animateShow and
     * animateDismiss use their own literal 300 instead of this field.
     */
    private int DURATION = 300;
    private View draw;
    private View crop;
    private View sticker;
    private View text;
    private View drawTools;
    private View zoomTools;
    private View cropTools;
    private View stickerTools;
    private View stickerList;
    private ViewPager stickerPager;
    private View textTools;
    private View colorPagerLayout;
    private ViewPager colorPager;
    private TabLayout colorPagerIndicator;
    private Bitmap bitmap;
    private boolean isVideo;
    /**
     * Alpha used to dim the crop button when the content is a video, so that it looks disabled
     * while still accepting clicks for its toast.
     */
    private float DISABLED_STATE_ALPHA = 0.25f;
    private Drawable center;
    private Drawable left;
    private Drawable right;
    private ImageView textAlign;
    private ImageView textStyle;
    private View saveText;
    private View saveCrop;
    private View saveButton;
    private VerticalSeekBar sizeBar;
    private ColorSwatchView selectedColorSwatch;
    private EditEditText editText;
    /**
     * Stays null until the first toggleStickers call, which loads the emojis and builds the
     * sticker pager once. A non-null value means the pages already exist.
     */
    private HashMap<Emoji.Section, List<Emoji>> emojis;
    /**
     * Pixel distance that hidden right-hand panels (draw, crop and text tools) sit at.
     * hideZoomTools uses its negative to push the zoom tools off to the left.
     */
    private int RIGHT_TRANSLATION;
    /**
     * Downward offset of the hidden colour pager. Showing the pager animates translationY back to
     * 0.
     */
    private int BOTTOM_TRANSLATION;
    /**
     * Already negative, so the hidden size bar rests to the left of its visible -22dp position.
     */
    private int LEFT_TRANSLATION;
    /**
     * Half of this value is the off-screen Y offset used for the hidden sticker list.
     */
    private int SCREEN_HEIGHT;
    private View simplePen;
    private View markerPen;
    private Drawable styleFill;
    private Drawable styleSimple;
    private View undo;
    /**
     * The existing text layer opened for re-editing through onEditText. When it is null, the
     * save-text button adds a new layer instead of updating one.
     */
    private TextImageLayer edited = null;
    private View shinyPen;
    private Handler mHandler = new Handler();

    /**
     * The bitmap must not be null, because initControls, through getColorViews, scales it to
     * sample swatch colours while the dialog is still being built. The translucent, no-title theme
     * lets the screen behind show through the editor.
     */
    public EditImageDialog(final MainActivity main, Bitmap bitmap, boolean isVideo) {
        super(main, android.R.style.Theme_Translucent_NoTitleBar);
        this.main = main;
        this.isVideo = isVideo;
        this.bitmap = bitmap;
        setContentView(R.layout.edit_image_dialog);
        // Converted to pixels once here, so that every later animation can reuse the same offsets
        // without recomputing them.
        RIGHT_TRANSLATION = ShareApp.dp2px(getContext(), 60);
        BOTTOM_TRANSLATION = ShareApp.dp2px(getContext(), 80);
        LEFT_TRANSLATION = -ShareApp.dp2px(getContext(), 60);
        SCREEN_HEIGHT = getContext().getResources().getDisplayMetrics().heightPixels;
        // commit() writes synchronously, so the "editor_opened" flag is stored before any UI setup
        // runs.
        main.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("editor_opened", true).commit();
        // This must run last, because initControls reads bitmap, isVideo and the translation
        // fields assigned above.
        initControls();
    }

    /**
     * Wires every control in an order that matters. colorPager is assigned before getColorViews,
     * which posts a task to it. The listeners that touch undo and editText are attached before
     * those fields are set, which works because they run only later, on user action or after
     * posted work. The closing non-animated ZOOM call places every panel at its hidden offset.
     */
    private void initControls() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The SRC_ATOP filter recolours the stock back arrow to the light gray while keeping its
        // shape.
        Drawable backIcon = getContext().getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        backIcon.setColorFilter(getContext().getResources().getColor(R.color.ShareSuperLightGray), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backIcon);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow uses the same path as the hardware back key: first step back
                // to ZOOM, then ask about unsaved layers.
                onBackPressed();
            }
        });

        layout = findViewById(R.id.layout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This calls the overridden dismiss, so a tap on the background area closes the
                // editor with the shrink animation.
                dismiss();
            }
        });

        saveButton = findViewById(R.id.saveButton);
        // The button starts hidden and fully transparent. toggleSaveButton fades it in once layers
        // exist in ZOOM.
        saveButton.setVisibility(View.GONE);
        saveButton.setAlpha(0f);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSave();
            }
        });

        editView = (EditView) findViewById(R.id.editView);
        editView.setImageBitmap(bitmap);
        // Fires when the user opens an existing text layer. The layer is remembered in edited so
        // that the save-text button updates it rather than adding a copy.
        editView.setOnEditTextListener(new EditView.OnEditTextListener() {
            @Override
            public void onEditText(TextImageLayer layer) {
                edited = layer;
                editText.setupWithTextLayer(layer);
                setState(EditView.EditState.TEXT, true);
            }
        });
        // undo reacts only when the count reaches exactly 1 (fade in) or 0 (fade out). For
        // example, going from 1 to 2 layers leaves it as it is. The save button, by contrast, is
        // re-evaluated on every change.
        editView.setOnLayerChangedListener(new EditView.OnLayerChangedListener() {
            @Override
            public void onLayerChanged(int count) {
                toggleSaveButton();
                if (count == 1) {
                    // Any running undo fade is cancelled first, so that a half-finished fade in
                    // the other direction does not fight this one.
                    undo.animate().cancel();
                    undo.animate().alpha(1f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            undo.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    }).start();
                } else if (count == 0) {
                    undo.animate().cancel();
                    undo.animate().alpha(0f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            undo.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        @Override
                        public void onAnimationStart(Animator animation) {}
                    }).start();
                }
            }
        });

        // undo starts hidden and transparent. It appears only through the onLayerChanged animation
        // above.
        undo = findViewById(R.id.undo);
        undo.setVisibility(View.GONE);
        undo.setAlpha(0f);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editView.undo();
            }
        });

        // This must be assigned before getColorViews runs on the next line, because that method
        // posts the initial colour selection onto colorPager.
        colorPager = (ViewPager) findViewById(R.id.colorPager);
        SimplePagerAdapter pagerAdapter = new SimplePagerAdapter(getColorViews());
        colorPager.setAdapter(pagerAdapter);

        colorPagerIndicator = (TabLayout) findViewById(R.id.colorPagerIndicator);
        colorPagerIndicator.setupWithViewPager(colorPager);
        colorPagerLayout = findViewById(R.id.colorPagerLayout);
        sizeBar = (VerticalSeekBar) findViewById(R.id.sizeBar);
        // Both states get the same colours, so the bar looks identical whether enabled or
        // disabled. "off" is white with alpha 0x66, about 40 percent, and tints the unfilled
        // track.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
        };
        int[] on = new int[]{
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF")
        };
        int[] off = new int[]{
                Color.parseColor("#66FFFFFF"),
                Color.parseColor("#66FFFFFF")
        };
        sizeBar.setProgressTintList(new ColorStateList(states, on));
        sizeBar.setProgressBackgroundTintList(new ColorStateList(states, off));
        sizeBar.setThumbTintList(new ColorStateList(states, on));
        // The brush size is progress + 10, so the bar covers sizes 10 to 50.
        sizeBar.setMax(40);
        // The posted call runs after the synchronous setProgress(40) below. The bar therefore
        // reports size 50 first and then settles on progress 20, which is size 30.
        sizeBar.post(new Runnable() {
            @Override
            public void run() {
                sizeBar.setProgress(20);
            }
        });

        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 0 gives size 10 and progress 40 gives size 50. The
                // fromUser flag is passed on so that EditView can tell drags apart from the
                // programmatic setProgress calls.
                editView.setSize(progress + 10f, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged, the bar slides fully into view and EditView shows
                // its size indicator. On release it slides back to -22dp, the same resting offset
                // that DRAW mode uses.
                sizeBar.animate()
                        .translationX(0)
                        .setDuration(DURATION)
                        .start();
                editView.setShowSizeIndicator(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sizeBar.animate()
                        .translationX(-ShareApp.dp2px(getContext(), 22))
                        .setDuration(DURATION)
                        .start();
                editView.setShowSizeIndicator(false);
            }
        });
        sizeBar.setProgress(40);
        zoomTools = findViewById(R.id.zoomTools);

        crop = findViewById(R.id.crop);
        // For video the crop button is dimmed and only shows a toast, so the CROP state can never
        // be entered.
        if (isVideo) {
            crop.setAlpha(DISABLED_STATE_ALPHA);
            crop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext(), "Cannot crop video", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            crop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setState(EditView.EditState.CROP, true);
                }
            });
        }

        draw = findViewById(R.id.draw);
        draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(EditView.EditState.DRAW, true);
            }
        });

        sticker = findViewById(R.id.sticker);
        sticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sticker button does not call setState directly. toggleStickers switches to
                // STICKER or back to ZOOM as its slide animation starts.
                toggleStickers();
            }
        });

        text = findViewById(R.id.text);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setState(EditView.EditState.TEXT, true);
            }
        });

        cropTools = findViewById(R.id.cropTools);
        saveCrop = findViewById(R.id.saveCrop);
        saveCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The crop is applied before the return to ZOOM, so the save button check inside
                // setState already sees the cropped result.
                editView.doCrop();
                setState(EditView.EditState.ZOOM, true);
            }
        });

        drawTools = findViewById(R.id.drawTools);
        simplePen = findViewById(R.id.simple);
        simplePen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPenType(PenType.SIMPLE);
            }
        });
        markerPen = findViewById(R.id.marker);
        markerPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPenType(PenType.MARKER);
            }
        });
        shinyPen = findViewById(R.id.shiny);
        shinyPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPenType(PenType.SHINY);
            }
        });

        stickerTools = findViewById(R.id.stickerTools);
        stickerList = findViewById(R.id.stickerList);
        // The list starts hidden half a screen below its place and transparent. These are the
        // values that toggleStickers animates from and back to.
        stickerList.setVisibility(View.GONE);
        stickerList.setTranslationY(SCREEN_HEIGHT / 2);
        stickerList.setAlpha(0f);
        findViewById(R.id.closeStickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is visible whenever this close button can be reached, so the toggle
                // always takes its hide branch here.
                toggleStickers();
            }
        });
        stickerPager = (ViewPager) findViewById(R.id.stickerPager);

        textTools = findViewById(R.id.textTools);
        textAlign = (ImageView) findViewById(R.id.textAlign);
        // All three align icons are loaded once so that setTextAlign can switch between them
        // without reloading.
        center = getContext().getResources().getDrawable(R.drawable.text_align_center);
        left = getContext().getResources().getDrawable(R.drawable.text_align_left);
        right = getContext().getResources().getDrawable(R.drawable.text_align_right);
        textAlign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setNextAlign advances editText's own alignment and returns the new value, so the
                // icon always follows the field.
                setTextAlign(editText.setNextAlign());
            }
        });
        // These initial icons are set directly, not read from editText, which is not assigned
        // until further down.
        setTextAlign(TextImageLayer.Align.CENTER);

        textStyle = (ImageView) findViewById(R.id.textStyle);
        styleFill = getContext().getResources().getDrawable(R.drawable.text_bg_on);
        styleSimple = getContext().getResources().getDrawable(R.drawable.text_bg_off);
        textStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTextStyle(editText.setNextFillStyle());
            }
        });
        setTextStyle(TextImageLayer.Style.SIMPLE);

        saveText = findViewById(R.id.saveText);
        // Cases handled: re-editing with empty text removes the layer; re-editing with text copies
        // text, colour, align and fill into the layer; a new non-empty text becomes a new layer;
        // new empty text adds nothing. In every case edited is cleared where set and the mode
        // returns to ZOOM, whose fade-out clears the field.
        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (edited != null) {
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        editView.remove(edited);
                    } else {
                        edited.setText(editText.getText().toString());
                        edited.setColor(editText.getColor());
                        edited.setAlign(editText.getAlign());
                        edited.setFillStyle(editText.getFillStyle());
                    }
                    edited = null;
                } else if (!TextUtils.isEmpty(editText.getText().toString())) {
                    // New text is added only when it is not empty.
                    editView.addText(
                            editText.getText().toString(),
                            editText.getColor(),
                            editText.getAlign(),
                            editText.getFillStyle()
                    );
                }
                setState(EditView.EditState.ZOOM, true);
            }
        });
        // Assigned last. The click handlers above and the swatch selection posted from
        // getColorViews only read it after initControls has finished.
        editText = (EditEditText) findViewById(R.id.editText);

        // Without animation, the tool panels jump straight to their hidden offsets and alpha 0, so
        // later animated calls slide in from the correct positions.
        setState(EditView.EditState.ZOOM, false);
    }

    /**
     * Only notifies the listener and leaves the dialog open. The listener gets the dialog itself,
     * so it can read the edited bitmaps and close it.
     */
    private void doSave() {
        if (onImageEditedListener != null) {
            onImageEditedListener.onImageEdited(this);
        }
    }

    /**
     * The save button shows only when EditView has at least one layer and is in ZOOM. For example,
     * in DRAW with 3 layers it fades out, and on return to ZOOM it fades back in.
     */
    private void toggleSaveButton() {
        if (editView.getLayerCount() > 0 && editView.getState() == EditView.EditState.ZOOM) {
            // A fully shown button is not re-animated; one still fading out is brought back. The
            // hide branch always cancels and restarts its fade.
            if (!(saveButton.getVisibility() == View.VISIBLE) || saveButton.getAlpha() < 1f) {
                saveButton.animate().cancel();
                saveButton.animate()
                        .setDuration(DURATION)
                        .alpha(1f)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The button is made visible as the fade begins, so the rising
                                // alpha is actually seen.
                                saveButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
            }
        } else {
            saveButton.animate().cancel();
            saveButton.animate()
                    .setDuration(DURATION)
                    .alpha(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only after the fade has finished, so the button
                            // disappears smoothly rather than all at once.
                            saveButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        @Override
                        public void onAnimationStart(Animator animation) {}
                    })
                    .start();
        }
    }

    /**
     * Only the icon changes here. The alignment itself is held by editText and is copied into a
     * layer when the text is saved.
     */
    private void setTextAlign(TextImageLayer.Align align) {
        if (align == TextImageLayer.Align.CENTER) {
            textAlign.setImageDrawable(center);
        }
        if (align == TextImageLayer.Align.RIGHT) {
            textAlign.setImageDrawable(right);
        }
        if (align == TextImageLayer.Align.LEFT) {
            textAlign.setImageDrawable(left);
        }
    }

    /**
     * TRANSPARENT reuses the filled icon at alpha 0.4. Every other style resets alpha to 1, so the
     * dimming never carries over to a later style.
     */
    private void setTextStyle(TextImageLayer.Style style) {
        if (style == TextImageLayer.Style.SIMPLE) {
            textStyle.setImageDrawable(styleSimple);
        }
        if (style == TextImageLayer.Style.FILLED) {
            textStyle.setImageDrawable(styleFill);
        }
        if (style == TextImageLayer.Style.TRANSPARENT) {
            textStyle.setImageDrawable(styleFill);
            textStyle.setAlpha(0.4f);
        } else {
            textStyle.setAlpha(1f);
        }
    }

    /**
     * On the first call this reads the emojis and builds eight grid pages in a fixed section
     * order, tied to the emoji tab indicator. After that, the list's current visibility picks the
     * direction. Opening slides the list up and enters STICKER; closing slides it half a screen
     * down, enters ZOOM and sets GONE once the slide has ended.
     */
    private void toggleStickers() {
        if (emojis == null) {
            emojis = EmojiReader.getEmojis(getContext());
            List<View> views = new ArrayList<>();
            views.add(createEmojisList(emojis.get(Emoji.Section.SMILES)));
            views.add(createEmojisList(emojis.get(Emoji.Section.ANIMALS)));
            views.add(createEmojisList(emojis.get(Emoji.Section.FOOD)));
            views.add(createEmojisList(emojis.get(Emoji.Section.ACTIVITY)));
            views.add(createEmojisList(emojis.get(Emoji.Section.TRAVEL)));
            views.add(createEmojisList(emojis.get(Emoji.Section.OBJECTS)));
            views.add(createEmojisList(emojis.get(Emoji.Section.SYMBOLS)));
            views.add(createEmojisList(emojis.get(Emoji.Section.FLAGS)));
            SimplePagerAdapter adapter = new SimplePagerAdapter(views);
            stickerPager.setAdapter(adapter);
            TabLayout indicator = (TabLayout) findViewById(R.id.emojiIndicator);
            indicator.setupWithViewPager(stickerPager);
        }
        if (stickerList.getVisibility() != View.VISIBLE) {
            stickerList.animate().cancel();
            stickerList.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            stickerList.setVisibility(View.VISIBLE);
                            // The state change is not animated, because the sticker list itself is
                            // the visible transition. STICKER matches no panel case in setState.
                            setState(EditView.EditState.STICKER, false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    }).start();
        } else {
            stickerList.animate().cancel();
            stickerList.animate()
                    .translationY(SCREEN_HEIGHT / 2)
                    .alpha(0f)
                    .setDuration(DURATION)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // This restores the zoom panels as the list starts sliding away. The
                            // list stays VISIBLE until its animation ends.
                            setState(EditView.EditState.ZOOM, false);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            stickerList.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    }).start();
        }
    }

    /**
     * Builds one six-column emoji grid. The adapter is attached in a posted task, so the grid's
     * content is filled after this view has been handed to the pager.
     */
    private View createEmojisList(List<Emoji> list) {
        final EmojiAdapter adapter = new EmojiAdapter(
                getContext(),
                list
        );
        adapter.setSelectedListener(new EmojiAdapter.SelectedListener() {
            @Override
            public void onSelected(Emoji emoji, int version) {
                // The list is closed before the chosen emoji is added as a layer on the editor.
                toggleStickers();
                editView.addEmoji(emoji, version);
            }
        });
        final RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        });
        return recyclerView;
    }

    /**
     * EditView gets the new pen first. Then exactly one of the three pen buttons is marked
     * selected. Any other pen type changes EditView but leaves the button selection unchanged.
     */
    private void setPenType(PenType type) {
        editView.setPenType(type);
        switch (type) {
            case SIMPLE:
                simplePen.setSelected(true);
                shinyPen.setSelected(false);
                markerPen.setSelected(false);
                break;
            case SHINY:
                simplePen.setSelected(false);
                shinyPen.setSelected(true);
                markerPen.setSelected(false);
                break;
            case MARKER:
                simplePen.setSelected(false);
                shinyPen.setSelected(false);
                markerPen.setSelected(true);
                break;
        }
    }

    /**
     * The animate flag matters only for ZOOM. CROP, TEXT and DRAW always animate their panels in.
     * STICKER matches no case, so only EditView's state and the save button change. Every branch
     * cancels a panel's running animation before starting a new one, so fast mode switches do not
     * leave panels half way.
     */
    private void setState(final EditView.EditState state, boolean animate) {
        editView.setState(state);
        switch (state) {
            case ZOOM:
                if (animate) {
                    drawTools.animate().cancel();
                    drawTools.animate().translationX(RIGHT_TRANSLATION).alpha(0f).setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    drawTools.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}

                                @Override
                                public void onAnimationStart(Animator animation) {}
                            }).start();
                    cropTools.animate().cancel();
                    cropTools.animate().translationX(RIGHT_TRANSLATION).alpha(0f).setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    cropTools.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}

                                @Override
                                public void onAnimationStart(Animator animation) {}
                            }).start();
                    // The sticker tools are always hidden instantly; no mode ever slides them.
                    stickerTools.setVisibility(View.GONE);
                    textTools.animate().cancel();
                    textTools.animate().translationX(RIGHT_TRANSLATION).alpha(0f).setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    textTools.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}

                                @Override
                                public void onAnimationStart(Animator animation) {}
                            }).start();
                    // The text field fades out first. Only at the end of the fade are its text
                    // cleared and the keyboard hidden, so the text stays visible during the fade.
                    editText.animate().cancel();
                    editText.animate().alpha(0f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            editText.setVisibility(View.GONE);
                            editText.setText("");
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}

                        @Override
                        public void onAnimationStart(Animator animation) {}
                    }).start();
                    // This brings the zoom tools back from the left offset that hideZoomTools
                    // leaves them at.
                    zoomTools.animate().cancel();
                    zoomTools.animate()
                            .translationX(0f)
                            .alpha(1f)
                            .setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    zoomTools.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationEnd(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}
                            }).start();
                    colorPagerLayout.animate().cancel();
                    colorPagerLayout.animate()
                            .translationY(BOTTOM_TRANSLATION)
                            .alpha(0f)
                            .setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    colorPagerLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}

                                @Override
                                public void onAnimationStart(Animator animation) {}
                            }).start();
                    sizeBar.animate().cancel();
                    sizeBar.animate()
                            .translationX(LEFT_TRANSLATION)
                            .alpha(0f)
                            .setDuration(DURATION)
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    sizeBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {}

                                @Override
                                public void onAnimationRepeat(Animator animation) {}

                                @Override
                                public void onAnimationStart(Animator animation) {}
                            }).start();
                } else {
                    // Final hidden positions are set directly instead of animated. The text field
                    // is left untouched here, unlike in the animated branch.
                    drawTools.setVisibility(View.GONE);
                    drawTools.setTranslationX(RIGHT_TRANSLATION);
                    drawTools.setAlpha(0f);
                    cropTools.setVisibility(View.GONE);
                    cropTools.setTranslationX(RIGHT_TRANSLATION);
                    cropTools.setAlpha(0f);
                    stickerTools.setVisibility(View.GONE);
                    textTools.setVisibility(View.GONE);
                    textTools.setTranslationX(RIGHT_TRANSLATION);
                    textTools.setAlpha(0f);
                    zoomTools.setVisibility(View.VISIBLE);
                    colorPagerLayout.setVisibility(View.GONE);
                    colorPagerLayout.setTranslationY(BOTTOM_TRANSLATION);
                    colorPagerLayout.setAlpha(0f);
                    sizeBar.setVisibility(View.GONE);
                    sizeBar.setTranslationX(LEFT_TRANSLATION);
                    sizeBar.setAlpha(0f);
                }
                break;
            case CROP:
                // Only the crop tools slide in. The other panels are hidden at once, and the zoom
                // tools slide out to the left.
                drawTools.setVisibility(View.GONE);
                cropTools.animate().cancel();
                cropTools.animate()
                        .translationX(0f)
                        .alpha(1f)
                        .setDuration(DURATION)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                cropTools.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
                stickerTools.setVisibility(View.GONE);
                textTools.setVisibility(View.GONE);
                hideZoomTools();
                colorPagerLayout.setVisibility(View.GONE);
                sizeBar.setVisibility(View.GONE);
                break;
            case TEXT:
                drawTools.setVisibility(View.GONE);
                cropTools.setVisibility(View.GONE);
                stickerTools.setVisibility(View.GONE);
                // The text tools are made visible before the animation as well, so they show even
                // though the animation start sets visibility again.
                textTools.setVisibility(View.VISIBLE);
                textTools.animate().cancel();
                textTools.animate().translationX(0f).alpha(1f).setDuration(DURATION)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                textTools.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
                editText.animate().cancel();
                editText.animate().alpha(1f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        editText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The keyboard opens only if the field actually takes focus. ADJUST_RESIZE
                        // makes the window shrink above the keyboard instead of being covered by
                        // it.
                        if (editText.requestFocus()) {
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).start();
                hideZoomTools();
                colorPagerLayout.animate().cancel();
                colorPagerLayout.animate().translationY(0f).alpha(1f).setDuration(DURATION)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                colorPagerLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
                // The size bar is hidden at once in text mode; only DRAW shows it.
                sizeBar.setVisibility(View.GONE);
                break;
            case DRAW:
                drawTools.animate().cancel();
                drawTools.animate().translationX(0f).alpha(1f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        drawTools.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).start();
                hideZoomTools();
                // Every entry into DRAW resets the pen to SIMPLE, so the previously chosen pen is
                // not kept between visits.
                setPenType(PenType.SIMPLE);
                cropTools.setVisibility(View.GONE);
                stickerTools.setVisibility(View.GONE);
                textTools.setVisibility(View.GONE);
                colorPagerLayout.animate().cancel();
                colorPagerLayout.animate().translationY(0f).alpha(1f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        colorPagerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).start();
                sizeBar.animate().cancel();
                // The bar rests at -22dp, partly tucked in. This matches where onStopTrackingTouch
                // leaves it after a drag.
                sizeBar.animate().translationX(-ShareApp.dp2px(getContext(), 22)).alpha(1f).setDuration(DURATION).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        sizeBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                }).start();
                break;
        }
        // This runs after every state change, STICKER included, so the save button always matches
        // the new mode and layer count.
        toggleSaveButton();
    }

    /**
     * The zoom tools slide out to the left, to the negative of RIGHT_TRANSLATION, and fade out,
     * then become GONE. The animated ZOOM branch reverses this.
     */
    private void hideZoomTools() {
        zoomTools.animate().cancel();
        zoomTools.animate().translationX(-RIGHT_TRANSLATION).alpha(0f).setDuration(DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        zoomTools.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}

                    @Override
                    public void onAnimationStart(Animator animation) {}
                }).start();
    }

    /**
     * Only one swatch is selected across all pages, because the previous one is always cleared
     * first. Picking the already selected swatch leaves it selected. The same colour drives both
     * EditView drawing and the text field.
     */
    private void setColor(ColorSwatchView view) {
        if (selectedColorSwatch != null) {
            selectedColorSwatch.setSelected(false);
        }
        view.setSelected(true);
        selectedColorSwatch = view;
        editView.setColor(view.getColor());
        editText.setColor(view.getColor());
    }

    /**
     * Builds three swatch pages. The first and third come from layouts whose children carry colour
     * strings in their tags. The second is filled from the bitmap. Every child must be a
     * ColorSwatchView with a parseable tag on those pages; otherwise the cast or parseColor throws
     * during construction.
     */
    private List<View> getColorViews() {
        List<View> pages = new ArrayList<>();
        ViewGroup page1 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.default_color_palettes, null);
        for (int i = 0; i < page1.getChildCount(); i++) {
            final ColorSwatchView view = (ColorSwatchView) page1.getChildAt(i);
            if (i == 0) {
                // Selecting the first swatch is posted rather than done now, because setColor
                // reads editText, which is not yet assigned while the pager is being built.
                colorPager.post(new Runnable() {
                    @Override
                    public void run() {
                        setColor(view);
                    }
                });
            }
            view.setColor(Color.parseColor((String) view.getTag()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setColor((ColorSwatchView) view);
                }
            });
        }
        pages.add(page1);

        // Second page shows colors sampled from the image itself
        ViewGroup page2 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.default_color_palettes, null);
        // getColorsFromBitmap returns nine colours, so at most nine swatches on this page are
        // shown and any extra ones become GONE.
        List<Integer> colors = getColorsFromBitmap();
        for (int i = 0; i < page2.getChildCount(); i++) {
            ColorSwatchView view = (ColorSwatchView) page2.getChildAt(i);
            if (i < colors.size()) {
                view.setColor(colors.get(i));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setColor((ColorSwatchView) view);
                    }
                });
            } else {
                view.setVisibility(View.GONE);
            }
        }
        pages.add(page2);

        ViewGroup page3 = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.grayscale_color_palettes, null);
        for (int i = 0; i < page3.getChildCount(); i++) {
            final ColorSwatchView view = (ColorSwatchView) page3.getChildAt(i);
            view.setColor(Color.parseColor((String) view.getTag()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setColor((ColorSwatchView) view);
                }
            });
        }
        pages.add(page3);
        return pages;
    }

    /**
     * The bitmap is scaled to 3x3 with filtering, so each pixel blends roughly one ninth of the
     * image. getPixel(j, i) uses j as x and i as y, so colours come row by row: top-left,
     * top-middle, top-right, then the middle row, and so on.
     */
    private List<Integer> getColorsFromBitmap() {
        List<Integer> colors = new ArrayList<>();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 3, 3, true);
        for (int i = 0; i < scaled.getWidth(); i++) {
            for (int j = 0; j < scaled.getHeight(); j++) {
                colors.add(scaled.getPixel(j, i));
            }
        }
        return colors;
    }

    /**
     * The window is shown first, and then the editor animates in.
     */
    @Override
    public void show() {
        super.show();
        animateShow();
    }

    /**
     * Posting to the view defers the animation until after the view is laid out. It animates scale
     * and alpha up to 1, which also undoes the shrink left by animateDismiss.
     */
    private void animateShow() {
        final View view = editView;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.animate()
                        .setDuration(300)
                        .scaleY(1)
                        .scaleX(1)
                        .alpha(1)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        }).start();
            }
        });
    }

    /**
     * Shrinks the editor to half size while fading it out, and closes the window only when that
     * animation ends.
     */
    private void animateDismiss() {
        final View view = editView;
        view.post(new Runnable() {
            @Override
            public void run() {
                view.animate()
                        .setDuration(300)
                        .scaleX(0.5f)
                        .scaleY(0.5f)
                        .alpha(0)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                superDismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}

                            @Override
                            public void onAnimationStart(Animator animation) {}
                        }).start();
            }
        });
    }

    /**
     * Gives the animation listener a way to reach Dialog.dismiss directly, bypassing the
     * overridden dismiss, which would only start the shrink again.
     */
    private void superDismiss() {
        super.dismiss();
    }

    @Override
    public void dismiss() {
        // Closing is always animated. The real Dialog.dismiss() runs only from the end of the
        // shrink animation, through superDismiss().
        animateDismiss();
    }

    /**
     * Back first steps out of any mode other than ZOOM. In ZOOM with layers it asks whether to
     * save. In ZOOM without layers it falls through to Dialog's own handling, which, when the
     * dialog is cancelable, cancels and so runs the overridden animated dismiss.
     */
    @Override
    public void onBackPressed() {
        if (editView.getState() != EditView.EditState.ZOOM) {
            setState(EditView.EditState.ZOOM, true);
        } else {
            if (editView.getLayerCount() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(R.string.editor)
                        .setMessage(R.string.editor_save_dialog)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Save only notifies the listener, so the editor stays open unless
                                // the listener closes it.
                                doSave();
                            }
                        }).setNegativeButton(R.string.editImageNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The qualified super call reaches Dialog's handler rather than this
                        // override, which would otherwise show this same prompt again.
                        EditImageDialog.super.onBackPressed();
                    }
                });
                builder.create().show();
            } else {
                super.onBackPressed();
            }
        }
    }

    public Bitmap getEditedBitmap() {
        // Passes false to EditView, while getEditedBitmapMask passes true. Both are computed when
        // called, not cached here.
        return editView.getEditedBitmap(false);
    }

    public Bitmap getEditedBitmapMask() {
        return editView.getEditedBitmap(true);
    }

    public void setOnImageEditedListener(OnImageEditedListener listener) {
        onImageEditedListener = listener;
    }

    /**
     * Called when the user chooses save. The dialog is passed in so that the receiver can read the
     * edited bitmaps and decide whether to dismiss it.
     */
    public interface OnImageEditedListener {
        void onImageEdited(EditImageDialog dialog);
    }

}
