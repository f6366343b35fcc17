/*
 * Resolves an enterprise key into a discovery-server URL and turns the discovered server config
 * into an EnterpriseInfo. It makes a chosen enterprise current by pushing its discovery address
 * into ServerConfig and AppConfigManager and posting an EnterpriseChangedEvent. It also fetches
 * the organization tree from the app server over Retrofit, first querying the discovery server
 * again when no saved config exists, then links parents and children in an in-memory map keyed by
 * id and computes each node's depth. The expected order is discoverServer, then
 * parseEnterpriseInfo (which reads the temporary discovery URL and port that discoverServer
 * stored), then chooseEnterprise. initOrganizations fills the map once, and the lookup and
 * child-list methods then read it.
 */
package app.im.sdk.manager;

import ak.event.EnterpriseChangedEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.EnterpriseInfo;
import app.im.module.Organization;
import app.im.module.ServerConfig;
import app.utils.AppUtils;
import app.utils.ContactComparator;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.net.OrganizationApi;
import ak.rx.BaseObserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 包含企业发现的部分，企业列表的部分
 */

public class EnterpriseManager {
    private String tag = "EnterpriseManager";
    private Context context;

    /**
     * Last server config given to parseEnterpriseInfo; it is replaced on every non-null call and
     * is also exposed through getTmpServer.
     */
    public ServerConfig tmpServer;
    /**
     * Organization id to node. It is null until the first non-null inflateOrganizationData, and
     * every reader treats null as an empty tree; later loads clear and refill the same map.
     */
    private ConcurrentHashMap<String, Organization> organizationMap;
    /**
     * Set only after a non-null list has been inflated, which turns initOrganizations into a
     * one-time call.
     */
    private boolean initialized;
    /**
     * Seeded in the constructor from the saved configuration and replaced by chooseEnterprise;
     * queryOrganizationFromServer reads its discovery address and port when no server config is
     * saved.
     */
    private EnterpriseInfo currentEnterprise;


    public EnterpriseInfo getmCurrentEnterpriseInfo() {
        return currentEnterprise;
    }

    private EnterpriseManager() {
        context = AppContext.get();

        currentEnterprise = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
    }

    public static EnterpriseManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static EnterpriseManager INSTANCE = new EnterpriseManager();
    }

    /**
     * Reads "enterpriser_info_key" from the private preferences file "enterprise_config"; the
     * result is null when the key is absent or when reading throws.
     */
    public static String getLocalEnterpriseIPAddress() {
        String address = null;
        try {
            SharedPreferences sharedPreferences = AppContext.get().getSharedPreferences("enterprise_config", Context.MODE_PRIVATE);

            address = sharedPreferences.getString("enterpriser_info_key", null);

            TextUtils.isEmpty(address);

        }catch (Exception e){
            e.printStackTrace();
            address = null;
        }

        return address;
    }

    /**
     * 尝试发现服务器,根据企业号拼接发现服务器地址
     *
     * @param key 企业号
     * @return 发现服务器的相关信息
     */
    public Observable<String> discoverServer(final String key) {
        // Stays null for a null or empty key, so callers must check the result before subscribing.
        Observable<String> observable = null;

        if (TextUtils.isEmpty(key)) {
            Logger.w(tag, "discover stop key is empty");
        } else {
            StringBuilder discoverUrl = new StringBuilder();
            discoverUrl.append("https://");
            boolean useDns = true;

            // A key without a dot is an enterprise number: a fixed set of names maps to known
            // discovery hosts, and any other name becomes key + ".hosted.example", e.g. "acme"
            // gives "acme.hosted.example".
            if (!key.contains(".")) {
                /* 不包含. ，是企业号 */
                String serverAddress;
                if ("akeychat".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-a.discovery.example";
                } else if ("yhy".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-b.discovery.example";
                } else if ("novasky".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-c.discovery.example";
                } else if ("bhcmi".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-d.discovery.example";
                } else if ("bhisip".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-e.discovery.example";
                }else if ("pomm97".equalsIgnoreCase(key)) {
                    serverAddress ="tenant-f.discovery.example";
                }else if ("liusuotekong".equalsIgnoreCase(key)) {
                    serverAddress ="tenant-g.discovery.example";
                }else if ("qixinxieli".equalsIgnoreCase(key)) {
                    serverAddress ="tenant-h.discovery.example";
                }else if ("sxjlw".equalsIgnoreCase(key)) {
                    serverAddress ="tenant-i.discovery.example";
                }else if ("zhiyin".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-j.discovery.example";
                }else if ("knownfuture".equalsIgnoreCase(key)) {
                    serverAddress = "tenant-k.discovery.example";
                } else {
                    serverAddress = key+".hosted.example";
                }
                ServerConfig.setTmpDiscoverUrl(serverAddress);
            } else if (key.matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b")) {
                useDns = false;
                ServerConfig.setTmpDiscoverUrl(key);
            } else {
                // Any other dotted key, such as a domain name or "host:port", is used as given.
                ServerConfig.setTmpDiscoverUrl(key);
            }
            /* 添加发现服务端的地址 */
            discoverUrl.append(ServerConfig.getTmpDiscoverUrl());
            /* 地址中未带端口时使用默认端口 */
            if (!ServerConfig.getTmpDiscoverUrl().contains(":")) {
                ServerConfig.setTmpDiscoverPort("30149");
                discoverUrl.append(":").append(ServerConfig.getTmpDiscoverPort());
            }
            discoverUrl.append("/app/");

            // useDns is false only for the IPv4 branch.
            observable = AppUtils.discoverServerFromRemote(discoverUrl.toString(), "get_server_https", useDns);

        }
        return observable;
    }

    public ServerConfig getTmpServer() {
        return tmpServer;
    }

    /**
     * Prefers the server's enterprise id and falls back to the passed one only when that id is
     * empty. The discovery IP and port come from ServerConfig's temporary values, so this must
     * follow the discoverServer call that produced info. It returns null for null info or when any
     * getter throws.
     */
    public EnterpriseInfo parseEnterpriseInfo(ServerConfig info, String enterpriseId) {
        EnterpriseInfo result = null;
        try {
            if (info == null) {
                Logger.w(tag, "info obj is null");
            } else {
                tmpServer = info;
                String id = info.getEnterpriseId();
                String key;
                if (!TextUtils.isEmpty(id)) {
                    key = id;
                } else {
                    key = enterpriseId;
                }

                result = new EnterpriseInfo(key);
                result.enterpriseName = info.getEnterpriseName();
                result.discoverServerIP = ServerConfig.getTmpDiscoverUrl();
                result.discoverServerPort = ServerConfig.getTmpDiscoverPort();
                result.enterpriseLogoUrl = info.getEnterpriseLogo();
                result.enterpriseDescription = info.getEnterpriseDes();
                result.cloudVendor = info.getCloudFS();
                result.uploadUrl = info.getQiniuUploadUrlPrefix();
                result.downloadUrlPrefix=info.getQiniuDownloadUrlPrefix();
                result.fileBucketName = info.getQiniuFileBucketName();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public void chooseEnterprise(EnterpriseInfo info) {
        // A null choice leaves the current enterprise and all configuration unchanged.
        if (info == null) {
            Logger.w(tag, "current info is null do not choose ,use old ");
        } else {
            currentEnterprise = info;

            // 发送企业变更事件
            EnterpriseChangedEvent eventnew=new EnterpriseChangedEvent(currentEnterprise);
            // The event is posted before the timestamp and the configuration updates below are
            // made.
            EventBusUtils.sendEvent(eventnew);

            currentEnterprise.chooseTimestamp = System.currentTimeMillis();
            // The permanent discovery address is copied from the chosen info, not from the
            // temporary values set during discovery.
            ServerConfig.setDiscoverUrl(info.discoverServerIP);
            ServerConfig.setDiscoverPort(info.discoverServerPort);
            AppConfigManager.getInstance().chooseOneEnterprise(info);
            AppConfigManager.getInstance().applyChosenEnterprise();
            // The data path is recomputed last, after AppConfigManager has applied the choice.
            Constants.PathConstants.appDataPath = FileUtils.getAppDataPath();
        }
    }

    /**
     * server相关：根据现有的发现服务器的结果，添加组织相关的信息
     */
    public Observable<ArrayList<Organization>> queryOrganizationFromServer() {
        Observable<ArrayList<Organization>> result;
        StringBuilder http = new StringBuilder();
        http.append("https://");

        Observable<String> stringObservable = null;
        // With a saved server config the base URL is built directly from its app host and port.
        // Without one, the current enterprise's discovery server is asked again and the
        // organization request is chained after that reply.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            Logger.w(tag, "info is null,query it again");
            StringBuilder discoverUrl = new StringBuilder();
            discoverUrl.append("https://");
            // This path requires currentEnterprise to be non-null.
            discoverUrl.append(currentEnterprise.discoverServerIP);
            /* 地址中未带端口时追加已保存的端口 */
            if (!currentEnterprise.discoverServerIP.contains(":")) {
                // Mirrors discoverServer: the saved port is appended only when the address has no
                // colon.
                discoverUrl.append(":").append(currentEnterprise.discoverServerPort);
            }
            discoverUrl.append("/app/");

            stringObservable = AppUtils.discoverServerFromRemote(discoverUrl.toString(), "get_server_https", true);

        } else {
            http.append(server.getAppSrvHost()).append(":");
            http.append(server.getAppSrvPort());
        }

        if (stringObservable != null) {
            result = stringObservable.flatMap(new Function<String, Observable<ArrayList<Organization>>>() {
                @Override
                public Observable<ArrayList<Organization>> apply(String s) {
                    /* 从查询企业号的结果中解析 出相关的服务器IP地址 */
                    ServerConfig info = ServerConfig.loads(s);
                    Observable<ArrayList<Organization>> arrayListObservable;
                    if (info == null || !info.isEffective()) {
                        Logger.w(tag, "server is null");
                        arrayListObservable = null;
                    } else {
                        http.append(info.getAppSrvHost()).append(":").append(info.getAppSrvPort());
                        // The OkHttp client is built for that URL with the stored access token,
                        // and Retrofit uses RxJava2 call adapters and Gson conversion.
                        OkHttpClient okHttpClient = HttpUrlTools.getOkHttpClientBuilder(http.toString(), AppConfigManager.getInstance().getAccessToken()).build();
                        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl(http.toString())
                                .client(okHttpClient)
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                .build();

                        OrganizationApi apiService = retrofit.create(OrganizationApi.class);
                        arrayListObservable = apiService.getOrganizations();
                    }
                    return arrayListObservable;
                }
            });
        } else {
            http.append("/");
            OkHttpClient okHttpClient = HttpUrlTools.getOkHttpClientBuilder(http.toString(), AppConfigManager.getInstance().getAccessToken()).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(http.toString())
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();

            OrganizationApi apiService = retrofit.create(OrganizationApi.class);
            result = apiService.getOrganizations();
        }
        return result;
    }


    /**
     * Returns null before the map is built or for an unknown id.
     */
    public Organization getOrganizationById(String id) {
        Organization result = null;
        if (organizationMap != null) {
            result = organizationMap.get(id);
        }
        return result;
    }

    /**
     * Counts direct children only, found by a full scan of the map; the result is 0 when nothing
     * matches.
     */
    public long getChildOrgCount(String id) {
        long result;
        ArrayList<?> orgs = getChildOrganizations(id);
        if (orgs == null) {
            result = 0;
        } else {
            result = orgs.size();
        }

        return result;
    }

    /**
     * Linear scan that keeps nodes whose parentId equals id, so deeper descendants are not
     * included. It builds a new list on each call, empty rather than null when the map is null or
     * nothing matches.
     */
    private ArrayList<Object> getChildOrganizations(String id) {
        ArrayList<Object> result = new ArrayList<>();

        if (organizationMap != null) {
            Iterator<String> iterator = organizationMap.keySet().iterator();
            while (iterator.hasNext()) {
                Organization organization = organizationMap.get(iterator.next());
                if (organization.parentId.equals(id)) {
                    result.add(organization);
                }
            }
        }
        return result;
    }

    /**
     * Sorting works on the fresh list from getChildOrganizations, so the map itself is not
     * reordered.
     */
    public ArrayList<Object> getOrganizationList(String orgId) {
        ArrayList<Object> childArrayList = getChildOrganizations(orgId);

        /* getChildOrganizations 在无数据时，返回的部位空即是空数组*/
        if (childArrayList != null) {
            Collections.sort(childArrayList, new ContactComparator());
        }


        return childArrayList;
    }

    /**
     * The map is read when the observable is subscribed, not when this method is called. The
     * observable emits one list and completes.
     */
    public Observable<ArrayList<Organization>> queryOrganizationFromLocal(String orgId) {
        return Observable.create(new ObservableOnSubscribe<ArrayList<Object>>() {
            @Override
            public void subscribe(ObservableEmitter<ArrayList<Object>> e) {
                ArrayList<Object> result = getOrganizationList(orgId);
                e.onNext(result);
                e.onComplete();
            }
        }).flatMap(new Function<ArrayList<Object>, Observable<ArrayList<Organization>>>() {
            @Override
            public Observable<ArrayList<Organization>> apply(ArrayList<Object> objects) {
                int tmpSize = objects == null ? 0 : objects.size();

                final ArrayList<Organization> arrayList = new ArrayList<>(tmpSize);
                Observable<ArrayList<Organization>> observable;

                // An empty result is emitted as an empty list, since a null source returned from
                // flatMap is turned by RxJava into an error.
                if (tmpSize == 0) {
                    /* 当查询完返回的是空的，则直接返回空 */
                    observable = Observable.just(arrayList);
                } else {

                    // Entries that are not Organization instances are dropped while copying.
                    for (Object object : objects) {
                        if (object instanceof Organization) {
                            arrayList.add((Organization) object);
                        }
                    }
                    observable = Observable.create(new ObservableOnSubscribe<ArrayList<Organization>>() {
                        @Override
                        public void subscribe(ObservableEmitter<ArrayList<Organization>> e) {
                            e.onNext(arrayList);
                            e.onComplete();
                        }
                    });
                }

                return observable;
            }
        });
    }

    /**
     * Returns 0 before the first inflate.
     */
    public int getOrganizationSize() {
        int result = 0;
        if (organizationMap != null) {
            result = organizationMap.size();
        }
        return result;
    }

    /**
     * 数据初始化的时候添加数据信息
     *
     * @param organizations 组织数组
     */
    public void inflateOrganizationData(ArrayList<Organization> organizations) {

        // A null list leaves the map and the initialized flag untouched.
        if (organizations == null) {
            Logger.w(tag, "org list is null");
        } else {
            if (organizationMap == null) {
                organizationMap = new ConcurrentHashMap<>(organizations.size());
            } else {
                // Nodes from a previous load that are absent from the new list disappear.
                organizationMap.clear();
            }
            // Each pair (i, j>i) is checked once: if j's parentId is i's id, j is recorded as i's
            // child, and if j is i's parent, i is recorded as j's child. For example, with
            // [B(parent A), A(parent "0")], at i=0 and j=1 A's id equals B's parentId, so A gets
            // child B.
            for (int i = 0; i < organizations.size(); i++) {
                Organization organization = organizations.get(i);

                for (int j = i + 1; j < organizations.size(); j++) {
                    Organization tmp = organizations.get(j);

                    if (tmp.parentId.equals(organization.id)) {
                        organization.addChildId(tmp.id);
                        tmp.parentId = organization.id;
                    } else if (tmp.id.equals(organization.parentId)) {
                        tmp.addChildId(organization.id);
                        organization.parentId = tmp.id;
                    }
                }

                // Every node is in the map before the second loop starts.
                organizationMap.put(organization.id, organization);
            }
            // This pass runs only after the map is complete because computeOrganizationLevel looks
            // up parents by id. Recursion makes the result independent of list order.
            for (Organization organization : organizations) {
                /* 并且刷新组织列表中拼音显示 */
                organization.refreshPinYin();
                /* 刷新等级 */
                computeOrganizationLevel(organization);
            }

            // Dependent managers are notified before initialized is set.
            UserManager.getInstance().notifyOrganizationsDataSetUpdated();
            GroupManager.getInstance().refreshSortLettersAmongGroups();
            initialized = true;
        }


    }

    /* 计算等级 */
    private int computeOrganizationLevel(Organization organization) {
        // A parentId of "0" marks a root, which returns 0 without setting a level. Otherwise the
        // level is the parent's level plus one, and the parent's level is computed first when it
        // is not positive. For root R, child C and grandchild G: C sees R at 0, recurses to get 0
        // and becomes 1; G sees C at 1 and becomes 2. A missing parent returns 0 and leaves the
        // level unset.
        int result = 0;
        if (!"0".equals(organization.parentId)) {//非根节点
            Organization parentNode = getOrganizationById(organization.parentId);
            if (parentNode != null) {
                result = parentNode.getLevel();
                if (result > 0) {
                    result++;
                    organization.setLevel(result);
                } else {
                    result = computeOrganizationLevel(parentNode);
                    result++;
                    organization.setLevel(result);
                }
            }
        }
        return result;
    }

    /**
     * 从网络查询组织结构
     */
    public void initOrganizations() {
        // The flag is set only after a successful inflate. A failed fetch, or a call made while
        // the first fetch is still in flight, starts another request.
        if (initialized) {
            Logger.w(tag, "had init do not need init it again");
        } else {

            Observable<ArrayList<Organization>> observable = queryOrganizationFromServer();
            if (observable == null) {
                Logger.w(tag, "observer is null");
            } else {
                observable.subscribe(new BaseObserver<ArrayList<Organization>>() {

                    @Override
                    public void onNext(ArrayList<Organization> organizations) {
                        inflateOrganizationData(organizations);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // The map and the initialized flag stay unchanged after an error.
                        Logger.w(tag, "init orgs error");
                    }

                    @Override
                    public void onComplete() {
                        Logger.i(tag, "init orgs finish:" + Thread.currentThread().getName());
                    }
                });
            }
        }

    }

    /**
     * 累加各直接子节点的人员数，不包含自己
     *
     * @param organization 组织节点
     */
    public int getOrgNodeChildCountExceptForDirectChild(Organization organization) {
        // Sums the count field of each direct child id looked up in the map. The node's own count
        // is not added, and a null node gives 0.
        int memberCount = 0;

        if (organization != null) {
            for (String id : organization.getChildIds()) {
                Organization currentChildOrg = getOrganizationById(id) ;
                memberCount += currentChildOrg.count;
            }
        }

        return memberCount;
    }
}
