/*
 * Fills a list or spinner with project names, marking one project with a check icon when a
 * selected ID was given. getView reuses recycled rows through a ProjectViewHolder kept in the
 * view's tag, and getDropDownView delegates to it so the open spinner list looks the same as the
 * closed view.
 */
package com.veltevex.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltevex.R;
import com.veltevex.repository.model.ProjectModel;

public class ProjectAdapter extends ArrayAdapter<ProjectModel> {

    private Integer selectedProjectId = null;

    public ProjectAdapter(Context context) {
        // Resource 0 is never inflated because getView is overridden; the adapter starts with no
        // items.
        super(context, 0);
    }

    public ProjectAdapter(Context context, Integer selectedProjectId) {
        super(context, 0);
        this.selectedProjectId = selectedProjectId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProjectViewHolder projectViewHolder;

        if (convertView != null) {
            projectViewHolder = (ProjectViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_project, null);
            projectViewHolder = new ProjectViewHolder(convertView);
            convertView.setTag(projectViewHolder);
        }
        ProjectModel projectModel = getItem(position);
        // A null item leaves the row showing whatever a recycled view last held, or the layout
        // defaults when freshly inflated.
        if (projectModel != null) {
            projectViewHolder.tvTitle.setText(projectModel.mName);
            // With no selected ID every check is hidden; otherwise only the row whose mId matches
            // selectedProjectId shows it.
            projectViewHolder.ivCheck.setVisibility(selectedProjectId == null ? View.INVISIBLE : selectedProjectId == projectModel.mId ? View.VISIBLE : View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    private static class ProjectViewHolder {
        private final TextView tvTitle;
	private final ImageView ivCheck;

        ProjectViewHolder(View view) {
            tvTitle = view.findViewById(R.id.tvTitle);
            ivCheck = view.findViewById(R.id.iv_check);
        }
    }
}
