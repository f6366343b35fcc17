/*
 * Runs an Android bound service that owns a single BLE GATT connection: clients bind and call the
 * binder's methods to scan, connect to a device address, send frames and register listeners, and
 * each call is forwarded to the service's own methods. openConnection starts connectGatt and
 * blocks until the GATT callback side either discovers services, enables notifications and fills
 * the characteristic map, or reports a disconnect. It then judges success from the map size and
 * connectionState. Incoming notifications go to BleProtocolStack, and outgoing frames are written
 * to the write characteristic taken from that map. A broadcast receiver tracks the adapter turning
 * off and on, and connectionState plus the reconnecting flag decide whether a dropped link is
 * reported to the disconnect listener.
 */
package ak.im.blue.service;

import ak.ble.BluetoothBleService2;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.ScanCallback;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.BleProtocolStack;
import app.utils.Logger;
import app.utils.BleGattAttributes;
import app.utils.StringUtils2;
import app.utils.ThreadMechanism;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses lint's API-level warnings for the BLE calls used throughout the class.
 */
@SuppressLint("NewApi")
public class BluetoothBleService extends Service {
	
	/**
	 * Set by initAdapter and by the state receiver, and null while Bluetooth is off;
	 * openConnection and reconnection refuse to run while it is null, whereas scanning and
	 * connecting fetch getDefaultAdapter() afresh.
	 */
	private BluetoothAdapter adapter; 
	/**
	 * Created by openConnection and cleared by disconnectConnection or by a failed open; the
	 * callbacks reach it through BluetoothBleService.this.gatt, not through their own parameter.
	 */
	private BluetoothGatt gatt;//当前BLE连接
	
	private static final String TAG = "BluetoothBleService";
	private static final long READ_COM_SHORT_TIME=10L;//读指令时间
	private static final long COM_OUT_TIME=50L;//指令发送超时时间
	private static final long DESCRIPTOR_OUT_TIME=200L;
	/**
	 * Both loops count with ++times<N starting from 1, so a value of 4 allows three attempts.
	 */
	private static final int SET_NOTIFY_TIMES=4,ENABLE_NOTIFY_TIMES=4;//尝试指令次数
	/** 蓝牙扫描监听器 */
    private BluetoothAdapter.LeScanCallback scanCallback = null;//当前扫描监听
    
    private final BluetoothAdapter.LeScanCallback macLogCallback = new BluetoothAdapter.LeScanCallback()
    {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			Logger.i(TAG, "device mac is :" + device.getAddress());
		}
    };
    
	/**
	 * Each stub method forwards to the service method of the same purpose, so openConnection and
	 * reconnection block the thread that made the binder call until they have a result.
	 */
	private final IBinder binder = new BluetoothBleService2.Stub()
	{

		@Override
		public void stopScan() throws RemoteException
		{
			BluetoothBleService.this.stopScan();
		}

		@Override
		public void startScan(ScanCallback scanCallback) throws RemoteException
		{
			BluetoothBleService.this.startScan(scanCallback);
		}

		@Override
		public void setOnDisconnectedListener(OnConnectionDisconnectedListener disconnectedListener) throws RemoteException
		{
			BluetoothBleService.this.setOnDisconnectedListener(disconnectedListener);
		}

		@Override
		public boolean sendL0Frame(byte[] frame) throws RemoteException
		{
			return BluetoothBleService.this.sendL0Frame(frame);
		}

		@Override
		public boolean reconnection() throws RemoteException
		{
			return BluetoothBleService.this.reconnection();
		}

		@Override
		public boolean openConnection(String address) throws RemoteException
		{
			return BluetoothBleService.this.openConnection(address);
		}

		@Override
		public boolean isConnected() throws RemoteException
		{
			return BluetoothBleService.this.isConnected();
		}

		@Override
		public String getLastConnectionMacAddress() throws RemoteException
		{
			return BluetoothBleService.this.getLastConnectionMacAddress();
		}

		@Override
		public boolean disconnectConnection() throws RemoteException
		{
			return BluetoothBleService.this.disconnectConnection();
		}

		@Override
		public void setOnConnectionSuccessListener(OnConnectionSuccessListener connectionSuccessListener) throws RemoteException
		{
			BluetoothBleService.this.setOnConnectionSuccessListener(connectionSuccessListener);
		}

		@Override
		public void permissionSupport() throws RemoteException
		{
			BluetoothBleService.this.permissionSupport();
		}

		@Override
		public boolean isReconnecting()
		{
			// Reports the flag that reconnection() raises and openConnection lowers.
			return BluetoothBleService.this.isReconnectioning();
		}

		@Override
		public void setOnBluetoothClosedListener(OnBluetoothClosedListener bluetoothClosedListener) throws RemoteException
		{
			BluetoothBleService.this.setOnBluetoothClosedListener(bluetoothClosedListener);
		}

		@Override
		public boolean isConnecting() throws RemoteException
		{
			return BluetoothBleService.this.isConnecting();
		}
	};
	
	/** 监听断开事件 */
    private OnConnectionDisconnectedListener disconnectedListener;
    /** 监听连接成功事件 */
    private OnConnectionSuccessListener connectionSuccessListener;
    /** 关闭蓝牙监听器 */
    private OnBluetoothClosedListener bluetoothClosedListener;
    
    /**
     * True from reconnection() until openConnection has called connectGatt; while it is true a
     * disconnect callback is not reported, and openConnection proceeds even when already
     * connected.
     */
    private boolean reconnecting = false;//重连状态
	private String lastConnectionMacAddress = "";//最近连接的设备Mac
	private String placeholderAddress = "";
    /**
     * openConnection waits on this; wakeWaitingThread releases it from the service-discovery
     * worker or from the disconnect callback.
     */
    private ThreadMechanism waitLock=new ThreadMechanism();//连接等待同步锁
    
    
    private boolean notifyEnabled = false;
    /**
     * Only openConnection sets STATE_CONNECTED, after its checks pass; a GATT-level connect leaves
     * the state at CONNECTING. The value 4 written by the disconnect callback matches none of the
     * constants checked, so isConnected, isConnecting and isDisconnecting all return false
     * afterwards.
     */
    private int connectionState=BluetoothProfile.STATE_DISCONNECTED;//当前连接状态，0未连接,1正在连接,2已连接,3正在断开,4已断开
    /**
     * Keyed by the type string returned from BleGattAttributes.lookup. The discovery worker fills
     * it while openConnection and sendL0Frame read it, so every access synchronizes on the map
     * itself.
     */
    private Map<String, BluetoothGattCharacteristic> characteristicMap = new HashMap<String, BluetoothGattCharacteristic>();//当前BLE特征
	private Map<String,BluetoothGatt> gattMap=new ConcurrentHashMap<String,BluetoothGatt>();
	private SparseArray<String> discoveredServiceAddresses = new SparseArray<String>(10);
	/**
	 * Guards notifyEnabled inside isEnableNotify and setIsEnableNotify, because the discovery
	 * worker polls the flag while onDescriptorWrite sets it.
	 */
	private final Object notifyLock=new Object();
	
	/** 蓝牙开关状态监视器 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // EXTRA_STATE carries the new adapter state of an ACTION_STATE_CHANGED broadcast.
                switch (bundle.getInt(BluetoothAdapter.EXTRA_STATE))
                {
                    case BluetoothAdapter.STATE_OFF:
                    	Logger.i(TAG, "BluetoothAdapter state to off!");
                        // disconnectConnection marks the state DISCONNECTING first, so the later
                        // GATT callback skips the disconnect listener and only the closed listener
                        // below is told.
                        disconnectConnection();//调用关闭Bluetooth时除释放资源，还手动关闭BluetoothGatt
                        adapter = null;
                        if (bluetoothClosedListener!=null){
                        	bluetoothClosedListener.onClose();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                    	Logger.i(TAG, "BluetoothAdapter state to on!");
                        // Restores the adapter so that openConnection and reconnection work again
                        // once Bluetooth is back on.
                        adapter = BluetoothAdapter.getDefaultAdapter();
                        break;

                    default:
                        break;
                }
            }
            else
            {
            	Logger.e(TAG,"rec  broadcast unknown the action is " + action);
            }
        }
    };
    
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback(){//蓝牙4.0连接回调
        
            @Override//连接状态改变
			public void onConnectionStateChange(BluetoothGatt gatt, int status,
					int newState) {
				if (BluetoothProfile.STATE_CONNECTED == newState)
            	{//连接GATT成功
            		// connectionState is left at CONNECTING here; openConnection decides the final
            		// state after discovery has finished.
            		if(BluetoothBleService.this.gatt != null)
            		{ 
            			BluetoothBleService.this.gatt.discoverServices();//重新搜索服务
            		}
            		else{
            			Logger.e(TAG, "onConnectionStateChange mBluetoothGatt is null");
            		}
            		if(connectionSuccessListener!=null){
            			Logger.e(TAG, "mOnSuccessfulListener ok");
            			connectionSuccessListener.onSuccess();
            		}
            		Logger.i(TAG, "Connectiond GATT Successful!");
            	}
            	else if (newState == BluetoothProfile.STATE_DISCONNECTED)//断开GATT连接
            	{
            		// Lets a blocked openConnection stop waiting at once instead of running out
            		// its 3600 ms timeout.
            		if(isConnecting()){//连接中状态,有序释放资源
            			wakeWaitingThread();
            		}

            		if(isConnected())
            		{
            			// A drop is reported only when the link was fully CONNECTED and neither
            			// disconnectConnection (DISCONNECTING) nor reconnection caused it, so the
            			// listener hears only about drops the service did not start.
            			if(!isDisconnecting() && !reconnecting){
                    		if(disconnectedListener != null)
                            {
                    			Logger.e(TAG, "onDisconnectedListener ok");
                    			disconnectedListener.onDisconnected();
                            }
                    		Logger.e(TAG, "abkey take the initiative to disconnect!");
            			}
            		}
            		connectionState = 4;
            	
            		// Closes the client passed to this callback; disconnectConnection only calls
            		// disconnect(), so the close for that path happens here.
            		gatt.close();
            		Logger.i(TAG, "Connectiond Disconnect!");
            	}
            	Logger.i(TAG, "gatt is " + gatt.toString() + "onConnectionStateChange  status is " + newState);
			}


            @Override//发现新服务 
			public void onServicesDiscovered(final BluetoothGatt gatt, int status)
			{
            	// On failure the waiter is woken with an empty map, which makes openConnection's
            	// count check fail.
            	if (status == BluetoothGatt.GATT_SUCCESS)
				{
            		Logger.i(TAG, "onServicesDiscovered received: " + status);
            		// A separate thread is used because setCharacteristicNotification sleeps while
            		// polling for onDescriptorWrite; doing that here would hold up this callback.
            		new Thread()
            		{
						public void run() 
						{
				            HashMap<String, BluetoothGattCharacteristic> tempCharaMap = new HashMap<String, BluetoothGattCharacteristic>();
            				collectCharacteristics(BluetoothBleService.this.gatt, tempCharaMap);
				            // If the notify characteristic is absent this is null,
				            // setCharacteristicNotification returns false and nothing is saved.
				            BluetoothGattCharacteristic notifyCharacteristic = tempCharaMap.get(BleGattAttributes.NOTIFY_KEY);
							if(setCharacteristicNotification(gatt, notifyCharacteristic, true))
							{
								// The map is filled only when notification setup succeeded, so
								// openConnection's count check also covers that step.
								saveCharacteristics(tempCharaMap);
								Logger.e(TAG, "mTempCharacteristicMap" + tempCharaMap.size());
								Logger.e(TAG, "mTempCharacteristicMap" + getCharacteristicCount());
							}
							
							// Woken on both outcomes so that openConnection never has to wait for
							// its timeout once discovery has finished.
							wakeWaitingThread();
						}
					}.start();
				}
				else
				{
					wakeWaitingThread();
					Logger.i(TAG, "onServicesDiscovered end");
				}
			}

			@Override//收到通知
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
			{
				byte[] value = characteristic.getValue();
				Logger.e(TAG, "onCharacteristicChanged \n" + StringUtils2.getHexString(value));
				// Each notification's raw bytes go to the protocol stack on the callback thread.
				BleProtocolStack.getInstance().handleFrame(value);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
			{
				Logger.e(TAG, "onCharacteristicRead");
			}
			
			@Override//发送结果返回
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
			{
				Logger.e(TAG, "onCharacteristicWrite");
			}
			
			@Override//descriptor返回回调
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
			{
				byte[] ds = descriptor.getValue();
				Logger.e(TAG, "onDescriptorWrite is " + Arrays.toString(ds));
				// Only a write of ENABLE_NOTIFICATION_VALUE raises the flag that
				// setCharacteristicNotification polls.
				if(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ds))
				{
					setIsEnableNotify(true);
					Logger.i(TAG, "setIsEnableNotify");
				}
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
			{
			}
	};
	
    public BluetoothBleService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
    	Logger.i(TAG, "onBind!");
    	// Retries getting and enabling the adapter on every bind, since Bluetooth may have been
    	// off when the service was created.
    	initAdapter();
    	return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
    	Logger.i(TAG, "onUnbind");
    	// Tears down the link, listener, notify flag and scan; returning true asks the system to
    	// call onRebind on later binds.
    	disconnectConnection();
    	disconnectedListener = null;
    	notifyEnabled = false;
    	stopScan();
    	return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// 每次通过startService()方法启动Service时都会被回调。
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
    	Logger.e(TAG, "onCreate");
        super.onCreate();
        
        // Runs on the main thread during creation: about 100 ms of scanning that only logs the
        // devices found, then another 100 ms sleep inside stopScan.
        scanBriefly();
        // Unregistered in onDestroy; the filter admits only ACTION_STATE_CHANGED.
        registerReceiver(stateReceiver, new BluetoothBleIntentFilte());
    }
    
    
    private void scanBriefly()
    {
    	Logger.i(TAG,"scanTest");
    	startScan(new ScanCallback() {
			
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				Logger.i(TAG,"mac " + device.getAddress() + " name " + device.getName() + "->" + rssi);				
			}
		});
    	//短暂扫描后停止
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	stopScan();
    }

    @Override
    public void onDestroy()
    {
    	Logger.e(TAG, "onDestroy");
    	disconnectConnection();
    	stopScan();
        disconnectedListener = null;
        unregisterReceiver(stateReceiver);
    }

    /**
     * Disconnection and close the connection.
     * true is success and false means failure.
     */
    public boolean disconnectConnection()
    {
    	// Returns true whenever the support flag is on, whether or not a connection existed.
    	boolean conSuc = false;
    	Logger.i(TAG, "disconnectConnection");
    	if(isBleSupported())
    	{
    		if(!isGattNull()){//断开当前连接
    			// Set before disconnect() so the GATT callback treats the drop as deliberate and
    			// does not call the disconnect listener.
    			connectionState = BluetoothProfile.STATE_DISCONNECTING;
    			gatt.disconnect();
    			gatt = null;
    		}
    		notifyEnabled = false;
    		// Empties the map so isServicesReady is false and sendL0Frame refuses to write until a
    		// new connection rediscovers the characteristics.
    		clearCharacteristics();
    		
    		
    		Logger.i(TAG, "close gatt successful!");
    		conSuc = true;
    	}
    	
        return conSuc;
    }
    
    /**
     * 连接MAC地址
     * 阻塞执行，等待连接完成,返回时已有结果
     * */
    public boolean openConnection(String address)
    {
    	boolean conSuc = false;
    	final long CONNECT_OUT_TIME = 3600L;//超时时间
    	
    	Logger.i(TAG, "openConnection");
    	if(isBleSupported())
    	{
			if(address==null || address.isEmpty())
			{
				return conSuc;
			}
			BluetoothDevice device;
			try
			{
				if(isAdapterNull()){//未开启状态尝试无效
					Logger.d(TAG,"openConnection getBluetoothAdapter is null");
					return conSuc;
				}
				// getRemoteDevice throws IllegalArgumentException for a malformed MAC string,
				// which the catch turns into a false result.
				device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			}
			catch(IllegalArgumentException e)
			{
				return conSuc;
			}
			
			// An existing connection makes the call fail, unless reconnection() is driving it.
			if (device == null || (isConnected() && !reconnecting))
	        {//已连接
				Logger.i(TAG, "state is:" + connectionState);
				return conSuc;
			}
			try {
				// Clearing before connectGatt means the count checked after the wait reflects only
				// this attempt.
				clearCharacteristics();
				connectionState = BluetoothProfile.STATE_CONNECTING;
				// autoConnect false asks for a direct connection; every callback for this link
				// arrives on gattCallback.
				gatt = device.connectGatt(BluetoothBleService.this, false, gattCallback);//获取连接GATT对象
				reconnecting = false;
			} catch (Exception e) {
				reconnecting = false;
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				Logger.i(TAG,  "connectGatt error message is " + e.getMessage());
				return conSuc;
			}
			
			// Blocks for at most CONNECT_OUT_TIME unless the discovery worker or the disconnect
			// callback wakes it first.
			waitLock.threadWait(CONNECT_OUT_TIME);
			// For example, if getSize(1) returns 2 and the worker saved two characteristics while
			// the state is still CONNECTING, the open succeeds; if a disconnect callback set the
			// state to 4 in the meantime, it fails even with a full map.
			if(getCharacteristicCount() == BleGattAttributes.getSize(1) && isConnecting())//成功连接后服务数量
			{
				connectionState = BluetoothProfile.STATE_CONNECTED;
				// Resets the flag so the next descriptor acknowledgement is observed afresh.
				setIsEnableNotify(false);
				lastConnectionMacAddress = address;
	    		Logger.i(TAG, "open new connect successful!");
	    		conSuc = true;
			}
			else
			{	//发现服务超时,或者断开过，重置状态
				// Discovery timed out, notification setup failed or the link dropped; the
				// half-open client is disconnected and closed here, and the map is cleared, so the
				// next attempt starts clean.
				if(gatt != null)
        		{
                    connectionState = BluetoothProfile.STATE_DISCONNECTING;
            		gatt.disconnect();
            		gatt.close();
            		gatt = null;
        		}
				resetNotifyState();
				Logger.i(TAG,"ServicesDiscovered out time || disconnect !");
			}
    	}
    	
    	return conSuc;
    }
    
    /**
     * Try to reconnect,next open connection.	
     * true is success and false means failure. 
     * */
    public synchronized boolean reconnection()
    {
    	boolean conSuc = false;
    	final long RECONNECTION_WAIT_TIME = 500L;
    	
    	Logger.i(TAG, "reconnection");
    	if(isBleSupported())
    	{
			if(isAdapterNull()){//未开启状态尝试无效
				Logger.d(TAG,"reconnection getBluetoothAdapter is null");
				return conSuc;
			}
	    	if(lastConnectionMacAddress != null && !lastConnectionMacAddress.isEmpty())
	    	{//连接过的设备直接重连
	    		// Raised before disconnecting so the resulting disconnect callback is not reported
	    		// to the listener as a drop.
	    		reconnecting = true;//设置重连状态
	    		disconnectConnection();
	    		try {
	    			// Gives the disconnect 500 ms to settle before a new connectGatt to the same
	    			// address.
	    			Thread.sleep(RECONNECTION_WAIT_TIME);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
	    		// openConnection lowers the flag again once connectGatt has been called or has
	    		// failed.
	    		conSuc = openConnection(lastConnectionMacAddress);
	    	}
	    	else
	    	{
	    		Logger.e(TAG,"reconnection mLastConMacAddress is null || null the String  !");
	    	}
    	}
        return conSuc;
    }
    
    /**
     * Open the scanning device.
     * Scan the BLE device and execute the callback method.
     * */
    public void startScan(BluetoothAdapter.LeScanCallback callback){
    	Logger.i(TAG, "onScan");
    	if(isBleSupported()){
           	if(callback == null)
        	{
    			Logger.d(TAG,"scanCallback is null!");
        	}
           	else{
	           	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	           	if(bluetoothAdapter != null)
	           	{
	           		bluetoothAdapter.startLeScan(callback);
	           		scanCallback = callback;
	           	}
	           	else
	           		Logger.d(TAG,"startScaon error");
        	}
    	}
    }
    
    /**
     * Shut down the scanning device.
     * 
     */
    public void stopScan(){
    	Logger.i(TAG, "stopScan");
    	
    	if(isBleSupported()){
	    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	if(bluetoothAdapter != null && scanCallback != null)
	    	{
	    		// Cleared after stopping, so a repeated stopScan only logs.
	    		bluetoothAdapter.stopLeScan(scanCallback);
	    		scanCallback = null;
	    	}
	    	else{
	    		Logger.d(TAG,"stopScan error");
	    	}
    	
	    	// Sleeps on every call where support is on, even when nothing was stopped.
	    	try {//防止线程没安全退出，即扫描线程未结束
	    		Thread.sleep(100L);
 			} catch (InterruptedException e) {
 				e.printStackTrace();
 			}
    	}
    }
    
    /**
     * Init BluetoothAdapter.
     * Tries to enable Bluetooth; the adapter stays null if it is not enabled.
     * */
    private boolean initAdapter()
    {
    	// enable() returns before the radio is on, so the immediate recheck can leave adapter
    	// null; the STATE_ON broadcast sets it later. The method always returns true.
    	adapter = BluetoothAdapter.getDefaultAdapter();  
	    if (adapter != null) {  
	    	if(!adapter.isEnabled()){
	    		adapter.enable();
	    	}
	    	if (!adapter.isEnabled()) { 
	    		adapter = null;
	    	} 
	    } 
	    return true;
    }
    
    /**
     * Gets all the services and the characteristic.
     * and returns the set of characteristics.
     * */
    private void collectCharacteristics(BluetoothGatt gatt,Map<String, BluetoothGattCharacteristic> map)
    {
    	// Services go through lookup with 0 and are kept only when it returns a name; their
    	// characteristics go through lookup with 1 and are stored under the returned key. If two
    	// characteristics share a key the later one replaces the earlier, so the map can hold
    	// fewer entries than were matched.
    	if(gatt == null)
    	{
    		Logger.i(TAG, "findAllServiceAndCharacteristic  bluetoothGatt is null!");
    	}
    	else
    	{
	    	List<BluetoothGattService> bps = gatt.getServices();
	    	String serviceName = null,characteristicUuid= null,type = null;
	    	for(BluetoothGattService bp : bps)
	    	{//遍历所有创建成功的服务
	    		serviceName = BleGattAttributes.lookup(bp.getUuid().toString(), null,0);
	    		Logger.i(TAG, "service uuid :" +bp.getUuid());
	    		if(serviceName != null)//是否存在注册服务
	    		{
	    			Logger.e(TAG, "find BluetoothGattService ok!");
	    			List<BluetoothGattCharacteristic> bcs = bp.getCharacteristics();
	    			for(BluetoothGattCharacteristic bc : bcs)
	    			{
	    				Logger.i(TAG, "characteristic uuid :" +bc.getUuid());
	    				characteristicUuid = bc.getUuid().toString();
	    				type = BleGattAttributes.lookup(characteristicUuid, null,1);
	    				if(type != null)
	    				{
	    					map.put(type, bc);
	    				}
	    			}
	    		}
	    	}
	    	Logger.e(TAG, "characteristicMap size is" + map.size());
    	}
    }
    
    /** Read characteristic information */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic){
		// The result arrives in onCharacteristicRead, which only logs it.
		if(isGattNull())
		{
			Logger.d(TAG,"readCharacteristic gatt is null!");
		}
		else
		{
			gatt.readCharacteristic(characteristic);
		}
	}
    
	/** 
	 * Set Characteristic Notification.
	 * Returns true if the setting is successful,otherwise is to return to fail。
	 * */
	public boolean setCharacteristicNotification(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,boolean enabled)
	{
		// Called from the discovery worker thread; it may sleep up to about 600 ms while waiting
		// for the descriptor acknowledgement.
		boolean isSet = true;
		if(gatt == null)
        {
            Logger.d(TAG,"setCharacteristicNotification BluetoothGatt is null!");
            isSet = false;
        }
		else{
			if(characteristic == null)
	        {
	            Logger.d(TAG,"setCharacteristicNotification characteristic is null!");
	            isSet = false;
	        }
			else{
				// Worked case: if the first call fails, times becomes 2 and a successful second
				// call ends the loop with times 2. If all three calls fail, ++times reaches 4, the
				// loop exits and times==SET_NOTIFY_TIMES forces false.
				int times = 1;
				do{//尝试几次
					isSet = gatt.setCharacteristicNotification(characteristic, enabled);
				}while(!isSet && ++times<SET_NOTIFY_TIMES);
				
				if(times == SET_NOTIFY_TIMES){
					isSet = false;
					Logger.e(TAG, "setCharacteristicNotification false!");
				}
				else
				{
					 // Only these two characteristic UUIDs get the descriptor write; any other
					 // characteristic falls through to the false result at the end.
					 if("0000ff01-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString()) 
							|| "0000ff03-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())){//需要特殊监听的操作
						characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						// 0x2902 is the standard Client Characteristic Configuration descriptor,
						// which the peripheral reads to decide whether to send notifications.
						UUID UUID_CHARACTERISTIC_CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");  
				        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CHARACTERISTIC_CLIENT_CONFIGURATION);
				        if(descriptor != null){
					        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE); 
					        gatt.writeDescriptor(descriptor);
					        // Polls the flag set by onDescriptorWrite three times at 200 ms
					        // intervals, up to 600 ms, and returns true on the first sight of it.
					        times=1;
					        do{
						        try {//响应完成时间
									Thread.sleep(DESCRIPTOR_OUT_TIME);
						        } catch (InterruptedException e1) {
									e1.printStackTrace();
						        }
						        if(isEnableNotify()){
						        	Logger.e(TAG, "writeDescriptor ok!");
						        	return isSet;
						        }
					        }while(++times<ENABLE_NOTIFY_TIMES);
					        
					        // If no acknowledgement was seen, the descriptor is written once more
					        // and true is returned without waiting for that write.
					        gatt.writeDescriptor(descriptor);
					        Logger.i(TAG, "pl ok");
					        return isSet;
				        }
					}
				}	
			}
		}
		// Reached when gatt or characteristic is null, every set attempt failed, the UUID is
		// neither of the two, or the descriptor is missing.
		isSet = false;
		return isSet;
	}
	
    /**
     * True when all registered characteristics have been found.
     * */
    private boolean isServicesReady()
    {
    	// The same comparison openConnection uses, so frames can be sent only after a connection
    	// has filled the whole map.
    	return getCharacteristicCount() == BleGattAttributes.getSize(1);
    }
    
    private boolean isGattNull()
    {
    	return gatt==null;
    }
    
    private boolean isAdapterNull()
    {
    	return adapter==null;
    }
    
    /**
     *  Send data to PL service
     *  If contents of value is null,will not be send;
     *  Return false is error.
     * */
	public boolean sendL0Frame(byte[] value)
	{
		// Writes go through the characteristic under WRITE_KEY; if the services are not ready or
		// every write is refused the method logs and returns false.
		boolean sended = true;
		final int CON_MAX_TIMES = 3;//重试3次
		if(value == null)
		{
			Logger.d(TAG,"WriteValue  value is null!");
		}
		else
		{
			if(isServicesReady()){
				try {
					// A 10 ms pause before each frame spaces out consecutive writes.
					Thread.sleep(READ_COM_SHORT_TIME);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				BluetoothGattCharacteristic writeCharacteristic=getWriteCharacteristic();
				if(writeCharacteristic == null){
					Logger.d(TAG,"sendL0Frame writeCharacteristic is null!");
					return false;
				}
				
				writeCharacteristic.setValue(value);
				Logger.e(TAG,"frame: \n"+StringUtils2.printableBytes(value));
				// A local copy keeps the loop on one client even if disconnectConnection sets the
				// field to null meanwhile.
				BluetoothGatt currentGatt = gatt;
				if (currentGatt != null && isConnected()){
					// Example: the first write is refused, 50 ms pass, the second is accepted and
					// true is returned after about 60 ms; if all three are refused, about 160 ms
					// pass before false.
					for(int i=1;i<=CON_MAX_TIMES;i++)
					{
						writeCharacteristic.setValue(value);
						if(currentGatt.writeCharacteristic(writeCharacteristic))//尝试写入 CON_MAX_TIMES次
							return sended;
						try {
							Thread.sleep(COM_OUT_TIME);//写的时候需要延时
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else{
					Logger.i(TAG, "gatt is null ||not Connecte");
					return false;
				}
			}
			
			Logger.e(TAG,"WriteValue error!");
			sended = false;
		}
		return sended;
	}
    
	private boolean isBleSupported()
	{
		// Every public operation checks this configuration flag first and does nothing useful when
		// it is off.
		boolean support = AppConfigManager.getInstance().isSupportABKey();
		if(!support){
			Logger.e(TAG, "Not support bluetooth!");
		}
		return support;
	}
	
	/**
	 * Clearing, saving, counting and lookup all synchronize on the map because the discovery
	 * worker writes it on its own thread.
	 */
	private void clearCharacteristics()
    {
		synchronized(characteristicMap)
		{
			characteristicMap.clear();
		}
    }
	
	
	private void saveCharacteristics(final Map<String,BluetoothGattCharacteristic> characteristics)
    {
		synchronized(characteristicMap)
		{
			characteristicMap.putAll(characteristics);
		}
    }
	
	private int getCharacteristicCount()
	{
		synchronized(characteristicMap)
		{
			return characteristicMap.size();
		}
	}

	public void setOnDisconnectedListener(OnConnectionDisconnectedListener disconnectedListener)
	{
		this.disconnectedListener = disconnectedListener;
	}
	
	public void setOnConnectionSuccessListener(OnConnectionSuccessListener connectionSuccessListener)
	{
		this.connectionSuccessListener = connectionSuccessListener;
	}
	
	public void setOnBluetoothClosedListener(OnBluetoothClosedListener bluetoothClosedListener)
	{
		this.bluetoothClosedListener = bluetoothClosedListener;
	}
	
	public boolean isConnected(){
		return connectionState == BluetoothProfile.STATE_CONNECTED;
	}
	
	public boolean isConnecting(){
		return connectionState == BluetoothProfile.STATE_CONNECTING;
	}
	
	public boolean isDisconnecting(){
		return connectionState == BluetoothProfile.STATE_DISCONNECTING;
	}
	
	public boolean isReconnectioning(){
		return reconnecting;
	}
	
	public String getLastConnectionMacAddress()
	{
		return lastConnectionMacAddress;
	}
	
	/**
	 * Removes the address from the in-memory array, keyed by its hashCode, and from the same
	 * preference file and key that saveDiscoveredServicesAddress writes.
	 */
	public void deleteServicesDiscoveredAddress(String address)
	{
		discoveredServiceAddresses.delete(address.hashCode());
		// commit() writes synchronously, so the removal is on disk before the method returns.
		getSharedPreferences("discovered_services_address", MODE_PRIVATE).edit().remove("asim_address_" + address).commit();
	}
	
	public void saveDiscoveredServicesAddress(String address)
	{
		SharedPreferences preferences = getSharedPreferences("discovered_services_address", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putBoolean("asim_address_" + address, true).commit();
	}
	
	/**
	 * Addresses never saved yield the default false.
	 */
	public boolean isExistsDiscoveredServicesAddress(String address)
	{
		SharedPreferences preferences = getSharedPreferences("discovered_services_address", MODE_PRIVATE);
		return preferences.getBoolean("asim_address_" + address, false);  
	}
	
	public void permissionSupport()
	{
		// Reruns adapter setup, which also tries to enable Bluetooth.
		initAdapter();
	}

	private void resetNotifyState()//重置通知状态
	{
		setIsEnableNotify(false);
		clearCharacteristics();//之后绑定连接上实现都是依赖于特征集合,清空后需重新发现特征集合
	}
	
	public boolean isEnableNotify() {
		synchronized(notifyLock){
			return notifyEnabled;
		}
	}
	
	public void setIsEnableNotify(boolean enable) {
		synchronized(notifyLock){
			this.notifyEnabled = enable;
		}
	}
	
	/**
	 * Releases a thread blocked in openConnection's wait on waitLock.
	 */
	private void wakeWaitingThread()
	{
		this.waitLock.notifyThread();
	}
	
	private BluetoothGattCharacteristic getWriteCharacteristic(){
		synchronized(characteristicMap){
			return characteristicMap.get(BleGattAttributes.WRITE_KEY);
		}
	}
	
	/**
	 * Matches only ACTION_STATE_CHANGED, so the receiver's else branch logs only unexpected
	 * deliveries.
	 */
	private static class BluetoothBleIntentFilte extends IntentFilter
    {
        public BluetoothBleIntentFilte()
        {
            super();
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
    }
}
