/*
 * Opens the app_voice_launcher SQLite database, which has one table of installed apps, and merges
 * that table with the package manager's app list. createCustomAppInfoList sorts the given apps by
 * label, reads the stored rows for their package names, and builds entries from each stored
 * nickname and normalized name plus the live label and icon. It then inserts a row for each
 * remaining app that has a launch intent. The caller supplies an open writable database and closes
 * it afterwards, as MainActivity's loading task does.
 */
package com.drarotec.voice_launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "app_voice_launcher";

    private static final String TABLE_APP_INFO = "installed_app_info";
    private static final String KEY_ID = "id";
    private static final String KEY_APP_NAME = "app_name";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_CUSTOM_APP_NAME = "custom_app_name";
    private static final String KEY_NORMALIZED_APP_NAME = "normalized_app_name";

    public Context myContext;


    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.myContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // custom_app_name is the only nullable data column; newly inserted rows leave it unset. id
        // is assigned by SQLite.
        String CREATE_APP_INFO_TABLE = "CREATE TABLE "
                + TABLE_APP_INFO
                + "("
                + KEY_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
                + ","
                + KEY_APP_NAME
                + " TEXT NOT NULL"
                + ","
                + KEY_PACKAGE_NAME
                + " TEXT NOT NULL"
                + ","
                + KEY_CUSTOM_APP_NAME
                + " TEXT" + ","
                + KEY_NORMALIZED_APP_NAME
                + " TEXT NOT NULL"
                + ")";
        db.execSQL(CREATE_APP_INFO_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop and recreate, so every stored nickname is lost when the version changes.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APP_INFO);
        onCreate(db);
    }

    public ArrayList<CustomAppInfo> createCustomAppInfoList(SQLiteDatabase db, PackageManager pm, List<ApplicationInfo> listPmInstalledApp) {
        ArrayList<CustomAppInfo> listInstalledApp = new ArrayList<>();
        // Sort
        Collections.sort(listPmInstalledApp, new ApplicationInfo.DisplayNameComparator(pm));
        // Application info which installed on this device, but not yet stored in database.
        List<ApplicationInfo> listPmInstalledAppEditable = new ArrayList<>(listPmInstalledApp);
        // SQLite IN句に使うパッケージ名配列
        String[] arrPkgName = new String[listPmInstalledApp.size()];

        // SQLから起動可能アプリを取得
        String sql = "SELECT * FROM "
                + TABLE_APP_INFO + " WHERE "
                + KEY_PACKAGE_NAME + " IN( ";
        // Every name but the last gets a trailing ", "; the last is appended after the loop with
        // the closing parenthesis, so packages a, b, c give IN( 'a', 'b', 'c').
        for (int i = 0; i < listPmInstalledApp.size(); i++) {
            arrPkgName[i] = listPmInstalledApp.get(i).packageName;
            if (i < listPmInstalledApp.size() - 1) {
                sql += "'" + arrPkgName[i] + "', ";
            }
        }
        sql += "'" + arrPkgName[listPmInstalledApp.size() - 1] + "')";

        try (Cursor cursor = db.rawQuery(sql, null)) {
            int idColmIndex = cursor.getColumnIndex(KEY_ID);
            int customAppNameColmIndex = cursor.getColumnIndex(KEY_CUSTOM_APP_NAME);
            int pkgNameColmIndex = cursor.getColumnIndex(KEY_PACKAGE_NAME);
            int normalizedAppNameColmIndex = cursor.getColumnIndex(KEY_NORMALIZED_APP_NAME);

            // Stored entries come out in the order the query returns rows, not in label order.
            // Each row is checked against every installed app.
            while (cursor.moveToNext()) {
                // Get custom application info from database
                for (ApplicationInfo app : listPmInstalledApp) {
                    if (app.packageName.equals(cursor.getString(pkgNameColmIndex))) {

                        // ApplicationInfo for PackageManager
                        CustomAppInfo newAppInfo = new CustomAppInfo(
                                cursor.getInt(idColmIndex),
                                app.loadLabel(pm).toString(),
                                app.packageName,
                                cursor.getString(customAppNameColmIndex),
                                app.loadIcon(pm),
                                cursor.getString(normalizedAppNameColmIndex));
                        listInstalledApp.add(newAppInfo);
                        // What is left afterwards is the set of apps with no stored row.
                        listPmInstalledAppEditable.remove(app);
                    }
                }
            }
        }

        // 未ロードアプリ = DBに格納されていないアプリ
        for (ApplicationInfo appInfo : listPmInstalledAppEditable) {
            try {
                if (pm.getLaunchIntentForPackage(appInfo.packageName) != null) {
                    // The id from the insert below is not read back, so the entry gets
                    // Integer.MIN_VALUE.
                    CustomAppInfo newAppInfo = new CustomAppInfo(
                            Integer.MIN_VALUE
                            , appInfo.loadLabel(pm).toString()
                            , appInfo.packageName
                            , null
                            , appInfo.loadIcon(pm)
                            , Normalizer.normalize(appInfo.loadLabel(pm).toString()
                            , Normalizer.Form.NFKC).toLowerCase().replaceAll("[ \u3000]", ""));
                    listInstalledApp.add(newAppInfo);
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_APP_NAME, newAppInfo.get_app_name());
                    cv.put(KEY_PACKAGE_NAME, newAppInfo.get_package_name());
                    cv.put(KEY_NORMALIZED_APP_NAME, newAppInfo.get_normalized_app_name());
                    // custom_app_name stays NULL here until a nickname is saved.
                    db.insert(TABLE_APP_INFO, null, cv);
                }
            } catch (Exception e) {
                // A failure for one app is printed and skipped, and the loop goes on with the next
                // app.
                e.printStackTrace();
            }
        }
        return listInstalledApp;
    }
}
