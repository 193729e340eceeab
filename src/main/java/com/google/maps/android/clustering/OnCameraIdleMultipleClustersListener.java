/*
 * Lets one camera-idle listener on the map drive several cluster managers by forwarding each idle
 * event to every manager that was added.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.GoogleMap;

import java.util.HashSet;
import java.util.Set;

public class OnCameraIdleMultipleClustersListener implements GoogleMap.OnCameraIdleListener {

    /**
     * Because this is a HashSet, a manager added twice is still called once per event, and the
     * call order is unspecified.
     */
    private final Set<ClusterManager<ClusterItem>> clusterManagers = new HashSet<>();

    @Override
    public void onCameraIdle() {
        for (ClusterManager<ClusterItem> clusterManager : clusterManagers) {
            clusterManager.onCameraIdle();
        }
    }

    public void addClusterManager(ClusterManager<ClusterItem> clusterManager) {
        this.clusterManagers.add(clusterManager);
    }
}
