/*
 * Exposes key-device operations and the cloud binding of that key through a singleton created on
 * first use. Each Native* method forwards its call to SoftKeyDevice.INSTANCE. The public wrappers
 * turn the returned int status into a boolean, where 0 means success. The cloud* methods ask
 * AKeyManager for the account's current binding. From whether it has key data, and whether its
 * passcode equals the MD5 of the given password, they create, update, remove or accept a binding.
 */
package com.view.askey.api;

import ak.crypto.Md5Util;
import app.im.module.RsaKeyPair;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import com.asim.protobuf.Akeychat;

public class ASKeyWrapper {

    // The A-Key native library can't be had: these were its native methods, and they hand on to
    // the soft key stand-in (SoftKeyDevice, stubs/lib).
    public int NativeConnectDev() { return SoftKeyDevice.INSTANCE.connect(); }

    public int NativeDisconnectDev(int handle) { return SoftKeyDevice.INSTANCE.disconnect(handle); }

    public int NativeSetId(byte[] id) { return SoftKeyDevice.INSTANCE.setId(id); }
    public int NativeBinding(byte[] account, byte[] passwd,String expand) { return SoftKeyDevice.INSTANCE.binding(this, account, passwd, expand); }
    public int NativeActivate(byte[] account, byte[] passwd) { return SoftKeyDevice.INSTANCE.activate(this, account, passwd); }
    public int NativeListDev() { return SoftKeyDevice.INSTANCE.listDevices(); }
    public int NativeMatch(byte[] account) { return SoftKeyDevice.INSTANCE.match(this, account); }
    public int NativeUpdateBindingInfo(byte[] account,
    										  String expand, byte[] passwd, byte[] waitTime) { return SoftKeyDevice.INSTANCE.updateBindingInfo(this, account, passwd); }
    public int NativeForcedUpdate(byte[] account,
			  String expand, byte[] passwd) { return SoftKeyDevice.INSTANCE.forcedUpdate(this, account); }
    public byte[] NativeGetDevSN() { return SoftKeyDevice.INSTANCE.serial(); }
    public int NativeUnbinding(byte[] account, byte[] passwd) { return SoftKeyDevice.INSTANCE.unbinding(this, account, passwd); }

    public int NativeSetPublicKey(byte[] key) { return SoftKeyDevice.INSTANCE.storeKeyData(key); }
    public int NativeStoreIDKey(byte[] key) { return SoftKeyDevice.INSTANCE.storeIdKey(key); }
    public int NativeStoreIDKeyForAUKey(byte[] key) { return SoftKeyDevice.INSTANCE.storeIdKey(key); }

    /**
     * Both methods ask SoftKeyDevice.generateIdKey for a new key; the AUKey variant passes 256
     * where the plain one passes 16.
     */
    public byte[] NativeGenerateIDKey() { return SoftKeyDevice.INSTANCE.generateIdKey(16); }
    public byte[] NativeGenerateIDKeyForAUKey() { return SoftKeyDevice.INSTANCE.generateIdKey(256); }

    public byte[] NativeEncryptData(int dwKeyID, byte[] pData) { return SoftKeyDevice.INSTANCE.encrypt(dwKeyID, pData); }
    public byte[] NativeDecryptData(int dwKeyID, byte[] pData) { return SoftKeyDevice.INSTANCE.decrypt(dwKeyID, pData); }

    /**
     * The Huge variants route to the same encrypt and decrypt calls as the plain ones, with the
     * same key id and data.
     */
    public byte[] NativeEncryptHugeData(int dwKeyID, byte[] pData) { return SoftKeyDevice.INSTANCE.encrypt(dwKeyID, pData); }
    public byte[] NativeDecryptHugeData(int dwKeyID, byte[] pData) { return SoftKeyDevice.INSTANCE.decrypt(dwKeyID, pData); }

    /**
     * Created by the first getInstance call and returned unchanged on every later call.
     */
    private static ASKeyWrapper mInstance = null;
    private ASKeyWrapper(){
    }

    public static ASKeyWrapper getInstance(){
        if(mInstance == null){
            mInstance = new ASKeyWrapper();
        }
        return mInstance;
    }

    public int connectDev(){
        return NativeConnectDev();
    }
    public void disconnectDev(int dev){
        NativeDisconnectDev(dev);
    }

    /**
     * Only status 0 maps to true; every other code becomes false, so callers cannot tell which
     * error occurred.
     */
    public boolean setId(byte[] id){
        return (0 == NativeSetId(id));
    }

    public boolean binding(byte[] account, byte[] passwd,String expand){
        return (0 == NativeBinding(account, passwd, expand));
    }

    public boolean activate(byte[] account, byte[] passwd){
        return (0 == NativeActivate(account, passwd));
    }

    public boolean match(byte[] account){
        return (0 == NativeMatch(account));
    }
    
    public boolean updateBindingInfo(byte[] account, String expand, byte[] passwd, byte[] waitTime){
        return (0 == NativeUpdateBindingInfo(account, expand, passwd, waitTime));
    }
    
    public byte[] getDeviceSN(){
    	return NativeGetDevSN();
    }

    public boolean unbinding(byte[] account, byte[] passwd){
        return (0 == NativeUnbinding(account, passwd));
    }

    /**
     * Both key-saving wrappers hand the bytes to the same NativeSetPublicKey call, which stores
     * them through storeKeyData.
     */
    public boolean savePrivateKey(byte[] key){
        return (0 == NativeSetPublicKey(key));
    }

    public boolean savePublicKey(byte[] key){
        return (0 == NativeSetPublicKey(key));
    }

    public boolean storeIDKey(byte[] key){
    	Logger.i("ASKeyWrapper", "store ID key");
        return (0 == NativeStoreIDKey(key));
    }
    public boolean storeIDKeyForAUKey(byte[] key){
    	Logger.i("ASKeyWrapper", "store AUKey ID key");
        return (0 == NativeStoreIDKeyForAUKey(key));
    }

    public byte[] generateIDKey(){
        return NativeGenerateIDKey();
    }

    public byte[] generateIDKeyForAUKey(){
        return NativeGenerateIDKeyForAUKey();
    }

    /**
     * 取得加密后的数据
     */
    public byte[] EncryptData(int dwKeyID, byte[] data)
    {
        return NativeEncryptData(dwKeyID, data);
    }

    /**
     * 取得解密后的数据
     */
    public byte[] DecryptData(int dwKeyID, byte[] pData)
    {
        return NativeDecryptData(dwKeyID, pData);
    }

    /**
     * 取得加密后的数据
     */
    public byte[] EncryptHugeData(int dwKeyID, byte[] data)
    {
        return NativeEncryptHugeData(dwKeyID, data);
    }

    /**
     * 取得解密后的数据
     */
    public byte[] DecryptHugeData(int dwKeyID, byte[] pData)
    {
        return NativeDecryptHugeData(dwKeyID, pData);
    }
    
    /**
	 * 云端没有绑定akey时返回true,已绑定返回false
	 */
    public boolean cloudAKeyNotBound(String akey,String sn){
    	// akey and sn are only logged, and akey must be non-null because trim is called on it. The
    	// answer depends on queryAskey alone: a null response, or one without key data, counts as
    	// not bound.
    	Logger.i("ASKeyWrapper", "akey judge "+akey.trim()+", sn "+sn+" binding on cloud");
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	if(response==null||!response.hasAskeyData()){
    		Logger.i("ASKeyWrapper", "akey "+sn+" has not binded on cloud");
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
	 * 云端绑定的akey序列号与sn一致时返回true,否则返回false
	 */
    public boolean cloudAKeySerialMatch(String akey,String sn){
    	Logger.i("ASKeyWrapper", "akey match "+akey.trim()+", sn "+sn+" on cloud");
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	// Only a non-null response that has a result and whose key data serial equals sn exactly
    	// counts as a match.
    	if(response==null||!response.hasResult()||!response.getAskeyData().getSn().equals(sn)){
    		Logger.i("ASKeyWrapper", "akey "+sn+" has not binded on cloud");
    		return false;
    	}else{
    		return true;
    	}
    }
    
    /**
     * akey绑定
	 * 远程已经绑定时更新绑定信息，失败时返回false
	 * 远程没有绑定，用新参数创建，失败时返回false
	 * @return 是否成功
	 */
    public boolean cloudAKeyBinding(String akey,String password,String sn,String pk){
    	// The tag is the text before the first underscore: "abc_123" gives "abc", and "_123" gives
    	// an empty tag. Without an underscore the tag stays empty.
    	String algorithmTag="";
		if(sn.contains("_")){
			algorithmTag=sn.split("_")[0];
		}
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	// The password is sent and compared only as its MD5 encoding; unbinding and activation
    	// hash the same way before comparing passcodes.
    	String newMD5=Md5Util.MD5Encode(password);
    	User me=UserManager.getInstance().getUserMe();
    	// An existing cloud binding is updated in place with the new serial, hash, tag and pk, and
    	// its result decides the return value.
    	if(response!=null&&response.hasAskeyData()){
    		if(!AKeyManager.getInstance().updateAskey(sn, newMD5, algorithmTag, pk)){
    			return false;
    		}
    	}else{
    		//generate a key pair when there is no public key yet
    		if(StringUtils2.isEmptyString(me.getPublicKey())){
            	RsaKeyPair rsa=AKeyManager.getInstance().initKey();
            	if(rsa!=null){
            		me.setPublicKey(rsa.getPublicKey());
            		try {
						AKeyManager.getInstance().saveMyIdAndPrivateKey(rsa.getN(),rsa.getD());
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
            	}
            }
    		//check to new bind
    		if(!AKeyManager.getInstance().newBinding(sn, newMD5, algorithmTag, pk, me.getPublicKey())){
    			return false;
    		}
    	}
    	return true;
    }
    
    public boolean cloudAKeyUnbinding(String akey,String password){
    	String oldMD5=Md5Util.MD5Encode(password);
    	Logger.i("ASKeyWrapper", "akey unbinding "+akey+" on cloud");
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	if(response!=null){
    		Logger.i("ASKeyWrapper", "unbinding akey:"+response.toString());
    	}else{
    		Logger.w("ASKeyWrapper", "akey info is null");
    	}
    	String pc=response!=null?response.getAskeyData().getPasscode():null;
    	// Three outcomes: bound with a matching passcode returns removeBinding's result; a
    	// response without key data returns true after logging; a null response or a passcode
    	// mismatch returns false.
    	if(response!=null&&response.hasAskeyData()&&pc.equals(oldMD5)){
    		//return unbinding result
    		if(!AKeyManager.getInstance().removeBinding()){
    			Logger.w("ASKeyWrapper", "in removing br");
    			return false;
    		}
    	}else if(response!=null&&!response.hasAskeyData()){
    		Logger.e("ASKeyWrapper", "akey not bind when unbind");
    	}else{
    		Logger.w("ASKeyWrapper", "other unbinding br");
    		return false;
    	}
    	return true;
    }
    
    public boolean cloudAKeyActivate(String akey,String password){
    	Logger.i("ASKeyWrapper", "akey activate "+akey+" on cloud"+",len:"+akey.length());
    	String activeMD5=Md5Util.MD5Encode(password);
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	// Activation only compares the cloud passcode with the MD5 of the password; nothing is
    	// changed on the cloud.
    	if(response!=null&&response.hasAskeyData()&&response.getAskeyData().getPasscode().equals(activeMD5)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean cloudAKeyForcedUnbind(String akey){
    	Logger.i("ASKeyWrapper", "akey force unbinding "+akey+" on cloud");
    	Akeychat.OfAskeyDataResponse response=AKeyManager.getInstance().queryAskey();
    	// Short-circuit order matters: a response without key data returns true without calling
    	// removeBinding. Otherwise, including a null response, removeBinding runs and its result
    	// is returned.
    	if((response!=null&&!response.hasAskeyData())||AKeyManager.getInstance().removeBinding()){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Like the other device wrappers, this returns true only for status 0.
     */
    public boolean forcedUpdate(byte[] account, String expand, byte[] passwd){
        return (0 == NativeForcedUpdate(account, expand, passwd));
    }
}
