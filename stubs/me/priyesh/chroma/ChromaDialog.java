// Stand-in for Chroma's ChromaDialog (library not available here): a small code-built picker with one SeekBar per channel, a preview and OK/Cancel.
package me.priyesh.chroma;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Initial colour and mode live in the arguments, the colour being edited in the saved state, so
 * both survive recreation. The listener is only a field: after recreation it is gone and OK just
 * closes the dialog.
 */
public class ChromaDialog extends DialogFragment {
    private static final String ARG_INITIAL_COLOR = "chroma.initial_color";
    private static final String ARG_MODE = "chroma.color_mode";
    private static final String STATE_COLOR = "chroma.current_color";

    private ColorSelectListener listener;
    private int color;

    public static class Builder {
        private int initialColor = Color.GRAY;
        private ColorMode colorMode = ColorMode.RGB;
        private ColorSelectListener listener;

        public Builder initialColor(int initialColor) {
            this.initialColor = initialColor;
            return this;
        }

        public Builder colorMode(ColorMode colorMode) {
            this.colorMode = colorMode;
            return this;
        }

        public Builder onColorSelected(ColorSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public ChromaDialog create() {
            Bundle args = new Bundle();
            args.putInt(ARG_INITIAL_COLOR, initialColor);
            args.putString(ARG_MODE, (colorMode == null ? ColorMode.RGB : colorMode).name());
            ChromaDialog dialog = new ChromaDialog();
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final boolean withAlpha = ColorMode.ARGB.name().equals(args.getString(ARG_MODE));
        color = savedInstanceState != null
                ? savedInstanceState.getInt(STATE_COLOR)
                : args.getInt(ARG_INITIAL_COLOR, Color.GRAY);
        if (!withAlpha) color |= 0xFF000000;

        Context context = requireContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, 0);

        final View preview = new View(context);
        preview.setBackgroundColor(color);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 4));

        // shifts of the channels within the ARGB int
        int[] shifts = withAlpha ? new int[] {24, 16, 8, 0} : new int[] {16, 8, 0};
        // The sliders here are always raw alpha, red, green and blue bytes, whereas Chroma's own
        // dialog also has modes such as HSV with other channels.
        String[] names = withAlpha ? new String[] {"A", "R", "G", "B"} : new String[] {"R", "G", "B"};
        for (int i = 0; i < shifts.length; i++) {
            final int shift = shifts[i];
            final String name = names[i];
            final TextView label = new TextView(context);
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            int value = (color >>> shift) & 0xFF;
            bar.setProgress(value);
            label.setText(name + ": " + value);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    color = (color & ~(0xFF << shift)) | (progress << shift);
                    label.setText(name + ": " + progress);
                    preview.setBackgroundColor(color);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            root.addView(label);
            root.addView(bar);
        }

        return new AlertDialog.Builder(context)
                .setView(root)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (listener != null) {
                        listener.onColorSelected(withAlpha ? color
                                : Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_COLOR, color);
    }
}
