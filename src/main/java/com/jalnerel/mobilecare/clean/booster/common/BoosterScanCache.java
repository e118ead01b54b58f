/*
 * Process-wide holder for the options of an app-selection page: a list of BaseScanItems to leave
 * out, the page title and name, a result tag, extra data and two filter flags that
 * AppSelectorActivity reads. getInstance lazily builds the single instance. Changes to the list
 * lock instanceLock, while the other fields use plain unsynchronized getters and setters.
 */
package com.jalnerel.mobilecare.clean.booster.common;

import com.jalnerel.mobilecare.clean.scan.model.BaseScanItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 存储扫描时的实例对象
 */
public class BoosterScanCache {

    private static volatile BoosterScanCache instance;
    /**
     * Guards instance creation and the item list's add, clear and get calls.
     */
    private static final Object instanceLock = new Object();
    private List<BaseScanItem> scanItems;
    private String pageTitle;
    private String resultTag;
    private String pageName;
    private Object extraData;
    private boolean excludeSelf;
    private boolean requireLaunchable; // 是否要求应用可以启动

    private BoosterScanCache(){
        // Filter defaults: excludeSelf and requireLaunchable both start true, so a caller must set
        // them false to widen the list.
        scanItems = Collections.synchronizedList(new ArrayList<BaseScanItem>());
        this.excludeSelf = true;
        this.requireLaunchable = true;
    }

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check inside keeps two threads from each building an instance.
     */
    public static BoosterScanCache getInstance(){
        if(instance==null){
           synchronized (instanceLock){
               if(instance==null){
                   instance = new BoosterScanCache();
               }
           }
        }
        return instance;
    }

    public void addItem(BaseScanItem item){
        // Null items, and null or empty lists in addItems, are ignored.
        if(item == null){
            return;
        }
        synchronized (instanceLock){
            scanItems.add(item);
        }
    }

    public void addItems(List<BaseScanItem> items){
        if(items == null || items.size() == 0){
            return;
        }
        synchronized (instanceLock){
            scanItems.addAll(items);
        }
    }

    public void clear(){
        synchronized (instanceLock){
            if(scanItems != null){
                scanItems.clear();
            }
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later adds and clears; the lock
     * covers only the return.
     */
    public List<BaseScanItem> getItems(){
        synchronized (instanceLock){
            return scanItems;
        }
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getResultTag() {
        return resultTag;
    }

    public Object getExtraData() {
        return extraData;
    }

    public String getPageName(){
        return pageName;
    }

    public boolean isRequireLaunchable(){
        return requireLaunchable;
    }

    public boolean isExcludeSelf(){
        return excludeSelf;
    }

    public void setRequireLaunchable(boolean requireLaunchable){
        this.requireLaunchable = requireLaunchable;
    }

    public void setExcludeSelf(boolean excludeSelf){
        this.excludeSelf = excludeSelf;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public void setResultTag(String resultTag) {
        this.resultTag = resultTag;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }
}
