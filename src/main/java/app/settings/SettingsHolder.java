/*
 * Keeps a component container alongside the PrefStore that StoreFactory returns for the name
 * "common", both fixed at construction.
 */
package app.settings;

import app.components.ComponentContainer;

import app.storage.PrefStore;
import app.storage.StoreFactory;

public final class SettingsHolder {
    private final ComponentContainer source;
    private final PrefStore store;

    public SettingsHolder(ComponentContainer source) {
        PrefStore store = StoreFactory.getStore("common");
        this.source = source;
        this.store = store;
    }
}
