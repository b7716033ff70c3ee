/*
 * Empty fragment whose only member is a static LatLng shared by all instances.
 */
package app.home;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {
    public static LatLng latLng;
}
