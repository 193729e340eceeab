/*
 * Supplies a custom info window for map markers, built from one layout inflated in the constructor
 * and refilled on every getInfoWindow call. The name, body and attachment rows are filled from the
 * marker's title and snippet and from a KmlFileResponseModel stored as the marker's tag. Clicking
 * the window enqueues a DownloadManager download of that model's attachment into the public
 * Downloads directory.
 */
package com.veltevex.kml;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltevex.R;
import com.veltevex.model.KmlFileResponseModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class KmlInfoWindow
        implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {

    private final Context context;
    /**
     * Shared by every marker, so each call must reset every row's text and visibility, or values
     * from the previous marker would remain.
     */
    private final View layoutView;

    public KmlInfoWindow(final Context context) {
        layoutView = LayoutInflater.from(context).inflate(R.layout.zone_popup_window, null);
        this.context = context;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        String snippet = marker.getSnippet();
        // The snippet decides the layout: with a snippet, the title goes in the name row and the
        // snippet in the body; without one, the name row is hidden and the title moves into the
        // body. Example: title "Zone A" with a null snippet gives a hidden name row and the body
        // "Zone A".
        boolean hasTitle = snippet != null && !snippet.isEmpty();
        String title = marker.getTitle();

        TextView tvName = layoutView.findViewById(R.id.tv_zone_name);
        if (hasTitle)
            tvName.setText(title);
        tvName.setVisibility(getVisibility(hasTitle));

        String text = hasTitle ? snippet : title;
        boolean hasText = text != null;

        TextView tvBody = layoutView.findViewById(R.id.tv_zone_text);
        if (hasText)
            tvBody.setText(Html.fromHtml(text));
        tvBody.setVisibility(getVisibility(hasText));

        // The cast requires the tag to be a KmlFileResponseModel or null.
        KmlFileResponseModel model = (KmlFileResponseModel) marker.getTag();
        boolean hasAttachment = model != null && model.attachmentUrl != null && !model.attachmentUrl.isEmpty();

        layoutView.findViewById(R.id.ll_attachment).setVisibility(getVisibility(hasAttachment));
        if (hasAttachment) {
            String attachmentName = model.attachmentUrl;
            if (!attachmentName.isEmpty()) {
                // Only the last path segment is shown, so a URL ending in files/report.pdf
                // displays report.pdf.
                attachmentName = Uri.parse(attachmentName).getLastPathSegment();
                ((TextView) layoutView.findViewById(R.id.tv_attachment)).setText(attachmentName);
            }
        }
        // The whole container is hidden when there is neither name, body nor attachment.
        layoutView.findViewById(R.id.ll_container).setVisibility(getVisibility(hasTitle || hasText || hasAttachment));
        return layoutView;
    }

    @Override
    public View getInfoContents(final Marker marker) {
        // Google Maps calls getInfoContents only when getInfoWindow returns null, which never
        // happens here.
        return layoutView;
    }

    @Override
    public void onInfoWindowClick(final Marker marker) {
        Object tag = marker.getTag();
        // No tag or no attachment URL means the click does nothing.
        if (tag == null)
            return;
        String attachmentUrl = ((KmlFileResponseModel) tag).attachmentUrl;
        if (attachmentUrl == null || attachmentUrl.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(attachmentUrl);
        String name = uri.getLastPathSegment();
        Toast.makeText(context, "Downloading " + name, Toast.LENGTH_SHORT).show();
        final DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The saved file and the notification title both use the URL's last path segment, and the
        // notification stays after completion.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setMimeType("*/*")
                .setTitle(name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        manager.enqueue(request);
    }

    private int getVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }
}
