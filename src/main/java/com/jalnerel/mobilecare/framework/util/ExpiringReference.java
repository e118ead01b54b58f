package com.jalnerel.mobilecare.framework.util;

import java.lang.ref.SoftReference;

/**
 * A reference that has expiration.
 *
 * @param <T>
 *          the referenced object's class
 */
public class ExpiringReference<T> extends SoftReference<T> {

    private long expirationMillis;

    private long createdTime;

    public ExpiringReference(T referent) {
        // -1 means the reference never expires, because get skips the check for negative values.
        this(referent, -1);
    }

    public ExpiringReference(T referent, long expDurationInms) {
        super(referent);
        expirationMillis = expDurationInms;
        // For 0, createdTime stays 0, so the first get already counts as expired.
        if (expDurationInms > 0) {
            createdTime = System.currentTimeMillis();
        }
    }

    @Override
    public T get() {

        // 有效期设置 在 0 之前，<em>如果</em> 当前系统时间大于 创建时间 + 有效期时间，则清除直接返回为空
        if (expirationMillis >= 0 &&
                System.currentTimeMillis() - createdTime >= expirationMillis) {
            // The referent is cleared, so every later get also returns null.
            clear();
            // nothing to return
            return null;
        }

        return super.get();

    }
}
