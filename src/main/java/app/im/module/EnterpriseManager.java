/*
 * Keeps the loaded enterprises keyed by id and tracks a current one, pushing its discovery address
 * and port into ServerConfig whenever loadEnterprise or setCurrentEnterprise chooses it.
 * loadEnterprise parses each stored string with EnterpriseInfo.loadEnterpriseInfo and keeps the
 * entry with the latest chooseTimestamp. addOneEnterpriseInfo only adds to the map and does not
 * change the current enterprise.
 */
package app.im.module;

import app.utils.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EnterpriseManager {
    /**
     * Created on the first load or add, so getmEnterpriseMap returns null before either call.
     */
    private ConcurrentMap<String,EnterpriseInfo> enterpriseMap;
    private EnterpriseInfo currentEnterpriseInfo;

    private String tag = "EnterpriseConfig";

    public EnterpriseManager() {

    }

    public EnterpriseInfo getmCurrentEnterpriseInfo() {
        return currentEnterpriseInfo;
    }

    public ConcurrentMap<String, EnterpriseInfo> getmEnterpriseMap() {
        return enterpriseMap;
    }

    public void loadEnterprise(Map<String, String> eMap) {
        if (null == eMap) {
            Logger.w(tag, "enterprises is null");
            return;
        }
        if (null == enterpriseMap) {
            enterpriseMap = new ConcurrentHashMap<>();
        }
        Iterator<String> k = eMap.keySet().iterator();
        while (null != k && k.hasNext()) {
            String key = k.next();
            String value =  eMap.get(key);
            EnterpriseInfo enterprise = EnterpriseInfo.loadEnterpriseInfo(value);
            if (null != enterprise) {
                // A current enterprise from an earlier call also competes. Only a strictly larger
                // timestamp replaces it, so on a tie the first entry seen wins, which depends on
                // the map's iteration order.
                if (null == currentEnterpriseInfo) {
                    currentEnterpriseInfo = enterprise;
                } else if (currentEnterpriseInfo.chooseTimestamp < enterprise.chooseTimestamp) {
                    currentEnterpriseInfo = enterprise;
                }
                // Duplicate ids keep the last entry put. A null enterpriseId makes
                // ConcurrentHashMap.put throw NullPointerException, which is not caught here.
                enterpriseMap.put(enterprise.enterpriseId, enterprise);
                Logger.i(tag, "load enterprise:" + enterprise.toString());
            }else {
                Logger.w(tag, "invalid enterprise info:" + value);
            }
        }
        // Runs after the loop, so ServerConfig is set once from the final winner. It also runs
        // when eMap has no valid entries but an earlier current enterprise exists.
        if (null != currentEnterpriseInfo) {
            ServerConfig.setDiscoverUrl(currentEnterpriseInfo.discoverServerIP);
            ServerConfig.setDiscoverPort(currentEnterpriseInfo.discoverServerPort);
        }
    }

    public void addOneEnterpriseInfo(EnterpriseInfo info){
        if (null == enterpriseMap) {
            enterpriseMap = new ConcurrentHashMap<>();
        }
        enterpriseMap.put(info.enterpriseId, info);
    }
    public void setCurrentEnterprise(EnterpriseInfo info){
        if(info!=null){
            currentEnterpriseInfo = info;
            ServerConfig.setDiscoverUrl(currentEnterpriseInfo.discoverServerIP);
            ServerConfig.setDiscoverPort(currentEnterpriseInfo.discoverServerPort);
        }else{
            Logger.w(tag,"your info is null set cancel");
        }
    }

}
