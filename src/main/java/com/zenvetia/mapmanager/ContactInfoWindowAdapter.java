/*
 * Builds Google Maps info window views for markers. Each call inflates the given layout, or the
 * bundled one when the resource ID is not positive, and sets the marker title. The avatar is
 * loaded through a path table keyed by marker ID; the constructor stores that table by reference,
 * so entries the owner adds later are used on later calls.
 */
package com.zenvetia.mapmanager;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Hashtable;

public class ContactInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity mActivity;
    private int mLayoutResource;

    /**
     * Keyed by Marker.getId(); a null table hides the profile image entirely.
     */
    private Hashtable<String, String> mMarkerAvatarPathTable;

    public ContactInfoWindowAdapter(Activity context,
                                    int layoutResource,
                                    Hashtable<String, String> markerAvatarResIDTable) {
        mActivity = context;
        mLayoutResource = layoutResource;
        mMarkerAvatarPathTable = markerAvatarResIDTable;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        View view = inflater.inflate(mLayoutResource > 0 ? mLayoutResource : R.layout.map_contact_info_window, null);

        TextView textView = (TextView) view.findViewById(R.id.textView_PrimaryText);
        if (textView != null) {
            textView.setText(marker.getTitle());
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView_Profile);
        if (imageView != null) {
            String avatarPath = mMarkerAvatarPathTable != null ? mMarkerAvatarPathTable.get(marker.getId()) : null;
            if (mMarkerAvatarPathTable == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);

                // An invalid path leaves the layout's own image; a path that fails to load shows
                // the grey person icon instead.
                if (MapUtil.checkStringValid(avatarPath)) {
                    Drawable drawable = MapUtil.loadCroppedDrawable(avatarPath,
                                                                    imageView.getLayoutParams().width,
                                                                    imageView.getLayoutParams().height,
                                                                    mActivity.getResources());
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable);
                    } else {
                        imageView.setImageResource(R.drawable.map_ic_person_grey600_24dp);
                    }
                }
            }
        }

        return view;
    }

    /**
     * getInfoWindow always returns a view, so the map uses it as the whole window and does not
     * rely on this method.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
