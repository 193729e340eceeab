/*
 * Immutable pair of a provider name and whether it is enabled, with value equality so statuses can
 * be compared or kept in sets.
 */
package com.veltevex.model;

public class ProviderStatus {

    private String mProvider;
    private boolean mEnabled;

    public ProviderStatus(String provider, boolean enabled) {
        mProvider = provider;
        mEnabled = enabled;
    }

    public String getProvider() {
        return mProvider;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProviderStatus)) return false;
        ProviderStatus status = (ProviderStatus) o;
        // equals and hashCode call methods on mProvider, so the provider must not be null.
        return mEnabled == status.mEnabled &&
                mProvider.equals(status.mProvider);
    }

    @Override
    public int hashCode() {
        // Adds 1 for an enabled provider, so the two states of one provider hash to different
        // values.
        return mProvider.hashCode() + (mEnabled ? 1 : 0);
    }
}
