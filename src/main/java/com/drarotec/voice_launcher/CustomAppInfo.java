/*
 * Holds one launchable app: database id, label, package name, optional nickname, icon and
 * normalized name. validAppName picks the name that voice matching compares against. The class
 * also extends Application: onCreate stores the instance in a static field, and getContext returns
 * it, or null before onCreate has run.
 */
package com.drarotec.voice_launcher;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;

public class CustomAppInfo extends Application {
    private static Context mContext;
    /**
     * Row id from the database, or Integer.MIN_VALUE when DBOpenHelper builds the entry for a row
     * it has just inserted.
     */
    int _id;
    String _app_name;
    String _package_name;
    String _custom_app_name;
    Drawable _icon;
    /**
     * Label run through NFKC, lowercased, with ordinary and ideographic spaces removed, as
     * DBOpenHelper builds it for new rows.
     */
    String _normalized_app_name;

    public CustomAppInfo(int id, String app_name, String package_name, String custom_app_name, Drawable icon, String normalized_app_name) {
        this._id = id;
        this._app_name = app_name;
        this._package_name = package_name;
        this._custom_app_name = custom_app_name;
        this._icon = icon;
        this._normalized_app_name = normalized_app_name;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_app_name() {
        return _app_name;
    }

    public void set_app_name(String _app_name) {
        this._app_name = _app_name;
    }

    public String get_package_name() {
        return _package_name;
    }

    public void set_package_name(String _package_name) {
        this._package_name = _package_name;
    }

    public String get_custom_app_name() {
        return _custom_app_name;
    }

    public void set_custom_app_name(String _custom_app_name) {
        this._custom_app_name = _custom_app_name;
    }

    public Drawable get_icon() {
        return _icon;
    }

    public void set_icon(Drawable _icon) {
        this._icon = _icon;
    }

    public String get_normalized_app_name() {
        return _normalized_app_name;
    }

    public void set_normalized_app_name(String _normalized_app_name) {
        this._normalized_app_name = _normalized_app_name;
    }

    /**
     * A non-empty nickname wins, and it is returned as stored, without normalization; otherwise
     * the normalized label. Nickname "" and normalized name "mycamera" give "mycamera".
     */
    public String validAppName() {
        if (_custom_app_name != null && !_custom_app_name.equals("")) {
            return _custom_app_name;
        }
        return _normalized_app_name;
    }

}
