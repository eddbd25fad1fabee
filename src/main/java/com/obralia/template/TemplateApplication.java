/*
 * Runs once when the process starts, before any activity opens. It prepares the Config and
 * Connector singletons with the application context, in that order, and registers the FontAwesome
 * font with Iconify so icon text can be drawn.
 */
package com.obralia.template;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;

/**
 * The process start: Config first, because Connector.initialContext reads it.
 */
public class TemplateApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Config.getInstance().initialContext(this);
        Connector.getInstance().initialContext(this);
        Iconify.with(new FontAwesomeModule());
    }
}
