/*
 * Stand-in for the platform API, used only to build and run these services here.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType {

    private final LocaleString displayName;

    public MainEntityType(String displayName) {
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
