/*
 * Builds the drawer's expandable menu from a list of group names and a map from each name to its
 * entries. The accent colour is resolved once, in the constructor, from AppPrefs or the theme.
 * Night mode, the highlighted position and the icon ids are read from AppPrefs again for every row
 * drawn, so changes to them show on the next redraw without a new adapter.
 */
package agency.aic.wpapp;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import appa19agencysfr.wpapp.R;

import java.util.HashMap;
import java.util.List;

/**
 * The drawer's list: one group (the app name) holding the site's menu entries, the entry at
 * "currentitem" highlighted in the accent colour as ListActivity.refreshMenuStyles does the
 * fixed rows.
 */
class MenuAdapter extends BaseExpandableListAdapter {

    private final Activity activity;
    private final List<String> groups;
    private final HashMap<String, List<String>> children;
    private final AppPrefs prefs;
    private final int accentColor;

    public MenuAdapter(Activity activity, List<String> groups, HashMap<String, List<String>> children, AppPrefs prefs) {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
        this.prefs = prefs;
        this.accentColor = resolveAccent();
    }

    /**
     * The theme's colorPrimaryDark; the premium theme takes "#" + theme_status instead.
     */
    private int resolveAccent() {
        if (prefs.getString("theme").equals("premium")) {
            // theme_status is stored without the leading "#", e.g. "1A2B3C"; a value
            // Color.parseColor can't read throws from the constructor.
            return Color.parseColor("#" + prefs.getString("theme_status"));
        }
        TypedArray a = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        // #333333 is used when the current theme doesn't define colorPrimaryDark; recycle returns
        // the styled array to the system pool.
        int color = a.getColor(0, Color.parseColor("#333333"));
        a.recycle();
        return color;
    }

    private boolean isNight() {
        // Only the stored value 1 means night; an unset key reads as 0, so the day colours are the
        // default.
        return prefs.getInt("NIGHTMODE") == 1;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group name must have an entry in children, or the lookup returns null and this
        // call throws.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.menu_group, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.menu_group_title);
        title.setText(groups.get(groupPosition));
        // Same colours as an unhighlighted entry, so the header matches the rows below it.
        view.setBackgroundColor(Color.parseColor(isNight() ? "#000000" : "#FFFFFF"));
        title.setTextColor(Color.parseColor(isNight() ? "#FFFFFF" : "#555555"));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.menu_child, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.menu_icon);
        TextView text = (TextView) view.findViewById(R.id.menu_text);
        text.setText((String) getChild(groupPosition, childPosition));

        // MENU_ICON holds drawable resource ids in the same order as the entries and must be at
        // least as long as the entry list, since the child position indexes it directly.
        icon.setImageResource(prefs.getIntArray("MENU_ICON")[childPosition]);

        boolean night = isNight();
        int textColor;
        // An unset currentitem reads as 0, so the first entry is highlighted until another
        // position is stored.
        if (childPosition == prefs.getInt("currentitem")) {
            view.setBackgroundColor(Color.parseColor(night ? "#191919" : "#EEEEEE"));
            textColor = accentColor;
        } else {
            view.setBackgroundColor(Color.parseColor(night ? "#000000" : "#FFFFFF"));
            textColor = Color.parseColor(night ? "#FFFFFF" : "#555555");
        }
        // The icon is tinted with the text colour, so both follow the highlight.
        icon.setColorFilter(textColor);
        text.setTextColor(textColor);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
