/*
 * Reports whether a call comes under 500 ms after the previous one, using one static timestamp
 * shared by every caller.
 */
package app.utils;

public class DoubleClickUtil {
	private static long lastClickTime=0;
	public static boolean isFastDoubleClick() {
	    long time = System.currentTimeMillis();   
	    boolean isfastDoubleClick=false;
        // The first call never counts.
        if(lastClickTime==0){
            lastClickTime=time;
        }else if ( time - lastClickTime < 500) {   
            isfastDoubleClick=true;
            lastClickTime=time;
        }else{
            lastClickTime=time;
        }
	    
	    return isfastDoubleClick;   
	}
}
