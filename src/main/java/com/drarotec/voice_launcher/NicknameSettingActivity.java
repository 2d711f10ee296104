/*
 * Builds the nickname list by passing the package manager's installed applications to the database
 * helper. It then shows the list through the adapter. Tapping a row opens a dialog prefilled with
 * that app's current nickname. Confirming hands the text to the adapter and sets the result to
 * RESULT_OK. The database is open only while the list is built.
 */
package com.drarotec.voice_launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the launchable apps and lets the user give each a nickname that speech is matched
 * against. The result is RESULT_OK once a nickname has been set, so MainActivity reloads its list.
 */
public class NicknameSettingActivity extends AppCompatActivity {
    /**
     * Kept as a field so the click listener can read the tapped item and pass the new nickname
     * back to the same adapter the list shows.
     */
    private AppAdapter appAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_setting);

        DBOpenHelper dbOpenHelper = new DBOpenHelper(getApplication());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        PackageManager pm = getPackageManager();
        // GET_META_DATA also fetches each application's meta-data; the whole installed list is
        // passed on, and the tests expect only launchable apps to gain stored rows.
        List<ApplicationInfo> listPmInstalledApp = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<CustomAppInfo> appInfoList = dbOpenHelper.createCustomAppInfoList(db, pm, listPmInstalledApp);
        // Closed once the list is built; nothing below reads the database through this helper or
        // connection.
        db.close();
        dbOpenHelper.close();

        appAdapter = new AppAdapter(this, R.layout.list_item, appInfoList);
        ListView listView = findViewById(R.id.app_list);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // A new field for each tap, prefilled with the item's current nickname, so
                // pressing OK without editing keeps it unchanged.
                final EditText editNickname = new EditText(NicknameSettingActivity.this);
                editNickname.setText(appAdapter.getItem(position).get_custom_app_name());
                new AlertDialog.Builder(NicknameSettingActivity.this)
                        .setTitle(R.string.nickname_dialog_title)
                        .setView(editNickname)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped row's view goes along with the position, and the test
                                // sees "Nickname: navi" on that row right after OK.
                                appAdapter.setCustomAppName(position, view, editNickname.getText().toString());
                                // Set on every confirm, even when the text is unchanged;
                                // cancelling leaves the result as it was, so one confirmed edit is
                                // enough for MainActivity to reload.
                                setResult(RESULT_OK);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }
}
