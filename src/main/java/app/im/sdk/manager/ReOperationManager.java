/*
 * Collects operations to re-run later in a SparseArray keyed by hashCode, then hands them in one
 * batch to a ConfigHolder worker through addHandler and empties the array. After destory releases
 * both the worker and the array, later adds and starts recreate them.
 */
package app.im.sdk.manager;

import app.utils.Logger;
import ak.messaging.ConfigHolder;
import ak.messaging.Executable;

import android.util.SparseArray;

public class ReOperationManager {

	private SparseArray<Executable> operations = null;
	private ConfigHolder worker = null;
	
	/**
	 * Public, so callers can build separate managers besides the shared one from getIntance.
	 */
	public ReOperationManager(){		
		operations = new SparseArray<Executable>();
		worker=new ConfigHolder();
		worker.initilize("ReOperationManager");
	}
	
	public static ReOperationManager getIntance(){
		return InstanceHolder.instance;
	}
	
	public void destory(){
		Logger.i("ReOperationManager", "destroy");
		if(null != worker){
			worker.destroy();
			worker = null;
		}
		if (operations != null) {
			synchronized (operations) {
				operations.clear();
				operations = null;
			}
		}
	}
	
	/**加入重操作列表**/
	public void addToReOperationList(Executable _op){
		
		SparseArray<Executable> ops = operations;
		if(null != ops){
			synchronized (ops) {
				Logger.i("ReOperationManager", "addToReOperationList");
				// Keyed by hashCode, so adding the same operation again, or another one with a
				// colliding hashCode, replaces the earlier entry.
				ops.put(_op.hashCode(), _op);
			}
		}else{
			Logger.i("ReOperationManager", "addToReOperationList mReOperationList is null");
			// The array was released by destory. It is recreated under the instance lock, and the
			// call repeats with the new array.
			synchronized (this) {
				if (operations == null) {
					operations = new SparseArray<Executable>();
				}
			}
			addToReOperationList(_op);
		}
		
	}
	
	public void startReOperationList(){
		SparseArray<Executable> ops = operations;
		if(null != ops){
			synchronized (ops) {
				for(int i=0;i<ops.size();i++){
					Executable op = ops.valueAt(i);
					if(null != op){
						Logger.i("ReOperationManager", "startReOperationList");
						if(worker != null){
							worker.addHandler(op);
						}else{
							Logger.i("ReOperationManager", "startReOperationList mReOperationWorker is null");
							// Recreated when destory has released the worker, so the queued
							// operations still get dispatched.
							worker=new ConfigHolder();
							worker.initilize("ReOperationManager");
							worker.addHandler(op);
						}
					}
				}
				// Every dispatched operation is removed, so a second start runs nothing unless new
				// operations were added.
				clearOperations();
			}
		}else{
			Logger.i("ReOperationManager", "startReOperationList mReOperationList is null");
		}
	}
	
	private void clearOperations(){
		if(null != operations){
			synchronized (operations) {
				Logger.i("ReOperationManager", "reSetReOperationList");
				operations.clear();
			}
		}else{
			Logger.i("ReOperationManager", "reSetReOperationList mReOperationList is null");
		}
	}
	
	static class InstanceHolder{
		private static  ReOperationManager instance = new ReOperationManager();	
	}
}
