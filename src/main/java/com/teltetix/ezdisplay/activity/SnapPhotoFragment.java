/*
 * Edits one image file in a fragment: the picture sits in a zoomable view that also takes freehand
 * strokes, with a sticker layer above it for shapes and text. Tool buttons switch the edit mode.
 * Applying in a non-default mode flattens strokes and stickers into editedBitmap. Applying in
 * default mode with an edited bitmap asks to overwrite the file, evicts it from the image loader's
 * memory cache and reports to the callback. The image view and sticker layer report recorded
 * actions through the delegate methods, which feed two string stacks behind undo, redo and their
 * buttons' state. newInstance stores the file and note that onCreate reads.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import imageio.BitmapWriter;
import app.util2.ImageLoaderHolder;

import app.util.Logger;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.view.ImageViewTouchAndDraw;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import delegate.DrawingToolDelegate;
import delegate.UndoRedoDelegate;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.DeleteIconEvent;
import com.xiaopo.flying.sticker.DrawableSticker;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerIconEvent;

/**
 * Hosts the editor and acts as its own back handler, drawing-tool source and undo/redo sink;
 * bindViews registers it with both the image view and the sticker view.
 */
public class SnapPhotoFragment extends Fragment implements BackPressHandler, DrawingToolDelegate, UndoRedoDelegate {

    /**
     * Each index equals the pen's row position in PenAdapter, and each width is in
     * density-independent units that getBrushPaint multiplies by the screen density.
     */
    private enum PenWidth {
        PEN_WIDTH_1 (0, 1),
        PEN_WIDTH_2 (1, 2),
        PEN_WIDTH_3 (2, 4),
        PEN_WIDTH_4 (3, 6),
        PEN_WIDTH_5 (4, 10);

        private int index;
        private int width;

        PenWidth(int index, int width) {
            this.index = index;
            this.width = width;
        }

        public int getWidth() {
            return width;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Selects what Done and back do in onDoneOrBack; MODE_DEFAULT means no tool is active, so back
     * leaves the fragment.
     */
    private enum EditMode {
        MODE_DEFAULT,
        MODE_SKETCH,
        MODE_STICKER,
        MODE_TEXT,
    };

    // UI elements
    private ImageViewTouchAndDraw imageView;
    private View penToolbox;
    private View stickerToolbox;
    private View colorToolbox;
    private View editorLayout;
    private RecyclerView penItemsView;
    private RecyclerView stickerItemsView;
    private ImageView drawingButton;
    private ImageView stickerButton;
    private ImageView colorButton;
    private ImageView textButton;
    private ImageView undoButton;
    private ImageView redoButton;
    /**
     * Read from the arguments in onCreate; showSaveDialog writes the edited image back over this
     * same file.
     */
    private File imageFile;
    private EditCallback callback;
    private SeekBar opacityBar;
    private TextView applyButton;
    private TextView cancelButton;
    /**
     * Decides whether Apply flattens edits or offers to save, and what back undoes.
     */
    private EditMode mode = EditMode.MODE_DEFAULT;
    /**
     * A single shared instance: getBrushPaint rewrites its color, width and alpha on each call and
     * returns this same object.
     */
    private Paint penPaint = new Paint();
    /**
     * Its CLEAR transfer mode makes any stroke drawn with it erase pixels to transparent.
     */
    private Paint eraserPaint = new Paint();
    private StickerView stickerView;
    private RadioGroup toolPalette;
    /**
     * Stays -1 until onCreate reads the file's bounds; flattenEdits scales its result to this
     * width and height so the saved image keeps the file's pixel size.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Non-null once edits have been flattened; it makes Apply in default mode offer to save and
     * lets loadImage restore the edits after a layout reload.
     */
    private Bitmap editedBitmap = null;
    /**
     * Passed through unchanged from the arguments to the callback on save.
     */
    private String editNote = "";

    /**
     * Holds "Sketch" or "Sticker" entries with the newest at the end, so undo pops from the end.
     */
    private ArrayList<String> undoStack = new ArrayList<>();
    /**
     * Holds undone actions with the newest at index 0, so both stacks behave last-in first-out.
     */
    private ArrayList<String> redoStack = new ArrayList<>();

    // screen density
    private float density;

    private PenWidth penWidth = PenWidth.PEN_WIDTH_1;

    public SnapPhotoFragment() {
        // Required empty public constructor
    }

    /**
     * Always consumes the back press, so the host never handles it; onDoneOrBack decides whether
     * to leave a tool or leave the fragment.
     */
    @Override
    public boolean onBackPressed() {
        onDoneOrBack();
        return true;
    }

    /**
     * onSaved gets a bundle holding the edit note after the file is written; onCancel fires when
     * the fragment is left from default mode without saving.
     */
    public interface EditCallback {
        void onSaved(Bundle args);
        void onCancel();
    }

    /**
     * Shows only the color panel; the pen and sticker panels are hidden, not removed, so they keep
     * their layout space.
     */
    private void showColorToolbox() {
        penToolbox.setVisibility(View.INVISIBLE);
        stickerToolbox.setVisibility(View.INVISIBLE);
        colorToolbox.setVisibility(View.VISIBLE);
    }

    /**
     * Lists the five pen widths; a row's position is the index PenWidth keeps, which is how the
     * selected row is matched.
     */
    private class PenAdapter extends RecyclerView.Adapter<PenAdapter.PenViewHolder> {

        public class PenViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public PenViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.pen_image);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private ArrayList<Integer> penResIds = new ArrayList<Integer>() {{
            add(R.drawable.pen1_selector);
            add(R.drawable.pen2_selector);
            add(R.drawable.pen3_selector);
            add(R.drawable.pen4_selector);
            add(R.drawable.pen5_selector);
        }};

        public PenAdapter() {
        }

        @Override
        public PenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.pen_item, parent, false);
            return new PenViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PenViewHolder holder, int position) {
            final int resId = penResIds.get(position);
            // Marks only the row whose position matches the current pen width as selected.
            holder.icon.setSelected(position == penWidth.getIndex());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the bound position, since the
                    // holder may have been rebound; NO_POSITION (-1) falls into the default branch
                    // and picks the thinnest pen.
                    switch (holder.getAdapterPosition()) {
                        case 0:
                            penWidth = PenWidth.PEN_WIDTH_1;
                            break;
                        case 1:
                            penWidth = PenWidth.PEN_WIDTH_2;
                            break;
                        case 2:
                            penWidth = PenWidth.PEN_WIDTH_3;
                            break;
                        case 3:
                            penWidth = PenWidth.PEN_WIDTH_4;
                            break;
                        case 4:
                            penWidth = PenWidth.PEN_WIDTH_5;
                            break;
                        default:
                            penWidth = PenWidth.PEN_WIDTH_1;
                    }
                    // Rebinds every row so the previously selected pen loses its selected state.
                    notifyDataSetChanged();
                }
            });
            holder.icon.setImageResource(resId);
        }

        @Override
        public int getItemCount() {
            return penResIds.size();
        }
    }

    /**
     * Lists the shape resources offered as stickers; tapping one adds it tinted with the current
     * brush color.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public StickerViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.sticker_item);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }

        private ArrayList<Integer> stickerResIds = new ArrayList<Integer>() {{
            add(R.drawable.ic_rectangle_fill);
            add(R.drawable.ic_triangle_fill);
            add(R.drawable.ic_oval_fill);
            add(R.drawable.ic_star_fill);
            add(R.drawable.ic_arrow);

            add(R.drawable.ic_rectangle);
            add(R.drawable.ic_triangle);
            add(R.drawable.ic_oval);
            add(R.drawable.ic_star);
            add(R.drawable.ic_line);
        }};

        public StickerAdapter() {
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.sticker_item, parent, false);
            return new StickerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, int position) {
            final int resId = stickerResIds.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mutate gives this drawable its own state, so tinting it leaves other
                    // drawables from the same resource untouched; the cast requires every listed
                    // resource to be a vector drawable.
                    VectorDrawable vectorDrawable = (VectorDrawable) ContextCompat.getDrawable(getActivity(), resId).mutate();
                    vectorDrawable.setTint(getBrushPaint().getColor());
                    DrawableSticker drawableSticker = new DrawableSticker(vectorDrawable);
                    stickerView.addSticker(drawableSticker);
                    // The shape list closes after a single pick.
                    hideStickerToolbox();
                }
            });
            holder.icon.setImageResource(resId);
        }

        @Override
        public int getItemCount() {
            return stickerResIds.size();
        }
    }

    /**
     * Merges strokes and stickers into a new bitmap at the file's size, then clears all undo
     * history because those edits now live in the pixels. The drawable is copied at its intrinsic
     * size, the stroke overlay is drawn at the origin, and the sticker layer, captured in view
     * coordinates, is scaled back by the zoom factor and offset by the image's on-screen position.
     * Example: at scale 0.5 with the image's left edge at 40 px on screen, a 1000 px wide sticker
     * capture is drawn 2000 px wide at x = -80.
     */
    private void flattenEdits() {
        float[] values = new float[9];

        Matrix currentMatrix = imageView.getImageViewMatrix();
        currentMatrix.getValues(values);
        // Only the X scale is read, and it is used for both axes, which assumes the view matrix
        // scales uniformly.
        float scale = values[Matrix.MSCALE_X];
        Logger.debug("SnapPhotoFragment", "Matrix : scale ratio " + values[Matrix.MSCALE_X]);

        FastBitmapDrawable currentDrawable = (FastBitmapDrawable) imageView.getDrawable();
        // A Canvas can only draw into a mutable bitmap, so the drawable's bitmap is copied as
        // mutable ARGB_8888 before being scaled to the drawable's intrinsic size.
        Bitmap finalBitmap = Bitmap.createScaledBitmap(currentDrawable.getBitmap().copy(Bitmap.Config.ARGB_8888, true), currentDrawable.getIntrinsicWidth(), currentDrawable.getIntrinsicHeight(), true);
        Canvas canvas = new Canvas(finalBitmap);

        // Mapping the drawable's bounds through the view matrix gives where the image sits on
        // screen; its left and top become the offset that lines the sticker capture up with the
        // image.
        RectF rect = new RectF(0, 0, currentDrawable.getIntrinsicWidth(), currentDrawable.getIntrinsicHeight());

        currentMatrix.mapRect(rect);

        Bitmap overlayBitmap = imageView.getOverlayBitmap();
        if (overlayBitmap != null) {
            // Drawn unscaled at the origin, so the overlay is expected to already be in the
            // bitmap's own coordinates.
            canvas.drawBitmap(overlayBitmap, 0, 0,null);
        }

        if (stickerView != null && stickerView.getStickerCount() > 0) {
            Bitmap tempBitmap = stickerView.n();
            // Dividing by scale converts the capture from screen pixels back to bitmap pixels; the
            // negative offset removes the space between the view's corner and the image.
            canvas.drawBitmap(Bitmap.createScaledBitmap(tempBitmap, (int)(tempBitmap.getWidth() / scale), (int)(tempBitmap.getHeight() / scale), true), -rect.left / scale, -rect.top / scale, null);
            if (!tempBitmap.isRecycled()) {
                tempBitmap.recycle();
            }
        }

        // The previous flattened result is recycled before being replaced.
        if (editedBitmap != null && !editedBitmap.isRecycled()) {
            editedBitmap.recycle();
        }
        // Scaled to the size read from the file in onCreate.
        editedBitmap = Bitmap.createScaledBitmap(finalBitmap, imageWidth, imageHeight, true);

        // Both stacks are cleared because their entries refer to strokes and stickers that are now
        // part of the bitmap and can no longer be undone separately.
        if (redoStack.size() > 0) {
            redoStack.clear();
        }

        if (undoStack.size() > 0) {
            undoStack.clear();
        }

        stickerView.removeAllStickers();

        // Refreshes the buttons so undo and redo show as disabled after the stacks are emptied.
        updateUndoRedoState();

        imageView.setImageBitmap(editedBitmap);
        if (!finalBitmap.isRecycled()) {
            finalBitmap.recycle();
        }
    }

    /**
     * Switches the image view to drawing, shows only the pen panel and the undo/redo buttons, and
     * relabels Apply.
     */
    private void enterSketchMode() {
        mode = EditMode.MODE_SKETCH;

        showEditingControls();

        imageView.setDrawMode(ImageViewTouchAndDraw.DrawMode.DRAW);
        drawingButton.setImageResource(R.drawable.ic_drawing_button_selected);
        stickerButton.setImageResource(R.drawable.ic_shape);

        penToolbox.setVisibility(View.VISIBLE);
        stickerToolbox.setVisibility(View.INVISIBLE);
        colorToolbox.setVisibility(View.INVISIBLE);

        stickerView.G();
    }

    /**
     * The sticker icons are set up again each time this mode is entered.
     */
    private void enterStickerMode() {
        setupStickerIcons();

        mode = EditMode.MODE_STICKER;

        showEditingControls();
        // The sticker layer is shown and brought to the front so it receives touches ahead of the
        // image.
        stickerView.setVisibility(View.VISIBLE);

        imageView.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
        drawingButton.setImageResource(R.drawable.ic_pen);
        stickerButton.setImageResource(R.drawable.ic_sticker_button_selected);

        penToolbox.setVisibility(View.INVISIBLE);
        stickerToolbox.setVisibility(View.VISIBLE);
        colorToolbox.setVisibility(View.INVISIBLE);
        stickerView.bringToFront();
    }

    /**
     * Shows the sticker layer with every tool panel hidden and both tool buttons unselected, then
     * opens the text entry dialog.
     */
    private void enterTextMode() {
        setupStickerIcons();

        mode = EditMode.MODE_STICKER;

        showEditingControls();
        stickerView.setVisibility(View.VISIBLE);

        imageView.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);

        penToolbox.setVisibility(View.INVISIBLE);
        stickerToolbox.setVisibility(View.INVISIBLE);
        colorToolbox.setVisibility(View.INVISIBLE);
        stickerView.bringToFront();

        resetToolButtons();

        showTextDialog();
    }

    /**
     * Handles Done and back. In a tool mode it hides undo/redo and returns to default mode,
     * discarding strokes and stickers that have not been flattened; in default mode it reports
     * cancel and leaves the fragment.
     */
    private void onDoneOrBack() {
        switch (mode) {
            case MODE_SKETCH:
            case MODE_STICKER:
            {
                hideUndoRedoButtons();
                // Apply calls flattenEdits before reaching here, so the flattened result survives
                // in editedBitmap while the live strokes and stickers are discarded.
                resetToDefaultMode();
                hideStickerMode();
            }
            break;
            case MODE_TEXT:
            {
                hideUndoRedoButtons();
                hideTextMode();
            }
            break;

            case MODE_DEFAULT:
            {
                if (callback != null) {
                    callback.onCancel();
                }
                // Pops this fragment off the back stack to return to the previous screen.
                getFragmentManager().popBackStack();
            }
            break;
        }
    }

    /**
     * Clears strokes and both history stacks, turns the Apply label back to Done, and resets the
     * tool panels and buttons.
     */
    private void resetToDefaultMode() {
        applyButton.setText(getString(R.string.done));

        mode = EditMode.MODE_DEFAULT;
        imageView.resetDrawing();
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoState();
        hidePenToolbox();
        hideColorToolbox();
        resetToolButtons();
    }

    /**
     * Removes every sticker and hides the layer; GONE also releases its layout space.
     */
    private void hideStickerMode() {
        applyButton.setText(getString(R.string.done));

        stickerView.removeAllStickers();
        stickerView.setVisibility(View.GONE);
        mode = EditMode.MODE_DEFAULT;
        stickerToolbox.setVisibility(View.GONE);
    }

    private void hideTextMode() {
        applyButton.setText(getString(R.string.done));

        stickerView.removeAllStickers();
        stickerView.setVisibility(View.GONE);
        mode = EditMode.MODE_DEFAULT;
    }

    private void hideColorToolbox() {
        colorToolbox.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the image view to its IMAGE draw mode so touches stop producing strokes.
     */
    private void hidePenToolbox() {
        penToolbox.setVisibility(View.INVISIBLE);
        drawingButton.setImageResource(R.drawable.ic_pen);
        imageView.setDrawMode(ImageViewTouchAndDraw.DrawMode.IMAGE);
    }

    private void hideStickerToolbox() {
        stickerToolbox.setVisibility(View.INVISIBLE);
        stickerButton.setImageResource(R.drawable.ic_shape);
    }

    private void hideUndoRedoButtons() {
        undoButton.setVisibility(View.INVISIBLE);
        redoButton.setVisibility(View.INVISIBLE);
    }

    private void onColorButtonClick(View v) {
        showColorToolbox();
    }

    private void onUndoClicked(View v) {
        undo();
    }

    private void onRedoClicked(View v) {
        redo();
    }

    /**
     * The argument keys must match those onCreate reads; the file is stored as Serializable.
     */
    public static SnapPhotoFragment newInstance(File imagePath, String note) {
        SnapPhotoFragment fragment = new SnapPhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("imgpath", imagePath);
        args.putString("edit note", note);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The button state is refreshed after each step so an emptied stack disables its button.
     */
    private void redo() {
        redoLastAction();
        updateUndoRedoState();
    }

    private void undo() {
        undoLastAction();
        updateUndoRedoState();
    }

    /**
     * Confirms overwriting the file. On OK it writes the currently displayed bitmap, which after
     * flattening is editedBitmap, then evicts the memory-cache entry under the same decoded file
     * URI that loadImage uses so later loads read the new file, then notifies the callback and
     * leaves.
     */
    private void showSaveDialog() {
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        builder.setTitle("Save This Image?").setMessage("This image will replace your original image")
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        BitmapWriter.save(imageFile, ((FastBitmapDrawable) imageView.getDrawable()).getBitmap());
                        MemoryCacheUtils.removeFromCache(Uri.decode(Uri.fromFile(imageFile).toString()),
                                com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache());

                        if (callback != null) {
                            Bundle args = new Bundle();
                            args.putString("edit note", editNote);
                            callback.onSaved(args);
                        }
                        getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Prompts for text and adds it as a text sticker in the current brush color; an empty entry
     * adds nothing.
     */
    private void showTextDialog() {
        final Activity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
        final EditText input = new EditText(activity);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setTitle("Draw Text").setMessage("Enter Text").setView(input)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int color = getBrushPaint().getColor();
                        String text = input.getText().toString();
                        // Empty input is skipped so no blank sticker is placed.
                        if (!text.isEmpty()) {
                            TextSticker sticker = new TextSticker(getActivity()).setText(text).A(18).setTextColor(color).resizeText();
                            stickerView.addSticker(sticker);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Clears the current view tree and inflates a fresh layout attached directly to the container,
     * then rebinds every field and listener so they point at the new views. The new layout starts
     * with no strokes or stickers.
     */
    private void reloadLayout(LayoutInflater inflater, ViewGroup container) {
        container.removeAllViewsInLayout();
        View view = inflater.inflate(R.layout.fragment_snap_photo, container);
        bindViews(view);
        setupListeners();
    }

    private void resetToolButtons() {
        drawingButton.setImageResource(R.drawable.ic_pen);
        stickerButton.setImageResource(R.drawable.ic_shape);
    }

    /**
     * Sets up both paints and every button handler. The initial 27.5 stroke width on the pen paint
     * is replaced whenever getBrushPaint runs.
     */
    private void setupListeners() {
        penPaint.setAntiAlias(true);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStyle(Paint.Style.STROKE);
        penPaint.setStrokeWidth(27.5f);

        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeWidth(27.5f);
        // Read here, so getBrushPaint depends on setupListeners having run.
        density = this.getResources().getDisplayMetrics().density;

        drawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawing button toggles: a second tap closes the pen panel and leaves drawing
                // instead of re-entering sketch mode.
                if (penToolbox.getVisibility() == View.VISIBLE) {
                    hidePenToolbox();
                } else {
                    enterSketchMode();
                }
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterStickerMode();
            }
        });

        colorButton.setOnClickListener(v -> onColorButtonClick(v));

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterTextMode();
            }
        });

        // Apply has three cases: in a tool mode it flattens and returns to default mode; in
        // default mode with flattened edits it asks to save; with no edits it simply leaves.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save image and return
                Logger.debug("SnapPhotoFragment", "apply/done");
                if (mode != EditMode.MODE_DEFAULT) {
                    flattenEdits();
                    onDoneOrBack();
                } else if (editedBitmap != null) {
                    showSaveDialog();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneOrBack();
            }
        });
    }

    /**
     * Installs delete, confirm and zoom handles for selected stickers; the confirm handle acts
     * only when the finger is lifted.
     */
    private void setupStickerIcons() {
        BitmapStickerIcon deleteIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_editclose), 0);
        deleteIcon.setIconEvent(new DeleteIconEvent());
        BitmapStickerIcon checkIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getActivity(),R.drawable.ic_editcheck), 1);
        checkIcon.setIconEvent(new StickerIconEvent() {
            @Override
            public void onActionDown(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void onActionUp(StickerView stickerView, MotionEvent event) {
                stickerView.G();
            }

            @Override
            public void onActionMove(StickerView stickerView, MotionEvent event) {

            }
        });
        BitmapStickerIcon zoomIcon = new BitmapStickerIcon(ContextCompat.getDrawable(getActivity(),R.drawable.ic_editzoom), 3);
        zoomIcon.setIconEvent(new com.xiaopo.flying.sticker.ZoomIconEvent());
        stickerView.setIcons(Arrays.asList(deleteIcon, checkIcon, zoomIcon));
    }

    /**
     * Looks up every view, registers this fragment as the drawing and undo delegate of both the
     * image view and the sticker view, and attaches the adapters.
     */
    private void bindViews(View view) {
        imageView = (ImageViewTouchAndDraw) view.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setDrawingToolDelegate(this);
        imageView.setUndoRedoDelegate(this);
        penToolbox = view.findViewById(R.id.drawingpen_toolbox);
        stickerToolbox = view.findViewById(R.id.sticker_toolbox);
        colorToolbox = view.findViewById(R.id.color_toolbox);
        editorLayout = view.findViewById(R.id.editor_layout);

        drawingButton = (ImageView) view.findViewById(R.id.drawing_button);
        stickerButton = (ImageView) view.findViewById(R.id.sticker_button);
        colorButton = (ImageView) view.findViewById(R.id.color_button);
        textButton = (ImageView) view.findViewById(R.id.text_button);

        penItemsView = (RecyclerView) view.findViewById(R.id.pen_items_view);
        stickerItemsView = (RecyclerView) view.findViewById(R.id.sticker_items_view);

        // Portrait uses horizontal tool lists and every other orientation uses vertical ones;
        // reloadLayout calls this again after a rotation, so the choice is refreshed.
        int orientation = getResources().getConfiguration().orientation;
        penItemsView.setLayoutManager(new LinearLayoutManager(getActivity(), orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        penItemsView.setAdapter(new PenAdapter());

        stickerItemsView.setLayoutManager(new LinearLayoutManager(getActivity(), orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        stickerItemsView.setAdapter(new StickerAdapter());

        undoButton = (ImageView) view.findViewById(R.id.iv_undo);
        undoButton.setOnClickListener(v -> onUndoClicked(v));

        redoButton = (ImageView) view.findViewById(R.id.iv_redo);
        redoButton.setOnClickListener(v -> onRedoClicked(v));

        toolPalette = (RadioGroup) view.findViewById(R.id.toolPalette);
        // A palette change updates the color button and recolors the selected sticker; the pen
        // color itself is read later, in getBrushPaint.
        toolPalette.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onPenColorChanged(checkedId);
            }
        });

        RadioGroup toolPalette = (RadioGroup) view.findViewById(R.id.textToolPalette);

        opacityBar = (SeekBar) view.findViewById(R.id.opacityBar);
        applyButton = (TextView) view.findViewById(R.id.textview_edit);
        cancelButton = (TextView) view.findViewById(R.id.textview_cancel);

        stickerView = (StickerView) view.findViewById(R.id.sticker_view);
        stickerView.setUndoRedoDelegate(this);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(Sticker sticker) {

            }

            @Override
            public void onStickerClicked(Sticker sticker) {

            }

            // Double-tapping a text sticker reopens its text for editing; other sticker types
            // ignore double taps.
            @Override
            public void onStickerDoubleTapped(Sticker sticker) {
                if (sticker instanceof TextSticker) {
                    showTextEditDialog((TextSticker) sticker);
                }
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {

            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {

            }

            @Override
            public void onStickerTouchedDown(Sticker sticker) {

            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {

            }

            // Unlike showTextDialog, this applies the entry even when empty, and it also recolors
            // the sticker with the current brush color.
            private void showTextEditDialog(final TextSticker sticker) {
                final Activity activity = getActivity();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle);
                final EditText input = new EditText(activity);
                input.setText(sticker.getText());
                input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                builder.setTitle("Draw Text").setMessage("Modify Text").setView(input)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int color = getBrushPaint().getColor();
                                String text = input.getText().toString();
                                sticker.setText(text);
                                sticker.setTextColor(color);
                                sticker.resizeText();
                                stickerView.invalidate();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });
    }

    /**
     * Shows undo/redo and relabels Apply; onDoneOrBack hides them again.
     */
    private void showEditingControls() {
        applyButton.setText(getString(R.string.apply_effect));

        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps the checked palette button to its icon and opacity-bar background; an unmatched id
     * keeps the black resources.
     */
    private void onPenColorChanged(int checkedId) {
        int imageResourceId = R.drawable.ic_color_black;
        int backgroundResourceId = R.drawable.ic_pen_transparency_black;
        if (checkedId == R.id.blackPen) {
            imageResourceId = R.drawable.ic_color_black;
            backgroundResourceId = R.drawable.ic_pen_transparency_black;
        } else if (checkedId == R.id.whitePen) {
            imageResourceId = R.drawable.ic_color_white;
            backgroundResourceId = R.drawable.ic_pen_transparency_white;
        } else if (checkedId == R.id.redPen) {
            imageResourceId = R.drawable.ic_color_red;
            backgroundResourceId = R.drawable.ic_pen_transparency_red;
        } else if (checkedId == R.id.yellowPen) {
            imageResourceId = R.drawable.ic_color_yellow;
            backgroundResourceId = R.drawable.ic_pen_transparency_yellow;
        } else if (checkedId == R.id.bluePen) {
            imageResourceId = R.drawable.ic_color_blue;
            backgroundResourceId = R.drawable.ic_pen_transparency_blue;
        } else if (checkedId == R.id.greenPen) {
            imageResourceId = R.drawable.ic_color_green;
            backgroundResourceId = R.drawable.ic_pen_transparency_green;
        }
        colorButton.setImageResource(imageResourceId);
        opacityBar.setBackgroundResource(backgroundResourceId);
        // If a sticker is selected, it takes the new color at once: shapes by tint, text by text
        // color.
        Sticker currentSticker = stickerView.getCurrentSticker();
        if (currentSticker != null) {
            int color = getBrushPaint().getColor();
            if (currentSticker instanceof DrawableSticker) {
                currentSticker.getDrawable().setTint(color);
            } else if (currentSticker instanceof TextSticker) {
                ((TextSticker) currentSticker).setTextColor(color);
            }
            stickerView.invalidate();
        }
    }

    /**
     * Shows editedBitmap when one exists and is not recycled, so flattened edits survive a layout
     * reload; otherwise it loads the file asynchronously and refreshes the undo buttons once the
     * image arrives.
     */
    private void loadImage() {
        if (editedBitmap != null && !editedBitmap.isRecycled()) {
            imageView.setImageBitmap(editedBitmap);
        } else {
            // The decoded file URI is the key showSaveDialog later evicts from the memory cache.
            String imageUri = Uri.decode(Uri.fromFile(imageFile).toString());
            ImageLoaderHolder.getImageLoader(getActivity()).loadImage(imageUri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageView.setImageBitmap(loadedImage);
                    updateUndoRedoState();
                }
            });
        }
    }

    /**
     * A non-empty stack shows its button white and enabled, an empty one gray and disabled; this
     * is what keeps undo and redo from being tapped on empty stacks.
     */
    private void updateUndoRedoState() {
        if (undoStack.size() > 0) {
            undoButton.setColorFilter(Color.WHITE);
            undoButton.setEnabled(true);
        } else {
            undoButton.setColorFilter(Color.GRAY);
            undoButton.setEnabled(false);
        }

        if (redoStack.size() > 0) {
            redoButton.setColorFilter(Color.WHITE);
            redoButton.setEnabled(true);
        } else {
            redoButton.setColorFilter(Color.GRAY);
            redoButton.setEnabled(false);
        }

    }

    /**
     * Builds the pen from the current controls on each call: the color of the checked palette
     * button (black when none or an unknown id is checked), width from penWidth times density, and
     * alpha from the opacity bar.
     */
    @Override
    public Paint getBrushPaint() {
        int idx = toolPalette.getCheckedRadioButtonId();
        if (idx == R.id.blackPen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_black));
        } else if (idx == R.id.whitePen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_white));
        } else if (idx == R.id.redPen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_red));
        } else if (idx == R.id.yellowPen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_yellow));
        } else if (idx == R.id.bluePen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_blue));
        } else if (idx == R.id.greenPen) {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_green));
        } else {
            penPaint.setColor(this.getResources().getColor(R.color.color_palette_black));
        }
        // Example: PEN_WIDTH_4 (6) on a screen of density 2.0 gives a 12 px stroke.
        penPaint.setStrokeWidth(penWidth.getWidth() * density);
        if (opacityBar != null) {
            // Alpha is kept at 23 or more, so a bar at 0 or 10 still draws at 23 rather than
            // invisibly.
            penPaint.setAlpha(Math.max(opacityBar.getProgress(), 23));
        }
        return penPaint;
    }

    /**
     * Any newly recorded action empties the redo stack; only "Sketch" and "Sticker" are pushed,
     * but an unknown string still clears redo.
     */
    @Override
    public void onActionRecorded(String action) {
        redoStack.clear();
        if (action.equals("Sketch")) {
            undoStack.add(action);
        } else if (action.equals("Sticker")) {
            undoStack.add(action);
        }
        updateUndoRedoState();
    }

    /**
     * Takes the most recently undone action from the front of the redo stack, replays it on the
     * view that owns it, and pushes it back onto the undo stack. Requires a non-empty redo stack,
     * since remove(0) throws on an empty list. Example: with undo ["Sketch"] and redo ["Sticker"],
     * redo leaves undo ["Sketch","Sticker"] and redo empty.
     */
    public void redoLastAction() {
        String action = redoStack.remove(0);
        if (action.equals("Sketch")) {
            imageView.redoSketch();
        } else if (action.equals("Sticker")) {
            stickerView.y();
        }
        undoStack.add(action);
    }

    /**
     * Rebuilds the layout for the new configuration in the existing root view, then reloads the
     * image so flattened edits reappear.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadLayout(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        loadImage();
    }

    /**
     * Hides the action bar, which requires the host to be an AppCompatActivity, and reads the file
     * and note from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        if (getArguments() != null) {
            imageFile = (File) getArguments().getSerializable("imgpath");
            editNote = getArguments().getString("edit note");
            // inJustDecodeBounds reads only the dimensions without allocating pixels;
            // BitmapFactory reports -1 for outWidth when the file cannot be decoded, in which case
            // the size stays -1.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            if (options.outWidth != -1) {
                Logger.error("SnapPhotoFragment", "image bound invalid");
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }
        }
    }

    /**
     * Views must be bound before setupListeners and loadImage use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_snap_photo, container, false);

        bindViews(view);
        setupListeners();

        loadImage();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * May be null; each use checks for null before calling it.
     */
    public void setCallback(EditCallback callback) {
        this.callback = callback;
    }

    // If sticker was added to the SNAP, it would be removed.
    // if brush stroke was added to the SNAP, it would be revert to previous version.
    public void undoLastAction() {
        // Pops the newest action from the end of the undo stack, reverses it on the view that owns
        // it, and puts it at the front of the redo stack. Requires a non-empty undo stack, since
        // remove(-1) throws on an empty list. Example: undo ["Sketch","Sticker"] becomes
        // ["Sketch"], and redo becomes ["Sticker"].
        String action = undoStack.remove(undoStack.size() - 1);
        if (action.equals("Sketch")) {
            imageView.undoSketch();
        } else if (action.equals("Sticker")) {
            stickerView.F();
        }
        redoStack.add(0, action);
    }
}
