/*
 * Base class for units hosted by MobileCareService, which calls init, onStartCommand and destroy
 * on each one. A subclass receives EventCenter messages by subscribing to action names; one
 * listener per instance passes each message to onMessage, and the boolean it returns is ignored.
 * translate and format return localised strings by key.
 */
package com.jalnerel.mobilecare.framework.service;

import android.content.Intent;

import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import java.util.Locale;

/**
 * 系统服务的组件
 */
public abstract class ServiceComponent {
    public ServiceComponent() {
    }

    public String translate(String key) {
        return LanguageResourceLoader.getString(key);
    }

    /**
     * The key is translated first and the result is then used as the format pattern with the
     * default locale; for example, a translation of "%d apps" with the argument 3 gives "3 apps".
     */
    public String format(String str, Object... args) {
        return String.format(Locale.getDefault(), translate(str), args);
    }

    public abstract boolean onMessage(Intent message);

    public abstract void init(MobileCareService service);

    public abstract void destroy();

    public void onStartCommand(Intent intent, int flags, int startId) {

    }

    /**
     * subscribe and unsubscribe use the same listener object, so removing it matches the one that
     * was added.
     */
    public void subscribe(String action) {
        EventCenter.getInstance().addListener(action, listener);
    }

    public void unsubscribe(String action) {
        EventCenter.getInstance().removeListener(action, listener);
    }

    /**
     * Created when the object is constructed, so subscribing works even before init is called.
     */
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onMessageReceived(Intent intent) {
            onMessage(intent);
        }
    };
}
