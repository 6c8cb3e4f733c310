/*
 * Adapter for the expandable list of physical links. Groups show an id and an optional status, and
 * children show a device name with an optional progress bar. Children are found by looking up the
 * group's PhyListEntry in the map. PhyListEntry has no equals or hashCode, so the map must be
 * keyed by the same header objects, and every header needs a child list. The owner replaces all
 * data through setData and then notifies the list.
 */
package org.melnolin.apps.android.iot.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.melnolin.apps.android.iot.R;

public class PhyListAdapter extends BaseExpandableListAdapter {
	 
	private Context _context;
    private List<PhyListEntry> listDataHeader;
    private HashMap<PhyListEntry, List<PhyListEntry>> listDataChild;
    
    
    public PhyListAdapter(Context context, List<PhyListEntry> listDataHeader,
            HashMap<PhyListEntry, List<PhyListEntry>> listChildData) {
        this._context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }
    
    /**
     * Clears the current lists in place, so any caller still holding those lists sees them emptied
     * too.
     */
    public void clearData() {
    	listDataHeader.clear();
    	listDataChild.clear();
    }
    /**
     * Clears the old lists first, then takes the new ones by reference without copying.
     */
    public void setData(List<PhyListEntry> listDataHeader,
            HashMap<PhyListEntry, List<PhyListEntry>> listChildData) {
    	clearData();
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Resolves the group position to its header, then indexes that header's child list.
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        
    	final PhyListEntry data = (PhyListEntry)getChild(groupPosition, childPosition);
    		    	
        // A recycled row is reused; a new one is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.phy_device, parent, false);
        }
        TextView id = (TextView) convertView.findViewById(R.id.phy_device_label);
        ProgressBar loading = (ProgressBar) convertView.findViewById(R.id.phy_device_bar);
        // A non-negative loaded value shows the bar with max and progress from the entry; -1 hides
        // it.
        if (data.loaded >= 0) {
	        loading.setVisibility(View.VISIBLE);
	        loading.setMax(data.max);
	        loading.setProgress(data.loaded);
        } else {
        	loading.setVisibility(View.GONE);
        }
        id.setText(data.id);
        
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }
 
    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }
 
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
 
        PhyListEntry data = (PhyListEntry)getGroup(groupPosition);
                    
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.phy_name, parent, false);
        }

        TextView id = (TextView) convertView.findViewById(R.id.phy_id_label);
        TextView status = (TextView) convertView.findViewById(R.id.phy_status_label);
        id.setText(data.id);
        // A null status hides the status label, so a recycled row does not keep an old status.
        if (data.status != null) {
        	status.setVisibility(View.VISIBLE);
        	status.setText(data.status);
        } else {
        	status.setVisibility(View.GONE);
        }
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
