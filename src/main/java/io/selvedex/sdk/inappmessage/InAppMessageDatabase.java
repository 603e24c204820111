package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of the fetched in-app message campaigns.
 */
public class InAppMessageDatabase extends SQLiteOpenHelper {

    /**
     * One table: its name and column definitions.
     */
    public static class Table {
        public final String name;
        public final String columns;

        public Table(String name, String columns) {
            this.name = name;
            this.columns = columns;
        }

        /**
         * The name and column list go into the SQL text unchanged, so both must be fixed
         * identifiers and definitions. IF NOT EXISTS lets the statement run on a database that
         * already has the table.
         */
        public String getCreateQuery() {
            return "CREATE TABLE IF NOT EXISTS " + name + " (" + columns + ")";
        }

        /**
         * IF EXISTS makes dropping a table that was never created a no-op rather than an error.
         */
        public String getDropQuery() {
            return "DROP TABLE IF EXISTS " + name;
        }
    }

    /** One row per campaign; the dates are epoch milliseconds. */
    public final Table messageTable = new Table("InAppMessage",
            "CampaignId TEXT PRIMARY KEY, PortraitAvailable INTEGER, LandscapeAvailable INTEGER, "
                    + "TimezoneOffset INTEGER, TimezoneType TEXT, Type TEXT, Layout TEXT, html TEXT, "
                    + "BgStyleBgColor TEXT, BgStyleOverlayColor TEXT, ContentsText TEXT, ContentsButtons TEXT, "
                    + "DefaultCloseButtonColor TEXT, DefaultCloseButtonBgColor TEXT, StickyBannerOption TEXT, "
                    + "ScrollableImageOption TEXT, StartDateTime INTEGER, EndDateTime INTEGER, "
                    + "ExternalAttr TEXT, ExtConfig TEXT");
    /** One row per campaign and orientation ("portrait" or "landscape"). */
    public final Table imageTable = new Table("Image",
            "CampaignId TEXT, Orientation TEXT, ImageUrl TEXT, ClickAction TEXT");
    /** The "group:name" of each event that shows a campaign. */
    public final Table triggerTable = new Table("InAppTrigger",
            "CampaignId TEXT, TriggerAction TEXT");
    /** The caps per session, per day and in total; 0 means no cap. */
    public final Table frequencyCapTable = new Table("FrequencyCap",
            "CampaignId TEXT PRIMARY KEY, FrequencyCapPerSession INTEGER, FrequencyCapPerDay INTEGER, "
                    + "FrequencyCapTotal INTEGER");
    /** How often each campaign was shown, and the local date it was hidden for ("yyyy-MM-dd"). */
    public final Table currentFrequencyTable = new Table("CurrentFrequency",
            "CampaignId TEXT PRIMARY KEY, CurrentFrequencyCapPerSession INTEGER DEFAULT 0, "
                    + "CurrentFrequencyCapPerDay INTEGER DEFAULT 0, CurrentFrequencyCapTotal INTEGER DEFAULT 0, "
                    + "LastShownDate TEXT, HiddenDate TEXT");
    /** Daily time windows ("HH:mm") in the campaign's time zone; a campaign without rows has none. */
    public final Table scheduleTable = new Table("Schedule",
            "CampaignId TEXT, StartTime TEXT, EndTime TEXT");

    public InAppMessageDatabase(Context context) {
        // SQLiteOpenHelper calls onUpgrade only when this number is higher than the one stored in
        // the file. Any change to a column list needs a higher version here and matching
        // statements in onUpgrade.
        super(context, "InAppMessage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created. A table added to this list
        // later is therefore not created on devices that already hold version 1.
        db.execSQL(messageTable.getCreateQuery());
        db.execSQL(imageTable.getCreateQuery());
        db.execSQL(triggerTable.getCreateQuery());
        db.execSQL(frequencyCapTable.getCreateQuery());
        db.execSQL(currentFrequencyTable.getCreateQuery());
        db.execSQL(scheduleTable.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only version so far.
    }
}
