/*
 * Loads a JSON configuration from a raw resource into a tree of Cfg objects with Gson and shares
 * it through one instance. initialContext must run before getConfig, getCurrentProfile or
 * hasCustomLogin, because those read mConfig, which is null until loading. getCurrentProfile finds
 * the active profile by matching profile names against cfg_active_profile.
 */
package com.obralia.template.common;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.obralia.template.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

public class Config {
    Context mContext;
    Cfg mConfig;
    private static Config ourInstance = new Config();

    public static Config getInstance() {
        return ourInstance;
    }

    private Config() {
    }

    public void initialContext(Context aContext) {
        mContext = aContext;
        loadConfig();
    }

    /**
     * Reads the resource as UTF-8 in 1024-char chunks into one string, then parses it. If reading
     * throws, the exception is printed and whatever text was read so far is still handed to Gson.
     */
    private void loadConfig() {
        Resources resources = mContext.getResources();
        InputStream is = resources.openRawResource(R.raw.obralia_config);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        mConfig = gson.fromJson(writer.toString(), Cfg.class);

    }

    /**
     * Returns the first profile whose name equals cfg_active_profile, or null when no name
     * matches.
     */
    public CfgProfile getCurrentProfile() {
        String currentProfileName = mConfig.cfg_active_profile;
        for (CfgProfile profile :
                mConfig.profile) {
            if (profile.name.equals(currentProfileName))
                return profile;
        }
        return null;
    }

    public Cfg getConfig() {
        return mConfig;
    }

    /**
     * True only when custom_login is present and not the empty string.
     */
    public Boolean hasCustomLogin() {
        return !(mConfig.custom_login == null || mConfig.custom_login.equals(""));
    }


    public class Cfg {
        public boolean cfg_enable_ecomerce;
        public String cfg_ecommerce_unit;
        public boolean cfg_enable_food_order;
        public int cfg_start_tab;
        public String custom_endpoint;
        public String custom_login;
        public String cfg_active_profile;
        public List<CfgProfile> profile;
    }

    public class CfgProfile {
        public String name;
        public List<CfgMainUI> main_ui;
        public List<CfgMoreUI> more_ui;
    }

    public class CfgMainUI {
        public String title;
        public String icon;
        /**
         * The JSON key is "class", which is a reserved word in Java and so cannot be a field name.
         */
        @SerializedName("class")
        public String className;
        public String name;
    }

    public class CfgMoreUI {
        public String type;
        public List<CfgMoreUIItem> items;
    }

    public class CfgMoreUIItem {
        public String title;
        public String name;
        public String icon;
        public String type;
        @SerializedName("class")
        public String className;

    }
}
