/*
 * Shows the terms in a full-width dialog whose OK button is enabled only while the accept box is
 * checked. A loader fetches the text. When it arrives it is rendered as HTML, with links opened
 * through an ACTION_VIEW intent; when there is none, a toast is shown and the dialog dismisses
 * itself. OK and Cancel are reported to the host activity, which must implement
 * OnAcceptAgreementListener.
 */
package com.veltevex.terms;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.veltevex.R;
import com.veltevex.loader.DataServerResponse;

public class TermsConditionsDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks {
    private View pbLoading;
    private TextView tvText;
    private Button mBtnPossitive;
    private CheckBox cbAccept;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_terms_conditions, null);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvText = view.findViewById(R.id.tvText);
        cbAccept = view.findViewById(R.id.cbAccept);
        // The button is only obtained in the show listener, so checkbox changes made before the
        // dialog is shown are picked up there instead.
        cbAccept.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mBtnPossitive != null) {
                mBtnPossitive.setEnabled(cbAccept.isChecked());
            }
        });
        tvText.setMovementMethod(new ScrollingMovementMethod());
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.myFullscreenAlertDialogStyle)
                .setTitle("Terms And Conditions")
                .setView(view)
                .setPositiveButton(R.string.button_ok, (dialog12, which) ->
                        notifySuccess(true))
                .setNegativeButton(R.string.cancel, (dialog1, which) ->
                        notifyCancel()
                )
                .create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // getButton returns null until the dialog is shown, so the OK button is fetched here and
        // starts in the checkbox's current state.
        dialog.setOnShowListener(dialog1 -> {
            mBtnPossitive = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
            mBtnPossitive.setEnabled(cbAccept.isChecked());
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Covers the range of an existing URLSpan with a ClickableSpan using the same flags, so clicks
     * run the handler below.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // An empty URL is ignored.
                if (span.getURL().length() == 0) {
                    return;
                }
                char firstChar = span.getURL().charAt(0);
                String url = span.getURL();
                // links not starting with a letter are wrapped in one extra character on each side
                Boolean startsWithLetter = String.valueOf(firstChar).matches("[A-Za-zА-Яа-я]");
                if (!startsWithLetter) {
                    url = url.substring(1, url.length() - 1);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity is null when no installed app handles the intent, so a toast
                // takes the place of startActivity.
                if (intent.resolveActivity(getContext().getPackageManager()) != null)
                    startActivity(intent);
                else
                    Toast.makeText(getContext(), "Can't find an application that can handle a link", Toast.LENGTH_LONG).show();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    /**
     * Parses the HTML, wraps every URLSpan through makeLinkClickable, and installs
     * LinkMovementMethod, which replaces the ScrollingMovementMethod set earlier but still scrolls
     * as its subclass.
     */
    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The activity is cast unchecked, so a host that does not implement OnAcceptAgreementListener
     * throws ClassCastException; the OK button always passes true.
     */
    private void notifySuccess(boolean preferences) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((OnAcceptAgreementListener) activity).onAccepted(preferences);
        }
    }

    /**
     * Cancel is reported through onNotSupported; the no-text path in onLoadFinished only dismisses
     * and does not call it.
     */
    private void notifyCancel() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((OnAcceptAgreementListener) activity).onNotSupported();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After a configuration change the loader may already be running, so the progress
        // indicator is shown again; initLoader then reuses the loader with this id or creates one
        // through onCreateLoader.
        Loader loader = getLoaderManager().getLoader(R.id.loader_terms_conditions);
        if (loader != null && loader.isStarted()) {
            onDataLoading(loader);
        }
        getLoaderManager().initLoader(R.id.loader_terms_conditions, null, this);
    }

    private void onDataLoading(Loader loader) {
        pbLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        TermsConditionLoader loader = new TermsConditionLoader(getContext());
        onDataLoading(loader);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader always answers; its terms text is null after an API error or exception.
        final DataServerResponse<String> responce = (DataServerResponse<String>) data;
        // Progress stays visible unless text arrives; with no text the listener is not notified
        // and the dialog just closes.
        if (responce != null && responce.mData != null) {
            pbLoading.setVisibility(View.GONE);
            tvText.setText(Html.fromHtml(responce.mData));
            // Sets the same text again with clickable links, replacing the plain rendering from
            // the line above.
            setTextViewHTML(tvText, responce.mData);
        } else {
            Toast.makeText(getContext(), "The Server doesn't support \"Terms & conditions\"", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public interface OnAcceptAgreementListener {
        void onAccepted(boolean preferences);

        void onNotSupported();
    }
}
