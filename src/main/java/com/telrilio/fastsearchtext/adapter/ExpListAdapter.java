/*
 * Backs an ExpandableListView of search results, where each group is a SearchGroupModel and its
 * children are SearchItemModel hits, all read from the list passed to the constructor. Group rows
 * show the group name, its hit count, and an icon and background chosen by whether the group is
 * expanded. Child rows show the hit's page and its content rendered as HTML.
 */
package com.telrilio.fastsearchtext.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilio.fastsearchtext.R;
import com.telrilio.fastsearchtext.model.SearchGroupModel;
import com.telrilio.fastsearchtext.model.SearchItemModel;

import java.util.ArrayList;

public class ExpListAdapter  extends BaseExpandableListAdapter{
    private Context mContext;
    /**
     * Held by reference, not copied, so entries the caller changes in this list are what the
     * adapter reads the next time the view asks for rows.
     */
    private ArrayList<SearchGroupModel> mGroups;
    

    public ExpListAdapter(Context context, ArrayList<SearchGroupModel> groups) {
        mContext = context;
        mGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The list view passes each child position from 0 to this count minus one to getChild and
        // getChildView, so the count and getChildAtPosition in the group model must agree.
        return mGroups.get(groupPosition).getItemsCount();
    }

    @Override
    public SearchGroupModel getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public SearchItemModel getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).getChildAtPosition(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions: a group's id is its index, and a child's id is its index inside
        // its own group, so the first child of every group has id 0.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row already holds the inflated group_view layout, so inflation happens only
        // for new rows. Every field is still set below because a recycled row may have shown
        // another group.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.group_view, null);
        }
        
        SearchGroupModel group = mGroups.get(groupPosition);
        TextView textGroup = (TextView) convertView.findViewById(R.id.textGroup);
        TextView count = (TextView) convertView.findViewById(R.id.count);
        ImageView openCloseImageView = (ImageView) convertView.findViewById(R.id.openCloseImageView);
        String name = group.getName();
        textGroup.setText(name);
        count.setText(String.valueOf(group.getItemsCount()));
        // Both the background and the icon are set in each branch, so a recycled row never keeps
        // the look of its earlier expansion state.
        if(isExpanded){
        	 convertView.setBackgroundResource(R.drawable.drop_shadow_view);
           openCloseImageView.setImageResource(R.drawable.ic_open);
        }else{
        	convertView.setBackgroundResource(R.drawable.selector_main);
        	openCloseImageView.setImageResource(R.drawable.ic_close_gray);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycles rows the same way as getGroupView, but with the child_view layout.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.child_view, null);
        }
        SearchItemModel child = mGroups.get(groupPosition).getChildAtPosition(childPosition);
        TextView count = (TextView) convertView.findViewById(R.id.count);
        count.setText(child.getPage());
        TextView textChild = (TextView) convertView.findViewById(R.id.textChild);
        // The content is parsed as HTML: the hit's <B> tags, with the line's own text escaped.
        textChild.setText(Html.fromHtml(child.getContent()));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    
}
