// Stand-in for afzkl.development.colorpickerview.preference.ColorPickerPreference (ColorPickerView library, not
// served by any registry): a dialog of colour swatches and red, green and blue bars, persisting the colour as an int.
package afzkl.development.colorpickerview.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerPreference extends DialogPreference {
    private static final int[] SWATCHES = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA};
    private static final int[] SHIFTS = {16, 8, 0};

    private static boolean sInputTap = true;

    private int mColor = Color.BLACK;
    private int mPendingColor;
    private FrameLayout mDialogFrame;
    private View mPreview;
    private final SeekBar[] mBars = new SeekBar[3];

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setInputTapFlag(boolean inputTap) {
        sInputTap = inputTap;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mColor = restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue;
        if (!restorePersistedValue) persistInt(mColor);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup widget = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (widget != null) {
            int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            View swatch = new View(getContext());
            swatch.setBackgroundColor(mColor);
            widget.removeAllViews();
            widget.addView(swatch, new ViewGroup.LayoutParams(size, size));
            widget.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected View onCreateDialogView() {
        mPendingColor = mColor;
        mDialogFrame = new FrameLayout(getContext());
        mDialogFrame.addView(buildDialogViews());
        return mDialogFrame;
    }

    public void redrawDialogViews() {
        if (mDialogFrame != null && getDialog() != null && getDialog().isShowing()) {
            mDialogFrame.removeAllViews();
            mDialogFrame.addView(buildDialogViews());
        }
    }

    private View buildDialogViews() {
        Context context = getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        View.OnTouchListener tapGate = (v, event) -> !sInputTap;

        mPreview = new View(context);
        root.addView(mPreview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2 * pad));

        LinearLayout swatches = new LinearLayout(context);
        for (final int color : SWATCHES) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setFocusable(true);
            swatch.setOnTouchListener(tapGate);
            swatch.setOnClickListener(v -> setPendingColor(color));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 2 * pad, 1);
            lp.setMargins(pad / 4, pad / 2, pad / 4, pad / 2);
            swatches.addView(swatch, lp);
        }
        root.addView(swatches);

        for (int i = 0; i < 3; i++) {
            final int shift = SHIFTS[i];
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setOnTouchListener(tapGate);
            mBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) setPendingColor((mPendingColor & ~(0xFF << shift)) | (progress << shift));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(mBars[i]);
        }
        setPendingColor(mPendingColor);
        return root;
    }

    private void setPendingColor(int color) {
        mPendingColor = color;
        mPreview.setBackgroundColor(color);
        for (int i = 0; i < 3; i++) mBars[i].setProgress((color >> SHIFTS[i]) & 0xFF);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        mDialogFrame = null;
        if (positiveResult && callChangeListener(mPendingColor)) {
            mColor = mPendingColor;
            persistInt(mColor);
            notifyChanged();
        }
    }
}
