/*
 * Shows one list row per installed app and saves a nickname the user sets for one row. getView
 * fills each row from a CustomAppInfo: label, package, a "Nickname: " line and the icon.
 * setCustomAppName starts a background task that writes the nickname to installed_app_info,
 * matching on package name. It then changes the in-memory entry and redraws the row at once on the
 * caller's thread, so the screen can show the new nickname before the database write ends.
 */
package com.drarotec.voice_launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AppAdapter extends ArrayAdapter<CustomAppInfo> {
    /**
     * Same table that DBOpenHelper creates; the nickname task updates rows in it.
     */
    private static final String TABLE_NAME = "installed_app_info";
    /**
     * Same list object handed to the superclass; getCount, getItem and getView read it directly,
     * so changes to its entries show on the next redraw.
     */
    private List<CustomAppInfo> appList = null;
    private Context context;

    public AppAdapter(Context context, int textViewResourceId, List<CustomAppInfo> appList) {
        super(context, textViewResourceId, appList);
        this.context = context;
        this.appList = appList;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list shows nothing.
        return ((null != appList) ? appList.size() : 0);
    }

    @Override
    public CustomAppInfo getItem(int position) {
        return ((null != appList) ? appList.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow list order and are not tied to an app.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when the list supplies one and inflates only when none is given;
        // attachToRoot is false because the list adds the row itself.
        if (null == view) {
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item, parent, false);
        }

        CustomAppInfo data = appList.get(position);
        if (null != data) {
            TextView viewAppName = view.findViewById(R.id.app_name);
            viewAppName.setText(data.get_app_name());
            TextView viewAppPackage = view.findViewById(R.id.app_package);
            viewAppPackage.setText(data.get_package_name());

            TextView viewCustomAppName = view.findViewById(R.id.custom_app_name);
            String strCustomAppNamePrefix = "Nickname: ";
            String strCustomAppName;
            // A null or empty nickname shows as "Nickname: (empty)"; a nickname "cam" shows as
            // "Nickname: cam".
            if (data.get_custom_app_name() != null && !data.get_custom_app_name().equals("") ) {
             strCustomAppName = strCustomAppNamePrefix + data.get_custom_app_name();
            } else {
             strCustomAppName = strCustomAppNamePrefix + "(empty)";
            }
            viewCustomAppName.setText(strCustomAppName);
            ImageView viewAppIcon = view.findViewById(R.id.app_icon);

            viewAppIcon.setImageDrawable(data.get_icon());
        }
        return view;

    }

    public void setCustomAppName(int position, View view, String customAppName) {
        // 非同期処理。
        new SetCustomAppNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, customAppName, appList.get(position).get_package_name());
        // Runs right after the task is queued, on the caller's thread, so the redraw below reads
        // the new value.
        appList.get(position).set_custom_app_name(customAppName);

        // The row is drawn again by getView, so an empty nickname shows "(empty)" there too.
        getView(position, view, null);
    }

    // AsyncTaskを継承し、バックグラウンドでニックネームをDBに保存する
    private class SetCustomAppNameTask extends AsyncTask<String, Void, Void> {
        private SQLiteDatabase db;
        private DBOpenHelper dbOpenHelper;
        private String customAppName;
        private String customAppPackageName;

        @Override
        protected Void doInBackground(String... customAppNames) {
            // Each task opens and closes its own helper and connection, so tasks on the thread
            // pool share no connection.
            dbOpenHelper = new DBOpenHelper(context);
            db = dbOpenHelper.getWritableDatabase();
            // Parameter order is fixed by setCustomAppName: nickname first, package name second.
            customAppName = customAppNames[0];
            customAppPackageName = customAppNames[1];
            // With no package name no row could match, so the update is skipped, but the
            // connection below is still closed.
            if (customAppPackageName != null) {
                ContentValues cv = new ContentValues();
                cv.put("custom_app_name", customAppName);
                // Updates every row with that package name and stores the nickname as passed, so a
                // null clears the column.
                db.update(TABLE_NAME
                        , cv
                        , "package_name = ?"
                        , new String[]{customAppPackageName});
            }
            db.close();
            dbOpenHelper.close();
            return null;
        }

        // onPreExecuteは非同期処理の前に呼び出される
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // 非同期処理の後にUIスレッドで呼び出される
        @Override
        protected void onPostExecute(Void none) {
            super.onPostExecute(none);
        }
    }

}
