/*
 * Launches an installed app chosen by voice. onCreate starts a background load of the app list and
 * at once opens the speech recognizer, so loading overlaps speaking. Recognized phrases arrive in
 * onActivityResult. A second task polls taskLoadData until the load is finished, reads
 * appInfoList, scores every app name against the phrases by edit distance and starts the best
 * match's launch intent. Buttons and menu items open nickname and language settings. An OK result
 * from the nickname screen reloads the list, and the language preference sets the recognizer
 * locale.
 */
package com.drarotec.voice_launcher;

import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes that let onActivityResult tell recognizer results (VR) from nickname-screen
     * results (NN).
     */
    private static final int REQUEST_CODE_VR = 2048;
    private static final int REQUEST_CODE_NN = 4096;
    /**
     * Weight of the first recognizer phrase in scoring; each later phrase weighs one less.
     */
    private static final int KEYWORD_NUM = 5;

    /**
     * Written by loadSettingDataTask on a background thread and read by selectLaunchAppTask after
     * it sees that task finished.
     */
    private ArrayList<CustomAppInfo> appInfoList;
    /**
     * The task instance whose status selectLaunchAppTask polls before it reads appInfoList.
     */
    private loadSettingDataTask taskLoadData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        taskLoadData = new loadSettingDataTask();
        taskLoadData.execute();
        // Started right after the load begins; the chosen app is picked only once the load has
        // finished.
        startVoiceRecognizer();

        setContentView(R.layout.activity_main);

        final ImageButton buttonStart = findViewById(R.id.button_voice_recognition);
        buttonStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startVoiceRecognizer();
            }
        });

        final Button buttonNicknameSetting = findViewById(R.id.button_nickname_setting);
        buttonNicknameSetting.setAllCaps(false);
        buttonNicknameSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentNicknameSetting = new Intent(
                        getApplication(),
                        NicknameSettingActivity.class);
                // Opened for a result so that returning OK triggers a list reload in
                // onActivityResult.
                startActivityForResult(intentNicknameSetting, REQUEST_CODE_NN);
            }
        });

        final Button buttonLanguageSetting = findViewById(R.id.button_language_setting);
        buttonLanguageSetting.setAllCaps(false);
        buttonLanguageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentLanguageSetting = new Intent(
                        getApplication(),
                        LanguageSettingActivity.class);
                startActivity(intentLanguageSetting);
            }
        });

        // The cast requires the application object to be an App.
        App application = (App) getApplication();
        application.getDefaultTracker();


        AdView mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The menu repeats the two settings buttons, with the same request code for the nickname
        // screen.
        switch (item.getItemId()) {
            case R.id.nickname_settings:
                Intent intentNicknameSetting = new Intent(
                        getApplication(),
                        NicknameSettingActivity.class);
                startActivityForResult(intentNicknameSetting, REQUEST_CODE_NN);
                result = true;
                break;

            case R.id.language_settings:
                Intent intentSetting = new Intent(
                        getApplication(),
                        LanguageSettingActivity.class);
                startActivity(intentSetting);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE_VR && resultCode == RESULT_OK) {
            // Recognizer phrases, ordered from most to least confident, as RecognizerIntent
            // returns them.
            ArrayList<String> listRecognizerResult = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String[] stockArr = new String[listRecognizerResult.size()];
            stockArr = listRecognizerResult.toArray(stockArr);

            // アプリを起動する。
            new selectLaunchAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stockArr);

        } else if (requestCode == REQUEST_CODE_NN && resultCode == RESULT_OK) {
            // Reloads the list so that nicknames saved in the database are used for matching.
            new loadSettingDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class selectLaunchAppTask extends AsyncTask<String[], Void, Void> {
        private ArrayList<String> listRecognizerText;
        private String strLaunchAppPkgName;
        private String strLaunchAppScore;

        @Override
        protected Void doInBackground(String[]... stockArr) {
            listRecognizerText = new ArrayList<>();
            listRecognizerText.addAll(Arrays.asList(stockArr[0]));
            // Waits in 100 ms steps until the loading task is FINISHED, since appInfoList is set
            // only at the end of that task.
            while (taskLoadData.getStatus() != Status.FINISHED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String strResult = selectLaunchApp(listRecognizerText, appInfoList);
            // The result has the form "package;score", for example "pkg;Exact Match!", and is
            // split at the semicolon.
            strLaunchAppPkgName = strResult.split(";", 0)[0];
            strLaunchAppScore = strResult.split(";", 0)[1];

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
            PackageManager pm = getPackageManager();
            try {
                // A package with no launch intent is ignored, and nothing is started.
                Intent intent = pm.getLaunchIntentForPackage(strLaunchAppPkgName);
                if (intent != null) {
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(none);
        }
    }

    // AsyncTaskを継承し、バックグラウンドでインストール済みアプリのリスト取得処理を行う
    private class loadSettingDataTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress = null;

        @Override
        protected Void doInBackground(Void... none) {
            // インストールされた起動可能アプリ一覧
            DBOpenHelper dbOpenHelper = new DBOpenHelper(getApplication());
            // Opens the database, builds the merged list, then closes the database and helper
            // here, as createCustomAppInfoList expects.
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> listPmInstalledApp = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            appInfoList = dbOpenHelper.createCustomAppInfoList(db, pm, listPmInstalledApp);
            db.close();
            dbOpenHelper.close();
            return null;
        }

        // onPreExecuteは非同期処理の前に呼び出される
        @Override
        protected void onPreExecute() {
            // 今回はダイアログを使った処理をここに追加
            progress = ProgressDialog.show(MainActivity.this, null, "Loading Apps Info...");
            super.onPreExecute();
        }

        // 非同期処理の後にUIスレッドで呼び出される
        @Override
        protected void onPostExecute(Void none) {
            // Dismisses the dialog shown in onPreExecute. Both callbacks run on the UI thread. The
            // windows of an activity destroyed meanwhile, as on rotation, are already gone.
            if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                progress.dismiss();
            }
            super.onPostExecute(none);
        }
    }

    // 音声入力開始
    private void startVoiceRecognizer() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // A stored value that matches none of the three choices keeps the device's default
            // locale, as set just below.
            String strPref = PreferenceManager.getDefaultSharedPreferences(this).getString("language_list", "");
            String strRecog = Locale.getDefault().toString();
            if (strPref.equals(getString(R.string.pref_language_list_values_auto))) {
                strRecog = Locale.getDefault().toString();
            } else if (strPref.equals(getString(R.string.pref_language_list_values_japanese))) {
                strRecog = Locale.JAPAN.toString();
            } else if (strPref.equals(getString(R.string.pref_language_list_values_english))) {
                strRecog = Locale.ENGLISH.toString();
            }

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, strRecog);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, strRecog);
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, strRecog);
            // Android 6.0~ : RecognizerServiceをオンライン、オフライン自由に使用可にする
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
            }
            // インテント開始時のプロンプト文字列を指定
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.recognizer_description));
            startActivityForResult(intent, REQUEST_CODE_VR);
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox"));
            startActivity(browserIntent);
        }
    }

    /**
     * Edit distance between two strings. Cell [i][j] holds the fewest single-character
     * substitutions, insertions or deletions turning the first i characters of baseStr into the
     * first j of compStr. Row 0 and column 0 hold the cost of building from or to an empty string.
     * "camera" against "camra" gives 1.
     */
    private int calcLevenshteinDistance(String baseStr, String compStr) {

        int lenBaseStr = baseStr.length();
        int lenCompStr = compStr.length();

        // マトリクス構築
        int[][] matrixDistance = new int[lenBaseStr + 1][lenCompStr + 1];

        // マトリクス初期化
        for (int i = 0; i <= lenBaseStr; i++) {
            matrixDistance[i][0] = i;
        }
        for (int j = 0; j <= lenCompStr; j++) {
            matrixDistance[0][j] = j;
        }
        // 距離計算
        for (int i = 1; i <= lenBaseStr; i++) {
            for (int j = 1; j <= lenCompStr; j++) {
                // Substituting a character costs nothing when both are equal.
                int m = baseStr.charAt(i - 1) == compStr.charAt(j - 1) ? 0 : 1;
                int x = matrixDistance[i - 1][j - 1] + m; //置換コスト
                int y = matrixDistance[i][j - 1] + 1; //挿入コスト
                int z = matrixDistance[i - 1][j] + 1; // 削除コスト
                int[] arr = {x, y, z};
                int min = Integer.MAX_VALUE;
                for (int var : arr) {
                    min = Math.min(var, min);
                }
                matrixDistance[i][j] = min;
            }
        }
        return matrixDistance[lenBaseStr][lenCompStr];
    }

    /**
     * Normalizes the recognized phrases in place like the stored names (NFKC, lowercase, spaces
     * removed), then scores each app. Per phrase j, similarity is 1 minus distance over the longer
     * length, weighted by KEYWORD_NUM - j, and summed. The phrase "camra" against "camera" has
     * distance 1 and length 6, so it adds (1 - 1/6) × 5 ≈ 4.17 when it comes first. Any zero
     * distance returns that app at once, before the remaining apps are scored.
     */
    private String selectLaunchApp(ArrayList<String> listRecognizerText, ArrayList<CustomAppInfo> listApp) {
        int iSizeResult = listRecognizerText.size();
        int iSizeApp = listApp.size();
        for (int i = 0; i < iSizeResult; i++) {
            listRecognizerText.set(i, Normalizer.normalize(listRecognizerText.get(i)
                    , Normalizer.Form.NFKC).toLowerCase().replaceAll("[ \u3000]", ""));
        }

        Map<String, Double> mapDistanceScore = new HashMap<>();
        for (int i = 0; i < iSizeApp; i++) {
            Double iScore = 0.0;
            CustomAppInfo app = listApp.get(i);
            String strAppName = app.validAppName();
            for (int j = 0; j < iSizeResult; j++) {
                String strRecog = listRecognizerText.get(j);
                Double distance = 0.0 + calcLevenshteinDistance(strRecog, strAppName);

                // Also covers two empty strings, so the division below never divides by zero.
                if (distance == 0) {
                    return app.get_package_name() + ";Exact Match!";
                }
                Double iSize = strRecog.length() > strAppName.length() ? (double) strRecog.length() : (double) strAppName.length();
                iScore += (1.0 - (distance / iSize)) * (KEYWORD_NUM-j);
            }
            // Keyed by package name, so a later entry with the same package replaces the earlier
            // score.
            mapDistanceScore.put(app.get_package_name(), iScore);
        }
        Double iMaxScore = -Double.MAX_VALUE;
        String iMaxPackageName = null;

        for (Map.Entry<String, Double> entry : mapDistanceScore.entrySet()) {
            // Strict comparison, so on a tie the first entry in HashMap iteration order is kept.
            if (iMaxScore < entry.getValue()) {
                iMaxScore = entry.getValue();
                iMaxPackageName = entry.getKey();
            }
        }
        return iMaxPackageName + ";" + String.valueOf(iMaxScore);
    }
}
