// Stand-in (stubs/): plain replacement for the Play services location settings request, whose
// served client needs the Play services app; the location requests whose settings to check.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSettingsRequest {

    private final List<LocationRequest> locationRequests;

    private LocationSettingsRequest(List<LocationRequest> locationRequests) {
        this.locationRequests = Collections.unmodifiableList(new ArrayList<>(locationRequests));
    }

    List<LocationRequest> getLocationRequests() {
        return locationRequests;
    }

    public static class Builder {

        private final List<LocationRequest> locationRequests = new ArrayList<>();

        public Builder() {}

        public Builder addLocationRequest(LocationRequest request) {
            if (request != null) {
                locationRequests.add(request);
            }
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(locationRequests);
        }
    }
}
