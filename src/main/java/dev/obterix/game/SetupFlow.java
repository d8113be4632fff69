/*
 * Tracks one storage-permission round trip as a small state machine and returns action codes for
 * the caller to carry out. begin either hands back the requested action at once or parks it and
 * returns REQUEST. The request result goes to permission, a denial leads to openSettings, and the
 * return from settings goes to resumed. At most one of the three flags is set at a time, and
 * busy() blocks a second begin until the flow ends or cancel() clears it.
 */
package dev.obterix.game;

// Keeps every storage-permission path returning to its original action.
final class SetupFlow {
    /**
     * Codes 1–5 are actions that can be parked in pending, 6–8 tell the caller what screen to
     * show, and NONE means do nothing.
     */
    static final int NONE = 0;
    static final int SETUP = 1;
    static final int FOLDER = 2;
    static final int PKG = 3;
    static final int UPDATE = 4;
    static final int PLAY = 5;
    static final int REQUEST = 6;
    static final int OFFER_SETTINGS = 7;
    static final int OPEN_SETTINGS = 8;

    boolean offeringSettings;
    boolean requesting;
    boolean waitingSettings;
    int pending = NONE;

    boolean busy() {
        return requesting || waitingSettings || offeringSettings;
    }

    // Returns `pending` when access is already granted, otherwise remembers it and asks for a permission request.
    int begin(int pending, boolean granted) {
        // A flow already in progress keeps its parked action, so the new request is dropped as
        // NONE rather than overwriting it.
        if (busy()) return NONE;
        if (granted) return pending;
        this.pending = pending;
        requesting = true;
        return REQUEST;
    }

    // On denial, offers the system settings screen instead of dropping the action.
    int permission(boolean granted) {
        if (!requesting) return NONE;
        requesting = false;
        // A grant here releases the parked action and leaves every flag clear.
        if (granted) return consume();
        offeringSettings = true;
        return OFFER_SETTINGS;
    }

    int openSettings() {
        if (!offeringSettings) return NONE;
        offeringSettings = false;
        waitingSettings = true;
        return OPEN_SETTINGS;
    }

    // Called on return from the settings screen.
    int resumed(boolean granted) {
        if (!waitingSettings) return NONE;
        waitingSettings = false;
        if (granted) return consume();
        // A second refusal drops the parked action so a later begin starts fresh.
        cancel();
        return NONE;
    }

    void cancel() {
        pending = NONE;
        requesting = false;
        waitingSettings = false;
        offeringSettings = false;
    }

    /**
     * Clearing pending before returning means each parked action is handed out at most once.
     */
    private int consume() {
        int pending = this.pending;
        this.pending = NONE;
        return pending;
    }

    // All-files access suffices; below API 30 read and write grants are enough.
    static boolean access(int sdk, boolean allFiles, boolean read, boolean write) {
        // Since && binds tighter than ||, sdk 29 with read and write gives true, while sdk 30
        // without all-files access gives false.
        return allFiles || sdk < 30 && read && write;
    }
}
