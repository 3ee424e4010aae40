/*
 * Provides a dialog with a content area and a button area taken from a layout, which back presses
 * and outside touches cannot close. Its inner ButtonRow lays out OutlinedButton views, each
 * wrapped in a FrameLayout and given an equal share of spare width. Each button reports clicks
 * together with the owning dialog through OnButtonClickListener. ButtonEntry pairs a label with
 * such a listener so a builder can make the buttons later.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;

import hk.com.obmero.weather.R;

import java.util.List;

public class RegistrationDialog extends Dialog {

    public FrameLayout contentContainer;
    public FrameLayout buttonContainer;

    public RegistrationDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_registration);
        contentContainer = (FrameLayout)findViewById(R.id.ContentContainer);
        buttonContainer = (FrameLayout)findViewById(R.id.ButtonContainer);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Returns the first child of the content area, or null when it has none.
     */
    public View getContentView() {
        return contentContainer.getChildAt(0);
    }

    /**
     * The cast fails unless the first child of the button area is a ButtonRow, as
     * BroadcastDialog.Builder.build places there; with no child it returns null.
     */
    public ButtonRow getButtonRow() {
        return (ButtonRow)buttonContainer.getChildAt(0);
    }

    public class OutlinedButton extends Button {
        public Paint strokePaint;

        public OutlinedButton(Context context) {
            super(context);
            this.strokePaint = new Paint();

            // Each button gets its own selector drawable, so the pressed color shows only on the
            // button being pressed.
            setBackground(createSelectorDrawable());
            this.strokePaint.setColor(Color.argb(64, 0, 0, 0));
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(2);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The outline is drawn after the button's own drawing so it sits on top; the 2-pixel
            // stroke is centred on the view's edges.
            canvas.drawRect(0f, 0f, this.getWidth(), this.getHeight(), strokePaint);
        }

        /**
         * Overloads rather than overrides View.setOnClickListener: it wraps the listener so each
         * click passes the enclosing dialog; the listener is called without a null check.
         */
        public void setOnClickListener(final OnButtonClickListener listener) {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onButtonClick(v, RegistrationDialog.this);
                }
            });
        }
    }

    public class ButtonRow extends LinearLayout {
        public List<FrameLayout> buttonLayouts;
        public Context context;

        public ButtonRow(Context context, OutlinedButton... buttons) {
            super(context);
            this.context = context;
            this.buttonLayouts = Lists.newArrayList();

            for (OutlinedButton button : buttons) {
                addButton(button);
            }
        }

        public void addButton(OutlinedButton button) {
            // The index equals the current size, so the wrapper is appended, keeping buttonLayouts
            // in the same order as the row's children.
            int index = this.buttonLayouts.size();
            FrameLayout buttonLayout = new FrameLayout(this.context);
            buttonLayout.addView(button, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            this.addView(buttonLayout, createButtonLayoutParams());
            this.buttonLayouts.add(index, buttonLayout);
        }

        public void clearButtons() {
            // Walks from the end so removing by index does not shift the entries still to be
            // visited.
            for (int i = this.buttonLayouts.size() - 1; i >= 0; i--) {
                FrameLayout buttonLayout = this.buttonLayouts.remove(i);
                this.removeView(buttonLayout);
            }
        }

        public List<OutlinedButton> getAllButtons() {
            List<OutlinedButton> buttonCollection = Lists.newArrayList();

            for (FrameLayout buttonLayout : this.buttonLayouts) {
                // Each wrapper holds the one button that addButton put in it, so its first child
                // is that button.
                buttonCollection.add((OutlinedButton)buttonLayout.getChildAt(0));
            }

            return buttonCollection;
        }

        public int getButtonCount() {
            return this.buttonLayouts.size();
        }
    }

    public static class ButtonEntry {
        public String label;
        public OnButtonClickListener listener;

        public ButtonEntry(String label, OnButtonClickListener listener) {
            this.label = label;
            this.listener = listener;
        }
    }

    public interface OnButtonClickListener {
        public abstract void onButtonClick(View button, RegistrationDialog registrationDialog);
    }

    /**
     * Both dimensions wrap content and each button gets weight 1, so the row's leftover width is
     * split equally among the buttons.
     */
    public static LinearLayout.LayoutParams createButtonLayoutParams() {
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonLayoutParams.weight = 1.0f;
        return buttonLayoutParams;
    }

    /**
     * Builds a background from two 1x1 bitmaps that the drawable stretches to the button's size:
     * one is filled with the first color for the pressed state, the other with the second color
     * for every other state.
     */
    public static StateListDrawable createSelectorDrawable() {
        /* first STATE_PRESSED */
        Rect r1 = new Rect(0, 0, 1, 1);
        Bitmap bitmap1 = Bitmap.createBitmap(r1.width(), r1.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bitmap1);
        int color1 = Color.parseColor("#ff35b5e5");
        Paint mRectPaint1 = new Paint();
        mRectPaint1.setColor(color1);
        canvas1.drawRect(r1, mRectPaint1);

        /* second WILD_CARD */
        Rect r2 = new Rect(0, 0, 1, 1);
        Bitmap bitmap2 = Bitmap.createBitmap(r2.width(), r2.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(bitmap2);

        int color2 = Color.parseColor("#00000000");
        Paint mRectPaint2 = new Paint();
        mRectPaint2.setColor(color2);
        canvas2.drawRect(r2, mRectPaint2);

        /* now creating StatelistDrawable */
        StateListDrawable stateListDrawable;
        stateListDrawable = new StateListDrawable();

        // The pressed entry must be added before the wildcard, because a StateListDrawable uses
        // the first entry whose states match and the wildcard matches every state.
        stateListDrawable.addState(
                new int[] {android.R.attr.state_pressed},
                new BitmapDrawable(bitmap1));

        stateListDrawable.addState(
                StateSet.WILD_CARD,
                new BitmapDrawable(bitmap2));

        return stateListDrawable;
    }
}
